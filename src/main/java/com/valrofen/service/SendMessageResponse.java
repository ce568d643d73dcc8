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
 *         &lt;element name="sendMessageReturn" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "sendMessageReturn" })
@XmlRootElement(name = "sendMessageResponse")
public class SendMessageResponse {

	protected int sendMessageReturn;

	/**
	 * Gets the value of the sendMessageReturn property.
	 * 
	 */
	public int getSendMessageReturn() {
		return sendMessageReturn;
	}

	/**
	 * Sets the value of the sendMessageReturn property.
	 * 
	 */
	public void setSendMessageReturn(int value) {
		this.sendMessageReturn = value;
	}

}
