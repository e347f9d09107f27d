package com.torneno.suite.cfg;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Hands out one shared instance of each configuration class, made with its no-arg constructor.
 */
public final class ConfigurationFactory {
  private static final Map<Class<?>, Object> CONFIGURATIONS = new HashMap<Class<?>, Object>();

  private ConfigurationFactory() {
  }

  /**
   * Synchronized so that concurrent first calls for one class create and store a single instance.
   */
  public static synchronized Object getConfiguration(Class<?> type) {
    Object configuration = CONFIGURATIONS.get(type);
    if (configuration == null) {
      try {
        // Needs an accessible no-arg constructor. A missing or inaccessible one, or a constructor
        // that throws, ends up as IllegalStateException.
        configuration = type.getDeclaredConstructor().newInstance();
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Could not create the configuration " + type.getName(), e);
      }
      // Only successful creations are stored, so a failed class is tried again on the next call.
      CONFIGURATIONS.put(type, configuration);
    }
    return configuration;
  }

  /**
   * Reads the classpath file &lt;SimpleName&gt;.properties beside the class.
   *
   * @return its properties, or none when there is no such file.
   */
  public static Properties loadProperties(Class<?> type) {
    Properties properties = new Properties();
    // The relative name resolves against the package of the given class.
    try (InputStream in = type.getResourceAsStream(type.getSimpleName() + ".properties")) {
      if (in != null) {
        properties.load(in);
      }
    } catch (IOException e) {
      throw new UncheckedIOException("Could not read " + type.getSimpleName() + ".properties", e);
    }
    return properties;
  }
}
