package com.torneno.services;

/**
 * Makes the service context of a user.
 */
public final class ServiceContextFactory {
  private ServiceContextFactory() {
  }

  public static ServiceContext getServiceContext(String username) {
    // Each call returns a new context; nothing is cached or shared.
    return new ServiceContext(username);
  }
}
