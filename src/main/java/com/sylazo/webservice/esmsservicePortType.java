/*
 * Declares the web service contract that both the client proxy and the server class are built
 * from. It defines nine operations, each taking two, three or six String parameters and returning
 * one String. The SOAPBinding annotation makes every operation document/literal wrapped. Each
 * request is one element named after the operation, wrapping child elements in0, in1 and so on,
 * and each reply wraps a single element named out. All of these elements are qualified by the
 * service namespace, which must match the namespace in esmsserviceImpl and in the client's QNames.
 */
package com.sylazo.webservice;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

@WebService(name = "esmsservicePortType", targetNamespace = "http://service.webservice.sylazo.com")
@SOAPBinding(use=SOAPBinding.Use.LITERAL, parameterStyle = SOAPBinding.ParameterStyle.WRAPPED)
public interface esmsservicePortType
{

    /**
     * A call getSmsStates("a", "b") travels as a getSmsStates wrapper holding in0 = a and in1 = b,
     * and the String answer is read from out.
     */
    @WebMethod(operationName = "getSmsStates", action = "")
    @WebResult(name = "out", targetNamespace = "http://service.webservice.sylazo.com")
    public java.lang.String getSmsStates(
            @WebParam(name = "in0", targetNamespace = "http://service.webservice.sylazo.com")
            java.lang.String in0,
            @WebParam(name = "in1", targetNamespace = "http://service.webservice.sylazo.com")
            java.lang.String in1);

    /**
     * Values map by position to in0 through in5, so swapping Java arguments changes which element
     * each value lands in. Renaming the Java parameters changes nothing on the wire, because the
     * WebParam names are fixed.
     */
    @WebMethod(operationName = "sendLongSmsAsNormal", action = "")
    @WebResult(name = "out", targetNamespace = "http://service.webservice.sylazo.com")
    public java.lang.String sendLongSmsAsNormal(
            @WebParam(name = "in0", targetNamespace = "http://service.webservice.sylazo.com")
            java.lang.String in0,
            @WebParam(name = "in1", targetNamespace = "http://service.webservice.sylazo.com")
            java.lang.String in1,
            @WebParam(name = "in2", targetNamespace = "http://service.webservice.sylazo.com")
            java.lang.String in2,
            @WebParam(name = "in3", targetNamespace = "http://service.webservice.sylazo.com")
            java.lang.String in3,
            @WebParam(name = "in4", targetNamespace = "http://service.webservice.sylazo.com")
            java.lang.String in4,
            @WebParam(name = "in5", targetNamespace = "http://service.webservice.sylazo.com")
            java.lang.String in5);

    /**
     * Same three-String shape as sendSmsAsXml below; only the operation name, which sets the
     * wrapper element, tells the two apart.
     */
    @WebMethod(operationName = "sendLongSmsAsXml", action = "")
    @WebResult(name = "out", targetNamespace = "http://service.webservice.sylazo.com")
    public java.lang.String sendLongSmsAsXml(
            @WebParam(name = "in0", targetNamespace = "http://service.webservice.sylazo.com")
            java.lang.String in0,
            @WebParam(name = "in1", targetNamespace = "http://service.webservice.sylazo.com")
            java.lang.String in1,
            @WebParam(name = "in2", targetNamespace = "http://service.webservice.sylazo.com")
            java.lang.String in2);

    /**
     * Three positional Strings sent as in0, in1 and in2.
     */
    @WebMethod(operationName = "sendSmsAsXml", action = "")
    @WebResult(name = "out", targetNamespace = "http://service.webservice.sylazo.com")
    public java.lang.String sendSmsAsXml(
            @WebParam(name = "in0", targetNamespace = "http://service.webservice.sylazo.com")
            java.lang.String in0,
            @WebParam(name = "in1", targetNamespace = "http://service.webservice.sylazo.com")
            java.lang.String in1,
            @WebParam(name = "in2", targetNamespace = "http://service.webservice.sylazo.com")
            java.lang.String in2);

    /**
     * The result here, as everywhere in the contract, is a plain String, so any structure inside
     * out is for the caller to parse.
     */
    @WebMethod(operationName = "getMoList", action = "")
    @WebResult(name = "out", targetNamespace = "http://service.webservice.sylazo.com")
    public java.lang.String getMoList(
            @WebParam(name = "in0", targetNamespace = "http://service.webservice.sylazo.com")
            java.lang.String in0,
            @WebParam(name = "in1", targetNamespace = "http://service.webservice.sylazo.com")
            java.lang.String in1,
            @WebParam(name = "in2", targetNamespace = "http://service.webservice.sylazo.com")
            java.lang.String in2);

    /**
     * The operationName attribute, not the Java method name, sets the wire name, so a Java rename
     * stays compatible while this attribute is unchanged.
     */
    @WebMethod(operationName = "sendMms", action = "")
    @WebResult(name = "out", targetNamespace = "http://service.webservice.sylazo.com")
    public java.lang.String sendMms(
            @WebParam(name = "in0", targetNamespace = "http://service.webservice.sylazo.com")
            java.lang.String in0,
            @WebParam(name = "in1", targetNamespace = "http://service.webservice.sylazo.com")
            java.lang.String in1,
            @WebParam(name = "in2", targetNamespace = "http://service.webservice.sylazo.com")
            java.lang.String in2);

    /**
     * Same six-String shape as sendLongSmsAsNormal, distinguished on the wire only by its wrapper
     * element name.
     */
    @WebMethod(operationName = "sendSmsAsNormal", action = "")
    @WebResult(name = "out", targetNamespace = "http://service.webservice.sylazo.com")
    public java.lang.String sendSmsAsNormal(
            @WebParam(name = "in0", targetNamespace = "http://service.webservice.sylazo.com")
            java.lang.String in0,
            @WebParam(name = "in1", targetNamespace = "http://service.webservice.sylazo.com")
            java.lang.String in1,
            @WebParam(name = "in2", targetNamespace = "http://service.webservice.sylazo.com")
            java.lang.String in2,
            @WebParam(name = "in3", targetNamespace = "http://service.webservice.sylazo.com")
            java.lang.String in3,
            @WebParam(name = "in4", targetNamespace = "http://service.webservice.sylazo.com")
            java.lang.String in4,
            @WebParam(name = "in5", targetNamespace = "http://service.webservice.sylazo.com")
            java.lang.String in5);

    /**
     * Two-parameter shape like getSmsStates, sent as in0 and in1.
     */
    @WebMethod(operationName = "getMmsStates", action = "")
    @WebResult(name = "out", targetNamespace = "http://service.webservice.sylazo.com")
    public java.lang.String getMmsStates(
            @WebParam(name = "in0", targetNamespace = "http://service.webservice.sylazo.com")
            java.lang.String in0,
            @WebParam(name = "in1", targetNamespace = "http://service.webservice.sylazo.com")
            java.lang.String in1);

    /**
     * Changing this namespace without also changing the impl annotation and the client's QNames
     * would stop requests and replies from matching.
     */
    @WebMethod(operationName = "getAmount", action = "")
    @WebResult(name = "out", targetNamespace = "http://service.webservice.sylazo.com")
    public java.lang.String getAmount(
            @WebParam(name = "in0", targetNamespace = "http://service.webservice.sylazo.com")
            java.lang.String in0,
            @WebParam(name = "in1", targetNamespace = "http://service.webservice.sylazo.com")
            java.lang.String in1,
            @WebParam(name = "in2", targetNamespace = "http://service.webservice.sylazo.com")
            java.lang.String in2);

}
