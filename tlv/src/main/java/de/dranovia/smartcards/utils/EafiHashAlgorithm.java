package de.dranovia.smartcards.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hash algorithms of the SHA family, computed by the JDK.
 */
public enum EafiHashAlgorithm {
  /** SHA-1. */
  SHA_1("SHA-1", 20, 64),

  /** SHA-256. */
  SHA_256("SHA-256", 32, 64),

  /** SHA-384. */
  SHA_384("SHA-384", 48, 128),

  /** SHA-512. */
  SHA_512("SHA-512", 64, 128);

  /** Name of the algorithm in the Java Cryptography Architecture. */
  private final String insAlgorithm;

  /** Length of a hash value in octets. */
  private final int insDigestLength;

  /** Length of an input block in octets. */
  private final int insBlockLength;

  /**
   * Digest lengths of 20, 32, 48 and 64 octets and block lengths of 64 or 128 octets are fixed by
   * the SHA standards.
   */
  EafiHashAlgorithm(final String algorithm, final int digestLength, final int blockLength) {
    insAlgorithm = algorithm;
    insDigestLength = digestLength;
    insBlockLength = blockLength;
  }

  /**
   * Computes the hash value of a message.
   *
   * @param message the message
   * @return the hash value
   */
  public byte[] digest(final byte[] message) {
    try {
      // A new MessageDigest per call keeps the constants free of shared state, so digest may run
      // on several threads at once.
      return MessageDigest.getInstance(insAlgorithm).digest(message);
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e); // every JDK supports the SHA family
    }
  }

  /**
   * Returns the JCA name, e.g. "SHA-256".
   *
   * @return the algorithm name
   */
  public String getAlgorithm() {
    return insAlgorithm;
  }

  /**
   * Returns the length of a hash value.
   *
   * @return length in octets
   */
  public int getDigestLength() {
    return insDigestLength;
  }

  /**
   * Returns the length of an input block, as HMAC needs it.
   *
   * @return length in octets
   */
  public int getBlockLength() {
    return insBlockLength;
  }
}
