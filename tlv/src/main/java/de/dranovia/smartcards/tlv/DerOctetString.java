package de.dranovia.smartcards.tlv;

/**
 * The universal OCTET STRING, tag '04'.
 */
public final class DerOctetString extends PrimitiveSpecific<byte[]> {

  /**
   * Creates an octet string.
   *
   * @param octets the value
   */
  public DerOctetString(final byte[] octets) {
    super(0x04, octets);
  }

  /**
   * Returns the octets.
   *
   * @return a copy of the value field
   */
  @Override
  public byte[] getDecoded() {
    // getValueField already copies, so callers cannot change this object.
    return getValueField();
  }
}
