package com.torneno.suiteapi.messaging;

/**
 * Thrown when a JMS destination can be neither found nor created.
 */
public class InvalidJMSDestinationException extends Exception {
  public InvalidJMSDestinationException(Exception cause, String destination) {
    // The destination goes into the message; the cause keeps the underlying failure.
    super("Invalid JMS destination: " + destination, cause);
  }
}
