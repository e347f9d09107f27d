/*
 * Callback receiving messages of type T, tagged with Java's EventListener marker interface.
 */
package com.torneno.messaging;

import java.util.EventListener;

public interface MessageListener<T extends Message> extends EventListener {
  public void onMessage(T message);
}
