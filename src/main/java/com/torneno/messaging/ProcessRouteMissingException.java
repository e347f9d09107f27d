/*
 * Unchecked exception for a message with no process routing information; its text is always the
 * fixed error code, a colon and space, then either the default text or the caller's message.
 */
package com.torneno.messaging;

import com.torneno.suiteapi.common.exceptions.ErrorCode;

/**
 * Thrown when a message carries no process routing information.
 */
public class ProcessRouteMissingException extends RuntimeException {
  public static final String DEFAULT_MESSAGE = "No Process Routing Information Provided: Needs one of DestinationEventPersistentID, DestinationProcessID, DestinationPMID, DestinationPMUUID";
  private static final ErrorCode errorCode = ErrorCode.MESSAGING_PROCESS_ROUTE_MISSING;

  public ProcessRouteMissingException() {
    super(errorCode + ": " + DEFAULT_MESSAGE);
  }

  /**
   * The caller's message replaces only the default text; the error code prefix is still added.
   */
  public ProcessRouteMissingException(String message) {
    super(errorCode + ": " + message);
  }

  public ErrorCode getErrorCode() {
    return errorCode;
  }
}
