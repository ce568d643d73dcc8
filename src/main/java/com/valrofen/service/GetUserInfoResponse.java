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
 *         &lt;element name="getUserInfoReturn" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "getUserInfoReturn" })
@XmlRootElement(name = "getUserInfoResponse")
public class GetUserInfoResponse {

	@XmlElement(required = true)
	protected String getUserInfoReturn;

	/**
	 * Gets the value of the getUserInfoReturn property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getGetUserInfoReturn() {
		return getUserInfoReturn;
	}

	/**
	 * Sets the value of the getUserInfoReturn property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setGetUserInfoReturn(String value) {
		this.getUserInfoReturn = value;
	}

}
