/**
 * This module provides utilities and BER-TLV data objects.
 */
module de.dranovia.smartcards.tlv {
  // Both packages are exported, so the public members of utils are part of this module's API too.
  exports de.dranovia.smartcards.tlv;
  exports de.dranovia.smartcards.utils;
}
