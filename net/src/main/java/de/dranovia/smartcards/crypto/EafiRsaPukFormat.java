package de.dranovia.smartcards.crypto;

/** Encodings of RSA public keys. */
public enum EafiRsaPukFormat {
  /** {@code RSAPublicKey} of PKCS #1: {@code 30 {02 modulus, 02 publicExponent}}. */
  PKCS1
}
