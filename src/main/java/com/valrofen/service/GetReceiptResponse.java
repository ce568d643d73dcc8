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
 *         &lt;element name="getReceiptReturn" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "getReceiptReturn" })
@XmlRootElement(name = "getReceiptResponse")
public class GetReceiptResponse {

	// Field access binds this field directly, and required=true makes the schema demand the
	// getReceiptReturn element. Nothing checks this when Java code builds the object, so the value
	// stays null until it is set.
	@XmlElement(required = true)
	protected String getReceiptReturn;

	/**
	 * Gets the value of the getReceiptReturn property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getGetReceiptReturn() {
		// Returns null if the element was absent and no setter call was made.
		return getReceiptReturn;
	}

	/**
	 * Sets the value of the getReceiptReturn property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setGetReceiptReturn(String value) {
		this.getReceiptReturn = value;
	}

}
