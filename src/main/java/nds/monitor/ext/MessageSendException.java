/*
 * Reports a failed send. It can carry the addresses split into sent, unsent and invalid groups, or
 * a flag that makes the dispatcher abort for a retry instead of recording a failure.
 */
package nds.monitor.ext;

import nds.util.NDSException;

public class MessageSendException extends NDSException
{
    /**
     * Transient, so these arrays are not serialized and read back as null after deserialization.
     */
    protected transient RecipientAddress[] invalid;
    protected transient RecipientAddress[] validSent;
    protected transient RecipientAddress[] validUnsent;
    
    /**
     * Only the three-argument constructor sets this; every other form leaves it false.
     */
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
    
    public MessageSendException(String msg, Throwable ext, RecipientAddress[] validSent, RecipientAddress[] validUnsent, RecipientAddress[] invalid)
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
    
    public RecipientAddress[] getValidSentAddresses()
    {
        return this.validSent;
    }
    
    public RecipientAddress[] getValidUnsentAddresses()
    {
        return this.validUnsent;
    }
    
    public RecipientAddress[] getInvalidAddresses()
    {
        return this.invalid;
    }

    private static final long serialVersionUID = -6457531621682372913L;
}
