// Stand-in for the process administration service, a server outside this module: test classpath only, see README.
package com.torneno.stubs;

import com.torneno.suiteapi.process.ProcessAdministrationService;

/**
 * STAND-IN for the process administration service, a server outside this module (test classpath
 * only). Answers the JMS credentials of the data of {@link ProcessEngineStub}.
 */
public class ProcessAdministrationServiceStub implements ProcessAdministrationService {
  @Override
  public String getJmsUsername() {
    return ProcessEngineStub.DATA.getProperty("jms.username");
  }

  @Override
  public String getJmsPassword() {
    return ProcessEngineStub.DATA.getProperty("jms.password");
  }
}
