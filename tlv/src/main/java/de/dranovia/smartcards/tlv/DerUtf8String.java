package de.dranovia.smartcards.tlv;

import java.nio.charset.StandardCharsets;

/**
 * The universal UTF8String, tag '0c'.
 */
public final class DerUtf8String extends PrimitiveSpecific<String> {

  /**
   * Creates the string.
   *
   * @param s the text
   */
  public DerUtf8String(final String s) {
    // Unpaired surrogates in s become '?' octets, as String.getBytes does.
    this(s.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Creates the string from its value field, keeping the octets as they are.
   *
   * @param valueField UTF-8 octets
   */
  DerUtf8String(final byte[] valueField) {
    // The octets are not validated, so malformed UTF-8 survives getEncoded unchanged.
    super(0x0c, valueField);
  }

  /**
   * Returns the text; malformed UTF-8 octets become replacement characters.
   *
   * @return the text
   */
  @Override
  public String getDecoded() {
    return new String(getValueField(), StandardCharsets.UTF_8);
  }
}
