package de.dranovia.smartcards.crypto;

/** Encodings of elliptic curve public keys. */
public enum EafiElcPukFormat {
  /** ISO/IEC 7816-8: {@code 7F49 {06 curve OID, 86 uncompressed point}}. */
  ISOIEC7816
}
