package com.torneno.ap2.mail;

import com.torneno.suite.cfg.ConfigurationFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The mail aliases, read from the classpath file MailHandlerConfiguration.properties beside this
 * class, one line alias.&lt;name&gt;=&lt;route&gt; each, where a route is process&lt;id&gt;,
 * processmodel&lt;id&gt;, processmodeluuid&lt;uuid&gt; or event&lt;id&gt;. No file means no aliases.
 */
public class MailHandlerConfiguration {
  private static final String ALIAS_PREFIX = "alias.";
  private final Map<String, String> aliasMap = new HashMap<String, String>();

  public MailHandlerConfiguration() {
    Properties properties = ConfigurationFactory.loadProperties(MailHandlerConfiguration.class);
    for (String key : properties.stringPropertyNames()) {
      if (key.startsWith(ALIAS_PREFIX)) {
        // The prefix is stripped from the key and the route is trimmed, so "alias.sales= process5"
        // maps sales to process5. Keys without the prefix are ignored.
        aliasMap.put(key.substring(ALIAS_PREFIX.length()), properties.getProperty(key).trim());
      }
    }
  }

  /**
   * @return alias name to route.
   */
  public Map<String, String> getAliasMap() {
    // This is a read-only view, and the map is filled only in the constructor.
    return Collections.unmodifiableMap(aliasMap);
  }
}
