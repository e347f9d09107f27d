package com.torneno.suiteapi.process;

import com.torneno.suiteapi.common.exceptions.InvalidEventException;
import com.torneno.suiteapi.common.exceptions.InvalidProcessModelException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.messaging.InternalMessage;

/**
 * The process design server, which holds the process models.
 */
public interface ProcessDesignService {
  /**
   * Delivers messages to the process models and events they name.
   *
   * @return a result code for each message, as {@link ProcessExecutionService#handleMessages}.
   */
  int[] handleMessages(InternalMessage[] messages);

  /**
   * Throws InvalidProcessModelException for a model not known, and PrivilegeException when the
   * user may not see it.
   */
  Long getEmailAttachmentFolderIdForPm(Long pmId) throws InvalidProcessModelException, PrivilegeException;

  ProcessModel getProcessModel(Long pmId) throws InvalidProcessModelException, PrivilegeException;

  ProcessModel getProcessModelByUuid(String uuid) throws InvalidProcessModelException, PrivilegeException;

  /**
   * Gives the process model that holds the event; an unknown event throws InvalidEventException.
   */
  Long getPmIdForEvent(String eventPersistentId) throws InvalidEventException, PrivilegeException;
}
