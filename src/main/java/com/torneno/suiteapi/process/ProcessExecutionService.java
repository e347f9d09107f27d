package com.torneno.suiteapi.process;

import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.messaging.InternalMessage;
import com.torneno.suiteapi.process.exceptions.InvalidProcessException;

/**
 * The process execution engine.
 */
public interface ProcessExecutionService {
  /**
   * Delivers messages to the processes they name.
   *
   * @return a result code for each message: 0 delivered, 1 no message type, 2 user name not known,
   *         3 no destination, 4 duplicate, 5 not deliverable now, to be retried.
   */
  int[] handleMessages(InternalMessage[] messages);

  /**
   * A process ID that is not known throws InvalidProcessException.
   */
  Long getPmIdForProcess(Long processId) throws InvalidProcessException, PrivilegeException;
}
