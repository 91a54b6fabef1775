package de.dranovia.smartcards.net.tls;

import com.google.common.annotations.VisibleForTesting;

import de.dranovia.smartcards.crypto.AfiElcParameterSpec;
import de.dranovia.smartcards.crypto.AfiElcUtils;
import de.dranovia.smartcards.crypto.EcPrivateKeyImpl;
import de.dranovia.smartcards.crypto.EcPublicKeyImpl;
import de.dranovia.smartcards.net.idp.EafiSignatureScheme;
import de.dranovia.smartcards.net.tls.extensions.EafiSupportedGroups;
import de.dranovia.smartcards.utils.AfiBigInteger;
import de.dranovia.smartcards.utils.Hex;

import java.math.BigInteger;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.crypto.interfaces.DHPublicKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TLS handshake message {@code ServerKeyExchange}.
 *<p>
 * The server sends either DHE parameters (p, g, Y) or a named elliptic curve with an ECDHE public point,
 * followed by a signature algorithm and a signature.
 *<p>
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
 *<p>
 * An instance of {@code ServerKeyExchange} is immutable.
 */
public final class ServerKeyExchange extends Handshake {

  private static final Logger LOGGER = LoggerFactory.getLogger(ServerKeyExchange.class);
  
  // from [RFC5246]:

//struct {
//  select (KeyExchangeAlgorithm) {
//      case dh_anon:
//          ServerDHParams params;
//      case dhe_dss:
//      case dhe_rsa:
//          ServerDHParams params;
//          digitally-signed struct {
//              opaque client_random[32];
//              opaque server_random[32];
//              ServerDHParams params;
//          } signed_params;
//      case rsa_anon:
//          ServerRSAParams params;
//      case rsa:
//      case dh_dss:
//      case dh_rsa:
//          /* no message */
//      case ec_diffie_hellman:
//          ServerECDHParams   params;
//          Opaque             point <1..2^8-1>;
//          /* end case */
//  };
//} ServerKeyExchange;
//
//section 7.4.3. Server Key Exchange Message

  /**
   * Private key belonging to {@link #getPublicKey()}, if known.
   *<p>
   * If the private key is unknown (e.g. on the receiving end) then this is {@link BigInteger#ZERO}.
   */
  private final BigInteger insXs;

  /**
   * DHE: public key with parameters (p, g) and public value Y.<p>
   * ECDHE: a point of an elliptic curve.
   */
  private final PublicKey insPublicKey;
  
  /**
   * Signature algorithm.
   */
  private final EafiSignatureScheme insSignatureAlgorithm;
  
  /**
   * Signature.
   */
  private final byte[] insSignature;

  /**
   * Constructs a {@code ServerKeyExchange} from an Octet sequence.
   *<p>
   * Findings of {@link #check()} are logged as warnings.
   *<p>
   * @param xs private key, or {@link BigInteger#ZERO} if unknown
   * @param octet Octet sequence for reading the data fields of a {@code ServerKeyExchange}.
   * @throws IllegalArgumentException if {@code octet} is malformed
   */
  private ServerKeyExchange(BigInteger xs,
        byte[] octet) {

    // The raw octets go to the superclass before parsing, so a malformed message fails only after
    // the superclass has accepted them.
    super(EafiHandshakeType.SERVER_KEY_EXCHANGE, octet);

    // Underflow or a missing enum value while reading is turned into IllegalArgumentException, as
    // the constructors document.
    try {
      insXs = xs;

      final ByteBuffer buffer = ByteBuffer.wrap(octet);

//      struct {
//          ECParameters    curve_params;
//          ECPoint         public;
//      } ServerECDHParams;

//    struct {
//        ECCurveType    curve_type;
//        select (curve_type) {
//            case named_curve:
//                NamedCurve namedcurve;
//        };
//    } ECParameters;
      final int msByte = octet[0] & 0xff;
      // An empty octet array throws ArrayIndexOutOfBoundsException here, which the catch clause
      // below maps too.
      if (3 == msByte) {
        // curve_type = named_curve
        buffer.get();

        final EafiSupportedGroups namedCurve = EafiSupportedGroups.getInstance(buffer);
        final AfiElcParameterSpec domainParameter = namedCurve.getDomainParameter();

        final byte[] ecPoint = OctetString.getVector1(buffer);

        // The point is decoded against the curve of the named group; a point that does not match
        // the curve fails inside os2p.
        insPublicKey = new EcPublicKeyImpl(AfiElcUtils.os2p(ecPoint, domainParameter), domainParameter);
      }
      else {
        // DHE: prime modulus p, generator g and public value Y; the parameters are checked in check()

        final BigInteger dhP = new BigInteger(1, OctetString.getVector2(buffer));

        final BigInteger dhG = new BigInteger(1, OctetString.getVector2(buffer));

        final BigInteger dhY = new BigInteger(1, OctetString.getVector2(buffer));
        
        // The key factory accepts any values; range and group checks happen only in check() and
        // give warnings, not errors.
        insPublicKey = TlsUtils.createPublic(dhY, dhP, dhG);
      }

      insSignatureAlgorithm = EafiSignatureScheme.getInstance(buffer);
      
      insSignature = OctetString.getVector2(buffer);

      // Runs last so that all final fields are assigned before check() reads them through the
      // getters.
      check().forEach(message -> LOGGER.atWarn().log(message));
    }
    catch (BufferUnderflowException | NoSuchElementException | ArrayIndexOutOfBoundsException e) {
      throw new IllegalArgumentException("UNEXPECTED", e);
    }
  }

  /**
   * Constructs a (received) {@code ServerKeyExchange} from an Octet sequence.
   *<p>
   * @param octet Octet sequence for reading the data fields of a {@code ServerKeyExchange}.
   * @throws IllegalArgumentException if {@code octet} is malformed
   */
  ServerKeyExchange(byte[] octet) {
    // A received message has no private key, so ZERO marks it as unknown.
    this(BigInteger.ZERO, octet);
  }

  /**
   * Constructs a {@link ServerKeyExchange} from an elliptic curve private key.
   *<p>
   * @param prk elliptic curve private key, its public key is sent
   * @param signatureAlgorithm {@link EafiSignatureScheme}
   * @param signature signature
   */
  ServerKeyExchange(EcPrivateKeyImpl prk,
        EafiSignatureScheme signatureAlgorithm,
        byte[] signature) {

    // The private scalar is kept, so getXs() and toString() expose it for locally created
    // messages.
    this(prk.getS(), encode(prk.getPublicKey(), signatureAlgorithm, signature));
  }

  /**
   * Constructs a {@link ServerKeyExchange} from an elliptic curve public key.
   *<p>
   * @param puk elliptic curve public key
   * @param signatureAlgorithm {@link EafiSignatureScheme}
   * @param signature signature
   */
  ServerKeyExchange(EcPublicKeyImpl puk,
        EafiSignatureScheme signatureAlgorithm,
        byte[] signature) {

    // private key is unknown
    this(BigInteger.ZERO, encode(puk, signatureAlgorithm, signature));
  }
  
  /**
   * Constructs a {@link ServerKeyExchange} for a Diffie-Hellman key exchange.
   *<p>
   * @param xs private key belonging to {@code publicKey}
   * @param publicKey {@link DHPublicKey}
   * @param signatureAlgorithm {@link EafiSignatureScheme}
   * @param signature signature
   */
  ServerKeyExchange(BigInteger xs,
        DHPublicKey publicKey,
        EafiSignatureScheme signatureAlgorithm,
        byte[] signature) {

    // xs is stored as given; it is not checked against publicKey.
    this(xs, encode(publicKey, signatureAlgorithm, signature));
  }

  /**
   * Encodes the defining parameters of a {@link ServerKeyExchange}.
   *<p>
   * A {@link ServerKeyExchange} is composed of a public key, the specific signature algorithm
   * and the corresponding signature.
   *<p>
   * @param publicKey PublicKey
   * @param signatureAlgorithm the signature algorithm
   * @param signature signature
   * @return Octet array with encoding of a {@link ServerKeyExchange}
   */
  @VisibleForTesting
  static byte[] encode(PublicKey publicKey,
        EafiSignatureScheme signatureAlgorithm,
        byte[] signature) {

    // TlsUtils.encode throws IllegalArgumentException for key types other than DH and EC.
    final byte[] pukEncoded = TlsUtils.encode(publicKey);

    // public key, signature algorithm, 2 octet length field and signature
    final int length = pukEncoded.length //
      + signatureAlgorithm.length() //
      + 2 //
      + signature.length;

    final byte[] result = new byte[length];
    final ByteBuffer buffer = ByteBuffer.wrap(result);

    buffer.put(pukEncoded);

//    digitally-signed struct {
//        SignatureScheme algorithm;
//        opaque signature<0..2^16-1>;
//    } DigitallySigned;
    signatureAlgorithm.toOctet(buffer);
   
    OctetString.putVector2(buffer, signature);

    return result;
  }

  /**
   * Checks specific data fields of this object.
   *<p>
   * @return a list of message strings; empty list if no warning occurred
   */
  @VisibleForTesting
  List<String> check() {
      
    final List<String> result = new ArrayList<>();

    final PublicKey publicKey = getPublicKey();

    if (publicKey instanceof DHPublicKey dhPublicKey) {
      // server uses a DHE group
      
      final BigInteger dhP = dhPublicKey.getParams().getP();
      final BigInteger dhG = dhPublicKey.getParams().getG();
      
      // Any group other than group 14 is only warned about; the key is still accepted.
      if (!TlsUtils.DHE_GROUP_14.getP().equals(dhP) //
          || !TlsUtils.DHE_GROUP_14.getG().equals(dhG)) {

        result.add("DHE does not use group 14");
      }
      
      // Y has to fulfill 0 < Y < p
      final BigInteger dhY = dhPublicKey.getY();
      // The message text says "[1, dhP]", but the test rejects Y = p as well, so the accepted
      // range is 1..p-1.
      if (BigInteger.ZERO.compareTo(dhY) >= 0
            || dhY.compareTo(dhP) >= 0) {
        
        result.add("Y not in range [1, dhP]");
      }

      final EafiSignatureScheme sigAlg = getSignatureAlgorithm();
      // The only schemes accepted with DHE are the RSA PKCS#1 variants; any other scheme is just a
      // warning.
      if (!Set.of(EafiSignatureScheme.RSA_PKCS1_SHA1,
        EafiSignatureScheme.RSA_PKCS1_SHA256,
        EafiSignatureScheme.RSA_PKCS1_SHA384,
        EafiSignatureScheme.RSA_PKCS1_SHA512) //
          .contains(sigAlg)) {
                 
        result.add("signature algorithm not RSA_PKCS1_*");
      }
    }
    else {
      // ECDHE
      
      final EafiSignatureScheme sigAlg = getSignatureAlgorithm();
      // With ECDHE the check is on the signature scheme alone; the curve of the key exchange is
      // not compared with the curve in the scheme.
      if (!Set.of(EafiSignatureScheme.ECDSA_SECP256R1_SHA256,
            EafiSignatureScheme.ECDSA_SECP384R1_SHA384,
            EafiSignatureScheme.ECDSA_SECP521R1_SHA512) //
          .contains(sigAlg)) {
        
        result.add("signature algorithm not ECDSA_*");
      }
    }

    return result;
  }

  /**
   * Returns the public key.
   *<p>
   * @return {@link DHPublicKey} for DHE or an elliptic curve public key for ECDHE
   */
  PublicKey getPublicKey() {
    return insPublicKey;
  }

  /**
   * Returns a copy of the signature.
   * <p>
   * @return signature of this {@link ServerKeyExchange}
   */
  byte[] getSignature() {
    // The signature array is cloned so that callers cannot change the stored octets.
    return insSignature.clone();
  }

  /**
   * Returns the signature algorithm.
   *<p>
   * @return signature algorithm
   */
  EafiSignatureScheme getSignatureAlgorithm() {
    return insSignatureAlgorithm;
  }

  /**
   * Returns the private key belonging to {@link #getPublicKey()}, or 0 (zero) if unknown.
   *<p>
   * @return private key or {@code BigInteger.ZERO}
   */
  BigInteger getXs() {
    return insXs;
  }

  /**
   * Returns a human readable representation of this object.
   *<p>
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    final BigInteger xs = getXs();
    final String privateKey;
    if (BigInteger.ZERO.equals(xs)) {
      privateKey = "absent";
    }
    else {
      // The private key is printed in hex whenever it is known, so this output must not go to
      // shared logs.
      privateKey = "'" + AfiBigInteger.toHex(xs) + "'";
    }
    
    final PublicKey puk = getPublicKey();
    final String publicKey;
    if (puk instanceof DHPublicKey dhPublicKey) {
      if (!TlsUtils.DHE_GROUP_14.getP().equals(dhPublicKey.getParams().getP()) //
          || !TlsUtils.DHE_GROUP_14.getG().equals(dhPublicKey.getParams().getG())) {
        
        publicKey = String.format("P = '%s', G = '%s', Y = '%s'", //
          AfiBigInteger.toHex(dhPublicKey.getParams().getP()), //
          AfiBigInteger.toHex(dhPublicKey.getParams().getG()), //
          AfiBigInteger.toHex(dhPublicKey.getY()));
      }
      else {
        publicKey = String.format("Group 14, Y = '%s'", AfiBigInteger.toHex(dhPublicKey.getY()));
      }
    }
    else {
      // Anything other than a DH key is assumed to be an EC key; any other key type would throw
      // ClassCastException here.
      publicKey = new EcPublicKeyImpl((ECPublicKey) puk).toString();
    }
    
    return String.format("%s:%nPrivateKey        : %s%nPublicKey         : %s%nSignatureAlgorithm: %s%nSignature         : '%s'",
      "ServerKeyExchange", //
      privateKey, //
      publicKey, //
      getSignatureAlgorithm(), //
      Hex.toHexDigits(insSignature));
  }
}
