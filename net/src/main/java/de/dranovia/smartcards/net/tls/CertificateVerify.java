package de.dranovia.smartcards.net.tls;

import com.google.common.annotations.VisibleForTesting;

import de.dranovia.smartcards.net.idp.EafiSignatureScheme;
import de.dranovia.smartcards.utils.Hex;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses and builds a CertificateVerify body: a signature scheme followed by a two-octet-length
 * signature.
 */
public final class CertificateVerify extends Handshake {

  private static final Logger LOGGER = LoggerFactory.getLogger(CertificateVerify.class);

  /**
   * Algorithm used to create the signature.
   */
  private final EafiSignatureScheme insSignatureAlgorithm;

  /**
   * Member variable.
   *
   * @invariants non-null
   */
  private final byte[] insSignature;

  // primary constructor

  /**
   * A {@link EafiHandshakeType#CERTIFICATE_VERIFY} block is passed into this constructor.
   * Even though this block has been deserialized properly, the integrity of its
   * [signature] has not been validated. Therefore, this block must be used with caution.
   *
   * @param octet all octet of the handshake message
   */
  CertificateVerify(final byte[] octet) {
    // Parsing only reads the fields; the signature is not verified here.
    super(EafiHandshakeType.CERTIFICATE_VERIFY, octet);

    ByteBuffer buffer = ByteBuffer.wrap(octet);

    // Deserialize [signature_algorithm]
    insSignatureAlgorithm = EafiSignatureScheme.getInstance(buffer);

    // Deserialize [signature]
    insSignature = OctetString.getVector2(buffer);

    check().forEach(i -> LOGGER.atWarn().log(i));
  }

  // constructors

  /**
   * The newly created {@link CertificateVerify} block contains the {@link EafiSignatureScheme} algorithm used in
   * {@code signature} and the {@code signature}.
   *
   * @param signatureAlgorithm used to create the {@code signature}.
   * @param signature          the signature
   */
  CertificateVerify(final EafiSignatureScheme signatureAlgorithm, final byte[] signature) {
    this(encode(signatureAlgorithm, signature));
  }

  @VisibleForTesting
    // package local
  static byte[] encode(final EafiSignatureScheme signatureAlgorithm, final byte[] signature) {
    // Total size is the scheme encoding, two length octets and the signature bytes; e.g. a 2-octet
    // scheme and a 64-byte signature give 68 octets.
    final int length = signatureAlgorithm.length() //
        + 2 // [signature] length
        + signature.length;
    byte[] result = new byte[length];
    ByteBuffer buffer = ByteBuffer.wrap(result);

    signatureAlgorithm.toOctet(buffer);

    // Serialize [signature]
    OctetString.putVector2(buffer, signature);

    return result;
  }

  /**
   * Currently reports no findings, so the constructor never logs warnings.
   */
  @VisibleForTesting //
    // package local
  List<String> check() {
    return Collections.emptyList();
  }

  /**
   * Returns a clone of the encoded signature.
   *
   * @return clone of the encoded signature.
   */
  byte[] getSignature() {
    // A copy is returned so the stored signature stays unchanged.
    return insSignature.clone();
  }

  /**
   * Returns the signature algorithm.
   *
   * @return the signature algorithm.
   */
  EafiSignatureScheme getSignatureAlgorithm() {
    return insSignatureAlgorithm;
  }

  @Override
  public String toString() {
    return String.format(
        "CertificateVerify:%n" //
            + "SignatureAlgorithm: %s%n" //
            + "signature         : '%s'",
        getSignatureAlgorithm(),
        Hex.toHexDigits(insSignature));
  }

}
