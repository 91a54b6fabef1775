package de.dranovia.smartcards.sicct.apdu;

import de.dranovia.smartcards.tlv.BerTlv;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * This class provides the SICCT command CLOSE CT SESSION: CLA '80', INS '29', P1 P2 '0000', and as data field
 * the DO '69' holding the session id as PrintableString '13', or no data field for an empty session id.
 */
public final class SicctCloseCtSession extends SicctCommandApdu {

  /**
   * This constructor builds the command.
   *
   * @param sessionId the session id from INIT CT SESSION, may be empty
   */
  public SicctCloseCtSession(final String sessionId) {
    // An empty id sends no data field at all, not an empty DO '69'. ne 0 means no Le. Characters
    // outside US-ASCII are encoded as '?'.
    super(0x80, 0x29, 0x00, 0x00, sessionId.isEmpty() ? new byte[0] : BerTlv.getInstance(0x69L,
        List.of(BerTlv.getInstance(0x13L, sessionId.getBytes(StandardCharsets.US_ASCII)))).getEncoded(), 0);
  }
}
