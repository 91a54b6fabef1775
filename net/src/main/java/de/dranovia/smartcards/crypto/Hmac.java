package de.dranovia.smartcards.crypto;

import de.dranovia.smartcards.utils.EafiHashAlgorithm;

import java.security.GeneralSecurityException;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** HMAC (RFC 2104) with a fixed key over one of the {@link EafiHashAlgorithm}s; thread-safe. */
public final class Hmac {

  /** The key in the form the JDK's {@link Mac} takes it. */
  private final SecretKeySpec insKey;

  /**
   * Creates an HMAC.
   *
   * @param key the secret key, of any length (longer keys are hashed first)
   * @param hash the underlying hash function
   */
  public Hmac(final byte[] key, final EafiHashAlgorithm hash) {
    // "SHA-256" becomes "HmacSHA256", "SHA-1" becomes "HmacSHA1".
    insKey = new SecretKeySpec(key, "Hmac" + hash.getAlgorithm().replace("-", ""));
  }

  /**
   * Computes the MAC of {@code data}; every call is independent of the others.
   *
   * @param data the message
   * @return the MAC, as long as the hash's digest
   */
  public byte[] doFinal(final byte[] data) {
    try {
      // A new Mac per call keeps the instance usable from several threads at once.
      final Mac mac = Mac.getInstance(insKey.getAlgorithm());
      mac.init(insKey);
      // The MAC length is fixed by the hash. Example: HmacSHA256 gives 32 octets for any data,
      // empty data included.
      return mac.doFinal(data);
    } catch (final GeneralSecurityException e) {
      // Reached if the JDK has no Mac under the built name. It is wrapped because doFinal declares
      // no checked exception.
      throw new IllegalStateException(e);
    }
  }
}
