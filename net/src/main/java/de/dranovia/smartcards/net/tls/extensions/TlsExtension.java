package de.dranovia.smartcards.net.tls.extensions;

import com.google.common.annotations.VisibleForTesting;

import de.dranovia.smartcards.net.tls.EafiHandshakeType;
import de.dranovia.smartcards.net.tls.OctetString;
import de.dranovia.smartcards.utils.AfiUtils;
import de.dranovia.smartcards.utils.Hex;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collection;

/** Representation of an extension to be used in {@code ClientHello}, {@code ServerHello}, {@code EncryptedExtensions} or {@code CertificateRequest}.
 */
@SuppressFBWarnings( "EI_EXPOSE_REP2")
public class TlsExtension implements OctetString {
    /** Creates an instance of this class.
     *
     * @param aType type of the extension
     * @param aData extension data
     */
    public TlsExtension( final EafiExtensionType aType, final byte[] aData ) {
        // Delegates with the numeric code of the enum, so an instance built from an enum and one
        // built from the same raw code compare equal.
        this( aType.getCode(), aData );
    }

    /** Creates an instance of this class.
     *
     * @param aType type of the extension (may be unknown)
     * @param aData extension data
     */
    public TlsExtension( final int aType, final byte[] aData ) {
        super();
        insType = aType;
        // The array is stored as given, not copied; changing it afterwards alters encoding and
        // equality, and the cached hash code is not refreshed.
        insData = aData;
    }

    /** Decodes an entire octet string containing an instance of this class.
     *
     * @param aHandshakeType type of handshake message
     * @param aOs entire octet string containing an instance of this class
     * @return decoded instance
     * @see #length()
     * @see #toOctet(ByteBuffer)
     */
    public static TlsExtension getInstance( final EafiHandshakeType aHandshakeType, final ByteBuffer aOs ) {
        // Reads a 2-byte type followed by a vector with a 2-byte length prefix, advancing the
        // buffer position past this extension only.
        final var code = OctetString.getUint16( aOs );
        final var data0 = OctetString.getVector2( aOs );
        // Every empty payload is replaced by the shared empty array, so all decoded zero-length
        // extensions refer to the same instance.
        final var data = 0 == data0.length ? AfiUtils.EMPTY_OS : data0;
        // The shared singleton is returned only for an empty payload; a non-empty payload with
        // this code falls through to a plain TlsExtension.
        if ( EafiExtensionType.ENCRYPT_THEN_MAC.getCode() == code && 0 == data.length ) {
            return EncryptThenMac.ENCRYPT_THEN_MAC;
        }
        if ( EafiExtensionType.EXTENDED_MASTER_SECRET.getCode() == code && 0 == data.length ) {
            return ExtendedMasterSecret.EXTENDED_MASTER_SECRET;
        }
        if ( EafiExtensionType.RENEGOTIATION_INFO.getCode() == code ) {
            // The renegotiation_info payload is kept whether or not it is empty.
            return new RenegotiationInfo( true, data );
        }
        if ( EafiExtensionType.SIGNATURE_ALGORITHMS.getCode() == code ) {
            return new SignatureAlgorithms( data );
        }
        if ( EafiExtensionType.SIGNATURE_ALGORITHMS_CERT.getCode() == code ) {
            return new SignatureAlgorithmsCert( data );
        }
        if ( EafiExtensionType.SUPPORTED_GROUPS.getCode() == code ) {
            return new SupportedGroups( data );
        }
        if ( EafiExtensionType.SUPPORTED_POINT_FORMATS.getCode() == code ) {
            return new SupportedPointFormats( data );
        }
        // The same code is parsed differently by message: a ClientHello carries a list of
        // versions, every other handshake type is parsed as the server form.
        if ( EafiExtensionType.SUPPORTED_VERSIONS.getCode() == code ) {
            return EafiHandshakeType.CLIENT_HELLO.equals( aHandshakeType ) ? new SupportedVersionsClient( data )
                    : new SupportedVersionsServer( data );
        }
        // Unknown codes, and known codes not handled above, are kept as raw type and data.
        return new TlsExtension( code, data );
    }

    /**
     * Determine if this instance is equal to the provided object.
     *
     * @param aObj object to be tested
     * @return If object is also an instance of this class and the types as well as the data are equal, {@code true} is returned. Otherwise, {@code false} is returned.
     */
    @Override
    public final boolean equals( @CheckForNull final Object aObj ) {
        if ( this == aObj ) {
            return true;
        }
        if ( null == aObj ) {
            return false;
        }
        // Exact class comparison: a subclass instance never equals a plain TlsExtension with the
        // same type and data, which keeps equals symmetric.
        if ( getClass() != aObj.getClass() ) {
            return false;
        }
        final var other = (TlsExtension) aObj;
        return getType() == other.getType() && Arrays.equals( insData, other.insData );
    }

    /** Returns a hash value of this instance.
     *
     * @return number calculated out of the elements of this instance
     */
    @Override
    public final int hashCode() {
        // The hash is computed lazily and cached; a computed value of 0 is indistinguishable from
        // "not yet computed" and is then recalculated on every call.
        var result = insHashCode;
        if ( 0 == result ) {
            final var hashCodeMultiplier = 31;
            result = getType();
            // Example: type 13 with empty data gives 31 * 13 + 1 = 404, because the hash of an
            // empty array is 1.
            result = hashCodeMultiplier * result + Arrays.hashCode( insData );
            insHashCode = result;
        }
        return result;
    }

    /** Length of entire octet string containing all given instances of this class.
     *
     * @param aExtensions collection of instances to be taken into account
     * @return length of entire octet string containing all given instances of this class
     * @see #toOctet(ByteBuffer)
     */
    public static int length( final Collection< TlsExtension > aExtensions ) {
        // An empty collection encodes to nothing, not even the 2-byte total length; otherwise 2 is
        // added for that length. Example: two extensions with 3 and 0 data bytes give 2 + 7 + 4 =
        // 13.
        return aExtensions.isEmpty() ? 0 : 2 + aExtensions.stream().mapToInt( TlsExtension::length ).sum();
    }

    /** Calculates the length of the octet string containing this instance.
     *
     * @return length of octet string containing this instance
     * @see #toOctet(ByteBuffer)
     */
    @Override
    public final int length() {
        // 2 bytes type, 2 bytes length prefix, then the data; example: 5 data bytes give 9.
        return 2 + 2 + insData.length;
    }

    /** Writes this instance into an Octet representation.
     *
     * @param aOs Octet representation to be filled with data of this instance
     */
    @Override
    public final void toOctet( final ByteBuffer aOs ) {
        OctetString.putUint16( aOs, getType() );
        OctetString.putVector2( aOs, insData );
    }

    /** Returns the data of this extension.
     *
     * @return data of this extension
     */
    @VisibleForTesting
    final byte[] getData() {
        return insData;
    }

    /** Returns the type of this extension.
     *
     * @return type of this extension
     */
    public final int getType() {
        return insType;
    }

    /**
     * Returns a {@code String}, containing the contents of this instance.
     *
     * @return string
     */
    @Override
    public String toString() {
        return String.format( "extension_type (%d): length = %d, extension_data = '%s'", getType(), insData.length, Hex.toHexDigits( insData ) );
    }

    /** Cached hash code of this instance. */
    private volatile int insHashCode;

    /** type of extension. */
    private final int insType;

    /** data of extension. */
    private final byte[] insData;

    /** Supremum for the length (in bytes) of an extension. */
    public static final int SUPREMUM_EXTENSION_LENGTH = 65535;
}
