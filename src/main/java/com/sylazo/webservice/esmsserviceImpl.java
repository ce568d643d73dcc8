/*
 * Server-side class that the JSR-181 annotation publishes as service esmsservice, in the same
 * target namespace as the contract. Because endpointInterface names esmsservicePortType, the
 * operation and parameter names, result element and SOAP style all come from the interface's
 * annotations rather than from this class. Each method has the exact String signature of the
 * matching interface operation.
 */
package com.sylazo.webservice;

import javax.jws.WebService;

/**
 * endpointInterface must hold the interface's fully qualified name, and the class must implement
 * that interface for the annotation to bind.
 */
@WebService(serviceName = "esmsservice", targetNamespace = "http://service.webservice.sylazo.com", endpointInterface = "com.sylazo.webservice.esmsservicePortType")
public class esmsserviceImpl
    implements esmsservicePortType
{

    public java.lang.String getSmsStates(java.lang.String in0, java.lang.String in1) {
        throw new java.lang.UnsupportedOperationException();
    }

    public java.lang.String sendLongSmsAsNormal(java.lang.String in0, java.lang.String in1, java.lang.String in2, java.lang.String in3, java.lang.String in4, java.lang.String in5) {
        throw new java.lang.UnsupportedOperationException();
    }

    public java.lang.String sendLongSmsAsXml(java.lang.String in0, java.lang.String in1, java.lang.String in2) {
        throw new java.lang.UnsupportedOperationException();
    }

    public java.lang.String sendSmsAsXml(java.lang.String in0, java.lang.String in1, java.lang.String in2) {
        throw new java.lang.UnsupportedOperationException();
    }

    public java.lang.String getMoList(java.lang.String in0, java.lang.String in1, java.lang.String in2) {
        throw new java.lang.UnsupportedOperationException();
    }

    public java.lang.String sendMms(java.lang.String in0, java.lang.String in1, java.lang.String in2) {
        throw new java.lang.UnsupportedOperationException();
    }

    public java.lang.String sendSmsAsNormal(java.lang.String in0, java.lang.String in1, java.lang.String in2, java.lang.String in3, java.lang.String in4, java.lang.String in5) {
        throw new java.lang.UnsupportedOperationException();
    }

    public java.lang.String getMmsStates(java.lang.String in0, java.lang.String in1) {
        throw new java.lang.UnsupportedOperationException();
    }

    public java.lang.String getAmount(java.lang.String in0, java.lang.String in1, java.lang.String in2) {
        throw new java.lang.UnsupportedOperationException();
    }

}
