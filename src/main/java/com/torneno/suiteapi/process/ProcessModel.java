package com.torneno.suiteapi.process;

/**
 * A process model and the user who owns it.
 */
public class ProcessModel {
  private final Long id;
  private final String ownerUsername;

  /**
   * Both fields are final, so a model does not change once built; either may be null.
   */
  public ProcessModel(Long id, String ownerUsername) {
    this.id = id;
    this.ownerUsername = ownerUsername;
  }

  public Long getId() {
    return id;
  }

  public String getOwnerUsername() {
    return ownerUsername;
  }
}
