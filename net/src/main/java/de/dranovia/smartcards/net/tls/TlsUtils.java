package de.dranovia.smartcards.net.tls;

import com.google.common.annotations.VisibleForTesting;

import de.dranovia.smartcards.crypto.AfiElcParameterSpec;
import de.dranovia.smartcards.crypto.AfiElcUtils;
import de.dranovia.smartcards.crypto.EcPublicKeyImpl;
import de.dranovia.smartcards.crypto.Hmac;
import de.dranovia.smartcards.net.tls.extensions.EafiSupportedGroups;
import de.dranovia.smartcards.utils.AfiBigInteger;
import de.dranovia.smartcards.utils.AfiRng;
import de.dranovia.smartcards.utils.AfiUtils;
import de.dranovia.smartcards.utils.EafiHashAlgorithm;
import de.dranovia.smartcards.utils.Hex;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

public final class TlsUtils {

  /** Key factory for Diffie-Hellman keys. */
  public static final KeyFactory KEY_FACTORY_DH = getKeyFactoryDh("DH");

  /** Random number generator. */
  public static final AfiRng RNG = new AfiRng();

  /**
   * DH domain parameters, DHE group 14 from [RFC3526]
   *
   *<table border="1">
   *<caption>DH domain parameters, DHE group 14 from [RFC3526]</caption>
   * <tr><td><B>Parameter</B></td><td><B>hex decimal</B></td></tr>
   * <tr><td><I>p</I></td><td>FFFFFFFF FFFFFFFF C90FDAA2 2168C234 C4C6628B 80DC1CD1</td></tr>
   * <tr><td>     </td><td>29024E08 8A67CC74 020BBEA6 3B139B22 514A0879 8E3404DD</td></tr>
   * <tr><td>     </td><td>EF9519B3 CD3A431B 302B0A6D F25F1437 4FE1356D 6D51C245</td></tr>
   * <tr><td>     </td><td>E485B576 625E7EC6 F44C42E9 A637ED6B 0BFF5CB6 F406B7ED</td></tr>
   * <tr><td>     </td><td>EE386BFB 5A899FA5 AE9F2411 7C4B1FE6 49286651 ECE45B3D</td></tr>
   * <tr><td>     </td><td>C2007CB8 A163BF05 98DA4836 1C55D39A 69163FA8 FD24CF5F</td></tr>
   * <tr><td>     </td><td>83655D23 DCA3AD96 1C62F356 208552BB 9ED52907 7096966D</td></tr>
   * <tr><td>     </td><td>670C354E 4ABC9804 F1746C08 CA18217C 32905E46 2E36CE3B</td></tr>
   * <tr><td>     </td><td>E39E772C 180E8603 9B2783A2 EC07A28F B5C55DF0 6F4C52C9</td></tr>
   * <tr><td>     </td><td>DE2BCBF6 95581718 3995497C EA956AE5 15D22618 98FA0510</td></tr>
   * <tr><td>     </td><td>15728E5A 8AACAA68 FFFFFFFF FFFFFFFF</td></tr>
   * <tr><td><I>g</I></td><td>2</td></tr>
   *</table>
   */
  public static final DHParameterSpec DHE_GROUP_14 = new DHParameterSpec( //
    new BigInteger( //
      1, // signum: 1=positive
      Hex.toByteArray(
        "FFFFFFFF FFFFFFFF C90FDAA2 2168C234 C4C6628B 80DC1CD1\n" +
        "29024E08 8A67CC74 020BBEA6 3B139B22 514A0879 8E3404DD\n" +
        "EF9519B3 CD3A431B 302B0A6D F25F1437 4FE1356D 6D51C245\n" +
        "E485B576 625E7EC6 F44C42E9 A637ED6B 0BFF5CB6 F406B7ED\n" +
        "EE386BFB 5A899FA5 AE9F2411 7C4B1FE6 49286651 ECE45B3D\n" +
        "C2007CB8 A163BF05 98DA4836 1C55D39A 69163FA8 FD24CF5F\n" +
        "83655D23 DCA3AD96 1C62F356 208552BB 9ED52907 7096966D\n" +
        "670C354E 4ABC9804 F1746C08 CA18217C 32905E46 2E36CE3B\n" +
        "E39E772C 180E8603 9B2783A2 EC07A28F B5C55DF0 6F4C52C9\n" +
        "DE2BCBF6 95581718 3995497C EA956AE5 15D22618 98FA0510\n" +
        "15728E5A 8AACAA68 FFFFFFFF FFFFFFFF\n")),
    BigInteger.TWO);

  /**
   * Returns a key factory for the given algorithm.
   *<p>
   * @param type algorithm as defined by the Java Security API, see {@link KeyFactory#getInstance(String)}
   * @return key factory {@code KeyFactory}
   * @throws IllegalArgumentException if {@link NoSuchAlgorithmException} is caught
   */
  @VisibleForTesting
  static KeyFactory getKeyFactoryDh(String type) {
    try {
      return KeyFactory.getInstance(type);
    }
    catch (NoSuchAlgorithmException e) {
      throw new IllegalArgumentException(e);
    }
  }

  /**
   * This class is not supposed to be instantiated.
   */
  private TlsUtils() {
    // invisible constructor
  }

  /**
   * Creates a public {@code DHPublicKey} from the three parameters.
   *<p>
   * @param dhY the public value y for Diffie-Hellman key exchange
   * @param dhP the prime modulus p for Diffie-Hellman key exchange
   * @param dhG the base generator g for Diffie-Hellman key exchange
   * @return {@code DHPublicKey}
   */
  public static DHPublicKey createPublic(BigInteger dhY,
        BigInteger dhP,
        BigInteger dhG) {

    return createPublic(new DHPublicKeySpec(dhY, dhP, dhG));
  }

  /**
   * Creates a public {@code DHPublicKey} for Diffie-Hellman key exchange from a key specification.
   *<p>
   * @param keySpec {@link DHPublicKeySpec}
   * @return {@code DHPublicKey}
   * @throws IllegalArgumentException if invalid {@link DHPublicKeySpec} is supplied as argument
   */
  @VisibleForTesting
  static DHPublicKey createPublic(KeySpec keySpec) {
    try {
      // The cast relies on the "DH" factory returning DHPublicKey for DH key specs.
      return (DHPublicKey) KEY_FACTORY_DH.generatePublic(keySpec);
    }
    catch (InvalidKeySpecException e) {
      throw new IllegalArgumentException("UNEXPECTED", e);
    }
  }

  /**
   * Returns the encoding of a {@link PublicKey} as used in {@code ServerKeyExchange}.
   *<p>
   *     <table border='1'>
   *     <caption>Supported key types</caption>
   *       <tr><td>Algorithm</td><td>Type</td></tr>
   *       <tr><td>DH</td><td>{@link DHPublicKey}</td></tr>
   *       <tr><td>EC</td><td>{@link ECPublicKey}</td></tr>
   *     </table>
   *<p>
   * @param publicKey public key
   * @return encoded bytes of public key
   * @throws IllegalArgumentException if the type of public key is not supported
   */
  public static byte[] encode(PublicKey publicKey) {
    if (publicKey instanceof DHPublicKey dhPublicKey) {
      final DHParameterSpec dhParameterSpec = dhPublicKey.getParams();

      // i2os gives the minimal unsigned encoding, the same unsigned big-endian form the parser
      // reads back with signum 1.
      final byte[] dhP = AfiBigInteger.i2os(dhParameterSpec.getP());
      final byte[] dhG = AfiBigInteger.i2os(dhParameterSpec.getG());
      final byte[] dhY = AfiBigInteger.i2os(dhPublicKey.getY());

      return AfiUtils
        .concatenate(
          new byte[][] { //
            OctetString.vector2(dhP), //
              OctetString.vector2(dhG), //
              OctetString.vector2(dhY), //
              });
    }
    else if (publicKey instanceof ECPublicKey ecPublicKey) {
      final EcPublicKeyImpl puk = new EcPublicKeyImpl(ecPublicKey);

      // elliptic curve domain parameter
      final AfiElcParameterSpec dp = puk.getParams();

      // curve_type named_curve (3), named curve code, uncompressed point
      return AfiUtils
        .concatenate(
          new byte[][] { //
            Hex.toByteArray(String.format("%02x %04x", 3, EafiSupportedGroups.getInstance(dp).getCode())),
              OctetString.vector1(AfiElcUtils.p2osUncompressed(puk.getW(), dp))
            });
    }

    // The message includes the key's class, so a null key throws NullPointerException here.
    throw  new IllegalArgumentException("type not (yet) implemented: " + publicKey.getClass());
  }
  
  /**
   * Pseudorandom function (PRF) of TLS 1.2, based on the data expansion function P_hash.
   *<p>
   * @param hash hash algorithm used for the HMAC
   * @param secret secret
   * @param label label, encoded as US-ASCII
   * @param seed seed
   * @param length number of octet to be returned
   * @return pseudorandom octet string of the given length, empty if {@code length <= 0}
   */
  public static byte[] prf(EafiHashAlgorithm hash,
        byte[] secret,
        String label,
        byte[] seed,
        int length) {

    // For zero or negative lengths an empty result is returned without calling the HMAC.
    if (length <= 0) {
      return AfiUtils.EMPTY_OS;
    }
    
    final Hmac hmac = new Hmac(secret, hash);
    
    final byte[] data = AfiUtils.concatenate(new byte[][] { label.getBytes(StandardCharsets.US_ASCII), seed });
    final int digestLength = hash.getDigestLength();
    // Rounds are rounded up; for example, 48 octets with SHA-256's 32-octet digest need 2 rounds
    // and produce 64 octets, which are then cut to 48.
    final int noRounds = (int) Math.ceil(1.0 * length / digestLength);
    final byte[] result = new byte[noRounds * digestLength];
    // The chain value starts as label||seed, so the first round computes A(1) = HMAC(secret,
    // label||seed).
    byte[] chain = data;
    int offset = 0;
    for (int i = noRounds; i-- > 0;) {
      // This advances A(i) before each output block, so no block is produced from A(0).
      chain = hmac.doFinal(chain);
      
      // Each output block is HMAC(secret, A(i) || label || seed); the seed is included again in
      // every round.
      final byte[] blob = hmac.doFinal(AfiUtils.concatenate(new byte[][] { chain, data }));

      System.arraycopy(blob, 0, result, offset, digestLength);
      offset += digestLength;
    }
    
    // The surplus octets of the last block are dropped.
    return Arrays.copyOfRange(result, 0, length);
  }
}
