/*
 * Stub message sender: sending always fails for every recipient of the message, reporting zero
 * successes, while init does nothing and status reports OK.
 */
package nds.monitor.ext;

import org.json.JSONObject;

public class ChatSender implements MessageSender {

	@Override
	public void init(JSONObject properties) throws Exception {
	}

	@Override
	public String getStatus() {
	
		return "OK";
	}

	@Override
	public void send(Message message) throws MessageSendException {
		// Zero successes are recorded before the exception, so callers see a full failure.
		message.setSuccessCount(0);
		RecipientAddress[] addresses=message.getAddresses().toArray(new RecipientAddress[0]);
		throw new MessageSendException("No chat server",null,null,addresses,null);
	}

}
