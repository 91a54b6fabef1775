/**
 * This module provides messages of the transport-layer protocol SICCT.
 */
module de.dranovia.smartcards.sicct {
  requires guava.annotations.r03;
  requires com.github.spotbugs.annotations;

  // The sdcom and tlv types appear in the public API here, so callers get those modules too.
  requires transitive de.dranovia.smartcards.sdcom;
  requires transitive de.dranovia.smartcards.tlv;

  exports de.dranovia.smartcards.sicct;
  exports de.dranovia.smartcards.sicct.apdu;
  exports de.dranovia.smartcards.sicct.tlv;
}
