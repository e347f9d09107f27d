/*
 * Tests that TransientTopicHeartbeat sends a heartbeat on timeout only while no acknowledgement
 * has come back through its message listener.
 */
package com.torneno.messaging;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.torneno.cache.persist.TransientTopic;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Message;

import org.junit.Test;

public class TransientTopicHeartbeatTest {
  @Test
  public void heartbeatIsAcknowledgedThroughTheListener() throws Exception {
    TransientTopicHeartbeat heartbeat = new TransientTopicHeartbeat();
    // The heartbeat listens on its own topic, so the heartbeat it sends comes back to it as the
    // acknowledgement; the sleep below gives that delivery time.
    TransientTopic.addListener(heartbeat::message);
    BlockingQueue<Message> sent = new LinkedBlockingQueue<Message>();
    TransientTopic.addListener(sent::add);

    // No acknowledgement yet: a heartbeat is sent
    heartbeat.timeout();
    assertNotNull(sent.poll(5, TimeUnit.SECONDS));
    Thread.sleep(500);

    // Acknowledged: no heartbeat is due
    heartbeat.timeout();
    assertNull(sent.poll(1, TimeUnit.SECONDS));
  }
}
