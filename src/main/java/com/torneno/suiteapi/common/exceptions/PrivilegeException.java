package com.torneno.suiteapi.common.exceptions;

/**
 * Thrown when the user may not do what is asked.
 */
public class PrivilegeException extends Exception {
  /**
   * Checked, so every method that can throw it must declare it.
   */
  public PrivilegeException(String message) {
    super(message);
  }
}
