package de.dranovia.smartcards.sicct.apdu;

import de.dranovia.smartcards.sdcom.apdu.ResponseApdu;

/**
 * This class provides the SICCT command INIT CT SESSION: CLA '80', INS '28', P1 P2 '0000', Le '00'.
 */
public final class SicctInitCtSession extends SicctCommandApdu {

  /**
   * This constructor builds the command.
   */
  public SicctInitCtSession() {
    // ne 0x100, that is 256 octets, is the maximum a short Le '00' can request. The data field is
    // empty.
    super(0x80, 0x28, 0x00, 0x00, new byte[0], 0x100);
  }


  /**
   * This function wraps the response in a {@link SicctInitCtSessionResponse}, whatever its trailer.
   *
   * @param rsp the response to this command
   * @return the response as a {@link SicctInitCtSessionResponse}
   */
  @Override
  public ResponseApdu specificResponse(final ResponseApdu rsp) {
    // No parsing happens here, and the data field is read only by getSessionId(). So even an error
    // trailer yields a wrapper.
    return new SicctInitCtSessionResponse(rsp);
  }
}
