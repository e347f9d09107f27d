package com.torneno.common.timer;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * A timer that runs {@link #timeout()} on a daemon thread after an initial delay, then at each
 * interval, until it is canceled. An exception out of timeout() is logged and the timer goes on.
 */
public abstract class AppianTimer {
  private static final Logger LOG = Logger.getLogger(AppianTimer.class);
  private final String id;
  private final int version;
  private final long initialDelayMs;
  private final long intervalMs;
  private Timer timer;
  private volatile boolean canceled;

  protected AppianTimer(String id, int version, long initialDelayMs, long intervalMs) {
    this.id = id;
    this.version = version;
    this.initialDelayMs = initialDelayMs;
    this.intervalMs = intervalMs;
  }

  public synchronized void start() {
    // The thread is named like "heartbeat v2", and as a daemon it does not keep the JVM alive.
    timer = new Timer(id + " v" + version, true);
    // With fixed-delay scheduling, each run is timed from the actual start of the previous one, so
    // missed runs are not caught up.
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        try {
          // An exception escaping run would end the Timer thread and every later run, so it is
          // caught here. Errors are not caught.
          timeout();
        } catch (Exception e) {
          LOG.error("Timer " + id + " failed", e);
        }
      }
    }, initialDelayMs, intervalMs);
  }

  public synchronized void cancel() {
    // The flag is set before the timer stops, so a timeout() already running can see isCanceled().
    canceled = true;
    if (timer != null) {
      timer.cancel();
    }
  }

  public boolean isCanceled() {
    return canceled;
  }

  public abstract void timeout() throws Exception;
}
