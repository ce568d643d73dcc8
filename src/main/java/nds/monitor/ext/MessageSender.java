package nds.monitor.ext;

public interface MessageSender
{
    // Identify a data source for this sender
    public void init(org.json.JSONObject conf) throws Exception;

    public void send(Message msg) throws MessageSendException;
    
    public String getStatus();
}
