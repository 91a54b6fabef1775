/**
 * This package provides objects defined in ISO/IEC 7816, e.g. the Answer-to-Reset.
 */
package de.dranovia.smartcards.sdcom.isoiec7816objects;
