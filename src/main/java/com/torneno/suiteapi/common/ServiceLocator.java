/*
 * Hands out the administrator's service context and the services, and every service getter ignores
 * the context it is given. A new JMS connection factory is made on each call. Each other service
 * is looked up once through getService, and that same instance is returned afterwards.
 */
package com.torneno.suiteapi.common;

import com.torneno.messaging.JmsConnectionFactoryImpl;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceContextFactory;
import com.torneno.suiteapi.collaboration.DocumentService;
import com.torneno.suiteapi.messaging.JmsConnectionFactory;
import com.torneno.suiteapi.process.ProcessAdministrationService;
import com.torneno.suiteapi.process.ProcessDesignService;
import com.torneno.suiteapi.process.ProcessExecutionService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;

/**
 * Finds the services. The process engines and the document store are the implementations of their
 * interfaces found on the classpath with {@link ServiceLoader}, one kept for each interface.
 */
public final class ServiceLocator {
  private static final String ADMINISTRATOR_USERNAME = "Administrator";
  private static final Map<Class<?>, Object> SERVICES = new HashMap<Class<?>, Object>();

  private ServiceLocator() {
  }

  public static ServiceContext getAdministratorServiceContext() {
    return ServiceContextFactory.getServiceContext(ADMINISTRATOR_USERNAME);
  }

  /**
   * A new factory on each call; sc is not used.
   */
  public static JmsConnectionFactory getJmsConnectionFactory(ServiceContext sc) {
    return new JmsConnectionFactoryImpl();
  }

  public static ProcessExecutionService getProcessExecutionService(ServiceContext sc) {
    return getService(ProcessExecutionService.class);
  }

  public static ProcessDesignService getProcessDesignService(ServiceContext sc) {
    return getService(ProcessDesignService.class);
  }

  public static ProcessAdministrationService getProcessAdministrationService(ServiceContext sc) {
    return getService(ProcessAdministrationService.class);
  }

  public static DocumentService getDocumentService(ServiceContext sc) {
    return getService(DocumentService.class);
  }

  /**
   * Synchronized so that concurrent first calls load and cache only one instance per interface.
   */
  private static synchronized <T> T getService(Class<T> type) {
    Object service = SERVICES.get(type);
    if (service == null) {
      Iterator<T> implementations = ServiceLoader.load(type).iterator();
      // Nothing is cached on failure, so a later call looks again.
      if (!implementations.hasNext()) {
        throw new IllegalStateException("No implementation of " + type.getName()
            + " is registered in META-INF/services on the classpath");
      }
      // When several implementations are registered, only the first one the iterator yields is
      // kept.
      service = implementations.next();
      SERVICES.put(type, service);
    }
    // The cast cannot fail, since the map is keyed by the same type the value was loaded for.
    return type.cast(service);
  }
}
