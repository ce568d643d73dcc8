package com.valrofen.service;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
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
 *         &lt;element name="validateUserReturn" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "validateUserReturn" })
@XmlRootElement(name = "validateUserResponse")
public class ValidateUserResponse {

	protected int validateUserReturn;

	/**
	 * Gets the value of the validateUserReturn property.
	 * 
	 */
	public int getValidateUserReturn() {
		return validateUserReturn;
	}

	/**
	 * Sets the value of the validateUserReturn property.
	 * 
	 */
	public void setValidateUserReturn(int value) {
		this.validateUserReturn = value;
	}

}
