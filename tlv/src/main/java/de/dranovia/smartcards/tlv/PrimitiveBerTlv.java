package de.dranovia.smartcards.tlv;

/**
 * A primitive data object: its value field is an octet string.
 */
public class PrimitiveBerTlv extends BerTlv {

  /**
   * Creates a primitive data object.
   *
   * @param tag a primitive tag
   * @param valueField the value field, not copied
   * @throws IllegalArgumentException if the tag is malformed or constructed
   */
  PrimitiveBerTlv(final long tag, final byte[] valueField) {
    // Not copied; getInstance and PrimitiveSpecific pass fresh arrays.
    super(tag, valueField, false);
  }
}
