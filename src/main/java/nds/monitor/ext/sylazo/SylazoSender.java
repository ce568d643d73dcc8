/*
 * Sends MMS through a web-service client and reports the account's remaining MMS balance. init
 * loads the credentials, builds the service port, configures its HTTP client through the base
 * class, and refuses to start when the balance is below 1. sendMMS reads a U_MMS id from the
 * message body, converts it to an XML document with MMSService, and rejects it if it exceeds
 * mmsLength. It then sends the document once per batch of 50 numbers. The same document is reused,
 * and each batch overwrites its //mms/phone node before sending.
 */
package nds.monitor.ext.sylazo;

import com.sylazo.webservice.esmsserviceClient;
import com.sylazo.webservice.esmsservicePortType;

import java.util.List;

import nds.control.web.WebUtils;
import nds.log.Logger;
import nds.log.LoggerManager;
import nds.monitor.ext.MMSSender;
import nds.monitor.ext.MMSService;
import nds.monitor.ext.Message;
import nds.monitor.ext.MessageSendException;
import nds.monitor.ext.RecipientAddress;
import nds.util.Configurations;
import nds.util.NDSException;
import nds.util.Tools;
import nds.util.Validator;

import org.codehaus.xfire.client.Client;
import org.dom4j.Document;
import org.dom4j.Node;
import org.json.JSONObject;

public class SylazoSender extends MMSSender
{
	private Logger logger = LoggerManager.getInstance().getLogger(SylazoSender.class.getName());
	private String account;
	private String password;
	
	private esmsservicePortType service;
	
	public SylazoSender()
	{
	}

	@Override
	public void init(JSONObject job) throws Exception {
		super.init(job);
		Configurations configs = (Configurations ) WebUtils.getServletContextManager().getActor("nds.web.configs");
		this.account = configs.getProperty("mms.account");
		this.password = configs.getProperty("mms.password");
		service = new esmsserviceClient().getesmsserviceHttpPort();
	    initHttpClient(Client.getInstance(service));
		if(getBalance() < 1)
			throw new NDSException("余额不足");
		// Clears any postfix left by super.init.
		postfix = "";
	}
	
	private int getBalance() throws NDSException
	{
		String balance = service.getAmount(account, password, "");
		logger.debug("balance: " + balance);
		// A non-numeric balance reply becomes -1, which init treats as insufficient balance.
		return Tools.getInt(balance, -1);
	}
	
	@Override
	public String getStatus() {
		try
		{
			return "账户名:" + account + ",剩余彩信数量:" + getBalance();
		} catch (Throwable e) {
			logger.error("Fail to check connection status of transport of mail session", e);
			return "Fail to get connection status:" + e;
		}
	}

	@Override
	protected void sendMMS(Message msg) throws MessageSendException {
		List<RecipientAddress> addrs = msg.getAddresses();
		int size = addrs.size();
		int success = 0;
		int step = 50;
		// The body text must be the numeric U_MMS id; a non-numeric body falls back to -1 and is
		// rejected, as is a literal -1.
		int mmsId = Tools.getInt(msg.getBodyText().toString(), -1);
		if(mmsId == -1)
		{
			throw new MessageSendException(false, "内容中未设置U_MMS.ID", null);
		}
		
		Document xml;
		try
		{
			xml = MMSService.toMMSXML(mmsId, msg.getId(),conn, "");
		}
		catch(Throwable e)
		{
			logger.error("Fail to convert mms id="+mmsId+" as xml document", e);
			throw new MessageSendException(false, "彩信转换失败(u_mms.id="+mmsId+"):"+ e, null);
		}
		
		int xmlSize;
		// The serialized XML length in characters is compared with mmsLength from the base class.
		if( (xmlSize = xml.asXML().length()) > mmsLength )
		{
			throw new MessageSendException(false, "彩信长度("+xmlSize+")超过阈值("+mmsLength+"), 请用小图片或减少文字", null);
		}
		
		for(int i = 0, y = (int)Math.ceil((double)size/(double) step); i < y; i ++) //每50条发送一次
		{
			StringBuilder buff = new StringBuilder();
			int index = 0;
			// The count is taken before this batch adds to success, so a failed send reports only
			// the numbers from earlier batches.
			int sent = success; //此前各批已发送的号码数
			for(; index<step && i*step + index < size; index++)
			{
				String address = addrs.get(i*step + index).getAddress();
				if(Validator.isNotNull(address))
				{
					buff.append(address).append(",");
					success++;
				}
			}
			if(buff.length() > 2)
			{
				buff.deleteCharAt(buff.length() - 1);
				// The phone node is rewritten in place, replacing the previous batch's numbers
				// before the whole document is sent.
				Node node = xml.selectSingleNode("//mms/phone");
				node.setText(buff.toString());
				String result = service.sendMms(xml.asXML(), account, password);
				logger.debug("send sms for msgid="+msg.getId()+", with result="+result);
				// A numeric reply below zero means failure; a non-numeric reply parses to 0 and is
				// treated as success.
				if(Tools.getInt(result, 0) < 0)
				{
					msg.setSuccessCount(sent);
					throw new MessageSendException(false, "彩信发送失败:" + result, null);
				}
			}

		}
		msg.setSuccessCount(success);
	}
	
	/**
	 * Queries the balance directly through a fresh service port, without init or configuration.
	 */
	public static void main(String[] args) throws Exception {
		esmsservicePortType service = new esmsserviceClient().getesmsserviceHttpPort();
		System.out.println("account="+ "demo_user" +", passwd="+ "PASSWORD");
		String balance = service.getAmount("demo_user", "PASSWORD", "");
		System.out.println("balance: " + balance);
	}
}
