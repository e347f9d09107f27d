// Stand-in for the process execution engine, a server outside this module: test classpath only, see README.
package com.torneno.stubs;

import com.torneno.suiteapi.process.ProcessExecutionService;
import com.torneno.suiteapi.process.exceptions.InvalidProcessException;

/**
 * STAND-IN for the process execution engine, a server outside this module (test classpath only).
 * Answers from the data of {@link ProcessEngineStub}.
 */
public class ProcessExecutionServiceStub extends ProcessEngineStub implements ProcessExecutionService {
  @Override
  public Long getPmIdForProcess(Long processId) throws InvalidProcessException {
    String pmId = DATA.getProperty("process." + processId);
    if (pmId == null) {
      throw new InvalidProcessException("No process " + processId);
    }
    return Long.valueOf(pmId.trim());
  }
}
