package de.dranovia.smartcards.net.tls;

import de.dranovia.smartcards.crypto.EcPublicKeyImpl;
import de.dranovia.smartcards.crypto.X509Utils;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Provider;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * The handshake message Certificate (RFC 5246 section 7.4.2): a {@code vector3} of
 * {@code vector3}-framed DER certificates.
 */
public final class TlsCertificate extends Handshake {

  /** Knows the curves the JDK lacks, e.g. brainpool. */
  private static final Provider BOUNCY_CASTLE = new BouncyCastleProvider();

  /**
   * Unmodifiable and set once in the constructor. It is empty when the certificate_list on the
   * wire is empty.
   */
  private final List<X509Certificate> insCertificateList;

  /**
   * Parses the body of a Certificate message.
   *
   * @param body message body as on the wire
   * @throws IllegalArgumentException if a certificate cannot be parsed or octets are left over
   * @throws java.nio.BufferUnderflowException if {@code body} is truncated
   */
  TlsCertificate(final byte[] body) {
    super(EafiHandshakeType.CERTIFICATE, body);
    final ByteBuffer buffer = ByteBuffer.wrap(body);
    // The outer uint24 length covers all entries. They are copied into their own buffer so that
    // each entry is parsed from it alone.
    final ByteBuffer list = ByteBuffer.wrap(OctetString.getVector3(buffer));
    // Trailing octets are rejected, so the body length must equal 3 plus the list length.
    if (buffer.hasRemaining()) {
      throw new IllegalArgumentException("octets after certificate_list");
    }

    final List<X509Certificate> certificates = new ArrayList<>();
    // Each entry is itself vector3-framed, and a truncated entry throws BufferUnderflowException.
    // An empty list yields no certificates and is accepted here.
    while (list.hasRemaining()) {
      certificates.add(X509Utils.generateCertificate(OctetString.getVector3(list)));
    }
    // Unmodifiable, so getCertificateList can hand it out without copying.
    insCertificateList = List.copyOf(certificates);
  }

  /**
   * Creates a Certificate message holding one certificate.
   *
   * @param certificate the certificate to send
   * @throws IllegalArgumentException if {@code certificate} cannot be encoded
   */
  public TlsCertificate(final X509Certificate certificate) {
    // The certificate is framed twice. For example, a 500-octet DER certificate gives an entry of
    // 3 + 500 = 503 octets and a body of 3 + 503 = 506 octets. Going through the parsing
    // constructor also validates the result.
    this(encode(certificate));
  }

  private static byte[] encode(final X509Certificate certificate) {
    try {
      return OctetString.vector3(OctetString.vector3(certificate.getEncoded()));
    } catch (final CertificateEncodingException e) {
      // Wrapped unchecked, matching the IllegalArgumentException of the parsing constructor.
      throw new IllegalArgumentException(e);
    }
  }

  /**
   * Returns the certificates, the sender's own first.
   *
   * @return unmodifiable list of the certificates.
   */
  public List<X509Certificate> getCertificateList() {
    return insCertificateList;
  }

  /**
   * Returns the public key of the first certificate as {@link RSAPublicKey} or
   * {@link ECPublicKey}, also for curves the JDK does not know.
   *
   * @return the sender's public key.
   * @throws TlsException if there is no certificate or its key is neither RSA nor EC
   */
  PublicKey extractPublicKey() throws TlsException {
    // An empty Certificate message has no key to offer.
    if (insCertificateList.isEmpty()) {
      throw new TlsException("no certificate");
    }
    final PublicKey key = insCertificateList.getFirst().getPublicKey();
    // Keys the installed providers already expose as RSA or EC are returned unchanged.
    if (key instanceof RSAPublicKey || key instanceof ECPublicKey) {
      return key;
    }

    // Otherwise the key is parsed again from its SubjectPublicKeyInfo with Bouncy Castle, which
    // accepts curves the JDK does not know. Any failure, including a result that is not EC,
    // becomes a TlsException.
    try {
      return new EcPublicKeyImpl((ECPublicKey) KeyFactory.getInstance("EC", BOUNCY_CASTLE)
          .generatePublic(new X509EncodedKeySpec(key.getEncoded())));
    } catch (final GeneralSecurityException | ClassCastException | IllegalArgumentException e) {
      throw new TlsException("unsupported public key: " + key.getAlgorithm(), e);
    }
  }

  @Override
  public String toString() {
    // Only the subject names are shown, in list order.
    return "Certificate: " + insCertificateList.stream()
        .map(i -> i.getSubjectX500Principal().getName()).toList();
  }
}
