package com.torneno.suiteapi.messaging;

import com.torneno.messaging.ProcessRouteMissingException;
import com.torneno.type.AppianTypeLong;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.jms.JMSException;
import javax.jms.TextMessage;

/**
 * A message for the process engines: a message type, a user name, a body and named properties,
 * kept in the order set. Typed properties hold arrays of values with a type ID as in
 * {@link AppianTypeLong}.
 */
public class InternalMessage implements Serializable {
  /**
   * Shared by all instances and starting at 1; atomic so messages built at once get distinct IDs.
   * A deserialized copy keeps its stored ID, since field initializers are not run on
   * deserialization.
   */
  private static final AtomicLong NEXT_ID = new AtomicLong(1);
  /**
   * The four destination properties; each holds an array or comma-separated text, as getValues
   * reads.
   */
  private static final String PROCESS_IDS = "DestinationProcessID";
  private static final String PROCESS_MODEL_IDS = "DestinationPMID";
  private static final String PROCESS_MODEL_UUIDS = "DestinationPMUUID";
  private static final String EVENT_PERSISTENT_IDS = "DestinationEventPersistentID";

  /** Unique in the running program and kept when the message is sent again. */
  private final Long id = NEXT_ID.getAndIncrement();
  private String messageType;
  private String userName;
  private String body;
  /**
   * Insertion order is kept, so properties reach the JMS message in the order set.
   */
  private final Map<String, Object> properties = new LinkedHashMap<String, Object>();
  /**
   * Only typed properties have an entry here; setProperty removes it.
   */
  private final Map<String, Long> propertyTypes = new HashMap<String, Long>();

  public InternalMessage() {
  }

  /**
   * Copies a JMS message: its type, its properties, its ID as the property JMSMessageID, the user
   * name from the property UserName and the text of a TextMessage as the body.
   *
   * @throws ProcessRouteMissingException when the message names no destination.
   */
  public InternalMessage(javax.jms.Message message) throws JMSException {
    setMessageType(message.getJMSType());
    for (Enumeration<?> names = message.getPropertyNames(); names.hasMoreElements();) {
      String name = (String) names.nextElement();
      setProperty(name, message.getObjectProperty(name), true);
    }
    // Set after the copied properties, so it replaces any property of that name the sender set.
    setProperty("JMSMessageID", message.getJMSMessageID(), true);
    setUserName(message.getStringProperty("UserName"));
    if (message instanceof TextMessage) {
      setBody(((TextMessage) message).getText());
    }
    // Checked only after all properties are copied, since destinations arrive as JMS properties. A
    // process ID or model ID that is not a number throws NumberFormatException here.
    if (getDestinationProcessID() == null && getDestinationPMID() == null && getDestinationPMUUID() == null
        && getDestinationEventPersistentID() == null) {
      // Only JMSException is declared, so this exception is unchecked or a JMSException.
      throw new ProcessRouteMissingException();
    }
  }

  public Long getId() {
    return id;
  }

  public String getMessageType() {
    return messageType;
  }

  public void setMessageType(String messageType) {
    this.messageType = messageType;
  }

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public String getBody() {
    return body;
  }

  public void setBody(String body) {
    this.body = body;
  }

  public Object getProperty(String name) {
    return properties.get(name);
  }

  public Map<String, Object> getProperties() {
    // The live map: changes through it do not touch propertyTypes, so a type set earlier stays.
    return properties;
  }

  /**
   * @return the type ID of a typed property, or null for an untyped one.
   */
  public Long getPropertyType(String name) {
    return propertyTypes.get(name);
  }

  /**
   * Sets a property that has no value yet; a value already set is left.
   */
  public void setProperty(String name, Object value) {
    setProperty(name, value, false);
  }

  /**
   * Sets a property, replacing a value already set when replace is true.
   */
  public void setProperty(String name, Object value, boolean replace) {
    // Also true when the name is present with a null value, which counts as not set.
    if (replace || properties.get(name) == null) {
      properties.put(name, value);
      // Dropped so an untyped value is not read with an earlier type ID.
      propertyTypes.remove(name);
    }
  }

  /**
   * Sets a typed property, replacing a value already set when replace is true. A null array is
   * stored as absent values.
   */
  public void setExternalizedProperty(String name, Object[] values, Long type, boolean replace) {
    if (replace || properties.get(name) == null) {
      // Cloned so later changes to the caller's array do not reach the message; the elements
      // themselves are shared.
      properties.put(name, values == null ? null : values.clone());
      // The type is kept even when the values are null.
      propertyTypes.put(name, type);
    }
  }

  /**
   * Turns every Boolean property into 1 or 0 of the integer type, since the engines read no Java
   * booleans.
   */
  public void externalizeBooleanProperties() {
    for (Map.Entry<String, Object> property : properties.entrySet()) {
      if (property.getValue() instanceof Boolean) {
        // setValue does not change the map's structure, so it is allowed while iterating. TRUE
        // becomes 1L and FALSE 0L.
        property.setValue(((Boolean) property.getValue()) ? 1L : 0L);
        propertyTypes.put(property.getKey(), AppianTypeLong.INTEGER);
      }
    }
  }

  /**
   * @return true when the message names a process model or an event, which every engine and the
   *         design server must see.
   */
  public boolean shouldGoToAllServers() {
    // A message naming only process IDs returns false.
    return getDestinationPMID() != null || getDestinationPMUUID() != null
        || getDestinationEventPersistentID() != null;
  }

  public Long[] getDestinationProcessID() {
    // A value that is not a number throws NumberFormatException: "12,x" fails on "x".
    return toLongs(getValues(PROCESS_IDS));
  }

  public Long[] getDestinationPMID() {
    return toLongs(getValues(PROCESS_MODEL_IDS));
  }

  public String[] getDestinationPMUUID() {
    return getValues(PROCESS_MODEL_UUIDS);
  }

  public String[] getDestinationEventPersistentID() {
    return getValues(EVENT_PERSISTENT_IDS);
  }

  /**
   * {3L, 4L} becomes "3,4", the text getValues reads back.
   */
  public static String processIds(Long[] ids) {
    return join(ids);
  }

  public static String processModelIds(Long[] ids) {
    return join(ids);
  }

  public static String processModelUUIDs(String[] uuids) {
    return join(uuids);
  }

  public static String eventPersistentUUIDs(String[] uuids) {
    return join(uuids);
  }

  /**
   * @return the values joined by commas; a null value stays empty.
   */
  protected static String join(Object[] values) {
    // A null array throws NullPointerException; an empty one gives "".
    StringBuilder text = new StringBuilder();
    for (int i = 0; i < values.length; i++) {
      text.append(i == 0 ? "" : ",").append(values[i] == null ? "" : values[i]);
    }
    return text.toString();
  }

  /**
   * Reads a property that holds an array or comma-separated text.
   *
   * @return its non-empty values as text, or null when it has none.
   */
  private String[] getValues(String name) {
    Object value = properties.get(name);
    // A value that is not an array is split as text, so a Long 5 reads as {"5"}.
    Object[] values = value instanceof Object[] ? (Object[]) value
        : value == null ? new Object[0] : value.toString().split(",");
    List<String> texts = new ArrayList<String>();
    for (Object each : values) {
      // Nulls and blanks are dropped: "1, ,3" reads as {"1", "3"}.
      if (each != null && !each.toString().trim().isEmpty()) {
        texts.add(each.toString().trim());
      }
    }
    // Null, not an empty array, so callers test for a missing destination with == null.
    return texts.isEmpty() ? null : texts.toArray(new String[texts.size()]);
  }

  private static Long[] toLongs(String[] texts) {
    if (texts == null) {
      return null;
    }
    Long[] longs = new Long[texts.length];
    for (int i = 0; i < texts.length; i++) {
      longs[i] = Long.valueOf(texts[i]);
    }
    return longs;
  }
}
