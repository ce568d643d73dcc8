/*
 * JAXB binding of the getAmountResponse root element, whose one required child out carries the
 * reply as text.
 */
package com.sylazo.webservice.service;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "out" })
@XmlRootElement(name = "getAmountResponse")
public class GetAmountResponse {

	// Field access lets JAXB fill this protected field directly, without getters or setters.
	@XmlElement(required = true)
	protected String out;

}
