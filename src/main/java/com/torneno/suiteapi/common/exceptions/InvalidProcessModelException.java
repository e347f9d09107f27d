package com.torneno.suiteapi.common.exceptions;

/**
 * Thrown when a process model is not known.
 */
public class InvalidProcessModelException extends Exception {
  /**
   * Checked, so every method that can throw it must declare it.
   */
  public InvalidProcessModelException(String message) {
    super(message);
  }
}
