package de.dranovia.smartcards.net.tls;

import com.google.common.annotations.VisibleForTesting;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Locale;

/**
 * One-octet client certificate type codes; note that the codes jump from 0x06 to 0x14 and then to
 * 0x40.
 */
public enum EafiClientCertificateType implements OctetString {
  RSA_SIGN(0x01),

  DSS_SIGN(0x02),

  RSA_FIXED_DH(0x03),

  DSS_FIXED_DH(0x04),

  RSA_EPHEMERAL_DH_RESERVED(0x05, "rsa_ephemeral_dh_RESERVED"),

  DSS_EPHEMERAL_DH_RESERVED(0x06, "dss_ephemeral_dh_RESERVED"),

  FORTEZZA_DMS_RESERVED(0x14, "fortezza_dms_RESERVED"),

  ECDSA_SIGN(0x40),

  @Deprecated
  RSA_FIXED_ECDH(0x41),

  @Deprecated
  ECDSA_FIXED_ECDH(0x42),

  GOST_SIGN256(0x43),

  GOST_SIGN512(0x44),
  ;

  private final int insCode;
  private final String insName;

  EafiClientCertificateType(final int code) {
    this(code, "");
  }

  EafiClientCertificateType(final int code, final String name) {
    insCode = code;
    // An empty name argument means the lower-cased constant name is used; the reserved entries
    // pass their own mixed-case names instead.
    insName = name.isEmpty() ? name().toLowerCase(Locale.ENGLISH) : name;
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
  static EafiClientCertificateType getInstance(final ByteBuffer buffer) {
    final int code = OctetString.getUint8(buffer);
    // A code that is not listed throws NoSuchElementException after the octet has already been
    // consumed from the buffer.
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

  /**
   * Returns the nominal value of this class.
   *
   * @return The nominal value.
   */
  @VisibleForTesting
  String getName() {
    return insName;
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
    // Example: "rsa_sign (1)" for RSA_SIGN.
    return String.format("%s (%d)", getName(), getCode());
  }
}
