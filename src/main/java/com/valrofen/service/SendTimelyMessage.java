/*
 * Maps the JAXB root element sendTimelyMessage to five required string children in the order
 * account, password, sendDateTime, destmobile, msgText. The date-time travels as an unparsed
 * string, and propOrder must stay in step with the fields.
 */
package com.valrofen.service;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "account", "password", "sendDateTime", "destmobile", "msgText" })
@XmlRootElement(name = "sendTimelyMessage")
public class SendTimelyMessage {

	@XmlElement(required = true)
	protected String account;

	@XmlElement(required = true)
	protected String password;

	@XmlElement(required = true)
	protected String sendDateTime;

	@XmlElement(required = true)
	protected String destmobile;

	@XmlElement(required = true)
	protected String msgText;

}
