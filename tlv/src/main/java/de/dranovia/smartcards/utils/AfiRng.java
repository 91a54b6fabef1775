package de.dranovia.smartcards.utils;

import java.security.SecureRandom;

/**
 * Cryptographically strong, thread-safe random number generator with closed ranges.
 */
public class AfiRng extends SecureRandom {

  private static final long serialVersionUID = 1L;

  /** Creates a generator seeded by the platform. */
  public AfiRng() {
    super();
  }

  /**
   * Returns random octets.
   *
   * @param length number of octets
   * @return {@code length} random octets
   */
  public byte[] nextBytes(final int length) {
    final byte[] result = new byte[length];
    nextBytes(result);
    return result;
  }

  /**
   * Returns random octets of random length.
   *
   * @param minLength minimal length
   * @param maxLength maximal length, inclusive
   * @return between {@code minLength} and {@code maxLength} random octets
   */
  public byte[] nextBytes(final int minLength, final int maxLength) {
    return nextBytes(nextIntClosed(minLength, maxLength));
  }

  /**
   * Returns a uniformly distributed integer from a closed range.
   *
   * @param min lower bound, inclusive
   * @param max upper bound, inclusive
   * @return a value in [min, max]
   * @throws IllegalArgumentException if {@code min > max}
   */
  public int nextIntClosed(final int min, final int max) {
    // Widened before adding 1 so max = Integer.MAX_VALUE does not overflow; the bound is
    // exclusive, nextLong throws for min > max, and the result fits in an int.
    return (int) nextLong(min, (long) max + 1);
  }
}
