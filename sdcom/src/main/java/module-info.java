/**
 * This module provides APDU and other ISO/IEC 7816 objects for the communication with smart cards.
 */
module de.dranovia.smartcards.sdcom {
  // Transitive, so every module reading this one also reads the tlv module.
  requires transitive de.dranovia.smartcards.tlv;

  exports de.dranovia.smartcards.sdcom;
  exports de.dranovia.smartcards.sdcom.apdu;
  exports de.dranovia.smartcards.sdcom.apdu.isoiec7816apdu;
  exports de.dranovia.smartcards.sdcom.isoiec7816objects;
}
