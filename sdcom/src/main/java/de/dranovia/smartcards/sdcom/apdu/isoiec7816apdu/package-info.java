/**
 * This package provides special command APDUs.
 */
package de.dranovia.smartcards.sdcom.apdu.isoiec7816apdu;
