/*
 * Sends SMS messages through a remote BusinessService SOAP client, with credentials taken from the
 * web application's configuration. init must run first: it creates the client, passes it to the
 * inherited HTTP setup, and checks the account, so it sets the fields that getStatus and sendSMS
 * use. sendSMS splits recipients into batches of up to 1000, sends each batch as one call, and
 * turns a failing return code into a MessageSendException with a retry flag. main is a separate
 * command-line check that does not use these fields.
 */
package nds.monitor.ext.dodoca;

import java.util.List;

import nds.control.web.WebUtils;
import nds.log.Logger;
import nds.log.LoggerManager;
import nds.monitor.ext.Message;
import nds.monitor.ext.MessageSendException;
import nds.monitor.ext.RecipientAddress;
import nds.monitor.ext.SMSSender;
import nds.util.Configurations;
import nds.util.NDSException;
import nds.util.NativeTools;
import nds.util.Validator;

import org.codehaus.xfire.client.Client;
import org.json.JSONObject;

public class DodocaSMSSender extends SMSSender{
	private Logger logger = LoggerManager.getInstance().getLogger(DodocaSMSSender.class.getName());
	/**
	 * Null until init runs, so calling getStatus or sendSMS earlier fails.
	 */
	private BusinessService businessService;
	private String account;
	/**
	 * init may replace this with the decrypted form, so after init it holds whichever password the
	 * service accepted.
	 */
	private String password;
	@Override
	public void init(JSONObject config)throws Exception{
		super.init(config);
		//Factories used to create service/client objects.
		BusinessServiceServiceClient nsc=new BusinessServiceServiceClient();
		//Create client
	    businessService =nsc.getBusinessService();
	    Client client = Client.getInstance(businessService);
	    this.initHttpClient(client);
	    
	    //测试账号存在
	    Configurations configs = (Configurations)WebUtils.getServletContextManager().getActor("nds.web.configs");
	    
	    account = configs.getProperty("sms.account");
	    password = configs.getProperty("sms.password");
	    //明文密码校验失败时，按加密密码解密后再试
	    int ret_status = businessService.validateUser(account, password);
	    // Only a return of 0 counts as rejection; any other value is taken as a valid login.
	    if (ret_status == 0)
	    {
	    	password = NativeTools.decrypt(password);
	    	ret_status = businessService.validateUser(account, password);
	    	if(ret_status==0)
	    	{
	    		// Both the stored value and its decrypted form were rejected, so init aborts and
	    		// the sender is never ready.
	    		throw new NDSException("error sms username or password");
	    	}
	    }
	    
	    
	}
	
	@Override
	public String getStatus(){
		// Throwable is caught so the status text is returned even when the service call fails.
		try{
			//查询账户信息
			return "账户名:"+account+",剩余短信数量:"+businessService.getUserInfo(account, password);
		}catch(Throwable e){
			logger.error("Fail to check connection status of transport of mail session",e);
			return "Fail to get connection status:"+ e;
		}
	}
	
	@Override
	protected void sendSMS(Message msg) throws MessageSendException{
		List<RecipientAddress> dest = msg.getAddresses();
		int tsize = dest.size();
		int sendsize=0;
		String content = msg.getBodyText().toString();
		
		// postfix is inherited and, when set, is added to the text that every batch sends.
		if(postfix!=null){
			content+=postfix;
		}
		
		//每批最多1000个号码分切发送
		int smsSize = (int)Math.ceil(tsize/1000d);
		for (int j=0;j<smsSize;j++)
		{
			StringBuffer sb = new StringBuffer();
			// This is the count before the current batch, so a failure reports only numbers from
			// batches that already succeeded.
			int sent = sendsize; //此前各批已发送的号码数
			for (int i=0;i<1000;i++)
			{
				// The last batch is usually short, so this check stops reads past the end of the
				// list.
				if ((j*1000+i)<tsize)
				{
					String address = dest.get(j*1000+i).getAddress();
					// Null or empty addresses are skipped and not counted.
					if (Validator.isNotNull(address))
					{
						sb.append(address).append(";");
						sendsize++;
					}
				}
			}
			if (sb.length()>2)
			{
				// Removes the trailing separator, so "a;b;" becomes "a;b".
				sb.deleteCharAt(sb.length()-1);
				int ret_status = businessService.sendBatchMessage(account, password,
						 sb.toString(), content);
				logger.debug("send sms for msgid="+ msg.getId() +", with result="+ ret_status);

				// A positive return is a task id, which is later passed to getReceipt.
				if (ret_status<=0)
				{
					String err_msg = "未知错误";
	            	// Only codes -1 to -4 are retryable; 0, codes -5 to -9 and any other negative
	            	// value are not.
	            	boolean shouldRetry=false;
	            	switch (ret_status) {
	            	case -1: err_msg = "余额不足"; 
	            		shouldRetry=true;
	            		break;
	            	case -2: 
	            		err_msg = "帐号或密码错误"; 
	            		shouldRetry=true;
	            		break;
	            	case -3: 
	            		err_msg = "连接服务商失败"; 
	            		shouldRetry=true;
	            		break;
	            	case -4: 
	            		err_msg = "超时"; 
	            		shouldRetry=true;
	            		break;
	            	case -5: err_msg = "其他错误"; 
	            		break;
	            	case -6: err_msg = "短信内容为空"; 
	            		break;
	            	case -7: err_msg = "目标号码为空"; 
	            		break;
	            	case -8: err_msg = "用户通道设置不对，需要设置三个通道"; 
	            		break;
	            	case -9: err_msg = "捕获未知异常"; 
	            		break;
					}
	            	// Batches after the failing one are never attempted.
	            	msg.setSuccessCount(sent);
	    			throw new MessageSendException(shouldRetry,err_msg,null);	
				}
				
				// The receipt is only logged and does not change the success count.
				String result_msg = businessService.getReceipt(account, password, ret_status);
				logger.debug("result msg:"+result_msg);
			}

		}
		
		// Counts every non-empty address in all batches.
		msg.setSuccessCount(sendsize);
	}
	
	
	/**
	 * Takes the account and password from the first two arguments, checks them, prints the
	 * balance, sends a sample batch and prints its receipt.
	 */
	public static void main(String args[])throws Exception{
		//Factories used to create service/client objects.
		BusinessServiceServiceClient nsc=new BusinessServiceServiceClient();
		//Create client
		BusinessService businessService=nsc.getBusinessService();
		
		String account = args[0];
		String password = args[1];
		System.out.println("account="+ account +", passwd="+ password);
		int ret_status = businessService.validateUser(account, password);
		if(ret_status==0)
		{
			throw new NDSException("error sms username or password");
		}
		System.out.println("======= remain fee ==========");
		System.out.println(businessService.getUserInfo(account, password));
		System.out.println("======= test msg to 13800000000 ==========" +" 13900000000");
		// The return value is used as a task id without checking whether it is a negative error
		// code.
		int task_id = businessService.sendBatchMessage(account, password, "13800000000;1800000000","这是张三的测试短信");
		System.out.println(task_id);
		
		String result_msg = businessService.getReceipt(account, password,task_id);
		System.out.println("result msg:"+result_msg);
		System.out.println(businessService.getUserInfo(account, password));

		
	
	}

}
