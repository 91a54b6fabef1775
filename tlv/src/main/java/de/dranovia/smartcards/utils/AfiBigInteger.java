package de.dranovia.smartcards.utils;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * Conversion of non-negative integers to octet strings.
 */
public final class AfiBigInteger {

  private AfiBigInteger() {}

  /**
   * Integer-to-octet-string: the minimal unsigned big-endian encoding, e.g. 0 gives '00' and 255 gives 'ff'.
   *
   * @param x a non-negative integer
   * @return the octets of {@code x} without a sign octet
   * @throws IllegalArgumentException if {@code x} is negative
   */
  public static byte[] i2os(final BigInteger x) {
    if (x.signum() < 0) {
      throw new IllegalArgumentException("negative: " + x);
    }
    final byte[] result = x.toByteArray();
    // toByteArray prepends a '00' sign octet when the top bit is set, e.g. 255 gives '00ff', cut
    // to 'ff'; zero's single '00' is kept.
    return (result.length > 1 && 0 == result[0]) ? Arrays.copyOfRange(result, 1, result.length) : result;
  }

  /**
   * Returns {@link #i2os(BigInteger)} as hex digits.
   *
   * @param x a non-negative integer
   * @return an even number of lower-case hex digits
   */
  public static String toHex(final BigInteger x) {
    return Hex.toHexDigits(i2os(x));
  }
}
