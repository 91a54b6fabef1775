package de.dranovia.smartcards.net.tls;

/** TLSCompressed, a record after compression (RFC 5246 section 6.2.2). */
public final class TlsCompressed extends TlsRecord {

  /**
   * Creates a compressed record.
   *
   * @param type content type
   * @param version protocol version
   * @param fragment compressed content
   */
  TlsCompressed(final EafiContentType type, final EafiProtocolVersion version, final byte[] fragment) {
    super(type, version, fragment);
  }

  /**
   * Applies the null compression.
   *
   * @param plaintext record to compress
   * @return a record with the same type, version and fragment.
   */
  static TlsCompressed nullCompress(final TlsPlaintext plaintext) {
    // Null compression: type, version and fragment pass through unchanged, and the length limit of
    // TlsRecord applies again.
    return new TlsCompressed(plaintext.getType(), plaintext.getVersion(), plaintext.getFragment());
  }

  /**
   * Reverts the null compression.
   *
   * @return a plaintext record with the same type, version and fragment.
   */
  TlsPlaintext nullDecompress() {
    // Inverse of nullCompress. The content is not altered.
    return new TlsPlaintext(getType(), getVersion(), getFragment());
  }
}
