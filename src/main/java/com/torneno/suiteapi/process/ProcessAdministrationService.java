package com.torneno.suiteapi.process;

/**
 * The process administration service, which holds the JMS credentials of the servers.
 */
public interface ProcessAdministrationService {
  /**
   * With getJmsPassword, the credentials JMS connections are opened with.
   */
  String getJmsUsername();

  String getJmsPassword();
}
