package de.dranovia.smartcards.tlv;

import de.dranovia.smartcards.utils.AfiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A primitive data object whose value field decodes to a value of type {@code T}.
 *
 * @param <T> type of the decoded value
 */
public abstract class PrimitiveSpecific<T> extends PrimitiveBerTlv {

  /** Remarks collected while decoding, e.g. about values out of range. */
  protected final List<String> insFindings = new ArrayList<>();

  /**
   * Creates the data object.
   *
   * @param tag a primitive tag
   * @param valueField the value field
   * @throws IllegalArgumentException if the tag is malformed or constructed
   */
  protected PrimitiveSpecific(final long tag, final byte[] valueField) {
    // Copied because subclass constructors such as DerOctetString(byte[]) pass the caller's array
    // straight through.
    super(tag, valueField.clone());
  }

  /**
   * Returns the decoded value.
   *
   * @return the value
   */
  public abstract T getDecoded();

  /**
   * Returns the findings collected while decoding.
   *
   * @return one finding per line, empty if there are none
   */
  public String getFindings() {
    // Findings are mutable state left out of equals and hashCode; none gives the empty string.
    return String.join(AfiUtils.LINE_SEPARATOR, insFindings);
  }
}
