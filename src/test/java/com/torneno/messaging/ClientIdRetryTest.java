package com.torneno.messaging;

import static org.junit.Assert.assertEquals;

import org.apache.activemq.transport.vm.VMTransportFactory;
import org.junit.Test;

public class ClientIdRetryTest {
  @Test
  public void generatedClientIdInUseIsRetriedWithTheNextAndTheRefusedConnectionClosed() throws Exception {
    // both pools number their IDs from messaging-0, each with its own counter
    JmsConnectionFactoryImpl factory = new JmsConnectionFactoryImpl();
    assertEquals("messaging-0", factory.getTopicConnection().getClientID());
    // Its own counter tries messaging-0 first, held by the topic connection, so the plain
    // connection moves on to messaging-1.
    assertEquals("messaging-1", factory.getConnection().getClientID());
    // messaging-1 is held by the plain connection, so the topic connection moves on to
    // messaging-2.
    assertEquals("messaging-2", factory.getTopicConnection().getClientID());
    // the three pooled connections; the two refused are closed
    assertEquals(3, VMTransportFactory.SERVERS.get("localhost").getConnectionCount());
  }
}
