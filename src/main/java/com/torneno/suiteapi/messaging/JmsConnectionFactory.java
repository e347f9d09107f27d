package com.torneno.suiteapi.messaging;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.naming.NamingException;

/**
 * Gives sessions, queues and topics on pooled connections to the JMS server.
 */
public interface JmsConnectionFactory {
  /**
   * The mode is one of the Session constants, such as Session.AUTO_ACKNOWLEDGE.
   */
  Session getSession(int acknowledgementMode) throws NamingException, JMSException;

  /**
   * Throws InvalidJMSDestinationException when the queue can be neither found nor created.
   */
  Destination createQueue(Session session, String queueName) throws JMSException, InvalidJMSDestinationException;

  TopicSession getTopicSession(int acknowledgementMode) throws NamingException, JMSException;

  /**
   * @param topicName topic name, without the configured topic prefix.
   */
  Topic getTopic(TopicSession topicSession, String topicName) throws JMSException;

  TopicPublisher getPublisher(TopicSession topicSession, Topic topic) throws JMSException;
}
