package com.torneno.messaging;

import static org.junit.Assert.assertEquals;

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
    TopicSubscriber subscriber = factory.getSubscriber(session, topic, "quotes-reader");
    factory.getPublisher(session, topic).publish(session.createTextMessage("42"));

    assertEquals("42", ((TextMessage) subscriber.receive(5000)).getText());
  }
}
