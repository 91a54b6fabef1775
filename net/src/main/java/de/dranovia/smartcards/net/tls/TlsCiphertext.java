package de.dranovia.smartcards.net.tls;

/** TLSCiphertext, a protected record as sent (RFC 5246 section 6.2.3). */
public final class TlsCiphertext extends TlsRecord {

  /**
   * Creates a protected record.
   *
   * @param type content type
   * @param version protocol version
   * @param fragment protected content
   */
  TlsCiphertext(final EafiContentType type, final EafiProtocolVersion version, final byte[] fragment) {
    super(type, version, fragment);
  }

  /**
   * Applies the null cipher.
   *
   * @param compressed record to protect
   * @return a record with the same type, version and fragment.
   */
  static TlsCiphertext nullEncipher(final TlsCompressed compressed) {
    // Null cipher: the fragment passes through unprotected. The record constructor copies it, so
    // no array is shared with the input.
    return new TlsCiphertext(compressed.getType(), compressed.getVersion(), compressed.getFragment());
  }

  /**
   * Reverts the null cipher.
   *
   * @return a compressed record with the same type, version and fragment.
   */
  TlsCompressed nullDecipher() {
    // Inverse of nullEncipher. Nothing is checked or decrypted.
    return new TlsCompressed(getType(), getVersion(), getFragment());
  }
}
