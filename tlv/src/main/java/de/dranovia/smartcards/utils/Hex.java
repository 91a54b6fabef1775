package de.dranovia.smartcards.utils;

import java.util.HexFormat;

/**
 * Conversion between octet strings and hexadecimal digits.
 */
public final class Hex {

  /** Formats octets as lower-case hex digits without separators. */
  private static final HexFormat FORMAT = HexFormat.of();

  private Hex() {}

  /**
   * Converts hex digits to octets.
   *
   * <p>White space (including line breaks), '-' and ':' are skipped; digits may be of either case.
   *
   * @param hex hex digits, possibly with separators
   * @return the octets, empty for a string without digits
   * @throws IllegalArgumentException for any other character or an odd number of digits
   */
  public static byte[] toByteArray(final String hex) {
    final var digits = new StringBuilder(hex.length());
    for (final char c : hex.toCharArray()) {
      // Only ASCII digits count; digits of other scripts throw.
      if (('0' <= c && c <= '9') || ('a' <= c && c <= 'f') || ('A' <= c && c <= 'F')) {
        digits.append(c);
      } else if (!Character.isWhitespace(c) && '-' != c && ':' != c) {
        // Character.isWhitespace covers line breaks and tabs, so multi-line dumps parse.
        throw new IllegalArgumentException("not a hex digit: '" + c + "'");
      }
    }
    // Counted after separators are dropped, so "a b" gives one octet and "0-1 2" is rejected.
    if (0 != digits.length() % 2) {
      throw new IllegalArgumentException("odd number of hex digits: " + digits.length());
    }
    // parseHex accepts either case.
    return FORMAT.parseHex(digits);
  }

  /**
   * Converts octets to lower-case hex digits, two per octet, without separators.
   *
   * @param octets the octets
   * @return the hex digits
   */
  public static String toHexDigits(final byte[] octets) {
    return FORMAT.formatHex(octets);
  }

  /**
   * Converts a part of an octet string to lower-case hex digits.
   *
   * @param octets the octets
   * @param offset index of the first octet converted
   * @param length number of octets converted
   * @return the hex digits
   */
  public static String toHexDigits(final byte[] octets, final int offset, final int length) {
    // formatHex takes an exclusive end index, hence offset + length; an out-of-range part throws
    // IndexOutOfBoundsException.
    return FORMAT.formatHex(octets, offset, offset + length);
  }

  /**
   * Removes every character that is not a hex digit; the case and order of the digits are kept.
   *
   * @param s any string
   * @return the hex digits of {@code s}
   */
  public static String extractHexDigits(final String s) {
    // Unlike toByteArray this never throws and may return an odd count, e.g. "0x1F" gives "01F".
    return s.replaceAll("[^0-9a-fA-F]", "");
  }
}
