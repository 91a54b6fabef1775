package de.dranovia.smartcards.tlv;

/**
 * The universal BOOLEAN, tag '01': one octet, '00' is false, anything else true.
 */
public final class DerBoolean extends PrimitiveSpecific<Boolean> {

  /**
   * Creates a boolean from its value field.
   *
   * @param valueField one octet
   * @throws IllegalArgumentException if the value field is not one octet long
   */
  DerBoolean(final byte[] valueField) {
    super(0x01, valueField);
    // Checked after super, which Java requires first; e.g. '010200ff' is rejected.
    if (1 != valueField.length) {
      throw new IllegalArgumentException("BOOLEAN of length " + valueField.length);
    }
  }

  /**
   * Returns the value.
   *
   * @return false for '00', else true
   */
  @Override
  public Boolean getDecoded() {
    // Any non-zero octet is true, so '01' and 'ff' decode alike but are unequal objects.
    return 0 != getValueField()[0];
  }
}
