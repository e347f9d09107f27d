package com.torneno.suiteapi.common.exceptions;

/**
 * Thrown when an event persistent ID is not known.
 */
public class InvalidEventException extends Exception {
  /**
   * Checked, so every method that can throw it must declare it.
   */
  public InvalidEventException(String message) {
    super(message);
  }
}
