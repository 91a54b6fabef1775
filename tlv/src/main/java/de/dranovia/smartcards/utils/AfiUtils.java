package de.dranovia.smartcards.utils;

import java.io.ByteArrayOutputStream;

/**
 * Utilities for octet strings and threads.
 */
public final class AfiUtils {

  /** The empty octet string. */
  public static final byte[] EMPTY_OS = new byte[0];

  /** The line separator of this platform. */
  public static final String LINE_SEPARATOR = System.lineSeparator();

  private AfiUtils() {}

  /**
   * Concatenates octet strings.
   *
   * @param parts the octet strings, in order
   * @return a new array holding all parts
   */
  public static byte[] concatenate(final byte[]... parts) {
    final var result = new ByteArrayOutputStream();
    for (final byte[] part : parts) {
      // writeBytes of ByteArrayOutputStream throws no IOException; a null part throws
      // NullPointerException.
      result.writeBytes(part);
    }
    return result.toByteArray();
  }

  /**
   * Sleeps for the given time; an interrupt ends the sleep early and sets the interrupt flag again.
   *
   * @param millis time to sleep in milliseconds
   */
  public static void chill(final long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      // Restores the flag the exception cleared, so callers can still see the interrupt.
      Thread.currentThread().interrupt();
    }
  }
}
