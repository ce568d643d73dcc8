/*
 * Annotated JAX-WS service interface describing a remote SMS web service, bound as SOAP with
 * wrapped, literal parameters. Every parameter and result element sits in one shared namespace.
 * All operations except modifyPassword take account and password on each call; there is no
 * session. Send and check operations return an int, and query operations return a String. The
 * meaning of both is set by the remote service. The client class in this package builds its XFire
 * service model from these annotations.
 */
package nds.monitor.ext.dodoca;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

/**
 * The namespace and name here must match the QNames the client uses for its endpoints and
 * bindings. Wrapped style sends each call as one element named after the operation, with the
 * parameters as its child elements.
 */
@WebService(targetNamespace = "http://service.valrofen.com", name = "BusinessService")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.WRAPPED, use = SOAPBinding.Use.LITERAL)
public interface BusinessService {

    /**
     * Sends msgText to destmobile. An empty action means no specific SOAPAction value is sent.
     */
    @WebMethod(operationName = "sendMessage", action = "")
    @WebResult(name = "sendMessageReturn", targetNamespace = "http://service.valrofen.com")
    public int sendMessage(
        @WebParam(name = "account", targetNamespace = "http://service.valrofen.com")
        java.lang.String account,
        @WebParam(name = "password", targetNamespace = "http://service.valrofen.com")
        java.lang.String password,
        @WebParam(name = "destmobile", targetNamespace = "http://service.valrofen.com")
        java.lang.String destmobile,
        @WebParam(name = "msgText", targetNamespace = "http://service.valrofen.com")
        java.lang.String msgText
    );

    /**
     * Same parameter list and int result as sendMessage; only the operation and result element
     * names differ. The destmobile string is passed through unchanged.
     */
    @WebMethod(operationName = "sendBatchMessage", action = "")
    @WebResult(name = "sendBatchMessageReturn", targetNamespace = "http://service.valrofen.com")
    public int sendBatchMessage(
        @WebParam(name = "account", targetNamespace = "http://service.valrofen.com")
        java.lang.String account,
        @WebParam(name = "password", targetNamespace = "http://service.valrofen.com")
        java.lang.String password,
        @WebParam(name = "destmobile", targetNamespace = "http://service.valrofen.com")
        java.lang.String destmobile,
        @WebParam(name = "msgText", targetNamespace = "http://service.valrofen.com")
        java.lang.String msgText
    );

    /**
     * Checks only the account and password; no message is sent.
     */
    @WebMethod(operationName = "validateUser", action = "")
    @WebResult(name = "validateUserReturn", targetNamespace = "http://service.valrofen.com")
    public int validateUser(
        @WebParam(name = "account", targetNamespace = "http://service.valrofen.com")
        java.lang.String account,
        @WebParam(name = "password", targetNamespace = "http://service.valrofen.com")
        java.lang.String password
    );

    /**
     * The one operation with no element named password: the current password travels as
     * oldPassword.
     */
    @WebMethod(operationName = "modifyPassword", action = "")
    @WebResult(name = "modifyPasswordReturn", targetNamespace = "http://service.valrofen.com")
    public int modifyPassword(
        @WebParam(name = "account", targetNamespace = "http://service.valrofen.com")
        java.lang.String account,
        @WebParam(name = "oldPassword", targetNamespace = "http://service.valrofen.com")
        java.lang.String oldPassword,
        @WebParam(name = "newPassword", targetNamespace = "http://service.valrofen.com")
        java.lang.String newPassword
    );

    @WebMethod(operationName = "getTimelySendStatus", action = "")
    @WebResult(name = "getTimelySendStatusReturn", targetNamespace = "http://service.valrofen.com")
    public java.lang.String getTimelySendStatus(
        @WebParam(name = "account", targetNamespace = "http://service.valrofen.com")
        java.lang.String account,
        @WebParam(name = "password", targetNamespace = "http://service.valrofen.com")
        java.lang.String password,
        @WebParam(name = "datetime_from", targetNamespace = "http://service.valrofen.com")
        java.lang.String datetimeFrom,
        @WebParam(name = "datetime_to", targetNamespace = "http://service.valrofen.com")
        java.lang.String datetimeTo
    );

    /**
     * taskID is an int element, unlike the string arguments elsewhere. The result string is
     * returned as received.
     */
    @WebMethod(operationName = "getReceipt", action = "")
    @WebResult(name = "getReceiptReturn", targetNamespace = "http://service.valrofen.com")
    public java.lang.String getReceipt(
        @WebParam(name = "account", targetNamespace = "http://service.valrofen.com")
        java.lang.String account,
        @WebParam(name = "password", targetNamespace = "http://service.valrofen.com")
        java.lang.String password,
        @WebParam(name = "taskID", targetNamespace = "http://service.valrofen.com")
        int taskID
    );

    /**
     * Takes only credentials and returns account details as a single string.
     */
    @WebMethod(operationName = "getUserInfo", action = "")
    @WebResult(name = "getUserInfoReturn", targetNamespace = "http://service.valrofen.com")
    public java.lang.String getUserInfo(
        @WebParam(name = "account", targetNamespace = "http://service.valrofen.com")
        java.lang.String account,
        @WebParam(name = "password", targetNamespace = "http://service.valrofen.com")
        java.lang.String password
    );

    /**
     * param is an int whose meaning is set by the remote service. Received messages come back as
     * one string.
     */
    @WebMethod(operationName = "getReceivedMsg", action = "")
    @WebResult(name = "getReceivedMsgReturn", targetNamespace = "http://service.valrofen.com")
    public java.lang.String getReceivedMsg(
        @WebParam(name = "account", targetNamespace = "http://service.valrofen.com")
        java.lang.String account,
        @WebParam(name = "password", targetNamespace = "http://service.valrofen.com")
        java.lang.String password,
        @WebParam(name = "param", targetNamespace = "http://service.valrofen.com")
        int param
    );

    /**
     * The schedule string comes before the destination and text. Wrapped style encodes the
     * parameters as child elements in this declared order.
     */
    @WebMethod(operationName = "sendTimelyMessage", action = "")
    @WebResult(name = "sendTimelyMessageReturn", targetNamespace = "http://service.valrofen.com")
    public int sendTimelyMessage(
        @WebParam(name = "account", targetNamespace = "http://service.valrofen.com")
        java.lang.String account,
        @WebParam(name = "password", targetNamespace = "http://service.valrofen.com")
        java.lang.String password,
        @WebParam(name = "sendDateTime", targetNamespace = "http://service.valrofen.com")
        java.lang.String sendDateTime,
        @WebParam(name = "destmobile", targetNamespace = "http://service.valrofen.com")
        java.lang.String destmobile,
        @WebParam(name = "msgText", targetNamespace = "http://service.valrofen.com")
        java.lang.String msgText
    );
}
