/*
 * Maps the JAXB root element getMmsStates to two required string children, in0 then in1. Fields
 * are bound directly, so propOrder must list both.
 */
package com.sylazo.webservice.service;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "in0", "in1" })
@XmlRootElement(name = "getMmsStates")
public class GetMmsStates {

	@XmlElement(required = true)
	protected String in0;

	@XmlElement(required = true)
	protected String in1;

}
