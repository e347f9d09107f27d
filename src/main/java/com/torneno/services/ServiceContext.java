package com.torneno.services;

/**
 * The user a service call is made for.
 */
public class ServiceContext {
  private final String username;

  public ServiceContext(String username) {
    // The username is stored as given; null is not rejected.
    this.username = username;
  }

  public String getUsername() {
    return username;
  }
}
