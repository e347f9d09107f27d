/*
 * Base type for broadcast messages; Serializable, and each one reports its sender info.
 */
package com.torneno.messaging;

import java.io.Serializable;

public interface Message extends Serializable {
  public String getSenderInfo();
}
