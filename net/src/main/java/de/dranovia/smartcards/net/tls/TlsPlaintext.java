package de.dranovia.smartcards.net.tls;

/** TLSPlaintext, a record before compression and protection (RFC 5246 section 6.2.1). */
public final class TlsPlaintext extends TlsRecord {

  /**
   * Creates a plaintext record.
   *
   * @param type content type
   * @param version protocol version
   * @param fragment content
   */
  TlsPlaintext(final EafiContentType type, final EafiProtocolVersion version, final byte[] fragment) {
    // All checks, including the uint16 fragment limit, are made by TlsRecord.
    super(type, version, fragment);
  }
}
