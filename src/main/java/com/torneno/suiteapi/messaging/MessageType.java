/*
 * JAXB bean for one configured message type: the ID is a required XML attribute and the name an
 * optional one, both bound through the accessors.
 */
package com.torneno.suiteapi.messaging;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * A configured message type: an ID and a name.
 */
public class MessageType implements Serializable {
  private Long id;
  private String name;

  @XmlAttribute(required = true)
  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  @XmlAttribute
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }
}
