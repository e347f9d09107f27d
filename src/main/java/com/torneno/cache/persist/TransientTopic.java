package com.torneno.cache.persist;

import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.messaging.JmsConnectionFactory;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TopicSession;
import javax.naming.NamingException;

/**
 * Shares entries with every server that listens, on the JMS topic TransientTopic.
 */
public final class TransientTopic {
  private static final String TOPIC_NAME = "TransientTopic";
  /** The JMS property that holds the key of an entry; the value is the message's object. */
  public static final String KEY_PROPERTY = "key";

  private TransientTopic() {
  }

  /**
   * Publishes an entry to every listener.
   *
   * @param value a Serializable value, or null.
   * @throws NamingException when JNDI is not set up or the connection factory is not bound.
   */
  public static void put(String key, Object value) throws NamingException, JMSException {
    JmsConnectionFactory jcf = getJmsConnectionFactory();
    // Each put opens its own session on a pooled topic connection.
    TopicSession session = jcf.getTopicSession(Session.AUTO_ACKNOWLEDGE);
    try {
      // A value that is not Serializable fails this cast before anything is published, and the
      // finally block still closes the session.
      ObjectMessage message = session.createObjectMessage((Serializable) value);
      message.setStringProperty(KEY_PROPERTY, key);
      jcf.getPublisher(session, jcf.getTopic(session, TOPIC_NAME)).publish(message);
    } finally {
      // Closing the session leaves the pooled connection open for other callers.
      session.close();
    }
  }

  /**
   * Subscribes a listener to the entries put from now on.
   */
  public static void addListener(MessageListener listener) throws NamingException, JMSException {
    JmsConnectionFactory jcf = getJmsConnectionFactory();
    TopicSession session = jcf.getTopicSession(Session.AUTO_ACKNOWLEDGE);
    // This session is never closed, because closing it would stop delivery to the listener. Each
    // call adds one more open session.
    session.createSubscriber(jcf.getTopic(session, TOPIC_NAME)).setMessageListener(listener);
  }

  private static JmsConnectionFactory getJmsConnectionFactory() {
    return ServiceLocator.getJmsConnectionFactory(ServiceLocator.getAdministratorServiceContext());
  }
}
