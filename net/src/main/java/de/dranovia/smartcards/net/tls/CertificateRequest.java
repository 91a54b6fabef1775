package de.dranovia.smartcards.net.tls;

import de.dranovia.smartcards.net.idp.EafiSignatureScheme;
import de.dranovia.smartcards.utils.AfiUtils;
import de.dranovia.smartcards.utils.Hex;

import java.nio.ByteBuffer;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses and builds a CertificateRequest handshake body: certificate types, signature algorithms
 * and certificate authorities, in that order.
 */
public final class CertificateRequest extends Handshake {

  private static final Logger LOGGER = LoggerFactory.getLogger(CertificateRequest.class);

  /**
   * Requested client certificate types, without duplicates.
   */
  private final List<EafiClientCertificateType> insClientCertificateTypes;

  /**
   * Supported signature algorithms, without duplicates.
   */
  private final List<EafiSignatureScheme> insSignatureAlgorithms;

  /**
   * DER-encoded distinguished names of acceptable certificate authorities.
   */
  private final byte[] insCertificateAuthorities;

  /**
   * A {@link EafiHandshakeType#CERTIFICATE_REQUEST} block is passed into this constructor.
   * Duplicate certificate types and signature algorithms are removed, the order is kept.
   *
   * @param octet all octet of the handshake message
   */
  CertificateRequest(final byte[] octet) {
    // The parent receives the full body before fields are parsed from a separate buffer over the
    // same array.
    super(EafiHandshakeType.CERTIFICATE_REQUEST, octet);

    ByteBuffer buffer = ByteBuffer.wrap(octet);

    // Deserialize [certificate_types]
    List<OctetString> input = OctetString.read1(LOGGER, buffer, EafiClientCertificateType::getInstance);
    // A LinkedHashSet drops repeated entries while keeping first-seen order, e.g. [A, B, A]
    // becomes [A, B].
    Set<EafiClientCertificateType> setCertTypes = input.stream() //
        .map(i -> (EafiClientCertificateType) i) //
        .collect(Collectors.toCollection(LinkedHashSet::new));
    insClientCertificateTypes = setCertTypes.stream().toList();

    // Deserialize [signature_schemes]
    input = OctetString.read2(LOGGER, buffer, EafiSignatureScheme::getInstance);
    Set<EafiSignatureScheme> setSigAlg = input.stream()//
        .map(i -> (EafiSignatureScheme) i) //
        .collect(Collectors.toCollection(LinkedHashSet::new));
    insSignatureAlgorithms = setSigAlg.stream().toList();

    // Deserialize [certificate_authorities]
    byte[] cas = OctetString.getVector2(buffer);
    // An empty vector is replaced by the shared empty constant, so an empty authority list does
    // not keep its own array.
    if (0 == cas.length) {
      insCertificateAuthorities = AfiUtils.EMPTY_OS;
    } else {
      insCertificateAuthorities = cas;
    }
  }

  /**
   * Encodes the certificate request with all the given parameters.
   *
   * @param clientCertificateTypes the certificate type
   * @param signatureAlgorithms    the signature algorithms
   * @param certificateAuthorities the DER-encoded distinguished names
   */
  CertificateRequest(final List<EafiClientCertificateType> clientCertificateTypes,
                     final List<EafiSignatureScheme> signatureAlgorithms, final byte[] certificateAuthorities) {
    // The body is encoded and re-parsed first, so the emptiness checks below run only after a
    // successful encoding.
    this(encode(clientCertificateTypes, signatureAlgorithms, certificateAuthorities));

    if (clientCertificateTypes.isEmpty()) {
      throw new IllegalArgumentException("no Client Certificate Type given");
    }

    if (signatureAlgorithms.isEmpty()) {
      throw new IllegalArgumentException("no Signature Algorithm given");
    }
  }

  /**
   * Duplicates are removed before encoding, so encoded vectors never repeat an entry; the
   * authorities are written unchanged as a two-octet-length vector.
   */
  static byte[] encode(final List<EafiClientCertificateType> clientCertificateTypes,
                       final List<EafiSignatureScheme> signatureAlgorithms, final byte[] certificateAuthorities) {
    LinkedHashSet<EafiClientCertificateType> certTypes = new LinkedHashSet<>(clientCertificateTypes);
    LinkedHashSet<EafiSignatureScheme> sigAlg = new LinkedHashSet<>(signatureAlgorithms);

    return AfiUtils.concatenate(OctetString.vector1(certTypes), // [certificate_types]
        OctetString.vector2(sigAlg), // [supported_signature_algorithms]
        OctetString.vector2(certificateAuthorities));
  }

  /**
   * Returns all the acceptable certificate authorities (distinguished names).
   *
   * @return the DER-encoded distinguished names
   */
  byte[] getCertificateAuthorities() {
    // A copy is returned so callers cannot change the stored names; the empty constant is returned
    // unchanged.
    return 0 == insCertificateAuthorities.length ? AfiUtils.EMPTY_OS : insCertificateAuthorities.clone();
  }

  /**
   * Returns all client certificate types.
   *
   * @return list of types.
   */
  List<EafiClientCertificateType> getClientCertificateTypes() {
    return insClientCertificateTypes;
  }

  /**
   * Returns the supported signature algorithms.
   *
   * @return the supported signature algorithms
   */
  List<EafiSignatureScheme> getSignatureAlgorithms() {
    return insSignatureAlgorithms;
  }

  @Override
  public String toString() {
    return String.format(
        "CertificateRequest:%n" //
            + "ClientCertificateTypes: %s%n" //
            + "SignatureAlgorithms   : %s%n" //
            + "CertificateAuthorities: '%s'",
        getClientCertificateTypes(), //
        getSignatureAlgorithms(), //
        Hex.toHexDigits(insCertificateAuthorities));
  }
}
