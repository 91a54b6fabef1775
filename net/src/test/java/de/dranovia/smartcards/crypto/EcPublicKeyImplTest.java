package de.dranovia.smartcards.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranovia.smartcards.tlv.BerTlv;
import de.dranovia.smartcards.tlv.ConstructedBerTlv;
import de.dranovia.smartcards.tlv.DerSequence;
import de.dranovia.smartcards.utils.Hex;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.stream.Stream;
import javax.crypto.KeyAgreement;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

class EcPublicKeyImplTest {

  /**
   * One provider instance, not registered with Security, is passed explicitly wherever it is
   * needed.
   */
  private static final Provider BC = new BouncyCastleProvider();

  private static final byte[] MESSAGE = "message".getBytes(StandardCharsets.US_ASCII);

  /**
   * Differs from MESSAGE in one character only, so a verifier that ignored part of the input would
   * be noticed.
   */
  private static final byte[] CHANGED = "messagE".getBytes(StandardCharsets.US_ASCII);

  /** Curve, JDK name, a provider that knows it, its name for plain (r || s) ECDSA. */
  static Stream<Arguments> curves() {
    // Each curve is paired with a provider that can generate keys on it and sign in plain r || s
    // format.
    return Stream.of(
        Arguments.of(
            AfiElcParameterSpec.ansix9p256r1, "secp256r1", Security.getProvider("SunEC"),
            "SHA256withECDSAinP1363Format"),
        Arguments.of(
            AfiElcParameterSpec.brainpoolP256r1, "brainpoolP256r1", BC, "SHA256withPLAIN-ECDSA"));
  }

  private static KeyPair keyPair(final String curve, final Provider provider)
      throws GeneralSecurityException {
    final var generator = KeyPairGenerator.getInstance("EC", provider);
    generator.initialize(new ECGenParameterSpec(curve));
    return generator.generateKeyPair();
  }

  private static byte[] sign(final String algorithm, final Provider provider, final PrivateKey prk)
      throws GeneralSecurityException {
    final var signature = Signature.getInstance(algorithm, provider);
    signature.initSign(prk);
    signature.update(MESSAGE);
    return signature.sign();
  }

  /** Both signature encodings verify, a changed message does not. */
  @ParameterizedTest
  @MethodSource("curves")
  void verifyEcdsa(
      final AfiElcParameterSpec dp, final String curve, final Provider provider, final String plain)
      throws GeneralSecurityException {
    final KeyPair pair = keyPair(curve, provider);
    final var puk = new EcPublicKeyImpl((ECPublicKey) pair.getPublic());
    assertEquals(dp, puk.getParams());
    // The default JCA ECDSA signature is a DER SEQUENCE of r and s, so the TLV overload of
    // verifyEcdsa is exercised.
    final var der =
        (DerSequence)
            BerTlv.getInstance(sign("SHA256withECDSA", provider, pair.getPrivate()));
    assertTrue(puk.verifyEcdsa(MESSAGE, der));
    assertFalse(puk.verifyEcdsa(CHANGED, der));
    // The plain format is r || s with fixed-length integers, 64 bytes for these 256-bit curves, so
    // the byte-array overload is exercised.
    final byte[] rs = sign(plain, provider, pair.getPrivate());
    assertTrue(puk.verifyEcdsa(MESSAGE, rs));
    assertFalse(puk.verifyEcdsa(CHANGED, rs));
  }

  /** d·G and the ECDH secret agree with the provider's. */
  @ParameterizedTest
  @MethodSource("curves")
  void ecdh(
      final AfiElcParameterSpec dp, final String curve, final Provider provider, final String plain)
      throws GeneralSecurityException {
    final KeyPair mine = keyPair(curve, provider);
    final KeyPair other = keyPair(curve, provider);
    // Only the scalar is taken over; the public key must then be recomputed as d·G and equal the
    // provider's.
    final var prk = new EcPrivateKeyImpl(((ECPrivateKey) mine.getPrivate()).getS(), dp);
    assertEquals(new EcPublicKeyImpl((ECPublicKey) mine.getPublic()), prk.getPublicKey());
    // The provider computes the secret from the opposite side (other's private key, my public
    // key), so equality shows both sides agree.
    final var agreement = KeyAgreement.getInstance("ECDH", provider);
    agreement.init(other.getPrivate());
    agreement.doPhase(mine.getPublic(), true);
    assertArrayEquals(
        agreement.generateSecret(),
        AfiElcUtils.sharedSecret(prk, new EcPublicKeyImpl((ECPublicKey) other.getPublic())));
  }

  /** 7F49 and X.509 round trips, compressed points, and the points and curves refused. */
  @Test
  void encodings() throws GeneralSecurityException {
    // For a 384-bit curve a coordinate has 48 bytes, so an uncompressed point has 1 + 2·48 = 97
    // bytes and a compressed one 1 + 48 = 49.
    final AfiElcParameterSpec dp = AfiElcParameterSpec.brainpoolP384r1;
    final EcPublicKeyImpl puk = new EcPrivateKeyImpl(dp).getPublicKey();
    // The round trip runs through the spaced hex text, so the string form must parse back to the
    // same TLV.
    final String line = puk.getEncoded(EafiElcPukFormat.ISOIEC7816).toString(" ");
    final var read =
        new EcPublicKeyImpl(
            (ConstructedBerTlv) BerTlv.getInstance(Hex.toByteArray(line)),
            EafiElcPukFormat.ISOIEC7816);
    assertEquals(puk, read);
    assertEquals(puk.hashCode(), read.hashCode());
    // getEncoded() without a format is expected to be X.509 SubjectPublicKeyInfo, which the
    // provider's KeyFactory must accept.
    final var x509 =
        KeyFactory.getInstance("EC", BC).generatePublic(new X509EncodedKeySpec(puk.getEncoded()));
    assertEquals(puk, new EcPublicKeyImpl((ECPublicKey) x509));

    final byte[] uncompressed = AfiElcUtils.p2osUncompressed(puk.getW(), dp);
    final byte[] compressed = Arrays.copyOf(uncompressed, 49);
    // Byte 96 is the last byte of y; its low bit picks prefix 02 for even y or 03 for odd y.
    compressed[0] = (byte) (2 + (uncompressed[96] & 1));
    assertEquals(puk.getW(), AfiElcUtils.os2p(compressed, dp));
    // 05 is neither 02, 03 nor 04, so decoding must refuse it.
    compressed[0] = 5;
    assertThrows(IllegalArgumentException.class, () -> AfiElcUtils.os2p(compressed, dp));
    // Changing the low bit of y is expected to leave a point that no longer satisfies the curve
    // equation for x.
    uncompressed[96] ^= 1;
    assertThrows(IllegalArgumentException.class, () -> AfiElcUtils.os2p(uncompressed, dp));
    // The private key lies on a different curve than puk, so key agreement must be refused.
    assertThrows(
        IllegalArgumentException.class,
        () -> AfiElcUtils.sharedSecret(new EcPrivateKeyImpl(AfiElcParameterSpec.ansix9p256r1), puk));
  }
}
