/*
 * Reads JmsConfiguration.properties once, when each instance is built, and answers every setting
 * from it. Text settings fall back to empty text or null when absent, and lists drop blank items.
 */
package com.torneno.suiteapi.messaging;

import com.torneno.suite.cfg.ConfigurationFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The JMS settings, read from the classpath file JmsConfiguration.properties beside this class.
 * Lists are comma-separated.
 */
public class JmsConfiguration {
  private final Properties properties = ConfigurationFactory.loadProperties(JmsConfiguration.class);

  public List<String> getConnectionFactoryNames() {
    return getList("connectionFactoryNames");
  }

  public String getTopicPrefix() {
    return properties.getProperty("topicPrefix", "");
  }

  public String getQueuePrefix() {
    return properties.getProperty("queuePrefix", "");
  }

  /**
   * No default, so this is null when the key is absent, unlike the prefixes, which fall back to
   * empty text.
   */
  public String getProcessTopic() {
    return properties.getProperty("processTopic");
  }

  public String getClientIdPrefix() {
    return properties.getProperty("clientIdPrefix", "");
  }

  /**
   * @return the configured client IDs, empty when none is configured.
   */
  public List<String> getClientIds() {
    return getList("clientIds");
  }

  public int getMaxTopicConnections() {
    // Defaults to 1, with surrounding spaces trimmed; a value that is not an integer throws
    // NumberFormatException on each call.
    return Integer.parseInt(properties.getProperty("maxTopicConnections", "1").trim());
  }

  public String getCreateConnectionUsername() {
    return properties.getProperty("createConnectionUsername");
  }

  public String getCreateConnectionPassword() {
    return properties.getProperty("createConnectionPassword");
  }

  private List<String> getList(String key) {
    List<String> list = new ArrayList<String>();
    // A missing key reads as empty text, so the result is an empty list; " a, ,b " gives [a, b].
    for (String value : properties.getProperty(key, "").split(",")) {
      if (!value.trim().isEmpty()) {
        list.add(value.trim());
      }
    }
    return list;
  }
}
