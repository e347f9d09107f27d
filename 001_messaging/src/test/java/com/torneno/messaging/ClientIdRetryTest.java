package com.torneno.messaging;

import static org.junit.Assert.assertEquals;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.naming.InitialContext;

import org.junit.Test;

public class ClientIdRetryTest {
  @Test
  public void generatedClientIdInUseIsRetriedWithTheNext() throws Exception {
    Connection other = ((ConnectionFactory) new InitialContext().lookup("ConnectionFactory")).createConnection();
    other.setClientID("messaging-0");

    assertEquals("messaging-1", new JmsConnectionFactoryEJB3Impl().getConnection().getClientID());
  }
}
