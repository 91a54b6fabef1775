package de.dranovia.smartcards.sicct.tlv;

import de.dranovia.smartcards.tlv.ConstructedBerTlv;
import de.dranovia.smartcards.tlv.PrimitiveBerTlv;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Service packet consisting of a protocol version, an IPv4 address and a port number.
 */
public class ServicePacket {
    /** Tag of the protocol version field. */
    public static final int TAG_PROTOCOL_VERSION = 0x80;

    /** Tag of the IPv4 address field. */
    public static final int TAG_IP_ADDRESS = 0x81;

    /** Tag of the TCP and/or UDP port number field. */
    public static final int TAG_PORT = 0x82;

    /**
     * Zero in this field means the hash code has not been cached; ServicePacket.hashCode() itself
     * recomputes on every call and never reads it.
     */
    volatile int insHashCode;

    /** Unmodifiable protocol version field. */
    final private List<Integer> insProtocolVersion;

    /** IPv4 address. */
    final private Inet4Address insIpv4;

    /** TCP and/or UDP port number. */
    final private int insPort;

    /**
     * Create an object of {@link ServicePacket}.
     *
     * @param protocolVersion a list of integers, separated by a dot
     * @param ipv4 the IP (version 4) address as an {@link Inet4Address} object
     * @param port the number of TCP and/or port number, e.g. {@code 4742}
     */
    ServicePacket(final List<Integer> protocolVersion, final Inet4Address ipv4, final int port) {
        super();
        // The list is wrapped, not copied, so later changes the caller makes to protocolVersion
        // show through this object.
        insProtocolVersion = Collections.unmodifiableList(protocolVersion);
        insIpv4 = ipv4;
        // Only the low 16 bits are kept, so 0x11286 becomes 0x1286 (4742) and -1 becomes 65535.
        insPort = port & 0xFFFF;
    } // ServicePacket()

    /**
     * Create an object of {@link ServicePacket} from a constructed TLV containing the protocol version, the IPv4 address and the port.
     *
     * @param servicePacket a constructed TLV with primitive fields for protocol version, IPv4 address and port
     * @throws IllegalArgumentException if the IPv4 address field does not contain a valid IPv4 address
     * @throws java.util.NoSuchElementException if one of the fields is missing
     */
    ServicePacket(final ConstructedBerTlv servicePacket) {
        super();

        // 1: put all octets of the protocol version field into a list of integers
        final byte[] octetProtocolVersion = servicePacket.getPrimitive(TAG_PROTOCOL_VERSION).orElseThrow().getValueField();
        // Each octet is unsigned, so 0xFF becomes 255 rather than -1; an empty value field gives
        // an empty version list.
        final List<Integer> listProtocolVersion = new ArrayList<>();
        for (final byte b : octetProtocolVersion) {
            listProtocolVersion.add(b & 0x0FF);
        }
        insProtocolVersion = Collections.unmodifiableList(listProtocolVersion);

        // 2: IPv4 and port
        Inet4Address ipAddress;
        try {
            // getByAddress throws UnknownHostException for any length other than 4 or 16 octets; a
            // 16-octet value yields an Inet6Address, and the cast then fails with
            // ClassCastException.
            ipAddress = (Inet4Address) InetAddress.getByAddress(servicePacket.getPrimitive(TAG_IP_ADDRESS).orElseThrow().getValueField());
        } catch (final ClassCastException | UnknownHostException e) {
            throw new IllegalArgumentException("UNEXPECTED", e);
        }
        insIpv4 = ipAddress;
        // The value field is read as an unsigned big-endian number of any length and cut to its
        // low 16 bits; octets 12 86 give 4742, and an empty field gives 0.
        insPort = new BigInteger(1, servicePacket.getPrimitive(TAG_PORT).orElseThrow().getValueField()).intValue() & 0xFFFF;
    } // ServicePacket()

    /**
     * {@inheritDoc}
     *
     * <p>
     * Compares all fields of two objects of {@link ServicePacket}.
     */
    @Override
    public boolean equals(@CheckForNull final Object obj) {
        if (this == obj)
            return true;
        if (null == obj)
            return false;
        if (getClass() != obj.getClass())
            return false;

        final ServicePacket other = (ServicePacket) obj;
        // Port is compared first because it is the cheapest check; all three fields must match, as
        // hashCode() also uses all three.
        return (getPort() == other.getPort()) //
                && getProtocolVersion().equals(other.getProtocolVersion()) //
                && getIpv4().equals(other.getIpv4());
    } // equals()

    /**
     * {@inheritDoc}
     *
     * <p>
     * The hash code is calculated from port, protocol version and IPv4 address.
     */
    @Override
    public int hashCode() {
        final int hashCodeMultiplier = 31;
        int result = getPort();
        result = (hashCodeMultiplier * result) + (getProtocolVersion().hashCode());
        result = (hashCodeMultiplier * result) + new BigInteger(getIpv4().getAddress()).intValue();
        return result;
    } // hashCode()

    @Override
    public String toString() {
        // The version joins with dots, so [1, 2, 3] prints as "1.2.3"; each field goes on its own
        // line.
        return String.format("Protocol version: %s%nIPv4 address    : %s%nTCP/IP port     : %d",
                getProtocolVersion().stream().map(Object::toString).collect(Collectors.joining(".")), getIpv4().getHostAddress(),
                getPort());
    } // toString()

    /**
     * Returns the unmodifiable protocol version field.
     *
     * @return the unmodifiable protocol version field
     * @see #insProtocolVersion
     */
    public List<Integer> getProtocolVersion() {
        return insProtocolVersion;
    } // getProtocolVersion()

    /**
     * Returns the IPv4 address.
     *
     * @return the IPv4 address
     * @see #insIpv4
     */
    public Inet4Address getIpv4() {
        return insIpv4;
    } // getIpv4()

    /**
     * Returns the port number.
     *
     * @return the port number
     * @see #insPort
     */
    public int getPort() {
        return insPort;
    } // getPort()

    @Override
    @Deprecated(forRemoval = true)
    @SuppressWarnings({ "checkstyle:DesignForExtension", "deprecation" })
    protected final void finalize() {
        // empty
    } // finalize()
} // class ServicePacket
