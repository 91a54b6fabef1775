package de.dranovia.smartcards.crypto;

import de.dranovia.smartcards.tlv.BerTlv;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;

/**
 * Domain parameters of the elliptic curves over prime fields used here (SEC 2, FIPS 186-4,
 * RFC 5639); equal by value.
 */
@SuppressWarnings("java:S115") // constant names as curve names
public final class AfiElcParameterSpec extends ECParameterSpec {

  /** NIST P-256, secp256r1, OID 1.2.840.10045.3.1.7. */
  public static final AfiElcParameterSpec ansix9p256r1 = new AfiElcParameterSpec("secp256r1");

  /** NIST P-384, secp384r1, OID 1.3.132.0.34. */
  public static final AfiElcParameterSpec ansix9p384r1 = new AfiElcParameterSpec("secp384r1");

  /** NIST P-521, secp521r1, OID 1.3.132.0.35. */
  public static final AfiElcParameterSpec ansix9p521r1 = new AfiElcParameterSpec("secp521r1");

  /** brainpoolP256r1, OID 1.3.36.3.3.2.8.1.1.7. */
  public static final AfiElcParameterSpec brainpoolP256r1 =
      new AfiElcParameterSpec("brainpoolP256r1");

  /** brainpoolP384r1, OID 1.3.36.3.3.2.8.1.1.11. */
  public static final AfiElcParameterSpec brainpoolP384r1 =
      new AfiElcParameterSpec("brainpoolP384r1");

  /** brainpoolP512r1, OID 1.3.36.3.3.2.8.1.1.13. */
  public static final AfiElcParameterSpec brainpoolP512r1 =
      new AfiElcParameterSpec("brainpoolP512r1");

  /** All instances. */
  private static final List<AfiElcParameterSpec> VALUES =
      List.of(
          ansix9p256r1, ansix9p384r1, ansix9p521r1,
          brainpoolP256r1, brainpoolP384r1, brainpoolP512r1);

  /** The curve name. */
  private final String insName;

  /** The curve OID. */
  private final ASN1ObjectIdentifier insOid;

  /** DER encoding of the curve OID, {@code 06 len value}. */
  private final byte[] insOidEncoded;

  /** The same parameters for BouncyCastle's arithmetic. */
  private final ECDomainParameters insDomain;

  /**
   * Looks the name up in BouncyCastle's table. An unknown name yields null there and fails in the
   * next constructor.
   */
  private AfiElcParameterSpec(final String name) {
    this(name, ECNamedCurveTable.getOID(name), ECNamedCurveTable.getByName(name));
  }

  private AfiElcParameterSpec(
      final String name, final ASN1ObjectIdentifier oid, final X9ECParameters x9) {
    // Builds the JDK form of the curve, so getCurve, getGenerator, getOrder and getCofactor
    // compare by value in isSame. intValueExact throws if the cofactor exceeds an int.
    super(
        new EllipticCurve(
            new ECFieldFp(x9.getCurve().getField().getCharacteristic()),
            x9.getCurve().getA().toBigInteger(),
            x9.getCurve().getB().toBigInteger()),
        new ECPoint(
            x9.getG().getAffineXCoord().toBigInteger(), x9.getG().getAffineYCoord().toBigInteger()),
        x9.getN(),
        x9.getH().intValueExact());
    insName = name;
    insOid = oid;
    insDomain = new ECDomainParameters(x9);
    try {
      // Encoded once, because getInstance(BerTlv) compares these octets on every lookup.
      insOidEncoded = oid.getEncoded();
    } catch (final IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** Returns the constant equal by value to {@code spec}, e.g. for a JDK key's parameters. */
  static AfiElcParameterSpec getInstance(final ECParameterSpec spec) {
    // Linear search over the six constants. A spec from any provider matches when its numbers
    // match.
    return VALUES.stream()
        .filter(i -> i.isSame(spec))
        .findFirst()
        .orElseThrow(() -> new IllegalArgumentException("unsupported curve"));
  }

  /** Returns the constant whose OID is encoded in {@code oid}, a TLV with tag 06. */
  static AfiElcParameterSpec getInstance(final BerTlv oid) {
    // Compares the whole TLV, including tag and length. A tag other than 06 therefore matches
    // nothing.
    final byte[] encoded = oid.getEncoded();
    return VALUES.stream()
        .filter(i -> Arrays.equals(i.insOidEncoded, encoded))
        .findFirst()
        .orElseThrow(() -> new IllegalArgumentException("unsupported curve: " + oid));
  }

  /** Returns the curve name. */
  String getName() {
    return insName;
  }

  /** Returns the curve OID. */
  ASN1ObjectIdentifier getOid() {
    return insOid;
  }

  /** Returns the curve OID as a TLV with tag 06. */
  BerTlv getOidTlv() {
    return BerTlv.getInstance(insOidEncoded);
  }

  /**
   * Converts a JDK point to a BouncyCastle point.
   *
   * @throws IllegalArgumentException if {@code w} is not a finite point on this curve
   */
  org.bouncycastle.math.ec.ECPoint toBc(final ECPoint w) {
    // The JDK's point at infinity has no affine coordinates, so it is rejected before they are
    // read.
    if (ECPoint.POINT_INFINITY.equals(w)) {
      throw new IllegalArgumentException("point at infinity");
    }
    // Throws IllegalArgumentException if the point is not on the curve.
    return insDomain.getCurve().validatePoint(w.getAffineX(), w.getAffineY());
  }

  /**
   * Converts a BouncyCastle point to a JDK point.
   *
   * @throws IllegalArgumentException if {@code point} is the point at infinity
   */
  static ECPoint toJdk(final org.bouncycastle.math.ec.ECPoint point) {
    // Normalize first: reading the coordinates of a projective point would give wrong values.
    final var normal = point.normalize();
    if (normal.isInfinity()) {
      throw new IllegalArgumentException("point at infinity");
    }
    return new ECPoint(
        normal.getAffineXCoord().toBigInteger(), normal.getAffineYCoord().toBigInteger());
  }

  /** Returns BouncyCastle's form of these parameters. */
  ECDomainParameters getDomain() {
    return insDomain;
  }

  /** Compares curve, generator, order and cofactor. */
  private boolean isSame(final ECParameterSpec spec) {
    // Name and OID are not compared, so equality rests on the numbers alone.
    return getCurve().equals(spec.getCurve())
        && getGenerator().equals(spec.getGenerator())
        && getOrder().equals(spec.getOrder())
        && getCofactor() == spec.getCofactor();
  }

  @Override
  public boolean equals(final Object obj) {
    return obj instanceof AfiElcParameterSpec other && isSame(other);
  }

  @Override
  public int hashCode() {
    // Uses the same four values as isSame, which keeps hashCode consistent with equals.
    return Objects.hash(getCurve(), getGenerator(), getOrder(), getCofactor());
  }
}
