package com.torneno.messaging;

import com.torneno.common.config.ConfigObject;
import com.torneno.common.config.ConfigObjectRepository;
import com.torneno.suiteapi.messaging.JmsTopic;
import com.torneno.suiteapi.messaging.MessageType;
import com.torneno.util.JAXBUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A POJO representing the config object to hold all configured JMS topics.
 */
public class JmsTopicConfig extends ConfigObject {
  private static final String XSD_SOURCE = "/resources/appian/process/xmlvalidation/jms-topics.xsd";
  /**
   * Keyed by topic name in parse order. A later topic with the same name replaces the earlier one
   * but keeps the earlier position.
   */
  private final Map<String, JmsTopic> jmsTopics = new LinkedHashMap<String, JmsTopic>();
  private final MessageTypeConfig messageTypeConfig;

  /**
   * Constructs a new <code>JmsTopicConfig</code> object.
   */
  public JmsTopicConfig() {
    this((MessageTypeConfig) ConfigObjectRepository.getConfigObject(MessageTypeConfig.class));
  }

  /**
   * Constructs a new <code>JmsTopicConfig</code> object with a <code>MessageTypeConfig</code>
   * 
   * @param messageTypeConfig
   */
  public JmsTopicConfig(MessageTypeConfig messageTypeConfig) {
    this.messageTypeConfig = messageTypeConfig;
  }

  public void parse(InputStream resource) throws Exception {
    // Schema validation happens during unmarshalling, so an invalid document throws before any
    // topic is stored.
    List<JmsTopic> topics = ((Topics) JAXBUtils.unmarshalWithXsd(resource, Topics.class, XSD_SOURCE)).jmsTopics;
    if (topics != null) {
      for (JmsTopic topic : topics) {
        jmsTopics.put(topic.getName(), topic);
      }
    }
  }

  @Override
  public void finish() throws Exception {
    super.finish();

    // Assign each JMS topic message types.
    for (JmsTopic topic : getJmsTopics()) {
      if (topic.getMessageTypes() != null) {
        List<MessageType> refs = new ArrayList<MessageType>();
        for (MessageType type : topic.getMessageTypes()) {
          // Replaces each parsed placeholder with the shared MessageType registered under the same
          // ID. An unknown ID puts null into the array.
          refs.add(messageTypeConfig.getMessageType(type.getId().longValue()));
        }
        topic.setMessageTypes(refs.toArray(new MessageType[refs.size()]));
      }
    }
  }

  /**
   * Gets the value of the jmsTopic property.
   * 
   * @return a list of JMS topics.
   */
  @XmlElement(name = "topic")
  public List<JmsTopic> getJmsTopics() {
    // Returns a copy, so callers cannot change the map. The JmsTopic objects themselves are
    // shared.
    return new ArrayList<JmsTopic>(jmsTopics.values());
  }

  @XmlRootElement
  public static class Topics {
    @XmlElement(name = "topic")
    public List<JmsTopic> jmsTopics = new ArrayList<JmsTopic>();
  }
}
