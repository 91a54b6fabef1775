package de.dranovia.smartcards.net.idp;

import de.dranovia.smartcards.net.tls.OctetString;
import de.dranovia.smartcards.utils.EafiHashAlgorithm;

import edu.umd.cs.findbugs.annotations.Nullable;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Locale;
import java.util.NoSuchElementException;

/** Signature schemes with their code points from RFC 8446, 4.2.3. */
public enum EafiSignatureScheme implements OctetString {
  /**
   * The legacy code points put the hash in the high octet and the signature algorithm in the low
   * one. For example, 0x0401 is hash 0x04 (SHA-256) with signature 0x01 (RSA), and 0x0403 is
   * SHA-256 with ECDSA (0x03).
   */
  RSA_PKCS1_SHA1(0x0201, EafiHashAlgorithm.SHA_1),
  RSA_PKCS1_SHA256(0x0401, EafiHashAlgorithm.SHA_256),
  RSA_PKCS1_SHA384(0x0501, EafiHashAlgorithm.SHA_384),
  RSA_PKCS1_SHA512(0x0601, EafiHashAlgorithm.SHA_512),
  ECDSA_SECP256R1_SHA256(0x0403, EafiHashAlgorithm.SHA_256),
  ECDSA_SECP384R1_SHA384(0x0503, EafiHashAlgorithm.SHA_384),
  ECDSA_SECP521R1_SHA512(0x0603, EafiHashAlgorithm.SHA_512),
  /**
   * EdDSA hashes internally, so no separate hash is stored and getHashAlgorithm throws for this
   * scheme.
   */
  ED448(0x0808, null),
  RSA_PSS_PSS_SHA256(0x0809, EafiHashAlgorithm.SHA_256);

  /** The code point. */
  private final int insCode;

  /** The hash function, null for schemes without a separate one. */
  @Nullable
  private final EafiHashAlgorithm insHashAlgorithm;

  EafiSignatureScheme(final int code, @Nullable final EafiHashAlgorithm hashAlgorithm) {
    insCode = code;
    insHashAlgorithm = hashAlgorithm;
  }

  /**
   * Reads a scheme: the two octets are consumed even if the code is unknown.
   *
   * @param buffer holding the code point
   * @return the scheme
   * @throws NoSuchElementException if the code is unknown
   */
  public static EafiSignatureScheme getInstance(final ByteBuffer buffer) {
    // The code is read before the lookup, so the buffer position has already moved by two octets
    // when an unknown code throws.
    final int code = OctetString.getUint16(buffer);
    return Arrays.stream(values())
        .filter(i -> code == i.insCode)
        .findFirst()
        .orElseThrow(
            () -> new NoSuchElementException(String.format("unknown signature scheme 0x%04x", code)));
  }

  /**
   * Returns the hash function of this scheme.
   *
   * @return the hash function
   * @throws NoSuchElementException if the scheme has none, e.g. {@link #ED448}
   */
  public EafiHashAlgorithm getHashAlgorithm() {
    if (null == insHashAlgorithm) {
      throw new NoSuchElementException("no hash algorithm for " + this);
    }
    return insHashAlgorithm;
  }

  @Override
  public int length() {
    // This must stay equal to the two octets that toOctet writes with putUint16.
    return 2; // bytes
  }

  @Override
  public void toOctet(final ByteBuffer buffer) {
    OctetString.putUint16(buffer, insCode);
  }

  /** Returns the TLS name and the code, e.g. "rsa_pkcs1_sha256 (0x0401)". */
  @Override
  public String toString() {
    // A fixed locale keeps the lower-case name independent of the platform's default locale.
    return String.format("%s (0x%04x)", name().toLowerCase(Locale.ENGLISH), insCode);
  }
}
