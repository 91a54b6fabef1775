package de.dranovia.smartcards.net.tls;

/** Handshake message types, RFC 5246 section 7.4. */
public enum EafiHandshakeType {
  /** ClientHello. */
  CLIENT_HELLO(1),

  /** ServerHello. */
  SERVER_HELLO(2),

  /** Certificate. */
  CERTIFICATE(11),

  /** ServerKeyExchange. */
  SERVER_KEY_EXCHANGE(12),

  /** CertificateRequest. */
  CERTIFICATE_REQUEST(13),

  /** ServerHelloDone. */
  SERVER_HELLO_DONE(14),

  /** CertificateVerify. */
  CERTIFICATE_VERIFY(15),

  /** ClientKeyExchange. */
  CLIENT_KEY_EXCHANGE(16),

  /** Finished. */
  FINISHED(20);

  /**
   * The codes leave gaps, for example 3 to 10 and 17 to 19 have no constant. Each value fits in
   * one octet.
   */
  private final int insCode;

  EafiHandshakeType(final int code) {
    insCode = code;
  }

  /**
   * Returns the code of this message type.
   *
   * @return the octet that names this type on the wire.
   */
  int getCode() {
    return insCode;
  }
}
