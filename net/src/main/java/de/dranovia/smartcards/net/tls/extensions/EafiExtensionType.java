package de.dranovia.smartcards.net.tls.extensions;

import de.dranovia.smartcards.net.tls.OctetString;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Locale;

/**
 * Enumeration of all extension types.
 *
 * <p>Data type of the extension. The data type of field <b>extension_data</b> of the structure
 * {@link TlsExtension}.
 */
public enum EafiExtensionType implements OctetString {
  /** {@link SupportedGroups}. */
  SUPPORTED_GROUPS(10),
  /** {@link SupportedPointFormats}. */
  SUPPORTED_POINT_FORMATS(11),
  /** {@link SignatureAlgorithms}. */
  SIGNATURE_ALGORITHMS(13),
  /** Encrypt-then-mac. */
  ENCRYPT_THEN_MAC(22),
  /** {@link ExtendedMasterSecret}. */
  EXTENDED_MASTER_SECRET(23),
  /** {@link SupportedVersionsClient}. */
  SUPPORTED_VERSIONS(43),
  /** {@link SignatureAlgorithmsCert}. */
  SIGNATURE_ALGORITHMS_CERT(50),
  /** {@link RenegotiationInfo}. */
  RENEGOTIATION_INFO(0xff01);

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
  EafiExtensionType(final int code) {
    insCode = code;
  }

  /**
   * Getter.
   *
   * @param extensionType the code assigned by IANA
   * @return the object
   * @throws NoSuchElementException if no unique object can be found
   */
  static EafiExtensionType getInstance(final int extensionType) {
    // Codes are unique, so the first match is the only one. An unknown code throws
    // NoSuchElementException.
    return Arrays.stream(values())
        .filter(i -> extensionType == i.getCode())
        .findFirst()
        .orElseThrow();
  }

  /**
   * Getter.
   *
   * @return the code assigned by IANA
   */
  public int getCode() {
    return insCode;
  }

  @Override
  public int length() {
    // Codes are encoded as uint16, and the largest, 0xff01 = 65281, fits.
    return 2; // bytes
  }

  @Override
  public void toOctet(final ByteBuffer buffer) {
    OctetString.putUint16(buffer, getCode());
  }

  @Override
  public String toString() {
    // For example, "renegotiation_info (65281)".
    return String.format("%s (%d)", name().toLowerCase(Locale.ENGLISH), insCode);
  }
}
