/*
 * Declares a SOAP web service for the BusinessService contract, but every operation throws
 * UnsupportedOperationException, so it carries only the service name, namespace and endpoint
 * interface. Senders in this package call the remote service through the client from
 * BusinessServiceServiceClient instead.
 */
package nds.monitor.ext.dodoca;

import javax.jws.WebService;

/**
 * endpointInterface makes the service contract come from BusinessService rather than from this
 * class's public methods.
 */
@WebService(serviceName = "BusinessServiceService", 
			targetNamespace = "http://service.valrofen.com", 
			endpointInterface = "nds.monitor.ext.dodoca.BusinessService")

public class BusinessServiceServiceImpl implements BusinessService {

	@Override
	public int sendMessage(String account,
			String password,String destmobile, String msgText) {
		// Each method fails this way for any arguments, so nothing is sent or checked here.
		throw new UnsupportedOperationException();
		
	}

	@Override
	public int sendBatchMessage(String account,
			String password,
			String destmobile, String msgText) {
		throw new UnsupportedOperationException();

	}

	@Override
	public int validateUser(String account, String password) {
		throw new UnsupportedOperationException();

	}

	@Override
	public int modifyPassword(String account, String oldPassword,
			String newPassword) {
		throw new UnsupportedOperationException();

	}

	@Override
	public String getTimelySendStatus(String account, String password,
			String datetimeFrom, String datetimeTo) {
		throw new UnsupportedOperationException();

	}

	@Override
	public String getReceipt(String account, String password, int taskID) {
		throw new UnsupportedOperationException();

	}

	@Override
	public String getUserInfo(String account, String password) {
		throw new UnsupportedOperationException();

	}

	@Override
	public String getReceivedMsg(String account, String password, int param) {
		throw new UnsupportedOperationException();

	}

	@Override
	public int sendTimelyMessage(String account, String password,
			String sendDateTime, String destmobile, String msgText) {
		throw new UnsupportedOperationException();

	}


}
