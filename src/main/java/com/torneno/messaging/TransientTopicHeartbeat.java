package com.torneno.messaging;

import com.torneno.cache.persist.TransientTopic;
import com.torneno.common.timer.AppianTimer;
import com.torneno.core.expr.rule.RuleRepository;

import java.util.Arrays;

import javax.naming.NoInitialContextException;

import org.apache.log4j.Logger;

/**
 * This timer has the goal of
 * gracefully handling when TransientTopic messages are not getting through.
 */
public class TransientTopicHeartbeat extends AppianTimer {

  /** The logger. */
  private static final Logger LOG = Logger.getLogger(TransientTopicHeartbeat.class);

  /** The timer TIMER_VERSION. */
  private final static int TIMER_VERSION = 1;

  /** The timer TIMER_ID. */
  public final static String TIMER_ID = "com.appian.jms/heartbeat";

  /** Milliseconds between sending of heartbeats. */
  private static final long INTERVAL_DURATION_MS = 2500;

  /** TransientTopic name. */
  private static final String TRANSIENT_TOPIC_NAME = "TransientTopic";

  /** Seconds without acknowledgement from TransientTopic before heartbeats are sent. */
  private static final long ACK_START_SENDING_HEARTBEAT_SECONDS = 5;

  /** Seconds without acknowledgement from TransientTopic before information logs are generated. */
  private static final long ACK_INFO_THRESHOLD_SECONDS = 10;

  /** Seconds without acknowledgement from TransientTopic before warning logs are generated. */
  private static final long ACK_WARN_THRESHOLD_SECONDS = 30;

  /** Seconds without acknowledgement from TransientTopic before error logs are generated. */
  private static final long ACK_ERROR_THRESHOLD_SECONDS = 60;

  /** Seconds without acknowledgement from TransientTopic before the rules cache is cleared. */
  private static final long ACK_CLEAR_CACHE_SECONDS = 60;

  /**
   * Minimum seconds between repeated clearings of the rules cache.
   */
  private static final long ACK_CLEAR_CACHE_RECURRENCE_SECONDS = 60;

  /**
   * Thresholds in seconds, indexed by the THRESHOLD_ constants;
   * sorted at class initialization.
   */
  private static final long[] THRESHOLDS = { ACK_START_SENDING_HEARTBEAT_SECONDS,
    ACK_INFO_THRESHOLD_SECONDS,
    ACK_WARN_THRESHOLD_SECONDS,
    ACK_ERROR_THRESHOLD_SECONDS,
    ACK_CLEAR_CACHE_SECONDS };

  /** Heartbeat threshold. */
  private static final int THRESHOLD_HEARTBEAT = 0;

  /** Information threshold. */
  private static final int THRESHOLD_INFO = 1;

  /** Warning threshold. */
  private static final int THRESHOLD_WARN = 2;

  /** Error threshold. */
  private static final int THRESHOLD_ERROR = 3;

  /** Clear threshold. */
  private static final int THRESHOLD_CLEAR = 4;

  /** The TransientTopic message body. */
  private static final String HEARTBEAT = "heartbeat";

  /** The last acknowledgement. 0 = none. */
  private static long lastAck = 0;

  /** The last time the rules cache was cleared. 0 = none. */
  private static long lastClear = 0;

  /** successfulHeartbeat: flag to print info level log message when heartbeat starts working again. */
  private static volatile boolean successfulHeartbeat = true;

  /** Sorts THRESHOLDS. */
  static {
    // Runs after the THRESHOLDS initializer, so the array exists when it is sorted.
    init();
  }

  /**
   * Constructor.
   */
  public TransientTopicHeartbeat() {
    super(TIMER_ID, TIMER_VERSION, INTERVAL_DURATION_MS, INTERVAL_DURATION_MS);
  }

  /**
   * Performs initialization to allow use of the thresholds.
   */
  private static void init() {
    assert THRESHOLDS != null;
    assert THRESHOLDS.length == 5;
    // Sorting makes the THRESHOLD_ indices mean the smallest threshold, the next, and so on, not
    // the constant in that array position. The current values are 5, 10, 30, 60 and 60, so CLEAR
    // and ERROR are both 60.
    Arrays.sort(THRESHOLDS);
  }

  /**
   * Publishes a heartbeat message to the TransientTopic. The timer is canceled when there is
   * no initial context or when JBoss messaging has shut down.
   */
  public void heartbeat() {
    try {
      // An exception from put is handled inside this method, so the catch around the call in
      // timeout only sees exceptions thrown from the catch handlers here.
      TransientTopic.put(HEARTBEAT, null);
      if (!successfulHeartbeat && LOG.isInfoEnabled()) {
        LOG.info("Successfully restarted heartbeat to JMS " + TRANSIENT_TOPIC_NAME);
      }
      successfulHeartbeat = true;
    } catch (NoInitialContextException e) {
      if (isCanceled()) {
        return;
      }
      cancel();
      if (LOG.isDebugEnabled()) {
        LOG.debug("Could not send heartbeat to JMS " + TRANSIENT_TOPIC_NAME + " due to no initial context, canceling timer.", e);
      }
    } catch (Exception e) {
      if (isCanceled()) {
        return;
      }
      String exceptionName = e.getClass().getName();
      // Compared by class name so that no JBoss messaging classes are needed on the classpath.
      if ("org.jboss.jms.exception.MessagingShutdownException".equals(exceptionName)) {
        LOG.info("Shutting down timer due to JBoss shutdown of messaging.");
        successfulHeartbeat = false;
        cancel();
        return;
      }
      // Only the first failure after a success is logged as an error. Repeats are logged at debug
      // level until a send succeeds.
      if (successfulHeartbeat) {
        LOG.error("Could not send heartbeat to JMS " + TRANSIENT_TOPIC_NAME + ", will not issue this log message again unless success intervenes", e);
        successfulHeartbeat = false;
      } else if (LOG.isDebugEnabled()) {
        LOG.debug("Could not send heartbeat to JMS " + TRANSIENT_TOPIC_NAME, e);
      }
    }
  }

  /** true if last heartbeat was successful. */
  private boolean success = true;

  public void timeout() throws Exception {
    long now = System.currentTimeMillis();
    // When lastAck is 0 (no acknowledgement yet), seconds is the whole epoch time, so every
    // threshold is passed from the first tick. A clock set backwards gives a negative value, and
    // the tick is skipped.
    final long seconds = (now - lastAck) / 1000;
    if (seconds < 0) {
      return;
    }
    if (seconds >= THRESHOLDS[THRESHOLD_HEARTBEAT]) {
      try {
        heartbeat();
        success = true;
      } catch (Exception e) {
        // A second consecutive failure is rethrown to the timer. A single failure is tolerated.
        if (!success) {
          throw e;
        }
        success = false;
      }
    }
    // The checks run from the highest threshold down and return after the first match, so each
    // tick logs at one level only.
    if (seconds >= THRESHOLDS[THRESHOLD_CLEAR]) {
      checkToClearCache(now);
      return;
    }
    if (seconds >= THRESHOLDS[THRESHOLD_ERROR]) {
      LOG.error(logMessage(seconds, lastAck));
      return;
    }
    if (seconds >= THRESHOLDS[THRESHOLD_WARN]) {
      LOG.warn(logMessage(seconds, lastAck));
      return;
    }
    if (seconds >= THRESHOLDS[THRESHOLD_INFO]) {
      if (LOG.isInfoEnabled()) {
        LOG.info(logMessage(seconds, lastAck));
      }
      return;
    }
  }

  /**
   * Clears the rules cache, at most once per recurrence interval.
   *
   * @param now current time.
   */
  private void checkToClearCache(long now) {
    long seconds = (now - lastClear) / 1000;
    // lastClear starts at 0, so the first check clears at once. message() resets lastClear too,
    // which delays any clearing until 60 seconds after the last acknowledgement.
    if (seconds < ACK_CLEAR_CACHE_RECURRENCE_SECONDS) {
      return;
    }
    LOG.error(logMessage((now - lastAck) / 1000, lastAck) + ", forcing rules cache to be cleared now.");
    lastClear = now;
    RuleRepository.clear();
  }

  /**
   * Builds the log message about a missing acknowledgement from the TransientTopic.
   *
   * @return the message.
   */
  private static final String logMessage(long seconds, long last) {
    StringBuilder sb = new StringBuilder("No acknowledgement from ").append(TRANSIENT_TOPIC_NAME);
    // With no acknowledgement yet, the elapsed seconds would be measured from the epoch, so they
    // are left out of the message.
    if (last != 0) {
      sb.append(" in " + seconds + " seconds");
    }
    return sb.toString();
  }

  /**
   * Records an acknowledgement from the TransientTopic.
   *
   * @param message the received message.
   */
  public void message(Object message) {
    long now = System.currentTimeMillis();
    // Any received message counts as an acknowledgement; its content is not examined.
    lastAck = now;
    lastClear = now;
  }

}
