package de.dranovia.smartcards.crypto;

import de.dranovia.smartcards.tlv.BerTlv;
import de.dranovia.smartcards.tlv.ConstructedBerTlv;
import de.dranovia.smartcards.tlv.DerInteger;
import de.dranovia.smartcards.tlv.DerSequence;
import de.dranovia.smartcards.utils.EafiHashAlgorithm;
import de.dranovia.smartcards.utils.Hex;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECPoint;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.ECDSASigner;

/**
 * An elliptic curve public key on one of the curves of {@link AfiElcParameterSpec}, verifying
 * ECDSA signatures; equal by point and curve.
 */
public final class EcPublicKeyImpl implements ECPublicKey {

  /** The point W. */
  private final ECPoint insW;

  /** The curve. */
  private final AfiElcParameterSpec insParams;

  /**
   * Copies a key.
   *
   * @param key any elliptic curve public key
   * @throws IllegalArgumentException if its curve is none of {@link AfiElcParameterSpec}
   */
  public EcPublicKeyImpl(final ECPublicKey key) {
    // The curve must equal one of the constants by value. The next constructor then checks the
    // point.
    this(key.getW(), AfiElcParameterSpec.getInstance(key.getParams()));
  }

  /**
   * Creates a key.
   *
   * @param w the point
   * @param dp the curve
   * @throws IllegalArgumentException if {@code w} is not a finite point on the curve
   */
  public EcPublicKeyImpl(final ECPoint w, final AfiElcParameterSpec dp) {
    // Called only for its check; the result is discarded and the JDK point is kept.
    dp.toBc(w);
    insW = w;
    insParams = dp;
  }

  /**
   * Decodes a key.
   *
   * @param tlv the encoded key
   * @param format its format
   * @throws IllegalArgumentException if {@code tlv} is no such key
   */
  public EcPublicKeyImpl(final ConstructedBerTlv tlv, final EafiElcPukFormat format) {
    this(tlv, curve(tlv));
  }

  private EcPublicKeyImpl(final ConstructedBerTlv tlv, final AfiElcParameterSpec dp) {
    // os2p also decodes compressed points, so the 86 DO may start with 02, 03 or 04.
    this(AfiElcUtils.os2p(primitive(tlv, 0x86L).getValueField(), dp), dp);
  }

  /** Returns the curve of a {@code 7F49 {06 OID, 86 point}}. */
  private static AfiElcParameterSpec curve(final ConstructedBerTlv tlv) {
    // The tag is checked before the OID is read, so a wrong template fails with its own message.
    if (0x7f49L != tlv.getTag()) {
      throw new IllegalArgumentException("no ISO/IEC 7816 public key: " + tlv);
    }
    return AfiElcParameterSpec.getInstance(primitive(tlv, 0x06L));
  }

  /** Returns the child with {@code tag}. */
  private static BerTlv primitive(final ConstructedBerTlv tlv, final long tag) {
    return tlv.getPrimitive(tag)
        .orElseThrow(() -> new IllegalArgumentException("missing DO " + Long.toHexString(tag)));
  }

  /**
   * Verifies an ECDSA signature {@code SEQUENCE {INTEGER r, INTEGER s}} (X9.62).
   *
   * @param message the signed message, hashed with the hash fitting the curve size
   * @param signature the signature
   * @return true if the signature is valid
   */
  public boolean verifyEcdsa(final byte[] message, final DerSequence signature) {
    final List<BerTlv> template = signature.getTemplate();
    // Any other number or type of elements gives false, not an exception.
    return 2 == template.size()
        && template.get(0) instanceof final DerInteger r
        && template.get(1) instanceof final DerInteger s
        && verify(message, r.getDecoded(), s.getDecoded());
  }

  /**
   * Verifies an ECDSA signature in plain format {@code r || s} (BSI TR-03111), each as long as
   * the order n.
   *
   * @param message the signed message, hashed with the hash fitting the curve size
   * @param signature the signature
   * @return true if the signature is valid
   */
  public boolean verifyEcdsa(final byte[] message, final byte[] signature) {
    // Octets per half. Example: brainpoolP512r1 has a 512-bit n, so 64 each and 128 in all; P-521
    // has a 521-bit n, so 66 each and 132 in all.
    final int length = (insParams.getOrder().bitLength() + 7) / 8;
    // Any other length gives false. Both halves are read as unsigned big-endian numbers.
    return 2 * length == signature.length
        && verify(
            message,
            new BigInteger(1, Arrays.copyOfRange(signature, 0, length)),
            new BigInteger(1, Arrays.copyOfRange(signature, length, 2 * length)));
  }

  /** Verifies (r, s) over the message hashed with SHA-256, SHA-384 or SHA-512 by curve size. */
  private boolean verify(final byte[] message, final BigInteger r, final BigInteger s) {
    final int bits = insParams.getOrder().bitLength();
    final EafiHashAlgorithm hash;
    // The hash follows the bit length of n: 256-bit curves use SHA-256, 384-bit curves SHA-384,
    // and P-521 and brainpoolP512r1 SHA-512.
    if (bits <= 256) {
      hash = EafiHashAlgorithm.SHA_256;
    } else if (bits <= 384) {
      hash = EafiHashAlgorithm.SHA_384;
    } else {
      hash = EafiHashAlgorithm.SHA_512;
    }
    final var signer = new ECDSASigner();
    signer.init(false, new ECPublicKeyParameters(insParams.toBc(insW), insParams.getDomain()));
    // Values of r or s outside [1, n-1] give false.
    return signer.verifySignature(hash.digest(message), r, s);
  }

  /**
   * Encodes this key.
   *
   * @param format the format
   * @return the encoded key
   */
  public BerTlv getEncoded(final EafiElcPukFormat format) {
    // Always the uncompressed point, so decoding this gives back an equal key.
    return BerTlv.getInstance(
        0x7f49L,
        List.of(
            insParams.getOidTlv(),
            BerTlv.getInstance(0x86L, AfiElcUtils.p2osUncompressed(insW, insParams))));
  }

  @Override
  public ECPoint getW() {
    return insW;
  }

  @Override
  public AfiElcParameterSpec getParams() {
    return insParams;
  }

  @Override
  public String getAlgorithm() {
    return "EC";
  }

  @Override
  public String getFormat() {
    // Matches getEncoded, which returns a SubjectPublicKeyInfo.
    return "X.509";
  }

  /** Returns the X.509 SubjectPublicKeyInfo with the named curve. */
  @Override
  public byte[] getEncoded() {
    try {
      // The curve is given by its OID, not by explicit parameters.
      return new SubjectPublicKeyInfo(
              new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, insParams.getOid()),
              AfiElcUtils.p2osUncompressed(insW, insParams))
          .getEncoded();
    } catch (final IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  @Override
  public boolean equals(final Object obj) {
    // Curves compare by value, so keys from different AfiElcParameterSpec references can still be
    // equal.
    return obj instanceof EcPublicKeyImpl other
        && insW.equals(other.insW)
        && insParams.equals(other.insParams);
  }

  @Override
  public int hashCode() {
    return Objects.hash(insW, insParams);
  }

  @Override
  public String toString() {
    return String.format(
        "%s, W = '%s'",
        insParams.getName(), Hex.toHexDigits(AfiElcUtils.p2osUncompressed(insW, insParams)));
  }
}
