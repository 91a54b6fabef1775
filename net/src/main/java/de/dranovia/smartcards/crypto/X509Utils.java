package de.dranovia.smartcards.crypto;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/** Utilities for X.509 certificates. */
public final class X509Utils {

  /**
   * Private so the class is never instantiated; all members are static.
   */
  private X509Utils() {
    // utility class
  }

  /**
   * Parses a certificate. Its validity period is not checked: expired certificates are returned
   * as they are.
   *
   * @param der the DER encoding of the certificate
   * @return a new certificate object
   * @throws IllegalArgumentException if {@code der} is no certificate
   */
  public static X509Certificate generateCertificate(final byte[] der) {
    try {
      // A factory of type "X.509" returns X509Certificate objects, so this cast does not fail for
      // a parsed certificate.
      return (X509Certificate)
          CertificateFactory.getInstance("X.509")
              .generateCertificate(new ByteArrayInputStream(der));
    } catch (final CertificateException e) {
      // The checked parse failure becomes unchecked, so static field initialisers can call this
      // method.
      throw new IllegalArgumentException(e);
    }
  }
}
