package com.torneno.messaging;

import com.torneno.common.config.ConfigObject;
import com.torneno.suiteapi.messaging.MessageType;
import com.torneno.util.JAXBUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A POJO representing the config object to hold all configured message types.
 */
public class MessageTypeConfig extends ConfigObject {
  private static final String XSD_SOURCE = "/resources/appian/process/xmlvalidation/message-type.xsd";
  private Map<Long, MessageType> idToMessageType = new HashMap<Long, MessageType>();
  private Map<String, MessageType> nameToMessageType = new HashMap<String, MessageType>();

  /**
   * Constructs a new <code>MessageTypeConfig</code> object.
   */
  public MessageTypeConfig() {
    this(new MessageType[0]);
  }

  /**
   * Constructs a new <code>MessageTypeConfig</code> object with passing in
   * messageTypes.
   * 
   * @param messageTypes predefined <code>MessageType</code> objects.
   */
  public MessageTypeConfig(MessageType... messageTypes) {
    for (MessageType type : messageTypes) {
      addMessageType(type);
    }
  }

  public void parse(InputStream resource) throws Exception {
    List<MessageType> parsed = ((MessageTypes) JAXBUtils.unmarshalWithXsd(resource, MessageTypes.class, XSD_SOURCE)).messageTypes;
    if (parsed != null) {
      for (MessageType type : parsed) {
        addMessageType(type);
      }
    }
  }

  @Override
  public void finish() throws Exception {
    super.finish();
    // After finish the maps are read-only, so any later parse or addMessageType call throws
    // UnsupportedOperationException.
    idToMessageType = Collections.unmodifiableMap(idToMessageType);
    nameToMessageType = Collections.unmodifiableMap(nameToMessageType);
  }

  private void addMessageType(MessageType type) {
    // A repeated ID replaces the earlier type. The earlier type's name is removed first if it still
    // points at that type, so that name cannot keep pointing at a type no longer held by ID.
    MessageType old = idToMessageType.put(type.getId(), type);
    if (old != null) {
      nameToMessageType.remove(old.getName(), old);
    }
    // Two different IDs sharing one name leave the name pointing at the later type, while both
    // stay in the ID map.
    nameToMessageType.put(type.getName(), type);
  }

  /**
   * Gets the MessageTypes associated with the messageTypes property.
   * 
   * @return an array of the messages types.
   */
  public MessageType[] getMessageTypes() {
    return idToMessageType.values().toArray(new MessageType[idToMessageType.values().size()]);
  }

  /**
   * Returns the {@link MessageType} that has the given ID.
   * 
   * @param id ID of the {@link MessageType} to return.
   * @return The {@link MessageType} that has the given ID.
   */
  public MessageType getMessageType(long id) {
    return idToMessageType.get(id);
  }

  /**
   * Returns the {@link MessageType} that has the given name.
   * 
   * @param name Name of the {@link MessageType} to return.
   * @return The {@link MessageType} that has the given name.
   */
  public MessageType getMessageType(String name) {
    return nameToMessageType.get(name);
  }

  @XmlRootElement
  public static class MessageTypes {
    @XmlElement(name = "messageType")
    public List<MessageType> messageTypes = new ArrayList<MessageType>();
  }
}
