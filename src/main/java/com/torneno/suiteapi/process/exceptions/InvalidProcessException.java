package com.torneno.suiteapi.process.exceptions;

/**
 * Thrown when a process is not known.
 */
public class InvalidProcessException extends Exception {
  public InvalidProcessException(String message) {
    super(message);
  }
}
