package de.dranovia.smartcards.net.tls;

import com.google.common.annotations.VisibleForTesting;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Locale;

/**
 * Only NULL (code 0) is defined, so any other compression octet fails to decode.
 */
public enum EafiCompressionMethods implements OctetString {
  /** No compression. */
  NULL(0x00),
  ;

  private final int insCode;

  EafiCompressionMethods(final int code) {
    insCode = code;
  }

  /**
   * Creates and returns one instance of this class from the octets in {@code buffer} according to
   * {@link OctetString}.
   *
   * <p>Unknown codes cause a NoSuchElementException.
   *
   * @param buffer A ByteBuffer.
   * @return The decoded octets as an instance of this class.
   */
  static EafiCompressionMethods getInstance(final ByteBuffer buffer) {
    final int code = OctetString.getUint8(buffer);
    // A code that is not listed throws NoSuchElementException after the octet has been read.
    return Arrays.stream(values()).filter(i -> code == i.getCode()).findFirst().orElseThrow();
  }

  /**
   * Returns the integer value of this class.
   *
   * @return Numeric value of this class.
   */
  @VisibleForTesting
  int getCode() {
    return insCode;
  }

  @Override
  public int length() {
    return 1;
  }

  @Override
  public void toOctet(final ByteBuffer buffer) {
    OctetString.putUint8(buffer, getCode());
  }

  /**
   * Returns the nominal value of this class with its numeric value.
   *
   * @return A "{@code nominal (code)}", where <i>nominal</i> is the nominal value of this
   *     class and <i>code</i> is the octet that is associated with {@code nominal}, see {@link
   *     #getCode()}.
   */
  @Override
  public String toString() {
    return String.format("%s (%d)", name().toLowerCase(Locale.ENGLISH), insCode);
  }
}
