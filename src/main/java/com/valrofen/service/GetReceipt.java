/*
 * JAXB binding of the getReceipt request: account, password and task ID, marshalled in that order.
 */
package com.valrofen.service;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "account", "password", "taskID" })
@XmlRootElement(name = "getReceipt")
public class GetReceipt {

	@XmlElement(required = true)
	protected String account;

	@XmlElement(required = true)
	protected String password;

	// As a primitive int it is always written, and a missing element leaves it 0 on unmarshalling.
	protected int taskID;

}
