package de.dranovia.smartcards.tlv;

import java.util.List;

/**
 * The universal SEQUENCE, tag '30'.
 */
public final class DerSequence extends ConstructedBerTlv {

  /**
   * Creates a sequence.
   *
   * @param children the elements, in order
   */
  DerSequence(final List<? extends BerTlv> children) {
    // getInstance returns this class for tag '30', also when parsing.
    super(0x30, children);
  }
}
