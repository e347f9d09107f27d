package com.torneno.core.expr.rule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Holds the rules cache of this server.
 */
public final class RuleRepository {
  private static final Logger LOG = Logger.getLogger(RuleRepository.class);
  private static final Map<String, Object> RULES = new ConcurrentHashMap<String, Object>();

  private RuleRepository() {
  }

  /**
   * Empties the rules cache, so rules are read again when next used.
   */
  public static void clear() {
    // Clearing a ConcurrentHashMap is not atomic. A reader during the call may find some rules
    // gone and others still present.
    RULES.clear();
    LOG.info("Rules cache cleared");
  }
}
