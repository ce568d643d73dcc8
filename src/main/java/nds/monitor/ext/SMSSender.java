/*
 * Base for SMS senders. init reads HTTP timeouts from global configuration and, when a JSON config
 * is given, reads per-client forbidden words, postfix and maximum length from ad_param. send
 * checks a message against those limits and only then hands it to the subclass's sendSMS. The two
 * helpers apply the same timeouts either to a plain HttpURLConnection or to an XFire client. init
 * has to run before send or the helpers, or the limits stay off and the timeouts stay 0.
 */
package nds.monitor.ext;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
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

public abstract class SMSSender implements MessageSender {
	/**
	 * Held in seconds and multiplied by 1000 wherever a library expects milliseconds.
	 */
	protected int readTimeout;
	protected int connectTimeout;
	
	protected String forbidWords;
	/**
	 * Stays null when no forbidden words are set, which turns that check off.
	 */
	protected Pattern forbidWordsPattern = null;
	/**
	 * Any value of zero or below means no length limit.
	 */
	protected int smsLength = -1;
	/**
	 * Loaded for subclasses; send itself does not use it.
	 */
	protected String postfix;

	public void init(JSONObject jsonObj) throws Exception {
		Configurations config = (Configurations)WebUtils.getServletContextManager().getActor("nds.web.configs");
		readTimeout = Tools.getInt(config.getProperty("sms.readtimeout", "60"), 60);
		connectTimeout = Tools.getInt(config.getProperty("sms.conntimeout", "60"), 60);
		
		// Without a JSON object only the timeouts are set, and every content limit stays off.
		if (jsonObj == null) {
			return;
		}
		Connection conn = (Connection)jsonObj.get("connection");
		int clientId = jsonObj.getInt("ad_client_id");
		QueryEngine engine = QueryEngine.getInstance();
		
		forbidWords = (String)engine.doQueryOne("select value from ad_param where ad_client_id=? and name='portal.sms.forbidwords'", 
				new Object[] {clientId}, conn);
		if (Validator.isNotNull(forbidWords)) {
			// E.g. "abc,xyz" becomes ".*(abc|xyz).*"; DOTALL lets the dots cross line breaks, so a
			// word anywhere in a multi-line body is found. The words go into the regex unescaped,
			// so characters such as '.' keep their regex meaning.
			forbidWordsPattern = Pattern.compile(".*(" + forbidWords.replace(',', '|') + ").*", Pattern.DOTALL);
		}
		
		postfix = (String)engine.doQueryOne("select value from ad_param where ad_client_id=? and name='portal.sms.postfix'", 
			new Object[] {clientId}, conn);
		
		//短信长度
		String s = (String)engine.doQueryOne("select value from ad_param where ad_client_id=? and name='portal.sms.length'", 
			new Object[] {clientId}, conn);
		smsLength = Tools.getInt(s, -1);
		
	}
	
	protected HttpURLConnection openHttpConnection(String url, String method) throws MalformedURLException, IOException {
		HttpURLConnection uc = (HttpURLConnection)new URL(url).openConnection();
		uc.setRequestMethod(method);
		uc.setDoOutput(true);
		uc.setConnectTimeout(connectTimeout * 1000);
		uc.setReadTimeout(readTimeout * 1000);
		// Asks the server to close the connection after each request instead of reusing it.
		uc.setRequestProperty("Connection", "close");
		
		return uc;
	}
	
	protected void initHttpClient(Client client) {
		HttpClientParams params = new HttpClientParams();
		params.setIntParameter("http.socket.timeout", readTimeout * 1000);
		params.setIntParameter("http.protocol.head-body-timeout",  readTimeout * 1000);
		// This setting is passed as a long while the two above it are ints.
		params.setLongParameter("http.connection-manager.timeout",  connectTimeout * 1000); //连接可能性超时
		client.setProperty("httpClient.params", params);		
		client.setProperty("http.timeout", "" + (connectTimeout * 1000)); //线程连接超时
		
		// Keep-alive is turned off so each call opens a fresh connection.
		client.setProperty("disable-keep-alive", "true");
	}
	
	public void send(final Message msg) throws MessageSendException {
		// The checks run in this order, so a message that fails several is reported with the
		// first, e.g. an empty body throws before the recipient count is looked at.
		if (msg.getBodyText() == null || Validator.isNull(msg.getBodyText().toString())) {
			throw new MessageSendException("内容为空");
		}
		
		// Length is counted in characters of the body text, e.g. a limit of 70 rejects a body of
		// 71 characters.
		if (smsLength > 0 && msg.getBodyText().length() > smsLength) {
			throw new MessageSendException("内容长度超过" + smsLength);
		}
		
		if (msg.getRecipientCount() == 0) {
			throw new MessageSendException("无接收人");
		}
		
		// matches() needs the whole body to fit the pattern, which the leading and trailing .*
		// allow.
		if (forbidWordsPattern != null && forbidWordsPattern.matcher(msg.getBodyText().toString()).matches()) {
			throw new MessageSendException("含有禁用词");
		}
		
		sendSMS(msg);
	} 
	
	/**
	 * @throws MessageSendException 发送信息时的错误, 发送失败的地址需包含在异常中
	 */
	protected abstract void sendSMS(Message msg) throws MessageSendException; 
}
