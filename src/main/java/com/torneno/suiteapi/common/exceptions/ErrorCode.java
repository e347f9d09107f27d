package com.torneno.suiteapi.common.exceptions;

/**
 * Error codes carried by exceptions.
 */
public enum ErrorCode {
  /**
   * Renaming a constant changes its name(), which callers may match on.
   */
  MESSAGING_PROCESS_ROUTE_MISSING
}
