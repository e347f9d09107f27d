// Stand-in for the process design server, a server outside this module: test classpath only, see README.
package com.torneno.stubs;

import com.torneno.suiteapi.common.exceptions.InvalidEventException;
import com.torneno.suiteapi.common.exceptions.InvalidProcessModelException;
import com.torneno.suiteapi.process.ProcessDesignService;
import com.torneno.suiteapi.process.ProcessModel;

/**
 * STAND-IN for the process design server, a server outside this module (test classpath only).
 * Answers from the data of {@link ProcessEngineStub}.
 */
public class ProcessDesignServiceStub extends ProcessEngineStub implements ProcessDesignService {
  @Override
  public Long getEmailAttachmentFolderIdForPm(Long pmId) throws InvalidProcessModelException {
    return Long.valueOf(processModelFields(pmId)[2].trim());
  }

  @Override
  public ProcessModel getProcessModel(Long pmId) throws InvalidProcessModelException {
    return processModel(pmId);
  }

  @Override
  public ProcessModel getProcessModelByUuid(String uuid) throws InvalidProcessModelException {
    for (String key : DATA.stringPropertyNames()) {
      if (key.startsWith("processmodel.") && DATA.getProperty(key).split(",")[0].equals(uuid)) {
        return processModel(Long.valueOf(key.substring("processmodel.".length())));
      }
    }
    throw new InvalidProcessModelException("No process model with UUID " + uuid);
  }

  @Override
  public Long getPmIdForEvent(String eventPersistentId) throws InvalidEventException {
    String pmId = DATA.getProperty("event." + eventPersistentId);
    if (pmId == null) {
      throw new InvalidEventException("No event " + eventPersistentId);
    }
    return Long.valueOf(pmId.trim());
  }
}
