/*
 * Tests the topic and queue sessions of JmsConnectionFactoryImpl on a local broker. Topic
 * connections log in with the JMS user name reported by the process administration service, and
 * closeAllConnections empties the pools so later calls build working connections again.
 */
package com.torneno.messaging;

import static org.junit.Assert.assertEquals;

import javax.jms.Destination;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import org.apache.activemq.ActiveMQConnection;
import org.junit.Test;

public class JmsConnectionFactoryImplTest {
  @Test
  public void publishesToDurableSubscriberOnConnectionWithAdministrationCredentials() throws Exception {
    JmsConnectionFactoryImpl factory = new JmsConnectionFactoryImpl();
    TopicConnection connection = factory.getTopicConnection();
    // jms.username of the process engine data
    assertEquals("messaging", ((ActiveMQConnection) connection).getConnectionInfo().getUserName());

    TopicSession session = factory.getTopicSession(connection, Session.AUTO_ACKNOWLEDGE);
    Topic topic = factory.getTopic(session, "Quotes");
    // The durable subscriber exists before the publish, so the message is kept for it.
    TopicSubscriber subscriber = factory.getSubscriber(session, topic, "quotes-reader");
    factory.getPublisher(session, topic).publish(session.createTextMessage("42"));

    // receive waits up to five seconds and returns null on timeout.
    assertEquals("42", ((TextMessage) subscriber.receive(5000)).getText());
  }

  @Test
  public void givesWorkingSessionsAgainAfterCloseAllConnections() throws Exception {
    JmsConnectionFactoryImpl factory = new JmsConnectionFactoryImpl();
    // maxTopicConnections=2: both pools are full
    for (int i = 0; i < 2; i++) {
      // Each round takes one plain and one topic session, so two rounds use both connections of
      // each pool.
      factory.getSession(Session.AUTO_ACKNOWLEDGE);
      factory.getTopicSession(Session.AUTO_ACKNOWLEDGE);
    }
    // After this the sessions below must come from new connections, not the closed pooled ones.
    factory.closeAllConnections();

    Session session = factory.getSession(Session.AUTO_ACKNOWLEDGE);
    Destination queue = factory.createQueue(session, "Orders");
    MessageConsumer consumer = session.createConsumer(queue);
    session.createProducer(queue).send(session.createTextMessage("7"));
    assertEquals("7", ((TextMessage) consumer.receive(5000)).getText());

    TopicSession topicSession = factory.getTopicSession(Session.AUTO_ACKNOWLEDGE);
    Topic topic = factory.getTopic(topicSession, "Quotes");
    // A non-durable subscriber only sees messages published after it exists, hence it is created
    // first.
    TopicSubscriber subscriber = topicSession.createSubscriber(topic);
    factory.getPublisher(topicSession, topic).publish(topicSession.createTextMessage("43"));
    assertEquals("43", ((TextMessage) subscriber.receive(5000)).getText());
  }
}
