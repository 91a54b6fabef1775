package de.dranovia.smartcards.net.sicct;

import com.google.common.annotations.VisibleForTesting;

import de.dranovia.smartcards.sicct.SicctCommand;
import de.dranovia.smartcards.sicct.SicctEvent;
import de.dranovia.smartcards.sicct.SicctMessage;
import de.dranovia.smartcards.sicct.SicctResponse;

import edu.umd.cs.findbugs.annotations.Nullable;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to provide a convenient way to receive SICCT messages.
 */
public class SicctReceiver implements AutoCloseable {

  private volatile boolean insIsActive = true;
  private final Logger insLogger;
  private final BlockingQueue<SicctMessage> insQueue = new LinkedBlockingQueue<>();

  public SicctReceiver(final String name) {
    insLogger = LoggerFactory.getLogger(SicctReceiver.class + "." + name);
  }

  /**
   * Messages that arrive after close are dropped, not queued.
   */
  void add(final SicctMessage sicctMessage) {
    if (isActive()) {
      getQueue().add(sicctMessage);
    } else {
      getLogger().atWarn().log("inactive receiver, dropping: {}", sicctMessage);
    }
  }

  /**
   * Resets the active flag to false.
   */
  @Override
  public void close() {
    synchronized (this) {
      if (isActive()) {
        getLogger().atTrace().log("closing");
        this.insIsActive = false;
        getLogger().atTrace().log("closed");
      } else {
        getLogger().atWarn().log("already closed");
      }
    }
  }

  /**
   * Gets the next received SicctMessage. While the instance is active, we try to poll the
   * queue. The thread wakes up once a second and checks whether the instance is still active.
   * If the instance is closed while waiting, then null is returned. If the instance is already
   * closed, then the next queued SicctMessage is removed and returned.
   *
   * @return a received SicctMessage or null.
   */
  @Nullable
  public SicctMessage receive() {
    SicctMessage result = null;
    if (isActive()) {
      try {
        // Polls with a one-second timeout so a close by another thread is noticed within about a
        // second.
        while (null == result && isActive()) {
          result = getQueue().poll(1000, TimeUnit.MILLISECONDS);
        }
      } catch (final InterruptedException ex) {
        getLogger().atWarn().log("interrupted receive()", ex);
        Thread.currentThread().interrupt();
      }
    } else {
      // After close, messages still queued are drained; an empty queue gives null.
      result = getQueue().poll();
    }
    return result;
  }

  /**
   * Gets the next received SicctCommand. Similar to the method {@code #receive()}, but delivers
   * instances of SicctCommand only, ignoring other SicctMessage's.
   *
   * @return a received SicctMessage or null.
   */
  @Nullable
  public SicctCommand receiveCommand() {
    while (true) {
      final var result = receive();
      if (null == result) {
        return null;
      } else if (result instanceof final SicctCommand sicctCommand) {
        return sicctCommand;
      } else {
        getLogger().atTrace().log("waiting for a command, dropping {}", result);
      }
    }
  }

  /**
   * Gets the next received SicctResponse. Similar to the method {@code #receive()}, but delivers
   * instances of SicctResponse only, ignoring other SicctMessage's.
   *
   * @return a received SicctMessage or null.
   */
  @Nullable
  public SicctResponse receiveResponse() {
    // Non-response messages are discarded silently and are lost for this receiver.
    while (true) {
      final var result = receive();
      if (null == result) {
        return null;
      } else if (result instanceof final SicctResponse sicctResponse) {
        return sicctResponse;
      }
    }
  }

  /**
   * Gets the next received SicctEvent. Similar to the method {@code #receive()}, but delivers
   * instances of SicctEvent only, ignoring other SicctMessage's.
   *
   * @return a received SicctMessage or null.
   */
  @Nullable
  public SicctEvent receiveEvent() {
    while (true) {
      final var result = receive();
      if (null == result) {
        return null;
      } else if (result instanceof final SicctEvent sicctEvent) {
        return sicctEvent;
      } else {

        getLogger().atTrace().log("waiting for an event, ignoring {}", result);
      }
    }
  }

  Logger getLogger() {
    return insLogger;
  }

  @VisibleForTesting
  BlockingQueue<SicctMessage> getQueue() {
    return insQueue;
  }

  boolean isActive() {
    return insIsActive;
  }

  @SuppressWarnings("deprecation")
  @Override
  @Deprecated(forRemoval = true)
  protected final void finalize() {
    // intentionally empty
  }

} // class SicctReceiver
