/*
 * A bean bound by JAXB: the name maps to a required XML attribute, and each messageType child
 * element maps to one entry of the array.
 */
package com.torneno.suiteapi.messaging;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A configured JMS topic and the message types published on it.
 */
public class JmsTopic implements Serializable {
  private String name;
  /**
   * The array is stored and returned as given, without copying.
   */
  private MessageType[] messageTypes;

  @XmlAttribute(required = true)
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  @XmlElement(name = "messageType")
  public MessageType[] getMessageTypes() {
    return messageTypes;
  }

  public void setMessageTypes(MessageType[] messageTypes) {
    this.messageTypes = messageTypes;
  }
}
