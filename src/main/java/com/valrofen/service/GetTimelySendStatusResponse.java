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
 *         &lt;element name="getTimelySendStatusReturn" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "getTimelySendStatusReturn" })
@XmlRootElement(name = "getTimelySendStatusResponse")
public class GetTimelySendStatusResponse {

	@XmlElement(required = true)
	protected String getTimelySendStatusReturn;

	/**
	 * Gets the value of the getTimelySendStatusReturn property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getGetTimelySendStatusReturn() {
		return getTimelySendStatusReturn;
	}

	/**
	 * Sets the value of the getTimelySendStatusReturn property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setGetTimelySendStatusReturn(String value) {
		this.getTimelySendStatusReturn = value;
	}

}
