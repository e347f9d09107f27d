/*
 * Tests JmsConnectionFactoryEJB3Impl: pooled connections with generated client IDs, sessions on
 * them, and destinations resolved by name. Destination names are looked up in JNDI under each
 * prefix in turn, and a destination is created only when no binding matches. Lookups that take an
 * acknowledgement mode open a session of their own and close it again.
 */
package com.torneno.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.Topic;

import org.apache.activemq.ActiveMQConnection;
import org.junit.Test;

public class JmsConnectionFactoryEJB3ImplTest {
  /**
   * JUnit builds a new test instance, and so a new factory, for each test method.
   */
  private final JmsConnectionFactoryEJB3Impl factory = new JmsConnectionFactoryEJB3Impl();

  @Test
  public void givesConnectionSessionQueueAndTopicFromTheConfiguredNames() throws Exception {
    Connection connection = factory.getConnection();
    assertTrue(connection.getClientID().startsWith("messaging-"));
    Session session = factory.getSession(connection, Session.AUTO_ACKNOWLEDGE);
    assertEquals("Orders", ((Queue) factory.createQueue(session, "Orders")).getQueueName());
    assertEquals("Prices", ((Topic) factory.createTopic(session, "Prices")).getTopicName());
  }

  @Test
  public void looksUpEachPrefixInTurnThenCreates() throws Exception {
    Session session = factory.getSession(Session.AUTO_ACKNOWLEDGE);
    // Bound in jndi.properties: topic/Prices, queue/Orders and jms/Audit
    assertEquals("Prices", name(factory.createTopic(session, "Prices")));
    assertEquals("Prices", name(factory.createTopic(session, "topic/Prices")));
    // Orders is bound only as a queue, yet createTopic returns that queue, which is why the name
    // helper handles both destination kinds.
    assertEquals("Orders", name(factory.createTopic(session, "Orders")));
    assertEquals("Audit", name(factory.createTopic(session, "Audit")));
    // Fresh has no binding under any prefix, so a new destination is created whose name carries
    // the kind's prefix.
    assertEquals("topic/Fresh", ((Topic) factory.createTopic(session, "Fresh")).getTopicName());

    assertEquals("Orders", name(factory.createQueue(session, "Orders")));
    assertEquals("Prices", name(factory.createQueue(session, "Prices")));
    assertEquals("Audit", name(factory.createQueue(session, "Audit")));
    assertEquals("queue/Fresh", ((Queue) factory.createQueue(session, "Fresh")).getQueueName());
  }

  @Test
  public void lookupsByAcknowledgementModeCloseTheirSession() throws Exception {
    // maxTopicConnections=2: both pooled connections
    ActiveMQConnection first = (ActiveMQConnection) factory.getConnection();
    ActiveMQConnection second = (ActiveMQConnection) factory.getConnection();
    int open = sessions(first) + sessions(second);

    assertEquals("Prices", name(factory.createTopic(Session.AUTO_ACKNOWLEDGE, "Prices")));
    assertEquals("Orders", name(factory.createQueue(Session.AUTO_ACKNOWLEDGE, "Orders")));
    // The session count is unchanged, so each lookup by acknowledgement mode closed the session it
    // opened.
    assertEquals(open, sessions(first) + sessions(second));
  }

  private static int sessions(ActiveMQConnection connection) {
    return connection.getConnectionStats().getSessions().length;
  }

  private static String name(Destination destination) throws Exception {
    return destination instanceof Queue ? ((Queue) destination).getQueueName() : ((Topic) destination).getTopicName();
  }
}
