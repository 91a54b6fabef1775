package de.dranovia.smartcards.net.pairing;

import com.google.common.annotations.VisibleForTesting;

import de.dranovia.smartcards.tlv.BerTlv;
import de.dranovia.smartcards.utils.Hex;

import edu.umd.cs.findbugs.annotations.Nullable;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PublicKey;
import java.util.NoSuchElementException;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of pairing blocks as a collection of files in a directory.
 *
 * Each file contains all public keys (Verification-Schlüssel der C.HCI)
 * associated to the same Pairing-Code.
 *
 * File format is textual
 * <ul>
 *  <li>line terminator is properly expressed by
 *      {@link de.dranovia.smartcards.utils.AfiUtils#LINE_SEPARATOR}
 *  <li>an empty line describes no keys
 *  <li>any other line contain one key
 *      <br>a) as hex digits
 *      <br>b) in BER-TLV format
 * </ul>
 */
public final class PairingBlocks {
    @Nullable
    private static Path claPath;

    /**
     * Indication that no shared secrets (Pairing-Codes) is available.
     */
    public static final String NO_SHARED_SECRET = "";

    /** Logger instantiated for this class. */
    private static final Logger LOGGER =
        LoggerFactory.getLogger(PairingBlocks.class);

    /**
     * Private constructor to prevent instantiation of this utility class.
     */
    private PairingBlocks() {}

    /**
     * @param pairingCode to check
     * @return whether a pairing block for given pairing code is present
     */
    public static boolean contains(String pairingCode) {
        // A block counts as present only if its file exists and its name is a valid 32-digit
        // secret.
        try {
            // if creation of block succeeds, the block exists
            String sharedSecret = Hex.extractHexDigits(pairingCode);
            new PairingBlock(getPath().resolve(sharedSecret));
            return true;
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * @param puk identifying the consumer
     * @return the shared secret associated with given PuK or
     *      {@link #NO_SHARED_SECRET} if no such shared secret exists
     */
    public static String getSharedSecret(PublicKey puk) {
        LOGGER.atTrace().log("search for PuK = {}",
            BerTlv.getInstance(puk.getEncoded()).toString(" "));
        LOGGER.atTrace().log("in directory = {}",
            getPath().toAbsolutePath().normalize());
        // traverse all *files* in pairing block directory
        try (Stream<Path> pathStream = Files.list(getPath())) {
            // Blocks are searched in directory order and the first match wins; a key found in
            // several blocks returns one of them.
            return pathStream
                .map(path -> {
                    try {
                        PairingBlock pb = new PairingBlock(path);
                        if (pb.contains(puk)) {
                            return pb.getSharedSecret();
                        }
                        return NO_SHARED_SECRET;
                    } catch (IOException | IllegalArgumentException e) {
                        // Unreadable or wrongly named files are treated like blocks without the
                        // key.
                        return NO_SHARED_SECRET;
                    }
                })
                .filter(sharedSecret -> !sharedSecret.isEmpty())
                .findAny()
                .orElseThrow();
        } catch (IOException | NoSuchElementException e) {
            // intentionally left empty, it is the same :-)
        }

        // Reached when the directory cannot be listed or no block holds the key.
        return NO_SHARED_SECRET;
    }

    /**
     * @param pairingCode to store
     * @param puk corresponding to given pairing code
     */
    public static void add(String pairingCode, PublicKey puk) {
        String cmpSharedSecret = Hex.extractHexDigits(pairingCode);
        if (32 != cmpSharedSecret.length()) {
            throw new IllegalArgumentException("invalid Shared Secret: \"" +
                pairingCode + "\"");
        }

        // check whether there is a pairing block with a previous
        // association to this puk existing
        Path path = getPath().resolve(cmpSharedSecret);
        // The whole directory is searched first, so a key ends up in at most one block.
        String sharedSecret = getSharedSecret(puk);
        if (sharedSecret.isEmpty()) {
            // fine, puk in not known yet

            try {
                // given pairing block for given pairing code already exists
                PairingBlock pb = new PairingBlock(path);
                pb.add(puk);
            } catch (IOException e) {
                // probably, the file does not exist, thus, create it
                // because it does not exist, there is no need to check
                // for equality
                try {
                    // The raw pairing code is passed on; that constructor extracts the same hex
                    // digits again.
                    new PairingBlock(pairingCode, puk);
                } catch (IOException ex) {
                    // Creation failing too is turned into an unchecked exception because this
                    // method declares no IOException.
                    throw new IllegalArgumentException("UNEXPECTED", ex);
                }
            }
        } else if (cmpSharedSecret.equals(sharedSecret)) {
            // previous association equals, nothing to do

        } else {
            // a previous association to the same puk exists but with
            // a different pairing code

            // step 1: unconditionally remove given puk from all pairing blocks
            remove(puk);

            // step 2: add puk to given pairing code (block)
            try {
                PairingBlock pb = new PairingBlock(path);
                pb.add(puk);
            } catch (IOException e) {
                // probably, the file does not exist, thus, create it
                // because it does not exist, there is no need to check
                // for equality
                try {
                    new PairingBlock(cmpSharedSecret, puk);
                } catch (IOException ex) {
                    throw new IllegalArgumentException("UNEXPECTED", ex);
                }
            }
        }
    }

    /**
     * @param puk to remove from all pairing blocks
     */
    @VisibleForTesting
    // package private
    static void remove(PublicKey puk) {
        // traverse all paths below pairing block directory
        try (Stream<Path> stream = Files.walk(getPath())) {
            // Files.walk also yields the directory itself and nested paths; any path that is not a
            // valid block file is skipped.
            stream.forEach(path -> {
                try {
                    PairingBlock pb = new PairingBlock(path);
                    pb.remove(puk);
                } catch (IOException | IllegalArgumentException e) {
                    // intentionally left empty, it is the same :-)
                }
            });
        } catch (IOException | NoSuchElementException e) {
            // Also reached when no path is set, because getPath throws NoSuchElementException.
            LOGGER.atError().log("UNEXPECTED", e);
        }
    }

    /**
     * @return path to pairing blocks, throws exception if path is not
     *      explicitly set
     */
    public static Path getPath() {
        // Callers must call setPath first; there is no default directory.
        if (null == claPath) {
            throw new NoSuchElementException("path to folder with " +
                "pairing blocks not (yet) set");
        }
        return claPath;
    }

    /**
     * @param path to folder with pairing blocks
     */
    public static void setPath(Path path) {
        // Not synchronized; the path is shared by all callers in this class loader.
        claPath = path;
    }
}
