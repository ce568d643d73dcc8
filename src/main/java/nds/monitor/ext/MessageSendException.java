package nds.monitor.ext;

import nds.util.NDSException;

public class MessageSendException extends NDSException
{
    protected transient nds.monitor.ext.RecipientAddress[] invalid;
    protected transient nds.monitor.ext.RecipientAddress[] validSent;
    protected transient nds.monitor.ext.RecipientAddress[] validUnsent;
    
    private boolean canRetry = false;

    public MessageSendException()
    {
    }

    public MessageSendException(String msg)
    {
        super(msg);
    }

    public MessageSendException(String msg, Throwable ext)
    {
        super(msg, ext);
    }
    
    public MessageSendException(boolean canRetry, String msg, Throwable ext)
    {
        super(msg, ext);
        this.canRetry = canRetry;
    }
    
    public MessageSendException(String msg, Throwable ext, nds.monitor.ext.RecipientAddress[] validSent, nds.monitor.ext.RecipientAddress[] validUnsent, nds.monitor.ext.RecipientAddress[] invalid)
    {
        super(msg, ext);
        this.validSent = validSent;
        this.validUnsent = validUnsent;
        this.invalid = invalid;
    }

    public boolean canRetryMessage()
    {
        return this.canRetry;
    }
    
    public nds.monitor.ext.RecipientAddress[] getValidSentAddresses()
    {
        return this.validSent;
    }
    
    public nds.monitor.ext.RecipientAddress[] getValidUnsentAddresses()
    {
        return this.validUnsent;
    }
    
    public nds.monitor.ext.RecipientAddress[] getInvalidAddresses()
    {
        return this.invalid;
    }

    private static final long serialVersionUID = -6457531621682372913L;
}
