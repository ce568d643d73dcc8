/*
 * Abstract base for MMS senders that loads sending limits and enforces them before delegating the
 * actual transmission. init first reads read and connect timeouts in seconds from the web
 * configuration. It then reads per-client ad_param values (forbidden words, postfix, maximum
 * length) through the connection carried in the config JSON. send rejects a message that fails any
 * check and otherwise calls the subclass's sendMMS. initHttpClient copies the timeouts into an
 * XFire client, so init must run before it and before send.
 */
package nds.monitor.ext;

import java.sql.Connection;
import java.util.regex.Pattern;

import nds.control.web.WebUtils;
import nds.query.QueryEngine;
import nds.util.Configurations;
import nds.util.Tools;
import nds.util.Validator;

import org.apache.commons.httpclient.params.HttpClientParams;
import org.codehaus.xfire.client.Client;
import org.json.JSONObject;

public abstract class MMSSender implements MessageSender
{
	/**
	 * Seconds; initHttpClient multiplies both timeouts by 1000 to get milliseconds.
	 */
	protected int readTimeout;
	protected int connectTimeout;
	
	/**
	 * 禁用词，包含禁用词的彩信不发送
	 */
	protected String forbidWords;
	/**
	 * Stays null when no forbidden words are configured, and send then skips that check.
	 */
	protected Pattern forbidWordsPattern = null;
	
	/**
	 * 彩信内容的最大长度
	 */
	protected int mmsLength = -1;
	/**
	 * Taken from the config JSON in init; left null when init gets a null config.
	 */
	protected Connection conn;
	/**
	 * Used by init and by MMSService as the length when portal.mms.length cannot be read as an
	 * int.
	 */
	public static final int DEFAULT_MMS_LENGTH = 50600;
	
	/**
	 * Loaded per client in init and kept for subclasses.
	 */
	protected String postfix;
	
	/* (non-Javadoc)
	 * @see nds.monitor.ext.MessageSender#init(org.json.JSONObject)
	 */
	@Override
	public void init(JSONObject config) throws Exception
	{
		Configurations configs = (Configurations)WebUtils.getServletContextManager().getActor("nds.web.configs");
		// Both timeouts default to 60 seconds when the property is absent.
		readTimeout = Tools.getInt(configs.getProperty("sms.readtimeout", "60"), 60);
		connectTimeout = Tools.getInt(configs.getProperty("sms.conntimeout", "60"), 60); 
		
		// With a null config only the timeouts are set, mmsLength stays -1 and no forbidden-word
		// pattern exists, so send checks only emptiness and recipients.
		if (config == null)
			return;
		
		conn = (Connection)config.get("connection");
		int adClientId = config.getInt("ad_client_id");
		
		forbidWords = (String)QueryEngine.getInstance().doQueryOne("select value from ad_param where ad_client_id=? and name='portal.mms.forbidwords'", new Object[]{adClientId}, conn);
		if (Validator.isNotNull(forbidWords)) {
			// The comma list becomes an alternation, for example "a,b" gives ".*(a|b).*"; DOTALL
			// lets the match span line breaks in the body.
			forbidWordsPattern = Pattern.compile(".*(" + forbidWords.replace(',', '|') + ").*", Pattern.DOTALL);
		}
		
		postfix = (String)QueryEngine.getInstance().doQueryOne("select value from ad_param where ad_client_id=? and name='portal.mms.postfix'", new Object[]{adClientId}, conn);
		
		mmsLength = Tools.getInt((String)QueryEngine.getInstance().doQueryOne("select value from ad_param where ad_client_id=? and name='portal.mms.length'", new Object[]{adClientId}, conn), DEFAULT_MMS_LENGTH);
	}
	
	protected void initHttpClient(Client mmsClient) {
		HttpClientParams httpClientParams = new HttpClientParams();
		// Socket and head-body timeouts use the read timeout, and the connection-manager timeout
		// uses the connect timeout.
		httpClientParams.setIntParameter("http.socket.timeout",
				readTimeout * 1000);
		httpClientParams.setIntParameter(
				"http.protocol.head-body-timeout", readTimeout * 1000);
		httpClientParams.setLongParameter(
				"http.connection-manager.timeout", connectTimeout * 1000);
		mmsClient.setProperty("httpClient.params", httpClientParams);
		mmsClient.setProperty("http.timeout", String.valueOf(connectTimeout * 1000));
		mmsClient.setProperty("disable-keep-alive", "true");
	}
	
	@Override
	public void send(Message message) throws MessageSendException
	{
		// Checks run in order (empty body, length, no recipients, forbidden words), and the first
		// failure throws, so sendMMS runs only when all pass; for example, with mmsLength 50600 a
		// 50601-character body is rejected.
		if (message.getBodyText() == null || Validator.isNull(message.getBodyText().toString())) {
			throw new MessageSendException("内容为空");
		}
		else if (mmsLength > 0 && message.getBodyText().length() > mmsLength) {
			throw new MessageSendException("内容长度超过" + mmsLength);
		}
		else if (message.getRecipientCount() == 0) {
			throw new MessageSendException("无接收人");
		}
		else if (forbidWordsPattern != null && forbidWordsPattern.matcher(message.getBodyText().toString()).matches()) {
			throw new MessageSendException("含有禁用词");
		}
		sendMMS(message);
	}
	
	protected abstract void sendMMS(Message message) throws MessageSendException;
}
