package de.dranovia.smartcards.crypto;

import de.dranovia.smartcards.tlv.BerTlv;
import de.dranovia.smartcards.tlv.ConstructedBerTlv;
import de.dranovia.smartcards.tlv.DerInteger;
import de.dranovia.smartcards.utils.EafiHashAlgorithm;

import edu.umd.cs.findbugs.annotations.Nullable;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.List;
import java.util.Objects;

/** An RSA public key, verifying PKCS #1 v1.5 and PSS signatures; equal by modulus and exponent. */
public final class RsaPublicKeyImpl implements RSAPublicKey {

  /** The modulus n. */
  private final BigInteger insModulus;

  /** The public exponent e. */
  private final BigInteger insPublicExponent;

  /** The JDK key that does the verifying. */
  private final PublicKey insKey;

  /**
   * Copies a key.
   *
   * @param key any RSA public key
   */
  public RsaPublicKeyImpl(final RSAPublicKey key) {
    this(key.getModulus(), key.getPublicExponent());
  }

  /**
   * Decodes a key.
   *
   * @param tlv the encoded key
   * @param format its format
   * @throws IllegalArgumentException if {@code tlv} is no such key
   * @throws ClassCastException if an element of {@code tlv} has the wrong type
   */
  public RsaPublicKeyImpl(final ConstructedBerTlv tlv, final EafiRsaPukFormat format) {
    // The first INTEGER is the modulus and the second the exponent, the order integer() expects.
    this(integer(tlv, 0), integer(tlv, 1));
  }

  private RsaPublicKeyImpl(final BigInteger modulus, final BigInteger publicExponent) {
    insModulus = modulus;
    insPublicExponent = publicExponent;
    // Rejections by the JDK's KeyFactory become IllegalArgumentException.
    try {
      insKey =
          KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, publicExponent));
    } catch (final GeneralSecurityException e) {
      throw new IllegalArgumentException(e);
    }
  }

  /** Returns the {@code index}-th INTEGER of a PKCS #1 {@code 30 {02 n, 02 e}}. */
  private static BigInteger integer(final ConstructedBerTlv tlv, final int index) {
    final List<BerTlv> template = tlv.getTemplate();
    // Checked before the cast, so a wrong tag or element count fails with
    // IllegalArgumentException. An element that is no DerInteger still throws ClassCastException.
    if (0x30L != tlv.getTag() || 2 != template.size()) {
      throw new IllegalArgumentException("no PKCS #1 RSA public key: " + tlv);
    }
    return ((DerInteger) template.get(index)).getDecoded();
  }

  /**
   * Verifies an RSASSA-PKCS1-v1_5 signature with the hash named in its DigestInfo (SHA-1, SHA-256,
   * SHA-384 or SHA-512).
   *
   * @param message the signed message
   * @param signature the signature
   * @throws IllegalArgumentException if the signature is not valid
   */
  public void pkcs1RsaSsaPkcs1V15Verify(final byte[] message, final byte[] signature) {
    // The DigestInfo names exactly one hash, so at most one of the candidates verifies.
    for (final EafiHashAlgorithm hash : EafiHashAlgorithm.values()) {
      // Tries the hashes in declaration order and returns at the first one that verifies.
      if (verify(hash.getAlgorithm().replace("-", "") + "withRSA", null, message, signature)) {
        return;
      }
    }
    // Also reached when the JDK lacks a Signature for every candidate, because verify then returns
    // false.
    throw new IllegalArgumentException("invalid PKCS #1 v1.5 signature");
  }

  /**
   * Verifies an RSASSA-PSS signature: MGF1 with the same hash, salt as long as the hash.
   *
   * @param message the signed message
   * @param signature the signature
   * @param hash the hash function
   * @throws IllegalArgumentException if the signature is not valid
   */
  public void pkcs1RsaSsaPssVerify(
      final byte[] message, final byte[] signature, final EafiHashAlgorithm hash) {
    final String name = hash.getAlgorithm();
    // Must match the signer's parameters exactly. A signature made with another salt length fails.
    final var parameter =
        new PSSParameterSpec(name, "MGF1", new MGF1ParameterSpec(name), hash.getDigestLength(), 1);
    if (!verify("RSASSA-PSS", parameter, message, signature)) {
      throw new IllegalArgumentException("invalid PSS signature");
    }
  }

  /** Verifies with a new {@link Signature}; a malformed signature counts as invalid. */
  private boolean verify(
      final String algorithm,
      @Nullable final PSSParameterSpec parameter,
      final byte[] message,
      final byte[] signature) {
    try {
      final Signature verifier = Signature.getInstance(algorithm);
      verifier.initVerify(insKey);
      if (null != parameter) {
        verifier.setParameter(parameter);
      }
      verifier.update(message);
      return verifier.verify(signature);
    } catch (final GeneralSecurityException e) {
      // Unknown algorithms, bad parameters and malformed signatures all give false, so callers see
      // only valid or invalid.
      return false;
    }
  }

  /**
   * Encodes this key.
   *
   * @param format the format
   * @return the encoded key
   */
  public BerTlv getEncoded(final EafiRsaPukFormat format) {
    // The same layout integer() reads, so decoding this gives back an equal key.
    return BerTlv.getInstance(
        0x30L, List.of(new DerInteger(insModulus), new DerInteger(insPublicExponent)));
  }

  @Override
  public BigInteger getModulus() {
    return insModulus;
  }

  @Override
  public BigInteger getPublicExponent() {
    return insPublicExponent;
  }

  @Override
  public String getAlgorithm() {
    return "RSA";
  }

  @Override
  public String getFormat() {
    return "X.509";
  }

  /** Returns the X.509 SubjectPublicKeyInfo. */
  @Override
  public byte[] getEncoded() {
    // The JDK key built from modulus and exponent produces the encoding.
    return insKey.getEncoded();
  }

  @Override
  public boolean equals(final Object obj) {
    // insKey is not compared because modulus and exponent determine it.
    return obj instanceof RsaPublicKeyImpl other
        && insModulus.equals(other.insModulus)
        && insPublicExponent.equals(other.insPublicExponent);
  }

  @Override
  public int hashCode() {
    return Objects.hash(insModulus, insPublicExponent);
  }
}
