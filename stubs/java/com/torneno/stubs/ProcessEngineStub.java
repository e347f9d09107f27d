// Stand-in for the process engines, a server outside this module: test classpath only, see README.
package com.torneno.stubs;

import com.torneno.suiteapi.common.exceptions.InvalidProcessModelException;
import com.torneno.suiteapi.messaging.InternalMessage;
import com.torneno.suiteapi.process.ProcessModel;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * STAND-IN for the process engines, which are servers outside this module (test classpath only).
 * Holds the process models, processes, events, known users and JMS credentials of the data file
 * process-engine.properties, or of the file named by the system property process.engine.data.
 * Each engine computes a result code for each message it is handed and keeps the messages it
 * accepts.
 */
public abstract class ProcessEngineStub {
  private static final Logger LOG = Logger.getLogger(ProcessEngineStub.class);
  public static final String DATA_PROPERTY = "process.engine.data";
  static final Properties DATA = loadData();

  /** The ID and destinations of each message accepted. */
  private final Set<String> handledDeliveries = new HashSet<String>();
  private final List<InternalMessage> received = new ArrayList<InternalMessage>();

  /**
   * @return for each message: 1 no message type, 2 user name not known, 3 no destination, 4 ID
   *         already accepted for the same destinations, 5 a destination process marked
   *         unavailable, else 0, accepted.
   */
  public synchronized int[] handleMessages(InternalMessage[] messages) {
    int[] resultCodes = new int[messages.length];
    for (int i = 0; i < messages.length; i++) {
      InternalMessage message = messages[i];
      resultCodes[i] = resultCode(message);
      if (resultCodes[i] == 0) {
        received.add(message);
        LOG.info(getClass().getSimpleName() + " accepted message " + message.getId() + " of type "
            + message.getMessageType() + " for processes " + Arrays.toString(message.getDestinationProcessID())
            + ", process models " + Arrays.toString(message.getDestinationPMID()) + " "
            + Arrays.toString(message.getDestinationPMUUID()) + ", events "
            + Arrays.toString(message.getDestinationEventPersistentID()) + ", properties "
            + describe(message));
      }
    }
    return resultCodes;
  }

  /**
   * @return the messages this engine accepted, in order.
   */
  public synchronized List<InternalMessage> getReceived() {
    return new ArrayList<InternalMessage>(received);
  }

  private int resultCode(InternalMessage message) {
    if (message.getMessageType() == null) {
      return 1;
    }
    if (!list("users").contains(message.getUserName())) {
      return 2;
    }
    Long[] processIds = message.getDestinationProcessID();
    if (processIds == null && message.getDestinationPMID() == null && message.getDestinationPMUUID() == null
        && message.getDestinationEventPersistentID() == null) {
      return 3;
    }
    String delivery = Arrays.deepToString(new Object[] { message.getId(), processIds, message.getDestinationPMID(),
        message.getDestinationPMUUID(), message.getDestinationEventPersistentID() });
    if (handledDeliveries.contains(delivery)) {
      return 4;
    }
    if (processIds != null) {
      for (Long processId : processIds) {
        if (list("unavailable").contains(String.valueOf(processId))) {
          return 5;
        }
      }
    }
    handledDeliveries.add(delivery);
    return 0;
  }

  static ProcessModel processModel(Long pmId) throws InvalidProcessModelException {
    return new ProcessModel(pmId, processModelFields(pmId)[1]);
  }

  /**
   * @return the UUID, the owner and the e-mail attachment folder ID of a process model.
   */
  static String[] processModelFields(Long pmId) throws InvalidProcessModelException {
    String fields = DATA.getProperty("processmodel." + pmId);
    if (fields == null) {
      throw new InvalidProcessModelException("No process model " + pmId);
    }
    return fields.split(",");
  }

  private static List<String> list(String key) {
    return Arrays.asList(DATA.getProperty(key, "").split(","));
  }

  private static String describe(InternalMessage message) {
    StringBuilder text = new StringBuilder("{");
    for (String name : message.getProperties().keySet()) {
      Object value = message.getProperty(name);
      text.append(text.length() > 1 ? ", " : "").append(name).append('=')
          .append(value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
    }
    return text.append('}').toString();
  }

  private static Properties loadData() {
    Properties data = new Properties();
    String file = System.getProperty(DATA_PROPERTY);
    try (InputStream in = file != null ? new FileInputStream(file)
        : ProcessEngineStub.class.getResourceAsStream("/process-engine.properties")) {
      data.load(in);
    } catch (IOException e) {
      throw new UncheckedIOException("Could not read the process engine data", e);
    }
    return data;
  }
}
