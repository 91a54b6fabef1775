package de.dranovia.smartcards.net.udp;

import de.dranovia.smartcards.tlv.ConstructedBerTlv;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.net.InetSocketAddress;

/** Container of UDP messages received asynchronously.
 * <ul>
 *     <li>The payload is a constructed TLV-structure.</li>
 *     <li>The address is the address where this message can be responded to.</li>
 * </ul>
 */
public final class UdpMessage {
    /** Creates an instance of this class.
     *
     * @param aMessage constructed TLV-structure
     * @param aAddress address of client to which a response has to be sent
     */
    public UdpMessage( final ConstructedBerTlv aMessage, final InetSocketAddress aAddress ) {
        // Both references are stored as given; equality and hash code depend on the TLV and the
        // address not being changed later.
        super();
        insMessage = aMessage;
        insAddress = aAddress;
    }

    /**
     * Determine if this instance is equal to the provided object.
     *
     * @param aObj object to be tested
     * @return If object is also an instance of this class and a UDP packet received from the same location with the same
     *          payload content, {@code true} is returned. Otherwise, {@code false} is returned.
     */
    @Override
    public boolean equals( @CheckForNull final Object aObj ) {
        if ( this == aObj ) {
            return true;
        }
        if ( null == aObj ) {
            return false;
        }
        if ( getClass() != aObj.getClass() ) {
            return false;
        }
        final var other = (UdpMessage) aObj;
        // Two datagrams with equal payload from the same host and port are equal even if they
        // arrived at different times.
        return getMessage().equals( other.getMessage() ) && getAddress().equals( other.getAddress() );
    }

    /** Returns a hash value of this instance.
     *
     * @return number calculated out of the payload and the address of this instance
     */
    @Override
    public int hashCode() {
        // Lazily cached; a result of 0 is recomputed on every call because 0 marks "not yet
        // computed".
        var result = insHashCode;
        if ( 0 == result ) {
            final var hashCodeMultiplier = 31;
            result = getMessage().hashCode();
            result = hashCodeMultiplier * result + getAddress().hashCode();
            insHashCode = result;
        }
        return result;
    }

    /** Returns the TLV-based payload of this instance.
     *
     * @return TLV-based payload of this instance
     */
    public ConstructedBerTlv getMessage() {
        return insMessage;
    }

    /** Returns the address where to send a response.
     *
     * @return address where to send a response
     */
    public InetSocketAddress getAddress() {
        return insAddress;
    }

    /**
     * Returns a {@code String}, containing the contents of this instance.
     * @return string
     */
    @Override
    public String toString() {
        return String.format( "address=%s, message=%s", getAddress(), getMessage().toString( " " ) );
    }

    /** Cached hash code of this instance. */
    private volatile int insHashCode;

    /** TLV-based payload of UDP message. */
    private final ConstructedBerTlv insMessage;

    /** Address where to send a response. */
    private final InetSocketAddress insAddress;
}
