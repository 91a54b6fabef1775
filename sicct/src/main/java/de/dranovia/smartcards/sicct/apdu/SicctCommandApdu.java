package de.dranovia.smartcards.sicct.apdu;

import de.dranovia.smartcards.sdcom.apdu.CommandApdu;
import de.dranovia.smartcards.sdcom.apdu.ResponseApdu;

/**
 * This class is the base of SICCT commands whose responses may have a command-specific type.
 */
public abstract class SicctCommandApdu extends CommandApdu {

  /**
   * This constructor builds a command APDU, see {@link CommandApdu#CommandApdu(int, int, int, int, byte[], int)}.
   *
   * @param cla class byte
   * @param ins instruction byte
   * @param p1 parameter byte P1
   * @param p2 parameter byte P2
   * @param data command data field, may be empty
   * @param ne maximum number of octets expected in the response data field, 0 for no Le
   */
  protected SicctCommandApdu(final int cla, final int ins, final int p1, final int p2, final byte[] data,
      final int ne) {
    // The arguments are passed on unchanged.
    super(cla, ins, p1, p2, data, ne);
  }


  /**
   * This function turns the response to this command into a command-specific response; it never throws.
   * By default the response itself is returned.
   *
   * @param rsp the response to this command
   * @return the command-specific response
   */
  public ResponseApdu specificResponse(final ResponseApdu rsp) {
    // This identity default never throws. Overrides should keep that rule by wrapping the response
    // rather than parsing it.
    return rsp;
  }
}
