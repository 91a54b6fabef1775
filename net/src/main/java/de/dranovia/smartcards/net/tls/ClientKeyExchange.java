package de.dranovia.smartcards.net.tls;

import com.google.common.annotations.VisibleForTesting;

import de.dranovia.smartcards.crypto.AfiElcParameterSpec;
import de.dranovia.smartcards.crypto.AfiElcUtils;
import de.dranovia.smartcards.crypto.EcPrivateKeyImpl;
import de.dranovia.smartcards.crypto.EcPublicKeyImpl;
import de.dranovia.smartcards.utils.AfiBigInteger;
import de.dranovia.smartcards.utils.Hex;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.util.NoSuchElementException;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

/**
 * Client Key Exchange.
 *
 */
@SuppressWarnings("java:S2160")
public final class ClientKeyExchange
        extends Handshake {

    /**
     * Supremum of length.
     */
    public static final int SUPREMUM_LENGTH = 0x00_00_FF_FF;

    /**
     * Value is true if raw is an ecPublicKey (otherwise false).
     */
    private final boolean insIsElcPublicKey;

    /**
     * Private key.
     */
    @SuppressWarnings("java:S1450")
    private final BigInteger insXc;

    /**
     * Data: {@code yc} or {@code QC}.
     */
    private final byte[] insRaw;

    /**
     * Parses a serialized body; the shape of the length prefix decides the key kind. A one-octet
     * prefix equal to the remaining length marks an elliptic curve point, a two-octet prefix equal
     * to the remaining length marks a Diffie-Hellman value. xc is kept as given, zero meaning no
     * private key.
     */
    private ClientKeyExchange(final BigInteger xc, final byte[] octet) {
        super(EafiHandshakeType.CLIENT_KEY_EXCHANGE, octet);

        insXc = xc;

        // The body needs at least two octets for these reads.
        if (octet.length < 2) {
            throw new IllegalArgumentException("unexpected key format: " + Hex.toHexDigits(octet));
        }
        final int msByte0 = octet[0] & 0xFF;
        final int msByte1 = octet[1] & 0xFF;

        final int length = octet.length;
        final var buffer = ByteBuffer.wrap(octet);
        // Checked before the two-octet case, so a body that fits both length rules is taken as a
        // point.
        if ((length - 1) == msByte0) {
            insIsElcPublicKey = true;
            // An uncompressed point starts with 0x04 and has odd length 1 + 2*n, so the prefix
            // must be odd, e.g. 65 for n = 32.
            if ((0x04 == msByte1) && (1 == (msByte0 & 0x01))) {
                insRaw = OctetString.getVector1(buffer);
            } else if ((2 == msByte1) || (3 == msByte1)) {
                insRaw = OctetString.getVector1(buffer);
            } else {
                throw new IllegalArgumentException("unexpected key format: " + Hex.toHexDigits(octet));
            }
        } else if ((length - 2) == ((msByte0 << 8) + msByte1)) {
            insRaw = OctetString.getVector2(buffer);
            insIsElcPublicKey = false;
        } else {
            throw new IllegalArgumentException("unexpected key format: " + Hex.toHexDigits(octet));
        }

        /* NOP */
    }

    /**
     * For parsed received data; no private key is known, so xc is zero.
     */
    ClientKeyExchange(final byte[] octet) {
        this(BigInteger.ZERO, octet);
    }

    /**
     * Carries the private scalar so that toString shows it and getXc returns it.
     */
    ClientKeyExchange(final EcPrivateKeyImpl prk) {
        this(prk.getS(), encode(prk.getPublicKey()));

        /* NOP */
    }

    ClientKeyExchange(final EcPublicKeyImpl puk) {
        this(BigInteger.ZERO, encode(puk));

        /* NOP */
    }

    ClientKeyExchange(final BigInteger xc, final PublicKey puk) {
        this(xc, encode(puk));

        /* NOP */
    }

    @SuppressWarnings("java:S2384")
    static ClientKeyExchange getInstance(final PublicKey serverPuk) {
        if (serverPuk instanceof final DHPublicKey dhPublicKey) {

            final DHParameterSpec dhParameter = dhPublicKey.getParams();

            final BigInteger p = dhParameter.getP();
            final BigInteger g = dhParameter.getG();

            // Draws x with one bit fewer than p, so 0 <= x < p/2 roughly and never reaches p.
            final BigInteger x = new BigInteger(p.bitLength() - 1, TlsUtils.RNG);
            final BigInteger y = g.modPow(x, p);

            return new ClientKeyExchange(x, TlsUtils.createPublic(y, p, g));
        } else if (serverPuk instanceof final ECPublicKey ecPublicKey) {
            // The client key is made on the server's curve, as ECDHE needs both keys on the same
            // domain parameters.
            final var myEcPublicKey = new EcPublicKeyImpl(ecPublicKey);
            final var clientPrk = new EcPrivateKeyImpl(myEcPublicKey.getParams());

            return new ClientKeyExchange(clientPrk.getS(), clientPrk.getPublicKey());
        } else {
            throw new IllegalArgumentException("unsupported key type: " + serverPuk.getClass());
        }
    }

    @VisibleForTesting
    static byte[] encode(final PublicKey puk) {
        if (puk instanceof final DHPublicKey dhPublicKey) {
            // yc goes out with a two-octet length prefix, matching the parse rule in the private
            // constructor.
            final byte[] yOctet = AfiBigInteger.i2os(dhPublicKey.getY());
            return OctetString.vector2(yOctet);
        } else if (puk instanceof final ECPublicKey ecPublicKey) {
            final var ecPuk = new EcPublicKeyImpl(ecPublicKey);
            // Points are always written uncompressed with a one-octet prefix; compressed points
            // are only accepted when parsing.
            final byte[] yOctet = AfiElcUtils.p2osUncompressed(ecPuk.getW(), ecPuk.getParams());
            return OctetString.vector1(yOctet);
        } else {
            throw new IllegalArgumentException("unsupported public key type: " + puk.getClass());
        }
    }

    /**
     * @return {@code xc}.
     */
    @SuppressWarnings("java:S1452")
    BigInteger getXc() {
        return insXc;
    }

    /**
     * @return {@code yc} or {@code Qc}.
     */
    @VisibleForTesting
    byte[] getRaw() {
        return insRaw;
    }

    @VisibleForTesting
    boolean isElcPublicKey() {
        return insIsElcPublicKey;
    }

    /**
     * @param domainParameter the correct domain parameters
     * @return reconstructed elliptic curve cryptography ECC {@link EcPublicKeyImpl}
     * @throws NoSuchElementException if {@link #isElcPublicKey()} returns false
     */
    EcPublicKeyImpl getEcPublicKey(final AfiElcParameterSpec domainParameter) {
        if (!isElcPublicKey()) {
            throw new NoSuchElementException("wrong key type");
        } else {
            return new EcPublicKeyImpl(AfiElcUtils.os2p(getRaw(), domainParameter), domainParameter);
        }
    }

    /**
     * @return reconstructed {@code yc}
     * @throws NoSuchElementException if {@link #isElcPublicKey()} returns true
     */
    BigInteger getYc() {
        if (isElcPublicKey()) {
            throw new NoSuchElementException("wrong key type");
        } else {
            // Read as unsigned so that a leading octet of 0x80 or above does not give a negative
            // yc.
            return new BigInteger(1, getRaw());
        }
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        final BigInteger xc = getXc();
        // Zero marks an absent private key, as set by the constructors for received or public-only
        // data.
        final String privateKey = BigInteger.ZERO.equals(xc) ? "absent" : "'" + AfiBigInteger.toHex(xc) + "'";

        return String.format("ClientKeyExchange:%nPrivateKey     : %s%n%s: '%s'",
                privateKey, isElcPublicKey() ? "ECDHE-PublicKey" : "DHE-PublicKey  ",
                Hex.toHexDigits(insRaw));
    }

}
