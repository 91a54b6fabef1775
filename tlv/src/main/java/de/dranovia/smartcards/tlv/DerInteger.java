package de.dranovia.smartcards.tlv;

import java.math.BigInteger;

/**
 * The universal INTEGER, tag '02', in two's complement.
 */
public final class DerInteger extends PrimitiveSpecific<BigInteger> {

  /**
   * Creates an integer in its minimal encoding.
   *
   * @param value the value
   */
  public DerInteger(final BigInteger value) {
    // toByteArray gives minimal two's complement, e.g. 255 gives '00ff' and -1 gives 'ff'.
    this(value.toByteArray());
  }

  /**
   * Creates an integer from its value field.
   *
   * @param valueField two's complement octets
   * @throws IllegalArgumentException if the value field is empty
   */
  DerInteger(final byte[] valueField) {
    super(0x02, valueField);
    // Rejected here because the BigInteger constructor below would throw NumberFormatException for
    // an empty array.
    if (0 == valueField.length) {
      throw new IllegalArgumentException("empty INTEGER");
    }
  }

  /**
   * Returns the value, signed.
   *
   * @return the value
   */
  @Override
  public BigInteger getDecoded() {
    return new BigInteger(getValueField());
  }
}
