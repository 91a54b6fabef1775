package de.dranovia.smartcards.crypto;

import java.security.spec.ECPoint;

/** Point encoding (SEC 1, 2.3.3 and 2.3.4) and ECDH (RFC 8422, 5.10). */
public final class AfiElcUtils {

  private AfiElcUtils() {
    // utility class
  }

  /**
   * Encodes a point uncompressed: {@code 04 || X || Y}, each coordinate as long as the field.
   *
   * @param w the point
   * @param dp the curve
   * @return the encoded point
   * @throws IllegalArgumentException if {@code w} is not a finite point on the curve
   */
  public static byte[] p2osUncompressed(final ECPoint w, final AfiElcParameterSpec dp) {
    // Example: a P-256 point gives 1 + 32 + 32 = 65 octets.
    return dp.toBc(w).getEncoded(false);
  }

  /**
   * Decodes a point, uncompressed ({@code 04}) or compressed ({@code 02}, {@code 03}).
   *
   * @param octets the encoded point
   * @param dp the curve
   * @return the point
   * @throws IllegalArgumentException if {@code octets} is no point on the curve
   */
  public static ECPoint os2p(final byte[] octets, final AfiElcParameterSpec dp) {
    // Only 02, 03 or 04 may start the encoding. An empty array and the infinity encoding 00 are
    // rejected here. Example: a compressed P-256 point has 33 octets.
    if (0 == octets.length || octets[0] < 2 || octets[0] > 4) {
      throw new IllegalArgumentException("unsupported point encoding");
    }
    // BouncyCastle checks the length, decompresses and checks that the point is on the curve.
    return AfiElcParameterSpec.toJdk(dp.getDomain().getCurve().decodePoint(octets));
  }

  /**
   * ECDH: the x-coordinate of {@code d·Q}, as long as the field, leading zeros kept.
   *
   * @param prk the own private key d
   * @param puk the other party's public key Q
   * @return the shared secret
   * @throws IllegalArgumentException if the keys are on different curves
   */
  public static byte[] sharedSecret(final EcPrivateKeyImpl prk, final EcPublicKeyImpl puk) {
    final AfiElcParameterSpec dp = prk.getParams();
    if (!dp.equals(puk.getParams())) {
      throw new IllegalArgumentException("keys on different curves");
    }
    // toBc rejects an invalid Q before the multiplication.
    final var point = dp.toBc(puk.getW()).multiply(prk.getS()).normalize();
    if (point.isInfinity()) {
      throw new IllegalArgumentException("point at infinity");
    }
    // The field element's encoding keeps leading zeros: always 32 octets for P-256 and 66 for
    // P-521.
    return point.getAffineXCoord().getEncoded();
  }
}
