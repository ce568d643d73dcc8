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
 *         &lt;element name="sendBatchMessageReturn" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "sendBatchMessageReturn" })
@XmlRootElement(name = "sendBatchMessageResponse")
public class SendBatchMessageResponse {

	protected int sendBatchMessageReturn;

	/**
	 * Gets the value of the sendBatchMessageReturn property.
	 * 
	 */
	public int getSendBatchMessageReturn() {
		return sendBatchMessageReturn;
	}

	/**
	 * Sets the value of the sendBatchMessageReturn property.
	 * 
	 */
	public void setSendBatchMessageReturn(int value) {
		this.sendBatchMessageReturn = value;
	}

}
