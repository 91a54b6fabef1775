package de.dranovia.smartcards.net.idp;

import de.dranovia.smartcards.net.tls.CipherSuite;

import java.security.cert.X509Certificate;
import java.util.List;

/** An own identity for TLS and pairing: a certificate, its private key and the algorithms used. */
public interface MyIdentity {

  /**
   * Signs a message.
   *
   * @param message the message
   * @param signatureScheme the scheme, one of {@link #getSignatureSchemes()}
   * @return the signature
   * @throws IllegalArgumentException if the scheme is not supported
   */
  byte[] sign(byte[] message, EafiSignatureScheme signatureScheme);

  /**
   * Returns the certificate.
   *
   * @return the certificate
   */
  X509Certificate getCertificate();

  /**
   * Returns the cipher suites offered (client) or accepted (server).
   *
   * @return the cipher suites
   */
  CipherSuite getCipherSuite();

  /**
   * Returns the signature schemes, most preferred first; the first one signs CertificateVerify.
   *
   * @return the non-empty list of signature schemes
   */
  List<EafiSignatureScheme> getSignatureSchemes();
}
