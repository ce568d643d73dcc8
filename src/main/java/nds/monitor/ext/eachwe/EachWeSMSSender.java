/*
 * Sends SMS through an HTTP form-post gateway and reports the account's remaining message balance.
 * init must run first, because it loads the account, password and gateway URL from the
 * servlet-context configuration that every request posts. sendSMS splits the recipients into
 * batches of 50 and joins each batch's non-empty numbers with commas. sendSms posts each batch and
 * returns the error code from the gateway's XML reply. The first non-zero code stops the loop,
 * records how many numbers earlier batches delivered, and throws MessageSendException with a text
 * chosen by that code.
 */
package nds.monitor.ext.eachwe;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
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
import nds.query.QueryUtils;
import nds.rest.RestUtils;
import nds.util.Configurations;
import nds.util.NDSException;
import nds.util.Validator;

import org.json.JSONObject;
import org.json.XML;

public class EachWeSMSSender extends SMSSender
{
	private Logger logger = LoggerManager.getInstance().getLogger(EachWeSMSSender.class.getName());
	private String account;
	private String password;
	private String url;
	
	public EachWeSMSSender()
	{
	}
	
	@Override
	public void init(JSONObject job) throws Exception {
		super.init(job);
		Configurations configs = (Configurations )WebUtils.getServletContextManager().getActor("nds.web.configs");
		this.account = configs.getProperty("sms.account");
		this.password = configs.getProperty("sms.password");
		// When sms.url is not configured, this built-in gateway address is used.
		this.url = configs.getProperty("sms.url", "http://sms2.eachwe.com/api.php");
	}
	
	private String postForm(String url, Map<String, String> params, String type) throws Exception
	{
		// RestUtils.delimit joins the parameters into the request body; with null params the body
		// is empty.
		String data = params == null ? "" : RestUtils.delimit(params.entrySet(), true);
		HttpURLConnection conn = openHttpConnection(url, type);
		try
		{
			conn.connect();
			OutputStream os = conn.getOutputStream();
			os.write(data.getBytes());
		
			// The reply is decoded with the charset named in the response Content-Type header.
			String cs = RestUtils.getChareset(conn.getContentType());
			BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), cs));
			StringBuffer output = new StringBuffer();
			String line = null;
			// Lines are appended without separators, so the returned text is the reply body with
			// its line breaks removed.
			while( (line = br.readLine()) != null )
			{
				output.append(line);
			}
			br.close();
			return output.toString();
		}
		finally
		{
			conn.disconnect(); //出错时也释放连接
		}
		
	}
	
	private int sendSms(int msgId, String content, String numberList)
	{
		String url = this.url;
		Map<String, String> params = new HashMap<String, String>();
		params.put("username", account);
		params.put("password", password);
		params.put("method", "sendsms"); //发送短信标识
		params.put("mobile", numberList);  
		params.put("msg", content);
		try
		{
			String ret = postForm(url, params, "POST");
			logger.debug(ret);
			
			// The reply must be XML with a root response element; if it is missing, getJSONObject
			// throws and the catch below returns the failure marker.
			JSONObject json = XML.toJSONObject(ret).getJSONObject("response");
			String message = json.optString("message");
			int error = json.getInt("error");
			if(error != 0)
			{
				logger.error("Send msg id="+msgId+" failed: error="+error+", message="+message);
			}
			return error;
		}
		catch(Throwable e)
		{
			logger.error("Fail to process msgid="+msgId+", content="+content+", phones="+numberList, e);
			// Integer.MIN_VALUE marks a transport or parse failure, not a gateway code; sendSMS
			// turns it into a time-stamped "check the log" message.
			return Integer.MIN_VALUE;
		}
	}
	
	
	@Override
	public String getStatus() {
		try
		{
			StringBuilder msg = new StringBuilder();
			msg.append("账户名:").append(account).append(",剩余短信数量:");
			String url = this.url;
			Map<String, String> params = new HashMap<String, String>();
			params.put("username", account);
			params.put("password", password);
			
			// Only the credentials are posted here; the reply's error must be 0 and its remainder
			// field is the balance appended to the status text.
			String ret = postForm(url, params, "POST");
			logger.debug(ret);
			
			JSONObject json = XML.toJSONObject(ret).getJSONObject("response");
			int error = json.getInt("error");
			if(error != 0)
			{
				throw new NDSException("Fail to get balance(error="+error+")");
			}
			logger.info("Expire date for EachWe Sms Service:"+json.get("expire"));
			int remainder = json.getInt("remainder");
			msg.append(remainder);
			return msg.toString();
		} catch (Throwable e) {
			logger.error("Fail to check connection status of transport of mail session", e);
			return "Fail to get connection status:" + e;
		} 

	}

	@Override
	protected void sendSMS(Message msg) throws MessageSendException {
		String content = msg.getBodyText().toString();
		// A postfix set on the base class is appended once to the shared content, so every batch
		// carries it.
		if(postfix != null)
		{
			content = content + postfix;
		}	
		List<RecipientAddress> phones = msg.getAddresses();
		int size = phones.size();
		int step = 50, success = 0;
		// y is the number of batches, e.g. 120 recipients gives ceil(2.4) = 3 batches of 50, 50
		// and 20; an empty list gives 0 and sends nothing.
		for(int i = 0, y = (int)Math.ceil((double)size/(double) step); i < y; i ++) //每50条发送一次
		{
			StringBuffer buff = new StringBuffer();

			int index = 0, count = 0; //count: 本批非空号码数
			// i*step + index is the position in the full list; the loop ends at the batch size or
			// at the end of the list, whichever comes first.
			for(; index<step && i*step + index < size; index++)
			{
				String address = phones.get(i*step + index).getAddress();
				if(Validator.isNotNull(address))
				{
					buff.append(address).append(",");
					count++;
				}
			}
			// A batch whose joined text is 2 characters or shorter, such as one where every
			// address is empty, is skipped without a request and adds nothing to success.
			if(buff.length() > 2)
			{
				// Removes the trailing comma left by the join loop.
				buff.deleteCharAt(buff.length() - 1);
				int error = sendSms( msg.getId(), content, buff.toString());
				if(error != 0)
				{
					// Only codes 2 and 3 (login details and account expiry) are flagged as fixable
					// in the thrown exception.
					boolean errorFixable = false;
					String errorMsg = null;
					switch (error) {
//					0	成功。
					case 1:
						errorMsg = "缺少登入信息";
						break;
					case 2:
						errorMsg = "登入信息错误";
						errorFixable = true;
						break;
					case 3:
						errorFixable = true;
						errorMsg = "帐号已过期";
						break;
					case 4:
						errorMsg = "未知方法";
						break;
					case 5:
						errorMsg = "手机号码、信息内容为空";
						break;
					case 6:
						errorMsg = "额度已用完";
						break;
					case 7:
						errorMsg = "发送条数超过XXX条，请等待管理员审核";
						break;
					case 8:
						errorMsg = "新密码为空";
						break;
					case 10:
						errorMsg = "手机号码为空";
						break;
					case 11:
						errorMsg = "短信内容为空";
						break;
					case 12:
						errorMsg = "短信内容中有禁用词";
						break;
					case 13:
						errorMsg = "输入手机号码格式不正确";
						break;
					case 14:
						errorMsg = "输入小灵通号码格式不正确";
						break;
					case 15:
						errorMsg = "小灵通号码不是网通的号码";
						break;
					case 16:
						errorMsg = "号码不是手机或小灵通号码";
						break;
					case 17:
						errorMsg = "小灵通短信长度不能超过50个字";
						break;
					case 18:
						errorMsg = "时间格式错误";
						break;
					case 21:
						errorMsg = "手机号码格式不对";
						break;
					case 22:
						errorMsg = "短信内容为空";
						break;
					case 30:
						errorMsg = "密码错误";
						break;
					case 40:
						errorMsg = "灵信帐号不存在";
						break;
					case 41:
						errorMsg = "费用不足";
						break;
					case 42:
						errorMsg = "帐号过期";
						break;
					case 43:
						errorMsg = "达到每日最多发送量";
						break;
					case 44:
						errorMsg = "TaskID不合法";
						break;
					case 3097:
						errorMsg = "序列号密码错误";
						break;
					case 3098:
						errorMsg = "参数错误";
						break;
					case 3099:
						errorMsg = "发送失败";
						break;
					case 3100:
						errorMsg = "没有信息";
						break;
					
					case Integer.MIN_VALUE:
						errorMsg = "发送异常,检查日志 "+ ((SimpleDateFormat) QueryUtils.dateTimeSecondsFormatter.get()).format(new Date());
						break;
					default:
						errorMsg = "未知错误";
						break;
					}

					// success still excludes the failing batch, e.g. a failure in the third of
					// three batches for 120 recipients records 100.
					msg.setSuccessCount(success);
					throw new MessageSendException(errorFixable, errorMsg, null);
				}
				// count holds only the non-empty numbers of this batch, so blank addresses never
				// count as sent.
				success += count;
			}
		}
		msg.setSuccessCount(success);
	}

}
