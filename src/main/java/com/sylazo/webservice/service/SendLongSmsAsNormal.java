/*
 * Maps the JAXB root element sendLongSmsAsNormal to six required string children, in0 through in5,
 * written in that order. Fields are bound directly, so adding or renaming a field means updating
 * propOrder, or building the JAXB context fails.
 */
package com.sylazo.webservice.service;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "in0", "in1", "in2", "in3", "in4", "in5" })
@XmlRootElement(name = "sendLongSmsAsNormal")
public class SendLongSmsAsNormal {

	@XmlElement(required = true)
	protected String in0;

	@XmlElement(required = true)
	protected String in1;

	@XmlElement(required = true)
	protected String in2;

	@XmlElement(required = true)
	protected String in3;

	@XmlElement(required = true)
	protected String in4;

	@XmlElement(required = true)
	protected String in5;

}
