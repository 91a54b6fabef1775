package de.dranovia.smartcards.net.sicct;

import com.google.common.annotations.VisibleForTesting;

import de.dranovia.smartcards.net.utils.TinTemPaths;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * This class is a singleton which provides paths for dump files and writes dump data to
 * streams.
 */
public final class SicctDump {

  /**
   * Major version of the format of the dump files.
   */
  @VisibleForTesting
  static final int MAJOR = 0;

  /**
   * Minor version of the format of the dump files.
   */
  @VisibleForTesting
  static final int MINOR = 0;

  /**
   * The singleton instance of the SicctDump.
   */
  public static final SicctDump SICCT_DUMP = new SicctDump();

  /**
   * Suffix of the dump files.
   */
  public static final String SUFFIX = ".dump";

  /**
   * Wall clock and monotonic start are captured together so that nanoTime stamps in dumps can be
   * mapped to calendar time.
   */
  private final long insStartMillis = System.currentTimeMillis();
  private final long insStartNanos = System.nanoTime();

  private SicctDump() {
    super();
  }

  /**
   * Returns a path where to dump to. The filename is constructed as follows:
   * <ul>
   *   <li> The directory is the log directory.
   *   <li> The filename is concatenated from the given argument plus a (at least) four digit
   *          number plus the mandatory suffix .dump.
   *   <li> The number is chosen such that the filename is not yet used.
   * </ul>
   *
   * @param fileName filename
   * @return a path for an output file to dump to
   * @implNote delegates to {@code @link TinTemPaths#getLog()} to get the log directory.
   */
  public Path createPath(final String fileName) {
    final var directory = TinTemPaths.TINTEM_PATHS.getLog();
    // The first free number is taken, for example name__0000.dump, then name__0001.dump; a number
    // above 9999 simply gets more digits.
    var counter = 0;
    while (true) {
      final var result = directory.resolve(String.format("%s__%04d%s", fileName, counter, SUFFIX));
      // Checking and later creating the file are separate steps, so two callers may receive the
      // same path.
      if (!Files.isRegularFile(result)) {
        return result;
      }
      counter++;
    }
  }

  /**
   * Writes the given code to the given DataOutputStream.
   * The three arguments are written as follows:
   * <ul>
   *   <li> The current time (as nano seconds) is written as a long (8 bytes)
   *   <li> The code is written as short (2 bytes)
   *   <li> The message is written plainly
   * </ul>
   *
   * @param dos to be written to
   * @param locationDirection location and direction
   * @param message message
   * @throws IOException if an I/O error prevents the writing
   */
  public void dump(final DataOutputStream dos, final int locationDirection, final byte[] message)
      throws IOException {
    // Each record has no length field; the reader must derive the message boundaries from the
    // SICCT message format.
    dos.writeLong(System.nanoTime());
    // Only the low 16 bits of locationDirection are written.
    dos.writeShort(locationDirection);
    dos.write(message);
  }

  /**
   * Writes the format version (major and minor) and the start time of this SicctDump (in
   * milliseconds and in nano seconds) to the given DataOutputStream. This reference allows for
   * comparison with a stopwatch.
   *
   * @param dos to be written to
   * @throws IOException if an I/O error prevents the writing
   */
  public void writeHeader(final DataOutputStream dos) throws IOException {
    // Header layout: int major, int minor, long start millis, long start nanos, 24 bytes in all.
    dos.writeInt(MAJOR);
    dos.writeInt(MINOR);
    dos.writeLong(getStartMillis());
    dos.writeLong(getStartNanos());
  }

  /**
   * Gets the start time of the SicctDump expressed in milliseconds <em>relative</em> to
   * January 1, 1970 UTC (UNIX time, System.currentTimeMillis()).
   *
   * @return the start time (as milli seconds) of the SicctDump
   */
  public long getStartMillis() {
    return insStartMillis;
  }

  /**
   * The return value is called and implemented as relative time (opposed to absolute time). It is
   * not meant to be related to day time, but to nano time (System.nanoTime()).
   *
   * @return the start (as nano seconds) of the SicctDump
   */
  public long getStartNanos() {
    return insStartNanos;
  }

} // SicctDump
