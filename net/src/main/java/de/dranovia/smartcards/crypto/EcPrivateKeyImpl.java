package de.dranovia.smartcards.crypto;

import edu.umd.cs.findbugs.annotations.Nullable;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.security.interfaces.ECPrivateKey;

import org.bouncycastle.util.BigIntegers;

/** An elliptic curve private key: a scalar d in [1, n-1] on one of the curves here. */
public final class EcPrivateKeyImpl implements ECPrivateKey {

  /** Source of random keys. */
  private static final SecureRandom RNG = new SecureRandom();

  /** The scalar d. */
  private final BigInteger insS;

  /** The curve. */
  private final AfiElcParameterSpec insParams;

  /**
   * Creates a random key.
   *
   * @param dp the curve
   */
  public EcPrivateKeyImpl(final AfiElcParameterSpec dp) {
    // createRandomInRange includes both bounds, so d lies in [1, n-1], as the other constructor
    // requires.
    this(BigIntegers.createRandomInRange(BigInteger.ONE, dp.getOrder().subtract(BigInteger.ONE), RNG),
        dp);
  }

  /**
   * Creates a key from its scalar.
   *
   * @param s the scalar d
   * @param dp the curve
   * @throws IllegalArgumentException if {@code s} is not in [1, n-1]
   */
  public EcPrivateKeyImpl(final BigInteger s, final AfiElcParameterSpec dp) {
    // Rejects zero, negative d and any d ≥ n.
    if (s.signum() <= 0 || s.compareTo(dp.getOrder()) >= 0) {
      throw new IllegalArgumentException("private key out of range");
    }
    insS = s;
    insParams = dp;
  }

  /**
   * Returns the public key d·G.
   *
   * @return the public key
   */
  public EcPublicKeyImpl getPublicKey() {
    // With d in [1, n-1] and a prime order n, d·G is finite, so toJdk does not throw.
    return new EcPublicKeyImpl(
        AfiElcParameterSpec.toJdk(insParams.getDomain().getG().multiply(insS)), insParams);
  }

  @Override
  public BigInteger getS() {
    return insS;
  }

  @Override
  public AfiElcParameterSpec getParams() {
    return insParams;
  }

  @Override
  public String getAlgorithm() {
    return "EC";
  }

  /** Returns null: this key has no encoding. */
  @Override
  @Nullable
  public String getFormat() {
    return null;
  }

  /** Returns null: this key has no encoding. */
  @Override
  @Nullable
  public byte[] getEncoded() {
    return null;
  }
}
