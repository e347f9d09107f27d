/*
 * Tests the XML configuration of message types and JMS topics. Message types are parsed from a
 * messageTypes document and looked up by ID or by name. Topic configuration names its types by ID
 * and resolves them to the very objects of a MessageTypeConfig, which it gets either from its
 * constructor or from ConfigObjectRepository.
 */
package com.torneno.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.torneno.common.config.ConfigObjectRepository;
import com.torneno.suiteapi.messaging.JmsTopic;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.bind.UnmarshalException;

import org.junit.Test;

public class ConfigTest {
  @Test
  public void messageTypeConfigLooksUpParsedTypesByIdAndName() throws Exception {
    MessageTypeConfig config = new MessageTypeConfig();
    config.parse(xml("<messageTypes><messageType id='1' name='Email'/><messageType id='2' name='Order'/></messageTypes>"));
    config.finish();

    assertEquals("Email", config.getMessageType(1).getName());
    assertEquals(Long.valueOf(2), config.getMessageType("Order").getId());
  }

  @Test
  public void jmsTopicConfigResolvesMessageTypesOfTheLoadedMessageTypeConfig() {
    // Both configs come already loaded from the repository.
    JmsTopicConfig topics = (JmsTopicConfig) ConfigObjectRepository.getConfigObject(JmsTopicConfig.class);
    MessageTypeConfig types = (MessageTypeConfig) ConfigObjectRepository.getConfigObject(MessageTypeConfig.class);

    JmsTopic topic = topics.getJmsTopics().get(0);
    assertEquals("ProcessTopic", topic.getName());
    // assertSame: the topic holds the configured instance itself, not an equal copy.
    assertSame(types.getMessageType("Email"), topic.getMessageTypes()[0]);
  }

  @Test
  public void invalidRepeatedAndUnknownEntries() throws Exception {
    try {
      // The entry has no id, which the schema requires, so validation makes parse throw
      // UnmarshalException.
      new MessageTypeConfig().parse(xml("<messageTypes><messageType name='NoId'/></messageTypes>"));
      fail("a document that breaks the schema is accepted");
    } catch (UnmarshalException expected) {
    }

    MessageTypeConfig types = new MessageTypeConfig();
    // Two entries share ID 1: the later one replaces the earlier, and the replaced name no longer
    // resolves.
    types.parse(xml("<messageTypes><messageType id='1' name='Old'/><messageType id='1' name='New'/></messageTypes>"));
    assertEquals("New", types.getMessageType(1).getName());
    assertNull(types.getMessageType("Old"));

    JmsTopicConfig topics = new JmsTopicConfig(types);
    // ID 9 names no known type, which leaves a null in its slot of the topic's array instead of
    // failing.
    topics.parse(xml("<topics><topic name='T'><messageType id='1'/><messageType id='9'/></topic></topics>"));
    topics.finish();
    JmsTopic topic = topics.getJmsTopics().get(0);
    assertSame(types.getMessageType(1), topic.getMessageTypes()[0]);
    assertNull(topic.getMessageTypes()[1]);
  }

  private static InputStream xml(String text) {
    return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
  }
}
