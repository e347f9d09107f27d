package com.torneno.common.config;

import java.io.InputStream;

/**
 * A configuration read from an XML document: parsed, then finished once all is read.
 */
public abstract class ConfigObject {
  /**
   * It is called only when a resource is found, but finish is called either way.
   */
  public abstract void parse(InputStream resource) throws Exception;

  /**
   * Called once after parsing. Subclasses that override it call super.finish().
   */
  public void finish() throws Exception {
  }
}
