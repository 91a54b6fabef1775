/**
 * BER-TLV data objects (ISO/IEC 7816-4, ASN.1 BER/DER): parsing, encoding and the universal types used here.
 */
package de.dranovia.smartcards.tlv;
