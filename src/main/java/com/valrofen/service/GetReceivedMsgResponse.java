package com.valrofen.service;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for anonymous complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="getReceivedMsgReturn" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "getReceivedMsgReturn" })
@XmlRootElement(name = "getReceivedMsgResponse")
public class GetReceivedMsgResponse {

	// Field access binds this field directly, and required=true marks getReceivedMsgReturn as
	// mandatory in the schema. Objects built in Java are not checked, so the field stays null
	// until set.
	@XmlElement(required = true)
	protected String getReceivedMsgReturn;

	/**
	 * Gets the value of the getReceivedMsgReturn property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getGetReceivedMsgReturn() {
		// Returns null when the response carried no element and the setter was never called.
		return getReceivedMsgReturn;
	}

	/**
	 * Sets the value of the getReceivedMsgReturn property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setGetReceivedMsgReturn(String value) {
		this.getReceivedMsgReturn = value;
	}

}
