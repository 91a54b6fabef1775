package de.dranovia.smartcards.tlv;

import de.dranovia.smartcards.utils.AfiUtils;

/**
 * The end-of-contents octets '0000': tag '00', length 0.
 */
public final class DerEndOfContent extends PrimitiveBerTlv {

  /** The only instance. */
  public static final DerEndOfContent EOC = new DerEndOfContent();

  private DerEndOfContent() {
    // primitive() returns this instance for tag '00' with an empty value, so parsing '0000' gives
    // EOC itself.
    super(0x00, AfiUtils.EMPTY_OS);
  }
}
