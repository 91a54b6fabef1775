package de.dranovia.smartcards.net.udp;

import com.google.common.annotations.VisibleForTesting;

import de.dranovia.smartcards.net.utils.NetUtils;
import de.dranovia.smartcards.sicct.tlv.ServiceDescriptionPacket;
import de.dranovia.smartcards.sicct.tlv.ServiceDiscoveryPacket;
import de.dranovia.smartcards.tlv.BerTlv;
import de.dranovia.smartcards.tlv.ConstructedBerTlv;
import de.dranovia.smartcards.tlv.DerBoolean;
import de.dranovia.smartcards.tlv.DerEndOfContent;
import de.dranovia.smartcards.tlv.DerInteger;
import de.dranovia.smartcards.tlv.DerOctetString;
import de.dranovia.smartcards.tlv.DerUtf8String;
import de.dranovia.smartcards.utils.AfiUtils;
import de.dranovia.smartcards.utils.Hex;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Asynchronously receiving proxy for UDP server "FD".
 * @see DatagramSocket#receive(DatagramPacket)
 */
@SuppressFBWarnings( "EI_EXPOSE_REP")
public final class UdpProxy implements AutoCloseable {
    /**
     *  Creates an instance of this class.
     *
     * @param aPostfix postfix of the name of the logger
     * @param aReceiverPort UDP port: Any message received from this port will be passed to the queue.
     * @throws SocketException if a UDP socket cannot be created for some reason
     */
    public UdpProxy( final String aPostfix, final int aReceiverPort ) throws SocketException {
        super();
        // The postfix separates log output of several proxies in the same JVM.
        insLogger = LoggerFactory.getLogger( UdpProxy.class + "." + aPostfix );
        insDatagramSocket = new DatagramSocket( aReceiverPort );
        // The receiver thread starts from the constructor, after the socket is assigned, because
        // its loop reads the socket immediately.
        insUdpReceiver.start();
    }

    /** Closes the receiving socket. */
    @Override
    public void close() {
        // Locking on the socket makes concurrent close calls run one after the other, so the join
        // and the "already closed" warning happen only once.
        synchronized ( insDatagramSocket ) {
            if ( isActive() ) {
                getLogger().atTrace().log( "closing" );
                // The flag is cleared before the socket is closed, so the receiver thread reads
                // the resulting SocketException as a normal close rather than an error.
                insIsActive = false;
                getDatagramSocket().close();
                try {
                    // Waits until the receiver thread has left its loop, so no message is queued
                    // after close returns.
                    getUdpReceiver().join();
                } catch ( final InterruptedException e ) {
                    getLogger().atError().log( "UNEXPECTED", e );
                    Thread.currentThread().interrupt();
                }
                getLogger().atTrace().log( "closed" );
            } else {
                getLogger().atWarn().log( "already closed" );
            }
        }
    }

    /** Receives the content of a received UDP packet.
     *
     * @return the message contained in a packet received by the server
     * @throws NoSuchElementException if an interruption occurred while waiting on the queue
     */
    public UdpMessage receive() {
        try {
            // Blocks without limit until a message arrives; after close, nothing more is added, so
            // a call on an empty queue then never returns.
            return getQueue().take();
        } catch ( final InterruptedException e ) {
            getLogger().atError().log( "UNEXPECTED", e );
            Thread.currentThread().interrupt();
            throw new NoSuchElementException( "UNEXPECTED", e );
        }
    }

    /** Receives and returns most recent FIFO-message.
     *
     * @param aExpectedTag tag of TLV to be returned
     * @return 1st message with first tag, silently ignore unexpected tags
     */
    public UdpMessage receive( final long aExpectedTag ) {
        // Messages with other tags are taken off the queue and discarded, so they are lost to any
        // later receive call.
        do {
            final var result = receive();
            if ( result.getMessage().getTag() == aExpectedTag ) {
                getLogger().atTrace().log( "expected message    = '{}'", result );
                return result;
            }
            logIgnoredUdpMessage( result );
        } while ( true );
    }

    /** Receives and returns most recent FIFO-message from client, silently ignore messages from server.
     *
     * @return 1st message with tag from client
     */
    public UdpMessage receiveFromClient() {
        do {
            final var result = receive();
            // Bit 0 of the tag separates directions: an even tag (request) comes from a client and
            // an odd tag (response) from a server, e.g. 0xE0 compared with 0xE1.
            if ( 0 == ( result.getMessage().getTag() & 1L ) ) {
                getLogger().atTrace().log( "message from client = '{}'", result );
                return result;
            }
            logIgnoredUdpMessage( result );
        } while ( true );
    }

    /** Receives and returns most recent FIFO-message of server, silently ignore messages from client.
     *
     * @return message from server
     */
    public ConstructedBerTlv receiveFromServer() {
        do {
            final var result = receive();
            if ( 0 != ( result.getMessage().getTag() & 1L ) ) {
                getLogger().atTrace().log( "message from server = '{}'", result );
                return result.getMessage();
            }
            logIgnoredUdpMessage( result );
        } while ( true );
    }

    private void logIgnoredUdpMessage( final UdpMessage aUdpMessage ) {
        getLogger().atTrace().log( "ignoring UdpMessage = '{}'", aUdpMessage );
    }

    /** Send a data request for testing the simulated server.
     *
     * @param aData data to be sent to server.
     * @param aAddress UDP address of server
     * @throws IOException if sending does not work for some reason
     */
    public void requestData( final byte[] aData, final InetSocketAddress aAddress ) throws IOException {
        send( (ConstructedBerTlv) BerTlv.getInstance( TAG_SEND_DATA, new DerOctetString( aData ).getEncoded() ), aAddress );
    }

    /** Send a broadcast IP request to all local hosts.
     *
     * @param aBroadcastAddress local network to be scanned
     * @return IPv4-address of server that responds first
     * @throws IOException if sending does not work for some reason
     */
    public InetSocketAddress requestIp( final Inet4Address aBroadcastAddress ) throws IOException {
        final var broadcastIp = NetUtils.getBroadcastAddress( aBroadcastAddress );
        // Sent to port 4742 on the broadcast address of the given network; the first IP response
        // queued wins, whichever server sent it.
        send( (ConstructedBerTlv) BerTlv.getInstance( TAG_IP_REQUEST, AfiUtils.EMPTY_OS ), new InetSocketAddress( broadcastIp, NetUtils.SICCT_PORT ) );
        final var message = receive( TAG_IP_RESPONSE );
        final var template = message.getMessage().getTemplate();
        // The response template is expected to hold the IP address octets first and the port
        // second; a different layout raises a ClassCastException or IndexOutOfBoundsException
        // here.
        final var serverIp = InetAddress.getByAddress( ( (DerOctetString) template.get( 0 ) ).getDecoded() );
        // intValueExact throws ArithmeticException if the port does not fit into an int.
        final var serverPort = ( (DerInteger) template.get( 1 ) ).getDecoded().intValueExact();
        return new InetSocketAddress( serverIp, serverPort );
    }

    /** Send an inquiry via UDP and asks FD server for the corresponding UDP port.
     *
     * @param aSocket contains TCP Socket IP-address-port of client
     * @return UDP address of server
     * @throws IOException if sending does not work for some reason
     */
    public InetSocketAddress requestPort( final Socket aSocket ) throws IOException {
        // The local address and port of the TCP connection let the server identify which client is
        // asking.
        send( (ConstructedBerTlv) BerTlv.getInstance( TAG_PORT_REQUEST, List.of( new DerOctetString( aSocket.getLocalAddress().getAddress() ),
                new DerInteger( BigInteger.valueOf( aSocket.getLocalPort() ) ) ) ),
                new InetSocketAddress( aSocket.getInetAddress(), NetUtils.SICCT_PORT ) );
        final var template = receive( TAG_PORT_RESPONSE ).getMessage().getTemplate();
        final var serverPort = ( (DerInteger) template.getFirst() ).getDecoded().intValueExact();
        return new InetSocketAddress( aSocket.getInetAddress(), serverPort );
    }

    /** Send inquiry "Is server of specified name known by the FD?".
     *
     * @param aServerClass name of server to be checked
     * @param aAddress address of server
     * @return <ul>
     *     <li>{@code true} if server is known and available</li>
     *     <li>{@code false} otherwise</li>
     * </ul>
     * @throws IOException if sending does not work for some reason
     */
    public boolean requestServer( final Class< ? > aServerClass, final InetSocketAddress aAddress ) throws IOException {
        send( (ConstructedBerTlv) BerTlv.getInstance( TAG_SERVER_CLASS_NAME_REQUEST,
                new DerUtf8String( aServerClass.getCanonicalName() ).getEncoded() ), aAddress );
        final var template = receive( TAG_SERVER_CLASS_NAME_RESPONSE ).getMessage().getTemplate();
        final var result = (DerBoolean) template.getFirst();
        return result.getDecoded();
    }

    /** Send a broadcast service discovery request to all local hosts.
     *
     * @param aBroadcastAddress local network to be scanned
     * @return service description packet of the server that responds first
     * @throws IOException if sending does not work for some reason
     */
    public ServiceDescriptionPacket requestServiceDescriptionPacket( final Inet4Address aBroadcastAddress ) throws IOException {
        final var broadcastIp = NetUtils.getBroadcastAddress( aBroadcastAddress );
        // The local UDP port tells the responder where to send the description packet.
        final var req = new ServiceDiscoveryPacket( List.of( 1, 0x14 ), aBroadcastAddress, getDatagramSocket().getLocalPort() );
        send( req.toTlv(), new InetSocketAddress( broadcastIp, NetUtils.SICCT_PORT ) );
        // Waits for the first message with tag 0xA1; other messages received before it are
        // dropped.
        final var message = receive( ServiceDescriptionPacket.TAG_SERVICE_DESCRIPTION_PACKET );
        return new ServiceDescriptionPacket( message.getMessage() );
    }

    /** Stops the server FD at specified IP address. The TCP socket of this server may remain open.
     *
     * @param aInetAddress IPv4-address where to send the shutdown request
     * @param aUdpPort UDP port of server to be stopped
     * @throws IOException if sending does not work for some reason
     */
    public void requestShutdown( final InetAddress aInetAddress, final int aUdpPort ) throws IOException {
        send( (ConstructedBerTlv) BerTlv.getInstance( TAG_SHUTDOWN_REQUEST, AfiUtils.EMPTY_OS ), new InetSocketAddress( aInetAddress, aUdpPort ) );
        // Blocks until the shutdown response is queued; if the server never replies, this never
        // returns.
        receive( TAG_SHUTDOWN_RESPONSE );
    }

    /** Sends the provided message to a server, e.g. the FD server.
     *
     * @param aMessage message to be sent, may be a request or a response
     * @param aAddress address to where send the message
     * @throws IOException if sending does not work for some reason
     */
    public void send( final ConstructedBerTlv aMessage, final InetSocketAddress aAddress ) throws IOException {
        getLogger().atTrace().log( "sending to {}: '{}'", aAddress, aMessage.toString( " " ) );
        final var data = aMessage.getEncoded();
        getDatagramSocket().send( new DatagramPacket( data, data.length, aAddress ) );
    }

    /**
    * @return datagram socket
    */
    public DatagramSocket getDatagramSocket() {
        return insDatagramSocket;
    }

    /** Returns logger.
     *
     * @return logger
     */
    private Logger getLogger() {
        return insLogger;
    }

    /**
     * @return queue of messages received asynchronously
     */
    @VisibleForTesting
    BlockingQueue< UdpMessage > getQueue() {
        return insQueue;
    }

    /** Returns the thread that asynchronously receives all datagrams.
     *
     * @return thread that asynchronously receives all datagrams
     */
    private Thread getUdpReceiver() {
        return insUdpReceiver;
    }

    /** Returns {@code true}, as long as the receive-state is active.
     *
     * @return return {@code true}, as long as the receive-state is active.
     */
    @VisibleForTesting
    boolean isActive() {
        return insIsActive;
    }

    //
    // private
    //

    /** Set to {@code false} when socket is closed. */
    private volatile boolean insIsActive = true;

    /** Logger: postfix part is provided as ctor parameter. */
    private final Logger insLogger;

    /** Socket for incoming requests and outgoing responses. */
    private final DatagramSocket insDatagramSocket;

    /** Queue of messages received asynchronously. */
    private final BlockingQueue< UdpMessage > insQueue = new LinkedBlockingQueue<>();

    /** The thread that asynchronously receives all datagrams. */
    private final Thread insUdpReceiver = new Thread( () -> {
        getLogger().atDebug().log( "start receiving UDP packets" );
        // 64 KiB holds any UDP payload, so datagrams are never truncated.
        final var buffer = new byte[65536]; // length == 64 kiB
        final var packet = new DatagramPacket( buffer, buffer.length );
        var data = AfiUtils.EMPTY_OS;
        BerTlv message = DerEndOfContent.EOC; // initial value, replaced by each decoded message
        ConstructedBerTlv tlvStructure;
        try {
            do {
                try {
                    // Once close is called, this call throws SocketException, which ends the loop
                    // below.
                    getDatagramSocket().receive( packet ); // blocks until packet is received
                    // Copies only the received bytes, because the buffer is reused for every
                    // packet and the packet length shrinks to each datagram's size.
                    data = Arrays.copyOfRange( packet.getData(), packet.getOffset(), packet.getLength() );
                    var remoteAddress = (InetSocketAddress) packet.getSocketAddress();
                    getLogger().atTrace().log( "packet.remoteAddress = {}", remoteAddress );
                    message = BerTlv.getInstance( data ); // may raise IllegalArgumentException
                    // Primitive TLVs are rejected here and only logged, because queued messages
                    // must have a template.
                    tlvStructure = (ConstructedBerTlv) message; // may raise ClassCastException
                    getLogger().atDebug().log( "message = '{}'", tlvStructure.toString( " " ) );
                    getQueue().add( new UdpMessage( tlvStructure, remoteAddress ) );
                } catch ( final ClassCastException e ) { // ignore
                    // message holds the TLV just decoded, because the cast fails only after the
                    // assignment above.
                    getLogger().atTrace().log( "ignore '{}'", message.toString( " " ) );
                } catch ( final IllegalArgumentException e ) { // ignore
                    // data holds the bytes of the datagram that failed to parse.
                    getLogger().atTrace().log( "ignore '{}'", Hex.toHexDigits( data ) );
                } catch ( final SocketException e ) {
                    // A SocketException while still active means an unexpected failure; either way
                    // the loop ends and no later datagram is received.
                    if ( isActive() ) {
                        getLogger().atError().log( "UNEXPECTED", e );
                        break;
                    }
                    getLogger().atTrace().log( "receive()-method interrupted by close()" );
                    break;
                }
            } while ( true );
        } catch ( final IOException e ) {
            // Any other IOException from receive also ends the thread, leaving callers of receive
            // waiting on the queue.
            getLogger().atError().log( "UNEXPECTED", e );
        }
        getLogger().atDebug().log( "stop receiving UDP packets" );
    });

    /** Tag of an IP request. */
    public static final int TAG_IP_REQUEST = 0b1110_0000;
    /** Tag of an IP response. */
    public static final int TAG_IP_RESPONSE = 0b1110_0001;
    /** Tag of a port request. */
    public static final int TAG_PORT_REQUEST = 0b1110_0010;
    /** Tag of a port response. */
    public static final int TAG_PORT_RESPONSE = 0b1110_0011;
    /** Tag of a server class name request. */
    public static final int TAG_SERVER_CLASS_NAME_REQUEST = 0b1110_0100;
    /** Tag of a server class name response. */
    public static final int TAG_SERVER_CLASS_NAME_RESPONSE = 0b1110_0101;
    /** Tag of a receive request. */
    public static final int TAG_RECEIVE_REQUEST = 0b1110_0110;
    /** Tag of a receive response. */
    public static final int TAG_RECEIVE_RESPONSE = 0b1110_0111;
    /** Tag of a send request. */
    public static final int TAG_SEND_REQUEST = 0b1110_1000;
    /** Tag of a send response. */
    public static final int TAG_SEND_RESPONSE = 0b1110_1001;
    /** Tag of send data. */
    public static final int TAG_SEND_DATA = 0b1110_1010;
    /** Tag of a shutdown request. */
    public static final int TAG_SHUTDOWN_REQUEST = 0b1111_1100;
    /** Tag of a shutdown response. */
    public static final int TAG_SHUTDOWN_RESPONSE = 0b1111_1101;
}
