/*
 * Sends SMS text to message recipients through an HTTP web service, in batches of up to 50 phone
 * numbers per request, and reports account balance for status checks. init must run first, because
 * it loads the corp id, account, password and base URL from the web configuration that every
 * request uses. sendSMS splits recipients into batches and hands each to sendBatch. sendBatch
 * posts the request through requestText and parses a count or error code from the XML-like reply.
 * The total of successful counts is stored on the message, and the first failing batch raises
 * MessageSendException.
 */
package nds.monitor.ext.xcust;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nds.control.web.WebUtils;
import nds.log.Logger;
import nds.log.LoggerManager;
import nds.monitor.ext.Message;
import nds.monitor.ext.MessageSendException;
import nds.monitor.ext.RecipientAddress;
import nds.monitor.ext.SMSSender;
import nds.monitor.ext.dodoca.DodocaSMSSender;
import nds.query.QueryUtils;
import nds.rest.RestUtils;
import nds.util.Configurations;
import nds.util.Tools;
import nds.util.Validator;

import org.json.JSONObject;

/**
 * 西客短信发送
 *  
 *
 */
public class XCustSMSSender extends SMSSender {
	private Logger log = LoggerManager.getInstance().getLogger(DodocaSMSSender.class.getName());
	private String account;
	private String password;
	private String corpId;
	private String url;
	
	@Override
	public void init(JSONObject config) throws Exception {
		// Parent configuration is applied first; the service credentials then come from the shared
		// nds.web.configs properties, with a built-in default service URL when sms.url is absent.
		super.init(config);
		Configurations c = (Configurations)WebUtils.getServletContextManager().getActor("nds.web.configs");
		corpId = c.getProperty("sms.corpid");
		account = c.getProperty("sms.account");
		password = c.getProperty("sms.password");		
		url = c.getProperty("sms.url", "http://203.0.113.10:8083/WebServices/SmsService.asmx");
	}
	
	private String requestText(String url, Map<String,String> params, String method) throws Exception{		
        // Parameters are joined by RestUtils.delimit and written to the request body. This happens
        // even though the method name passed by callers is GET.
        String param = params==null?"":RestUtils.delimit(params.entrySet(), true);
        HttpURLConnection con = openHttpConnection(url, method);
		try{
			con.connect();
			con.getOutputStream().write(param.getBytes());
			String enc = RestUtils.getChareset(con.getContentType());	
			// The charset is taken from the response Content-Type. Lines are concatenated without
			// separators, so the caller sees one continuous string.
			BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream(), enc));
			
			StringBuffer result = new StringBuffer();
			String line;
			while((line = reader.readLine()) != null){
				result.append(line);
			}
			reader.close();
			
			return result.toString();		
		}finally{
			con.disconnect(); //出错时也释放连接
		}
	}
	
	/**
	 * 短信批量发送,返回成功发送的msg数量
	 */
	private int sendBatch(String content, String phones){		
		String url = this.url+"/SendSms";
		Map<String,String> params = new HashMap<String,String>();
		params.put("CoreId", corpId);
		params.put("Userid", account);
		params.put("Password", password);
		params.put("Phone", phones);
		params.put("Content", content);
		params.put("SendTime", "");
		params.put("ModuleName", "");
		
		String sendResult = null;
		try {
			sendResult = requestText(url, params, "GET");
		} catch (Throwable e) {
			log.error("Fail to process: content="+content+", phones="+phones, e);	
			return Integer.MIN_VALUE;
		}
		
		// Parses the number between the first "<int" tag's closing ">" and "</int>". For example,
		// a reply "<int xmlns=...>12</int>" gives start at that ">" and the substring "12", so 12
		// is returned. A missing tag or non-numeric text leaves Integer.MIN_VALUE, the same
		// sentinel used for request failure. Negative service codes pass through unchanged.
		int start, end, count = Integer.MIN_VALUE;
		if((start = sendResult.indexOf("<int"))<0 ||
				(start = sendResult.indexOf(">", start))<0 ||
				(end = sendResult.indexOf("</int>", start))<0 ||
				(count = Tools.getInt(sendResult.substring(start+1, end), Integer.MIN_VALUE))==Integer.MIN_VALUE){
			log.error("Fail to parse msg returned from xcust:"+sendResult);		
		}
		
		return count;		
	}
	
	@Override
	public String getStatus(){		
		try{		
			StringBuilder sb = new StringBuilder();
			sb.append("账户名:").append(account);
			String url = this.url+"/GetBalance";
			Map<String,String> params = new HashMap<String,String>();
			params.put("CoreId", corpId);
			String resp = requestText(url, params, "GET");
			
			// The balance is read from the <double> element but converted with Tools.getInt. A
			// missing element yields Integer.MIN_VALUE in the status text.
			int start, end, count;
			if((start=resp.indexOf("<double")) < 0
					|| (start = resp.indexOf(">", start))<0
					|| (end = resp.indexOf("</double>", start))<0 ){
				count = Integer.MIN_VALUE;
			}else{
				count = Tools.getInt(resp.substring(start+1, end), Integer.MIN_VALUE);
			}
			sb.append(",剩余短信数量:").append(count);
			return sb.toString();	
        }catch (Throwable e){
        	log.error("Fail to check connection status of transport of mail session", e);
			return "Fail to get connection status:"+e;
        }
	}

	
	@Override
	protected void sendSMS(Message message) throws MessageSendException {
		String content = message.getBodyText().toString();
		if(postfix!=null){
			content += postfix;
		}
				
		List<RecipientAddress> phones = message.getAddresses();
		int phonesCount = phones.size();
		int batch = 50;
		int totalSentCount = 0;
		// Batch count is rounded up. For example, 120 recipients give ceil(2.4) = 3 batches of 50,
		// 50 and 20.
		for(int i=0;i < Math.ceil(phonesCount / (double) batch);i++){			
			StringBuffer sb = new StringBuffer();			
			for(int j=0; j < batch && i*batch+j < phonesCount; j++){
				String phone = phones.get(i*batch+j).getAddress();
				// Blank addresses are skipped, so a batch may hold fewer than 50 numbers or none.
				if(Validator.isNotNull(phone)){
					sb.append(phone).append(",");
				}				
			}
			
			// Skips sending when the batch collected nothing; otherwise the trailing comma is
			// dropped before sending.
			if(sb.length() > 2){
				sb.deleteCharAt(sb.length()-1);
				int result = sendBatch(content, sb.toString());
				log.debug("send sms for msgid="+message.getId()+", with result="+result);
				// On the first negative result, sending stops. Earlier batches stay sent, and
				// their total is recorded before throwing. Only -30 and -20 are marked retryable.
				if(result < 0){					
					String cause;
					boolean retrable = false;
					
					switch(result){						
						case -10: cause = "内容字符超长";break;
						case -30: cause = "余额不足"; retrable=true;break;
						case -40: cause = "系统错误，发送号码为空";break;
						case -50: cause = "系统错误，发送内容为空";break;
						case -20: cause = "用户没有找到或密码错";retrable=true;break;
						// The timestamp in the cause lets the matching log entry from sendBatch be
						// located.
						case Integer.MIN_VALUE: cause = "发送异常,检查日志 "+((SimpleDateFormat)QueryUtils.dateTimeSecondsFormatter.get()).format(new Date());break;
						default: cause = "未知错误"; break;
					}
									
					message.setSuccessCount(totalSentCount);
					throw new MessageSendException(retrable, cause, null);
				}else{
					log.debug("msg count:"+result);
					totalSentCount += result;
					continue;
				}				
			}
		}
				
		message.setSuccessCount(totalSentCount);
	}
}
