/*
 * Checks that a connection whose configured client ID is already held elsewhere is refused rather
 * than pooled. The clientIds setting is written into the private properties of JmsConfiguration
 * through reflection, and another connection from the JNDI ConnectionFactory takes desk-1 first.
 */
package com.torneno.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suiteapi.messaging.JmsConfiguration;

import java.lang.reflect.Field;
import java.util.Properties;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.naming.InitialContext;

import org.junit.Test;

public class ConfiguredClientIdTest {
  @Test
  public void connectionThatCannotStartWithItsConfiguredClientIdIsNotHandedOut() throws Exception {
    // the setting clientIds, in this test's own JVM
    Field settings = JmsConfiguration.class.getDeclaredField("properties");
    settings.setAccessible(true);
    ((Properties) settings.get(ConfigurationFactory.getConfiguration(JmsConfiguration.class)))
        .setProperty("clientIds", "desk-1,desk-2");
    Connection other = ((ConnectionFactory) new InitialContext().lookup("ConnectionFactory")).createConnection();
    other.setClientID("desk-1");
    JmsConnectionFactoryImpl factory = new JmsConnectionFactoryImpl();

    // Both getTopicConnection and getConnection must throw JMSException; the test accepts no
    // connection handed out in its place.
    try {
      factory.getTopicConnection();
      fail("a topic connection refused its client ID is handed out unstarted");
    } catch (JMSException expected) {
    }
    try {
      factory.getConnection();
      fail("a connection refused its client ID is handed out unstarted");
    } catch (JMSException expected) {
    }

    // nothing was pooled: once desk-1 is free, the first slot takes it
    other.close();
    // Had a refused connection been pooled, this call would return it; getting desk-1 shows the
    // first slot is tried afresh.
    assertEquals("desk-1", factory.getConnection().getClientID());
  }
}
