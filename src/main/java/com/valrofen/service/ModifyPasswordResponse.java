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
 *         &lt;element name="modifyPasswordReturn" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "modifyPasswordReturn" })
@XmlRootElement(name = "modifyPasswordResponse")
public class ModifyPasswordResponse {

	protected int modifyPasswordReturn;

	/**
	 * Gets the value of the modifyPasswordReturn property.
	 * 
	 */
	public int getModifyPasswordReturn() {
		return modifyPasswordReturn;
	}

	/**
	 * Sets the value of the modifyPasswordReturn property.
	 * 
	 */
	public void setModifyPasswordReturn(int value) {
		this.modifyPasswordReturn = value;
	}

}
