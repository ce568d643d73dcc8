/*
 * Creates the message sender for a given message type. A singleton is built on first use and reads
 * three sender class names from web properties, once, in init. createMessageSender then builds the
 * SMS, second-SMS or MMS sender by reflection from those names, and builds the mail, notice and
 * chat senders directly.
 */
package nds.monitor.ext;

import nds.control.web.WebUtils;
import nds.util.NDSRuntimeException;

public class SenderManager {
	private static SenderManager instance=null;
	
	private String smsSenderClass;
	private String sms2SenderClass;
	private String mmsSenderClass;
	
	private SenderManager(){}
	/**
	 * Synchronized so that only one instance is created, and init finishes before any caller gets
	 * it. Property changes made after this first call are never read again.
	 */
	public static synchronized SenderManager getInstance(){
		if(instance==null){
			instance = new SenderManager();
			instance.init();
		}
		return instance;
	}
	
	public void init(){
		smsSenderClass = WebUtils.getProperty("sms.sender","nds.monitor.ext.dodoca.DodocaSMSSender");
		// The second SMS sender defaults to the class already chosen for sms.sender, so both types
		// share one class unless sms2.sender is set.
		sms2SenderClass = WebUtils.getProperty("sms2.sender",smsSenderClass);
		mmsSenderClass = WebUtils.getProperty("mms.sender","nds.monitor.ext.sylazo.SylazoSender");
	}
	
	/**
	 * Each call returns a new sender. Reflectively loaded classes need a public no-argument
	 * constructor. Catching Throwable turns a missing class, a failed construction or a failed
	 * cast into NDSRuntimeException.
	 */
	public MessageSender createMessageSender(MessageType direction_type){
		MessageSender msgsdr = null;
		switch(direction_type)
		{
			case SMS:
				try{
					msgsdr = (MessageSender) Class.forName(smsSenderClass).newInstance();
				}catch(Throwable e){
					throw new NDSRuntimeException("Fail to load class "+ smsSenderClass +":"+ e.getMessage());
				}
				break;
			case SMS2:
				try{
					msgsdr = (MessageSender) Class.forName(sms2SenderClass).newInstance();
				}catch(Throwable e){
					throw new NDSRuntimeException("Fail to load class "+ sms2SenderClass +":"+ e.getMessage());
				}
				break;
			case MAIL:
				msgsdr = new MailSender(); 
				break;
			case NOTICE:
				msgsdr = new NoticeSender();
				break;
			case CHAT:
				msgsdr = new ChatSender();
				break;
			case MMS:
				try{
					msgsdr = (MessageSender) Class.forName(mmsSenderClass).newInstance();
				}catch(Throwable e){
					throw new NDSRuntimeException("Fail to load class "+ mmsSenderClass +":"+ e.getMessage());
				}
				break;
			// Reached only by enum constants not listed above.
			default:
				throw new NDSRuntimeException("unsupported "+ direction_type.getType());
		}
		return msgsdr;
	}
	
}
