/**
 * This package provides application protocol data units (APDU) according to ISO/IEC 7816-4 and the
 * interface of a layer that transmits them.
 */
package de.dranovia.smartcards.sdcom.apdu;
