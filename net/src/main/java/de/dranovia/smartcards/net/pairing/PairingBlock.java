package de.dranovia.smartcards.net.pairing;

import com.google.common.annotations.VisibleForTesting;

import de.dranovia.smartcards.crypto.EafiElcPukFormat;
import de.dranovia.smartcards.crypto.EafiRsaPukFormat;
import de.dranovia.smartcards.crypto.EcPublicKeyImpl;
import de.dranovia.smartcards.crypto.RsaPublicKeyImpl;
import de.dranovia.smartcards.tlv.BerTlv;
import de.dranovia.smartcards.tlv.ConstructedBerTlv;
import de.dranovia.smartcards.utils.AfiUtils;
import de.dranovia.smartcards.utils.Hex;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Implementation of a pairing block.
 */
final class PairingBlock {
    @VisibleForTesting
    static final EafiElcPukFormat FORMAT_ELC = EafiElcPukFormat.ISOIEC7816;

    @VisibleForTesting
    static final EafiRsaPukFormat FORMAT_RSA = EafiRsaPukFormat.PKCS1;

    private final Path insPath;

    private final String insSharedSecret; /* aka. Pairing-Code */

    private final Set<PublicKey> insPublicKeySet = new HashSet<>();

    /**
     * @param path to file representing the pairing block
     * @throws FileNotFoundException if given path does not represent an existing file
     * @throws IOException if something still goes wrong
     */
    PairingBlock(Path path) throws IOException {
        // Only regular files qualify; a directory or a missing path ends here before the name is
        // checked.
        if (!Files.isRegularFile(path)) {
            throw new FileNotFoundException("" + path);
        }

        String name = "" + path.getFileName();
        String sharedSecret = Hex.extractHexDigits(name);
        // The file name must consist of exactly 32 hex digits and nothing else; any other
        // character makes the extracted digits differ from the name.
        if (!name.equals(sharedSecret) || 32 != sharedSecret.length()) {
            throw new IllegalArgumentException("invalid Shared Secret: \"" +
                sharedSecret + "\"");
        }

        // store name now
        insPath = path;
        insSharedSecret = sharedSecret;

        // import all keys from existing file
        Files.readAllLines(getPath(), StandardCharsets.UTF_8)
            .forEach(line -> {
                // Each line is parsed on its own, so one malformed line is skipped without losing
                // the keys on other lines.
                try {
                    byte[] octet = Hex.toByteArray(line);
                    // A line whose outermost TLV is primitive fails this cast and is skipped like
                    // any other unparseable line.
                    ConstructedBerTlv tlv =
                        (ConstructedBerTlv) BerTlv.getInstance(octet);
                    PublicKey puk;
                    // tag '7F49' indicates an ELC key, anything else is treated as RSA
                    if (0x7f49L == tlv.getTag()) {
                        puk = new EcPublicKeyImpl(tlv, FORMAT_ELC);
                    } else {
                        puk = new RsaPublicKeyImpl(tlv, FORMAT_RSA);
                    }
                    // Keys are held as the library's key types, so equality in the set depends on
                    // those types' equals and hashCode.
                    getPublicKeySet().add(puk);
                } catch (ClassCastException | IllegalArgumentException e) {
                    // intentionally left empty, just ignore unparseable line
                }
            });
    }

    /**
     * @param sharedSecret to be used
     * @param puk corresponding to the shared secret
     * @throws IOException if something goes wrong
     */
    PairingBlock(String sharedSecret, PublicKey puk) throws IOException {
        String cmpSharedSecret = Hex.extractHexDigits(sharedSecret);
        if (32 != cmpSharedSecret.length()) {
            throw new IllegalArgumentException("invalid Shared Secret: \"" +
                sharedSecret + "\"");
        }

        // store name now
        insSharedSecret = cmpSharedSecret;
        // A new block always lives in the configured pairing directory, named by the normalized
        // hex digits, never by the raw input.
        insPath = PairingBlocks.getPath().resolve(cmpSharedSecret);

        // add given PuK and store everything
        add(puk);
    }

    /**
     * @param puk to be added to the file
     * @return {@code true} if line has been added, {@code false} if already
     *      contained
     * @throws IOException if something goes wrong
     */
    boolean add(PublicKey puk) throws IOException {
        // Only RSA and EC keys can be written back by the encoding step; rejecting others here
        // keeps the file readable.
        if (!(puk instanceof RSAPublicKey) && !(puk instanceof ECPublicKey)) {
            throw new IllegalArgumentException("unsupported key type");
        }

        // The file is rewritten only when the set changes, so adding a duplicate key causes no
        // write. The argument is wrapped as in contains, so that it matches a key loaded from the
        // file.
        boolean result = getPublicKeySet().add(puk instanceof RSAPublicKey rsaPuk
            ? new RsaPublicKeyImpl(rsaPuk)
            : new EcPublicKeyImpl((ECPublicKey) puk));
        if (result) {
            store();
        }
        return result;
    }

    /**
     * @param puk to check
     * @return {@code true} if public key is contained in pairing block
     */
    boolean contains(PublicKey puk) {
        // Wrapping the argument in the same key type used when loading lets set equality match
        // keys parsed from the file.
        if (puk instanceof RSAPublicKey) {
            return getPublicKeySet().contains(
                new RsaPublicKeyImpl((RSAPublicKey) puk));
        }
        if (puk instanceof ECPublicKey) {
            return getPublicKeySet().contains(
                new EcPublicKeyImpl((ECPublicKey) puk));
        }
        // Keys that are neither RSA nor EC can never be stored, so they are never contained.
        return false;
    }

    /**
     * @param puk to be removed from pairing block and underlying file
     * @return {@code true} if puk has been removed
     * @throws IOException if something goes wrong
     */
    boolean remove(PublicKey puk) throws IOException {
        // The argument is wrapped as in contains, so that it matches the stored key object.
        boolean result = getPublicKeySet().remove(puk instanceof RSAPublicKey rsaPuk
            ? new RsaPublicKeyImpl(rsaPuk)
            : puk instanceof ECPublicKey ecPuk ? new EcPublicKeyImpl(ecPuk) : puk);
        if (result) {
            store();
        }
        return result;
    }

    /**
     * @return pathname to file that keeps the pairing block
     */
    Path getPath() {
        return insPath;
    }

    /**
     * @return {@link PublicKey}-objects collected so far
     */
    @VisibleForTesting
    Set<PublicKey> getPublicKeySet() {
        return insPublicKeySet;
    }

    /**
     * @return the shared secret that identifies this pairing block
     */
    String getSharedSecret() {
        return insSharedSecret;
    }

    //
    //  auxiliary methods
    //

    /**
     * @throws IOException if something goes wrong
     */
    private void store() throws IOException {
        // The whole file is replaced by the current set; an empty set writes an empty file, which
        // still names a block.
        Files.writeString(getPath(), keys2String(), StandardCharsets.UTF_8);
    }

    /**
     * @return string representing all keys
     */
    @VisibleForTesting
    // package private
    String keys2String() {
        return keys2String(getPublicKeySet());
    }

    /**
     * @param keys collection of keys
     * @return string representing keys
     */
    @VisibleForTesting
    static String keys2String(Collection<PublicKey> keys) {
        // Lines are sorted, so the same set of keys always produces identical file content
        // regardless of set order.
        return keys
            .stream()
            .map(puk -> {
                BerTlv tlv;
                // Any key that is not RSA is cast to EC, so callers must pass only those two
                // types.
                if (puk instanceof RSAPublicKey) {
                    tlv = new RsaPublicKeyImpl((RSAPublicKey) puk)
                        .getEncoded(FORMAT_RSA);
                } else {
                    tlv = new EcPublicKeyImpl((ECPublicKey) puk)
                        .getEncoded(FORMAT_ELC);
                }
                return tlv.toString(" ");
            })
            .sorted()
            .collect(Collectors.joining(AfiUtils.LINE_SEPARATOR));
    }
}
