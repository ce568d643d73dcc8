/*
 * Reports the status of one message channel. The "channel" parameter is mapped to a MessageType, a
 * sender is created through SenderManager and initialised with null, and its status is returned
 * with code 0.
 */
package nds.monitor.ext;

import java.rmi.RemoteException;

import nds.control.ejb.Command;
import nds.control.event.DefaultWebEvent;
import nds.control.util.ValueHolder;
import nds.util.NDSException;

/** 
 * 通过rest调用, 返回指定通道状态.
 * 
 * 参数: channel=1|2|m
 */
public class SMSChannelStatus extends Command {

	@Override
	public boolean internalTransaction(DefaultWebEvent event) {
		return false;
	}

	@Override
	public ValueHolder execute(DefaultWebEvent event)
			throws NDSException, RemoteException {
		ValueHolder vh = new ValueHolder();
		try {
			String s = (String)event.getParameterValue("channel", true);
			// Any value other than "2" or "m", including "1", keeps the plain SMS channel.
			MessageType type = MessageType.SMS;
			if ("2".equals(s)) {
				type = MessageType.SMS2;
			}
			else if ("m".equals(s)) {
				type = MessageType.MMS;
			}
			
			MessageSender sender = SenderManager.getInstance().createMessageSender(type);
			sender.init(null);
			vh.put("message", sender.getStatus());
			vh.put("code", 0);
			return vh;
		}
		catch (NDSException e) {
			throw e;
		}
		catch (Throwable t) {
			// Non-NDS failures, such as an unknown sender type, are wrapped so callers only see
			// NDSException.
			throw new NDSException(t.getMessage(), t);
		}
	}	
}
