package com.torneno.kougar.driver.exceptions;

/**
 * Thrown when a request could not be completed and may safely be retried.
 */
public class SafeRetryException extends RuntimeException {
  /**
   * The exception is unchecked, so callers decide whether to catch it and retry.
   */
  public SafeRetryException(String message) {
    super(message);
  }
}
