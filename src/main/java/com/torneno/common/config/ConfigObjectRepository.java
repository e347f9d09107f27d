package com.torneno.common.config;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Hands out one shared instance of each {@link ConfigObject} class, made with its no-arg
 * constructor, given the classpath resource &lt;SimpleName&gt;.xml beside the class to parse when
 * there is one, then finished.
 */
public final class ConfigObjectRepository {
  private static final Map<Class<?>, ConfigObject> CONFIG_OBJECTS = new HashMap<Class<?>, ConfigObject>();

  private ConfigObjectRepository() {
  }

  /**
   * Synchronized so that concurrent first calls do not each build and parse their own instance.
   */
  public static synchronized ConfigObject getConfigObject(Class<? extends ConfigObject> type) {
    ConfigObject configObject = CONFIG_OBJECTS.get(type);
    if (configObject == null) {
      try {
        configObject = type.getDeclaredConstructor().newInstance();
        // The resource is looked up relative to the class's package and is closed even if parse
        // throws.
        try (InputStream resource = type.getResourceAsStream(type.getSimpleName() + ".xml")) {
          if (resource != null) {
            configObject.parse(resource);
          }
        }
        configObject.finish();
      } catch (Exception e) {
        throw new IllegalStateException("Could not load the configuration " + type.getName(), e);
      }
      // The instance is cached only after finish succeeded. A failed load caches nothing, so the
      // next call tries again.
      CONFIG_OBJECTS.put(type, configObject);
    }
    return configObject;
  }
}
