package de.dranovia.smartcards.crypto;

import de.dranovia.smartcards.utils.EafiHashAlgorithm;

import edu.umd.cs.findbugs.annotations.Nullable;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.RSAPrivateCrtKeySpec;

/** An RSA private key in CRT form, signing with PKCS #1 v1.5 and PSS padding (RFC 8017). */
public final class RsaPrivateCrtKeyImpl {

  /** The JDK key that does the signing. */
  private final PrivateKey insKey;

  /**
   * Creates the key from its two primes, in either order, and the public exponent.
   *
   * @param p one prime factor of the modulus
   * @param q the other prime factor
   * @param e the public exponent
   * @throws IllegalArgumentException if the values give no valid key
   */
  public RsaPrivateCrtKeyImpl(final BigInteger p, final BigInteger q, final BigInteger e) {
    final BigInteger pm1 = p.subtract(BigInteger.ONE);
    final BigInteger qm1 = q.subtract(BigInteger.ONE);
    // d = e^-1 mod (p-1)(q-1). Example: p = 61, q = 53, e = 17 give (p-1)(q-1) = 3120 and d =
    // 2753, since 17 · 2753 = 15 · 3120 + 1.
    final BigInteger d = e.modInverse(pm1.multiply(qm1));
    try {
      // qInv = q^-1 mod p is all the CRT needs; it does not matter which prime is larger.
      insKey =
          KeyFactory.getInstance("RSA")
              .generatePrivate(
                  new RSAPrivateCrtKeySpec(
                      p.multiply(q), e, d, p, q, d.mod(pm1), d.mod(qm1), q.modInverse(p)));
    } catch (final GeneralSecurityException | ArithmeticException ex) {
      // Rejections by the JDK's KeyFactory and a missing inverse of q mod p both reach the caller
      // as IllegalArgumentException.
      throw new IllegalArgumentException(ex);
    }
  }

  /**
   * Signs with RSASSA-PSS: MGF1 with the same hash, salt as long as the hash, trailer 0xBC.
   *
   * @param message the message
   * @param hash the hash function
   * @return the signature, as long as the modulus
   */
  public byte[] pkcs1RsaSsaPssSign(final byte[] message, final EafiHashAlgorithm hash) {
    final String name = hash.getAlgorithm();
    // Trailer field 1 is the standard 0xBC. The salt length equals the digest length, e.g. 32
    // octets for SHA-256.
    return sign(
        "RSASSA-PSS",
        new PSSParameterSpec(
            name, "MGF1", new MGF1ParameterSpec(name), hash.getDigestLength(), 1),
        message);
  }

  /**
   * Signs with RSASSA-PKCS1-v1_5.
   *
   * @param message the message
   * @param hash the hash function
   * @return the signature, as long as the modulus
   */
  public byte[] pkcs1RsaSsaPkcs1V15Sign(final byte[] message, final EafiHashAlgorithm hash) {
    // Turns a name such as SHA-256 into SHA256withRSA.
    return sign(hash.getAlgorithm().replace("-", "") + "withRSA", null, message);
  }

  /** Signs with a new {@link Signature}, so calls do not interfere. */
  private byte[] sign(
      final String algorithm, @Nullable final PSSParameterSpec parameter, final byte[] message) {
    try {
      final Signature signature = Signature.getInstance(algorithm);
      signature.initSign(insKey);
      if (null != parameter) {
        // PSS parameters must be set before update. PKCS #1 v1.5 takes none.
        signature.setParameter(parameter);
      }
      signature.update(message);
      return signature.sign();
    } catch (final GeneralSecurityException e) {
      throw new IllegalArgumentException(e);
    }
  }
}
