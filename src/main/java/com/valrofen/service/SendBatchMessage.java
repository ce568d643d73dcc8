/*
 * JAXB binding of the sendBatchMessage request: credentials, destination mobile text and message
 * text, marshalled in propOrder sequence.
 */
package com.valrofen.service;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "account", "password", "destmobile", "msgText" })
@XmlRootElement(name = "sendBatchMessage")
public class SendBatchMessage {

	// A null field is left out of the marshalled XML despite required, while an empty string gives
	// an empty element.
	@XmlElement(required = true)
	protected String account;

	@XmlElement(required = true)
	protected String password;

	// A single string; the binding neither splits nor validates its contents.
	@XmlElement(required = true)
	protected String destmobile;

	@XmlElement(required = true)
	protected String msgText;

}
