package com.torneno.suiteapi.messaging;

import java.util.Map;

import javax.jms.JMSException;
import javax.jms.TextMessage;

/**
 * An {@link InternalMessage} with the JMS topic it is published to.
 */
public class InternalJmsMessage extends InternalMessage {
  private String topic;

  public String getTopic() {
    return topic;
  }

  public void setTopic(String topic) {
    this.topic = topic;
  }

  /**
   * Copies this message into a JMS text message: the body as its text, the message type as its
   * JMSType, the user name as the property UserName, and every property that has a value, arrays
   * as comma-separated text.
   *
   * @return the message given.
   */
  public TextMessage populateJavaxJmsMessage(TextMessage message) throws JMSException {
    message.setText(getBody());
    message.setJMSType(getMessageType());
    // Left off when null; the InternalMessage constructor reads it back from this same property.
    if (getUserName() != null) {
      message.setStringProperty("UserName", getUserName());
    }
    for (Map.Entry<String, Object> property : getProperties().entrySet()) {
      Object value = property.getValue();
      // JMS properties take only primitives and String, so arrays go as text: {1L, null, 3L}
      // becomes "1,,3".
      if (value instanceof Object[]) {
        value = join((Object[]) value);
      }
      // Properties with no value are not set on the JMS message.
      if (value != null) {
        message.setObjectProperty(property.getKey(), value);
      }
    }
    return message;
  }
}
