/*
 * JAXB binding of the getTimelySendStatus request: credentials plus a time range, marshalled in
 * propOrder sequence.
 */
package com.valrofen.service;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "account", "password", "datetimeFrom", "datetimeTo" })
@XmlRootElement(name = "getTimelySendStatus")
public class GetTimelySendStatus {

	// required only marks the element as mandatory in a generated schema; unmarshalling without a
	// schema does not reject a missing element.
	@XmlElement(required = true)
	protected String account;

	@XmlElement(required = true)
	protected String password;

	// The XML names are datetime_from and datetime_to; both stay plain strings, so JAXB checks no
	// date format.
	@XmlElement(name = "datetime_from", required = true)
	protected String datetimeFrom;

	@XmlElement(name = "datetime_to", required = true)
	protected String datetimeTo;

}
