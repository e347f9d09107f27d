package com.torneno.type;

/**
 * Type IDs of the values in typed message properties.
 */
public final class AppianTypeLong {
  /**
   * The type given to Booleans turned into 1 or 0.
   */
  public static final Long INTEGER = 1L;
  public static final Long STRING = 3L;

  private AppianTypeLong() {
  }
}
