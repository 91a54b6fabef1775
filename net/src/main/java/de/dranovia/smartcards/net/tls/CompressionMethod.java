package de.dranovia.smartcards.net.tls;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link CompressionMethod} is a block of {@link EafiCompressionMethods}.
 *
 */
@SuppressFBWarnings("EI_EXPOSE_REP")
@SuppressWarnings({"java:S1068", "java:S1948"})
public final class CompressionMethod
        implements OctetString {

    /**
     * An instance containing only {@link EafiCompressionMethods#NULL}.
     */
    public static final CompressionMethod NULL_COMPRESSION = new CompressionMethod(EafiCompressionMethods.NULL);

    /**
     * Default logger for all instances.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(CompressionMethod.class);

    /**
     * List of distinguished {@link EafiCompressionMethods}.
     */
    private final List<EafiCompressionMethods> insCompressionMethods;

    /**
     * Cache for hashCode.
     */
    private volatile int insHashCode;

    /**
     * Create an instance for provided compression methods (in order of definition).
     *
     * @param compressionMethods list of {@link EafiCompressionMethods}
     * @throws IllegalArgumentException if none given
     */
    public CompressionMethod(final EafiCompressionMethods... compressionMethods) {
        super();

        // An empty list would be written as a vector holding no method, so it is refused.
        if (0 == compressionMethods.length) {
            throw new IllegalArgumentException("no compression method given");
        } else {
            // LinkedHashSet drops duplicates and keeps the first occurrence order; e.g. (NULL,
            // NULL) gives one entry.
            final Set<EafiCompressionMethods> set = new LinkedHashSet<>(Arrays.asList(compressionMethods));

            insCompressionMethods = set.stream().toList();
        }
    }

    /**
     * Extract an octet block from {@link ByteBuffer} and construct new instance.
     *
     * @param buffer to be de-serialized
     * @throws NoSuchElementException   if the {@link ByteBuffer} is too short
     * @throws IllegalArgumentException block cannot be de-serialized
     */
    CompressionMethod(final ByteBuffer buffer) {
        super();

        // Reads a one-octet length followed by that many method codes, each mapped by
        // EafiCompressionMethods.getInstance.
        final List<OctetString> input = OctetString.read1(LOGGER, buffer,
                EafiCompressionMethods::getInstance);

        // Duplicates read from the wire are dropped, so length() may be smaller than the block
        // that was read.
        final Set<EafiCompressionMethods> set = input.stream().map(i -> (EafiCompressionMethods) i)
                .collect(Collectors.toCollection(LinkedHashSet::new));

        insCompressionMethods = set.stream().toList();

        /* NOP */
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(@CheckForNull final Object obj) {
        if (this == obj) {
            return true;
        } else if (null == obj) {
            return false;
        } else if (getClass() != obj.getClass()) {
            return false;
        } else {
            final CompressionMethod other = (CompressionMethod) obj;
            return getCompressionMethods().equals(other.getCompressionMethods());
        }
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Lazy cache; zero means not yet computed. A real hash of zero is just recomputed each
        // time, which is harmless since the list is immutable.
        int result = insHashCode;
        if (0 == result) {
            result = getCompressionMethods().hashCode();
            insHashCode = result;
        }

        return result;
    }

    /**
     * @see OctetString#length()
     */
    @Override
    public int length() {
        // One length octet plus one octet per method, e.g. two methods give 3.
        return 1 + getCompressionMethods().size();
    }

    /**
     * @see OctetString#toOctet(java.nio.ByteBuffer)
     */
    @Override
    public void toOctet(final ByteBuffer buffer) {
        OctetString.putVector1(buffer, getCompressionMethods());
    }

    /**
     * @return list of {@link EafiCompressionMethods} (in order of definition)
     */
    public List<EafiCompressionMethods> getCompressionMethods() {
        return insCompressionMethods;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return getCompressionMethods().toString();
    }
}
