package de.dranovia.smartcards.crypto;

import java.security.GeneralSecurityException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** An AES key for AES-GCM (NIST SP 800-38D); thread-safe. */
public final class AesKey {

  /** The key in the form the JDK's {@link Cipher} takes it. */
  private final SecretKeySpec insKey;

  /**
   * Creates a key from a part of {@code key}.
   *
   * @param key octets holding the key
   * @param offset where the key starts in {@code key}
   * @param length of the key: 16, 24 or 32 octets
   */
  public AesKey(final byte[] key, final int offset, final int length) {
    // Throws IllegalArgumentException if offset and length do not fit in key. The length is not
    // checked against 16, 24 or 32 here; a wrong one fails only in gcm, as
    // IllegalArgumentException.
    insKey = new SecretKeySpec(key, offset, length, "AES");
  }

  /**
   * Enciphers and authenticates.
   *
   * @param plain the plaintext
   * @param nonce the 12-octet nonce
   * @param aad the additional authenticated data
   * @param tagBits the tag length in bits
   * @return ciphertext followed by the tag
   */
  public byte[] encipherGcm(
      final byte[] plain, final byte[] nonce, final byte[] aad, final int tagBits) {
    return gcm(Cipher.ENCRYPT_MODE, plain, nonce, aad, tagBits);
  }

  /**
   * Checks the tag and deciphers.
   *
   * @param cipherAndTag the ciphertext followed by the tag
   * @param nonce the 12-octet nonce
   * @param aad the additional authenticated data
   * @param tagBits the tag length in bits
   * @return the plaintext
   * @throws IllegalArgumentException if the tag is wrong or the input too short
   */
  public byte[] decipherGcm(
      final byte[] cipherAndTag, final byte[] nonce, final byte[] aad, final int tagBits) {
    return gcm(Cipher.DECRYPT_MODE, cipherAndTag, nonce, aad, tagBits);
  }

  /** Runs AES-GCM in the given mode with a new {@link Cipher}, so calls do not interfere. */
  private byte[] gcm(
      final int mode, final byte[] input, final byte[] nonce, final byte[] aad, final int tagBits) {
    try {
      final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // A nonce must never repeat under the same key. A new Cipher per call means the JDK cannot
      // detect a reuse, so callers must supply a fresh nonce for each encryption.
      cipher.init(mode, insKey, new GCMParameterSpec(tagBits, nonce));
      // The AAD must be given before doFinal. An empty array adds nothing to the authentication.
      cipher.updateAAD(aad);
      return cipher.doFinal(input);
    } catch (final GeneralSecurityException e) {
      // AEADBadTagException among others: the caller drops the record.
      throw new IllegalArgumentException("AES-GCM failed", e);
    }
  }
}
