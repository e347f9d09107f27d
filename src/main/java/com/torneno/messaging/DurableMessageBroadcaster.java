/*
 * Contract for registering listeners and sending messages of one Message subtype T through them.
 */
package com.torneno.messaging;

public interface DurableMessageBroadcaster<T extends Message> {
  void addListener (MessageListener<T> messageListener);

  void send(T message);
}
