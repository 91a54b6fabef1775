package de.dranovia.smartcards.net.tls.extensions;

import com.google.common.annotations.VisibleForTesting;

import de.dranovia.smartcards.net.tls.OctetString;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The type of compressed and uncompressed elliptic curves.
 *
 * <p>To sum it up: The <i>elliptic point</i> can be chosen out of a finite field {@code F} or a
 * binary field {@code F2} (sometimes written as {@code F2**m} (m is an integer)).
 */
public enum EafiSupportedPointFormats implements OctetString {
  /** The default option, i.e. uncompressed. Point is stored as (x, y). */
  uncompressed(0),
  /** Compressed point format for curves over prime fields. */
  @Deprecated
  ansiX962_compressed_prime(1),
  /** Compressed point format for curves over binary fields. */
  @Deprecated
  ansiX962_compressed_char2(2);

  /**
   * The code assigned by IANA.
   *
   * @see #getCode()
   */
  private final int insCode;

  /**
   * Creator.
   *
   * @param code the code assigned by IANA
   */
  EafiSupportedPointFormats(final int code) {
    insCode = code;
  }

  /**
   * Getter.
   *
   * @param bytes the enumeration in the form of a {@link #getCode() code}
   * @return the object
   * @throws BufferUnderflowException if {@code bytes} contains not enough octets to read
   * @throws NoSuchElementException if the code given in {@code bytes} has no associated instance
   * @see #getCode()
   */
  static EafiSupportedPointFormats getInstance(final ByteBuffer bytes) {
    // The code is a single octet. An unknown code, for example 3, throws NoSuchElementException.
    final int code = OctetString.getUint8(bytes);
    return Arrays.stream(values()).filter(i -> code == i.getCode()).findFirst().orElseThrow();
  }

  /**
   * Getter.
   *
   * @return the code assigned by IANA
   */
  @VisibleForTesting
  int getCode() {
    return insCode;
  }

  @Override
  public int length() {
    // The code takes one octet, unlike the two-octet codes of extension types and supported
    // groups.
    return 1; // byte
  }

  @Override
  public void toOctet(final ByteBuffer buffer) {
    OctetString.putUint8(buffer, getCode());
  }

  @Override
  public String toString() {
    // name() is kept unchanged, for example "uncompressed (0)".
    return String.format("%s (%d)", name(), insCode);
  }
}
