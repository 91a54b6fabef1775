package de.dranovia.smartcards.net.tls;

import de.dranovia.smartcards.utils.Hex;

/**
 * A TLS record, RFC 5246 section 6.2: content type, protocol version, uint16 length and fragment.
 */
public abstract class TlsRecord {

  private final EafiContentType insType;

  private final EafiProtocolVersion insVersion;

  private final byte[] insFragment;

  /**
   * Creates a record.
   *
   * @param type content type
   * @param version protocol version
   * @param fragment content, copied
   * @throws IllegalArgumentException if {@code fragment} is longer than a uint16 allows
   */
  TlsRecord(final EafiContentType type, final EafiProtocolVersion version, final byte[] fragment) {
    // The 2-octet length field written by encode holds at most 65535, so a longer fragment could
    // not be described.
    if (fragment.length > OctetString.MAX_UINT16) {
      throw new IllegalArgumentException("fragment too long: " + fragment.length);
    }
    insType = type;
    insVersion = version;
    // Copied on entry and again in getFragment, so a record never changes after construction.
    insFragment = fragment.clone();
  }

  /**
   * Returns the content type.
   *
   * @return content type of this record.
   */
  public EafiContentType getType() {
    return insType;
  }

  /**
   * Returns the protocol version.
   *
   * @return protocol version of this record.
   */
  public EafiProtocolVersion getVersion() {
    return insVersion;
  }

  /**
   * Returns the fragment.
   *
   * @return a copy of the fragment.
   */
  public byte[] getFragment() {
    return insFragment.clone();
  }

  /**
   * Encodes this record as sent: type (1 octet), version (2), length (2), fragment. The same
   * octets are the MAC and AEAD input.
   *
   * @return the encoded record.
   */
  public byte[] encode() {
    // A 5-octet header plus the fragment. For example, a 10-octet fragment gives 15 octets.
    final byte[] result = new byte[5 + insFragment.length];
    result[0] = (byte) insType.getCode();
    // The version is written big-endian, high octet first.
    result[1] = (byte) (insVersion.getVersion() >> 8);
    result[2] = (byte) insVersion.getVersion();
    // The length is big-endian too. For example, 300 octets give 01 2C.
    result[3] = (byte) (insFragment.length >> 8);
    result[4] = (byte) insFragment.length;
    System.arraycopy(insFragment, 0, result, 5, insFragment.length);

    return result;
  }

  @Override
  public String toString() {
    return String.format("%s: %s, %s, %d octet: '%s'", getClass().getSimpleName(), insType,
        insVersion, insFragment.length, Hex.toHexDigits(insFragment));
  }
}
