package de.dranovia.smartcards.net.tls;

import com.google.common.annotations.VisibleForTesting;

import de.dranovia.smartcards.crypto.AfiElcParameterSpec;
import de.dranovia.smartcards.crypto.AfiElcUtils;
import de.dranovia.smartcards.crypto.EcPrivateKeyImpl;
import de.dranovia.smartcards.crypto.EcPublicKeyImpl;
import de.dranovia.smartcards.crypto.RsaPublicKeyImpl;
import de.dranovia.smartcards.net.idp.EafiSignatureScheme;
import de.dranovia.smartcards.net.idp.MyIdentity;
import de.dranovia.smartcards.net.idp.MyRsaIdentity;
import de.dranovia.smartcards.net.tcp.Peer;
import de.dranovia.smartcards.net.tls.extensions.EafiSupportedGroups;
import de.dranovia.smartcards.net.tls.extensions.EncryptThenMac;
import de.dranovia.smartcards.net.tls.extensions.ExtendedMasterSecret;
import de.dranovia.smartcards.net.tls.extensions.RenegotiationInfo;
import de.dranovia.smartcards.net.tls.extensions.SignatureAlgorithms;
import de.dranovia.smartcards.net.tls.extensions.SupportedGroups;
import de.dranovia.smartcards.net.tls.extensions.TlsExtension;
import de.dranovia.smartcards.tlv.BerTlv;
import de.dranovia.smartcards.tlv.DerSequence;
import de.dranovia.smartcards.utils.AfiBigInteger;
import de.dranovia.smartcards.utils.AfiUtils;
import de.dranovia.smartcards.utils.EafiHashAlgorithm;
import de.dranovia.smartcards.utils.Hex;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressFBWarnings(value = { "CT_CONSTRUCTOR_THROW",
                              "REC_CATCH_EXCEPTION"
})
public abstract class TlsRecordLayer implements Peer {
    /** The protocol version that is implemented. */
    public static final EafiProtocolVersion PROTOCOL_VERSION = EafiProtocolVersion.TLS_1_2;

    /** The alert 'close_notify'. */
    static final Alert ALERT_CLOSE_NOTIFY = new Alert(EafiAlertDescription.CLOSE_NOTIFY);

    /** The message that states that the peer has received a handshake-, alert- or an application-message. */
    static final String TLS_RECEIVED = "received: {}";

    /** Signals that the read handshake message is not what was expected. */
    static final String WRONG_HANDSHAKE_MESSAGE = "wrong handshake message";

    private volatile boolean insIsActive = true;
    private volatile boolean insIsCloseNotifySent = false;

    /** This instance's logger. */
    private final Logger insLogger;

    /** This TLS-endpoint's identity. */
    private final MyIdentity insIdentity;

    /** This Peer. */
    private final Peer insPeer;

    /** Transports data - received from peer and destined for application - to the application. */
    private final PipedOutputStream insPosApplication = new PipedOutputStream();

    /** Reads data - received from peer and destined for application - from the application. */
    private final DataInputStream insDataInputStream;

    /** Queue of all handshake- and alert-messages received from the peer. */
    private final BlockingQueue<Alertshake> insQueue = new LinkedBlockingQueue<>();

    /** The HANDSHAKE-message 'ClientHello'. */
    volatile ClientHello insClientHello = //
        new ClientHello( new CipherSuite( EafiCipherSuites.TLS_ECDH_anon_WITH_3DES_EDE_CBC_SHA
                                        ),
                         RenegotiationInfo.EMPTY_RENEGOTIATION_INFO,
                         ExtendedMasterSecret.EXTENDED_MASTER_SECRET,
                         EncryptThenMac.ENCRYPT_THEN_MAC
                       );

    /** The HANDSHAKE-message 'ServerHello'. */
    volatile ServerHello insServerHello =
        new ServerHello( EafiCipherSuites.TLS_ECDH_anon_WITH_3DES_EDE_CBC_SHA,
                         RenegotiationInfo.EMPTY_RENEGOTIATION_INFO,
                         ExtendedMasterSecret.EXTENDED_MASTER_SECRET,
                         EncryptThenMac.ENCRYPT_THEN_MAC
                       );

    /** The HANDSHAKE-message 'Certificate' sent by the server. */
    volatile TlsCertificate insServerCertificate =
        new TlsCertificate(
                           MyRsaIdentity.MY_CLIENT_RSA.getCertificate()
                          );

    /** The HANDSHAKE-message 'ServerKeyExchange'. */
    volatile ServerKeyExchange insServerKeyExchange =
        new ServerKeyExchange( //
                Hex.toByteArray( "0100-"
                                 + AfiBigInteger.toHex( TlsUtils.DHE_GROUP_14.getP() )
                                 + "0001-020001-0104010001-00"
                               )
          );

    /** The HANDSHAKE-message 'CertificateRequest'. */
    volatile CertificateRequest insCertificateRequest = //
        new CertificateRequest(
                               List.of( EafiClientCertificateType.DSS_FIXED_DH
                                      ),
                               List.of( EafiSignatureScheme.ED448
                                      ),
                               AfiUtils.EMPTY_OS
                              );

    /** The HANDSHAKE-message 'Certificate' sent by the client. */
    volatile TlsCertificate insClientCertificate =
        new TlsCertificate(
                           MyRsaIdentity.MY_SERVER_RSA.getCertificate()
                          );

    /** The HANDSHAKE-message 'ClientKeyExchange'. */
    volatile ClientKeyExchange insClientKeyExchange =
        new ClientKeyExchange( BigInteger.ZERO,
                               TlsUtils.createPublic( BigInteger.valueOf( 4 ),
                                                      BigInteger.valueOf( 5 ),
                                                      BigInteger.TWO
                                                    )
                             );

    /** The HANDSHAKE-message 'CertificateVerify'. */
    volatile CertificateVerify insCertificateVerify =
        new CertificateVerify( EafiSignatureScheme.RSA_PKCS1_SHA1, AfiUtils.EMPTY_OS );

    /** The HANDSHAKE-message 'Finished' for the client. */
    volatile Finished insFinishedClient = new Finished( AfiUtils.EMPTY_OS );

    /** The HANDSHAKE-message 'Finished' for the server. */
    volatile Finished insFinishedServer = new Finished( AfiUtils.EMPTY_OS );

    /** The current receiving security state. */
    volatile SecurityParameters insCurrentRead = new SecurityParameters();

    /** The current sending security state. */
    volatile SecurityParameters insCurrentWrite = new SecurityParameters();

    /** Queue of all pending security states waiting to be transferred to {@code insCurrentRead}. */
    final BlockingQueue<SecurityParameters> insPendingRead = new LinkedBlockingQueue<>();

    /** This TLS-endpoint's peer thread. */
    private final Thread insThreadPeer = new Thread( () -> {
        getLogger().atTrace().log( "tp.run: begin" );

        final var dis = getPeer().getDataInputStream();

        // buffer for assembling alert messages
        byte[] octetsAlert;
        ByteBuffer bufferAlert;

        octetsAlert = new byte[Alert.SIZE];
        bufferAlert = ByteBuffer.wrap( octetsAlert );

        // buffer for assembling handshake messages
        byte[] octetsHandshake;
        ByteBuffer bufferHandshake;
        int handshakeEndPosition = -1;

        // header, maximum body length and one more fragment
        octetsHandshake = new byte[16842754];
        // The handshake buffer holds a 4-octet header, the largest body a uint24 length allows
        // (16777215 octets), and one more fragment of up to 65535 octets: 4 + 16777215 + 65535 =
        // 16842754. Appending a whole record never overflows, even when the previous message is
        // almost complete.
        bufferHandshake = ByteBuffer.wrap( octetsHandshake );

        // buffer for DataInputStream::readFully
        final byte[] cipherFragment = new byte[OctetString.MAX_UINT16];

        var run = true;

        try {
            while( run ) {
                getLogger().atTrace().log( "tp.wait for message" );
                final var type = dis.read();

                if( type < 0 ) {
                    getLogger().atDebug().log( "tp.reached EOF" );

                    break;
                }

                final var version = dis.readUnsignedShort();
                final var length = dis.readUnsignedShort();
                // The record length is a uint16, so it never exceeds 65535 and always fits
                // cipherFragment. readFully blocks until all octets arrive, or it throws
                // EOFException, which ends the loop through the IOException handler.
                dis.readFully( cipherFragment, 0, length );

                getLogger().atTrace().log( "tp.received: type={}, version={}, {} octet",
                                           type,
                                           String.format( "%d.%d", version >> 8, version & 0xFF ),
                                           length
                                         );

                try {
                    final var contentType = EafiContentType.getInstance( type );

                    final var tlsCiphertext =
                            new TlsCiphertext( contentType,
                                               EafiProtocolVersion.getInstance( version ),
                                               Arrays.copyOfRange( cipherFragment, 0, length )
                                             );

                    // decrypt / verify
                    final var tlsPlaintext = getCurrentRead().transform( tlsCiphertext );
                    getLogger().atTrace().log( "tp.received: {}", tlsPlaintext );
                    final var plainFragment = tlsPlaintext.getFragment();

                    switch( contentType ) {
                        case ALERT -> {
                            int offset = 0;

                            // Alerts are two octets, but a record may carry a partial alert or
                            // several alerts. The 2-octet buffer reassembles them across records,
                            // and each complete pair is turned into an Alert.
                            while( offset < plainFragment.length ) {
                                int remaining = bufferAlert.remaining();
                                int len = Math.min( plainFragment.length - offset, remaining );

                                bufferAlert.put( plainFragment, offset, len );
                                offset += len;

                                if( !bufferAlert.hasRemaining() ) {
                                    final var alert = new Alert( octetsAlert );
                                    bufferAlert.clear();

                                    // A close_notify ends the read loop after the current record.
                                    // The alert is still queued so the handshake or application
                                    // side can observe it.
                                    if( ALERT_CLOSE_NOTIFY.equals( alert ) ) {
                                        getLogger().atDebug().log( "tp.received \"close_notify\"-alert" );
                                        run = false;
                                    }

                                    getQueue().put( alert );
                                }
                            }
                        }

                        case APPLICATION_DATA -> {
                            getPosApplication().write( plainFragment );
                            getPosApplication().flush();
                        }

                        case CHANGE_CIPHER_SPEC -> {
                            getLogger().atDebug().log( "tp.ChangeCipherSpec.body : '{}'",
                                                       Hex.toHexDigits( plainFragment )
                                                     );

                            getLogger().atDebug().log( "tp: wait for current Connection State" );
                            // This blocks until a pending read state is offered.
                            // clientChangeCipherSpec adds it before its Finished is sent, so a
                            // peer's ChangeCipherSpec that arrives afterwards finds it. Every
                            // record after this one is decrypted with the new state.
                            insCurrentRead = insPendingRead.take();
                            getLogger().atDebug().log( "tp: current Connection State set" );
                        }

                        case HANDSHAKE -> {
                            bufferHandshake.put( plainFragment );

                            while( true ) {
                                int position = bufferHandshake.position();

                                // type (1 octet) and uint24 length (3 octets) are available
                                if( handshakeEndPosition < 0 && position >= 4 ) {
                                    // Big-endian uint24 length from octets 1 to 3. For example, 00
                                    // 01 02 gives 258, so the message ends at position 4 + 258 =
                                    // 262. The length is computed once per message and reset to -1
                                    // after the message is queued.
                                    int uint24Length = ( ( octetsHandshake[1] & 255 ) << 16 )
                                                       + ( ( octetsHandshake[2] & 255 ) << 8 )
                                                       + ( octetsHandshake[3] & 255 );
                                    handshakeEndPosition = 4 + uint24Length;
                                }

                                // This loop drains every complete message in the buffer, because
                                // one record may carry several handshake messages. When a message
                                // spans records, the loop breaks and waits for the next HANDSHAKE
                                // record.
                                if( 0 <= handshakeEndPosition && handshakeEndPosition <= position ) {
                                    // The raw type number goes to Handshake.getInstance unchanged,
                                    // so the type octet is not mapped through the enum lookup at
                                    // this point.
                                    final var msgType = octetsHandshake[0] & 255; // do NOT use
                                                                                  // 'EafiHandshakeType.getInstance' here!
                                    final var body = Arrays.copyOfRange( octetsHandshake,
                                                                         4,
                                                                         handshakeEndPosition
                                                                       );

                                    final var hs = Handshake.getInstance( msgType, body );

                                    getLogger().atTrace().log( "tp: {}", hs );

                                    getQueue().put( hs );

                                    // compact buffer (see class 'ByteBuffer')
                                    bufferHandshake.limit( position ).position( handshakeEndPosition ).compact();
                                    // Compacting moves the octets after the message to the start
                                    // of the array. The new position is the old position minus
                                    // handshakeEndPosition, so octetsHandshake[0..3] is again the
                                    // header of the next message.
                                    handshakeEndPosition = -1;
                                } else {
                                    break;
                                }
                            }
                        }

                        default ->
                            getLogger().atWarn().log( "tp: {} not (yet) implemented: {}", contentType, tlsPlaintext );
                    }
                } catch( IllegalArgumentException | InterruptedException | TlsException e ) {
                    getLogger().atWarn().log( "UNEXPECTED", e );
                    getLogger().atWarn().log( "tp.received: type={}, version={}, {} octet: '{}'",
                                              type,
                                              String.format( "0x%04x", version ),
                                              length,
                                              Hex.toHexDigits( cipherFragment, 0, length )
                                            );
                    // A bad record is skipped and the loop goes on. Only an interruption restores
                    // the interrupt flag; the next queue put or take then throws
                    // InterruptedException, which is handled here again.
                    if( e instanceof InterruptedException ) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        } catch( final IOException e ) {
            // After close() has cleared the active flag, a read failure on the underlying stream
            // is expected and logged only at trace level.
            if( isActive() ) {
                getLogger().atError().log( "tp.read problems", e );
            } else {
                getLogger().atTrace().log( "tp.DataInputStream is closed" );
            }
        } catch( Exception e ) {
            getLogger().atError().log( "UNEXPECTED", e );
        }

        getLogger().atTrace().log( "tp.run: going down" );

        try {
            if( isActive() ) {
                // The reader thread closes without joining, because a thread cannot join itself.
                // close() skips the call if the caller has already closed this instance.
                close( false );
            }
        } catch( IOException e ) {
            getLogger().atError().log( "UNEXPECTED", e );
        }

        getLogger().atDebug().log( "tp.run: end" );
    } );

    /**
     * Initializes this instance.
     *
     * @param prefix
     *                   suffix of loggers name
     * @param peer
     *                   associated peer to use
     * @param identity
     *                   the identity of this TLS endpoint
     * @throws IOException
     *                         Unfortunately, {@code new PipedInputStream(...)} throws an {@link IOException}
     */
    TlsRecordLayer( final String prefix,
                    final Peer peer,
                    final MyIdentity identity
                  ) throws IOException {
        super();

        // The logger name is the class plus the prefix, so client and server endpoints in one JVM
        // log separately. The same logger object serves as the close() lock.
        insLogger = LoggerFactory.getLogger( getClass() + "." + prefix );
        insPeer = peer;
        insIdentity = identity;
        // The application pipe buffers up to 262144 octets. When the application does not read,
        // the reader thread blocks in write, and no further records, including alerts, are
        // processed.
        insDataInputStream =
                new DataInputStream( new PipedInputStream( insPosApplication,
                                                           262144
                                                         )
                                   );
        // The reader thread starts in the constructor. Field initializers of this class have
        // already run, but the constructor bodies of subclasses have not, so the thread uses only
        // fields of this class.
        insThreadPeer.start();
    }

    /**
     * Gets the certificate of the peer.
     *
     * @return the peer's (first) certificate.
     */
    public X509Certificate getCertificate() {
        // A client returns the server's first certificate, and a server returns the client's.
        // Before the relevant handshake step, this is the initial value of the field.
        if( EafiConnectionEnd.CLIENT.equals( getConnectionEnd() ) ) {
            return insServerCertificate.getCertificateList().getFirst();
        } else {
            return insClientCertificate.getCertificateList().getFirst();
        }
    }

    /**
     * Gets actual connection end.
     *
     * @return actual connection end.
     */
    public abstract EafiConnectionEnd getConnectionEnd();

    /**
     * Closes the peer.
     *
     * @throws IOException
     *                         IO trouble
     */
    @Override
    public final void close() throws IOException {
        close( true );
    }

    /**
     * Closes the peer. The time waited for ThreadPeer must be bounded, because the peer's
     * <em>close_notify</em>-alert could not be received:
     *
     * <cite>[IETF RFC 5246]</cite>
     * <blockquote>
     * <p>
     * It is required that the other party respond with a "close_notify" alert of its own and that it
     * close down the connection immediately, discarding any pending writes. It is not required for the
     * initiator of the close to wait for the responding "close_notify" alert before closing the read
     * side of the connection.
     * </p>
     * </blockquote>
     *
     * <p>
     * <b>Attention:</b> After this instance has been closed, no more messages can be sent to the peer.
     * </p>
     *
     * @param joinThreadPeer
     *                           (re)join ThreadPeer
     * @throws IOException
     *                         IO trouble
     */
    private void close( boolean joinThreadPeer ) throws IOException {
        /*
         * This has to be "synchronized", because both the caller of close() and ThreadPeer may close this
         * instance
         */
        synchronized( insLogger ) {
            if( isActive() ) {
                getLogger().atTrace().log( "closing" );
                // The flag is cleared before close_notify is sent. isOpen and the public send then
                // refuse application data, while the internal send used for the alert does not
                // check the flag.
                insIsActive = false; // stop receiving and sending

                // sendCloseNotify runs at most once, so a close from the reader thread after a
                // close_notify received from the peer does not send a second alert.
                sendCloseNotify();

                if( joinThreadPeer ) {
                    try {
                        final Thread thread = getThreadPeer();
                        getLogger().atTrace().log( "joining ThreadPeer" );
                        // The join is bounded to one second, because the peer need not answer with
                        // its own close_notify and the reader may stay blocked on the socket.
                        thread.join( 1000L ); // to be bounded
                        getLogger().atTrace().log( "ThreadPeer: {}, {}", thread.isAlive(), thread.isInterrupted() );
                        getLogger().atTrace().log( "ThreadPeer joined" );
                    } catch( final InterruptedException e ) {
                        getLogger().atError().log( "UNEXPECTED", e );
                        Thread.currentThread().interrupt();
                    }
                }

                getLogger().atTrace().log( "application-pipe: closing DataInputStream" );
                // Both pipe ends are closed so that an application blocked in read gets
                // end-of-stream or an IOException instead of waiting forever.
                getDataInputStream().close(); // never forget
                getLogger().atTrace().log( "application-pipe: DataInputStream closed" );

                getLogger().atTrace().log( "application-pipe: closing PipedOutputStream" );
                getPosApplication().close(); // never forget
                getLogger().atTrace().log( "application-pipe: PipedOutputStream closed" );

                getLogger().atTrace().log( "closed" );
            } else {
                getLogger().atWarn().log( "already closed" );
            }
        }
    }

    /**
     * Encodes and sends Client Hello.
     *
     * @throws IOException if fails
     */
    @VisibleForTesting
    void sendClientHello() throws IOException {
        getLogger().atTrace().log("handshake: sending Client Hello");

        // The identity's cipher suite list is offered as is; the server chooses the first of these
        // it supports.
        final CipherSuite cs = this.getIdentity().getCipherSuite();
        final List<EafiCipherSuites> lcs = cs.getCipherSuites(); // short cut
        final ArrayList<TlsExtension> exts = new ArrayList<>();
        // An empty Renegotiation Info and Extended Master Secret are always offered; the server
        // rejects a Client Hello without Extended Master Secret.
        exts.add(RenegotiationInfo.EMPTY_RENEGOTIATION_INFO);
        exts.add(ExtendedMasterSecret.EXTENDED_MASTER_SECRET);
        // The identity's signature schemes become the list the server picks its Server Key
        // Exchange signature from; an empty list leaves the server with no common algorithm.
        exts.add(
                new SignatureAlgorithms(
                        this.getIdentity()
                                .getSignatureSchemes()
                                .toArray(new EafiSignatureScheme[0])));
        // Encrypt-then-MAC is only offered when a CBC suite is among those offered; the GCM suites
        // have no separate MAC.
        if (lcs.contains(EafiCipherSuites.TLS_DHE_RSA_WITH_AES_128_CBC_SHA)
                || lcs.contains(EafiCipherSuites.TLS_DHE_RSA_WITH_AES_256_CBC_SHA)) {
            exts.add(EncryptThenMac.ENCRYPT_THEN_MAC);
        }
        // Supported Groups is only sent when an ECDHE suite is offered; with only DHE suites the
        // extension is omitted.
        if (lcs.contains(EafiCipherSuites.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256)
                || lcs.contains(EafiCipherSuites.TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384)
                || lcs.contains(EafiCipherSuites.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256)
                || lcs.contains(EafiCipherSuites.TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384)) {
            exts.add(
                    new SupportedGroups(
                            EafiSupportedGroups.BRAINPOOL_P256_R1,
                            EafiSupportedGroups.BRAINPOOL_P384_R1,
                            EafiSupportedGroups.SECP256R1,
                            EafiSupportedGroups.SECP384R1));
        }
        final ClientHello clientHello = new ClientHello(cs, exts);

        send(EafiContentType.HANDSHAKE, PROTOCOL_VERSION, clientHello.encode());

        getLogger().atDebug().log("handshake: Client Hello sent");

        // Stored only after send succeeded, so a failed send leaves no Client Hello recorded.
        this.insClientHello = clientHello;
    }

    /**
     * Waits for and recognizes Server Hello.
     *
     * @throws InterruptedException if interrupted while blocked waiting
     * @throws TlsException if Server Hello is incorrect
     */
    @VisibleForTesting
    void receiveServerHello() throws InterruptedException, TlsException {
        getLogger().atDebug().log("handshake: wait for Server Hello");

        // Blocks until the next parsed handshake message arrives; an unexpected message type ends
        // the handshake.
        final Alertshake obj = getQueue().take();
        if (obj instanceof final ServerHello serverHello) {
            getLogger().atTrace().log(TLS_RECEIVED, serverHello);
            getLogger().atDebug()
                    .log("handshake: Server Hello received, using {}", serverHello.getCipherSuite());
            // Later steps read the cipher suite and server random from this field.
            this.insServerHello = serverHello;
        } else {
            getLogger().atError().log("instead of Server Hello received: {}", obj);
            throw new TlsException(WRONG_HANDSHAKE_MESSAGE);
        }
    }

    /**
     * Waits for and recognizes Server Certificate.
     *
     * @throws InterruptedException if interrupted while blocked waiting
     * @throws TlsException if Server Certificate is incorrect
     */
    @VisibleForTesting
    void receiveServerCertificate() throws InterruptedException, TlsException {
        getLogger().atDebug().log("handshake: wait for Server Certificate");

        final Alertshake obj = getQueue().take();
        if (obj instanceof final TlsCertificate serverCertificate) {
            getLogger().atTrace().log(TLS_RECEIVED, serverCertificate);
            getLogger().atDebug()
                    .log(
                            "handshake: Server Certificate received with {} certificates",
                            serverCertificate.getCertificateList().size());
            // Kept for checkServersSignature, which needs the server's certificate.
            this.insServerCertificate = serverCertificate;
        } else {
            getLogger().atError().log("instead of Server Certificate received: {}", obj);
            throw new TlsException(WRONG_HANDSHAKE_MESSAGE);
        }
    }

    /**
     * Waits for and recognizes Server Key Exchange.
     *
     * @throws InterruptedException if interrupted while blocked waiting
     * @throws TlsException if Server Key Exchange is incorrect
     */
    @VisibleForTesting
    void receiveServerKeyExchange() throws InterruptedException, TlsException {
        getLogger().atDebug().log("handshake: wait for Server Key Exchange");

        final Alertshake obj = getQueue().take();
        if (obj instanceof final ServerKeyExchange serverKeyExchange) {
            getLogger().atTrace().log(TLS_RECEIVED, serverKeyExchange);
            getLogger().atDebug().log("handshake: Server Key Exchange received");
            this.insServerKeyExchange = serverKeyExchange;
        } else {
            getLogger().atError().log("instead of Server Key Exchange received: {}", obj);
            throw new TlsException(WRONG_HANDSHAKE_MESSAGE);
        }
    }

    /**
     * Waits for and recognizes Certificate Request.
     *
     * @throws InterruptedException if interrupted while blocked waiting
     * @throws TlsException if Certificate Request is incorrect
     */
    @VisibleForTesting
    void receiveCertificateRequest() throws InterruptedException, TlsException {
        getLogger().atDebug().log("handshake: wait for Certificate Request");

        final Alertshake obj = getQueue().take();
        if (obj instanceof final CertificateRequest certificateRequest) {
            getLogger().atTrace().log(TLS_RECEIVED, certificateRequest);
            getLogger().atDebug().log("handshake: Certificate Request received");
            this.insCertificateRequest = certificateRequest;
        } else {
            getLogger().atError().log("instead of Certificate Request received: {}", obj);
            throw new TlsException(WRONG_HANDSHAKE_MESSAGE);
        }
    }

    /**
     * Waits for and recognizes Server Hello Done.
     *
     * @throws InterruptedException if interrupted while blocked waiting
     * @throws TlsException if Server Hello Done is incorrect
     */
    @VisibleForTesting
    void receiveServerHelloDone() throws InterruptedException, TlsException {
        getLogger().atDebug().log("handshake: wait for Server Hello Done");

        final Alertshake obj = getQueue().take();
        // Server Hello Done carries no content, so nothing is stored.
        if (obj instanceof final ServerHelloDone serverHelloDone) {
            getLogger().atTrace().log(TLS_RECEIVED, serverHelloDone);
            getLogger().atDebug().log("handshake: Server Hello Done received");
        } else {
            getLogger().atError().log("instead of Server Hello Done received: {}", obj);
            throw new TlsException(WRONG_HANDSHAKE_MESSAGE);
        }
    }

    /**
     * Waits for and recognizes Server Finished.
     *
     * @throws InterruptedException if interrupted while blocked waiting
     * @throws TlsException if Server Finished is incorrect
     */
    @VisibleForTesting
    void receiveServerFinished() throws InterruptedException, TlsException {
        getLogger().atDebug().log("handshake: wait for Finished");

        final Alertshake obj = getQueue().take();
        if (obj instanceof final Finished finished) {
            getLogger().atTrace().log(TLS_RECEIVED, finished);
            getLogger().atDebug().log("handshake: Finished received");
            // Stored for checkServersFinished.
            this.insFinishedServer = finished;
        } else {
            getLogger().atError().log("instead of Finished received: {}", obj);
            throw new TlsException(WRONG_HANDSHAKE_MESSAGE);
        }
    }

    /**
     * Sends this client's certificate to the server.
     *
     * @throws IOException
     *                         IO trouble
     */
    void sendClientCertificate() throws IOException {
        // The field is updated only after the send succeeds. It is part of every later transcript
        // hash, so its encoding must match the octets actually sent.
        final var clientCertificate = new TlsCertificate( getIdentity().getCertificate() );

        send( EafiContentType.HANDSHAKE, PROTOCOL_VERSION, clientCertificate.encode() );

        getLogger().atDebug().log( "handshake: Client Certificate sent" );

        insClientCertificate = clientCertificate;
    }

    /**
     * Sends client's key exchange message to the server.
     *
     * @throws IOException
     *                         IO trouble
     */
    void sendClientKeyExchange() throws IOException {
        // -------- Client Key Exchange --------
        final PublicKey serverPuk = insServerKeyExchange.getPublicKey();
        // The key type of the server's ServerKeyExchange determines which kind of client key
        // exchange is created.
        final var clientKeyExchange = ClientKeyExchange.getInstance( serverPuk );

        send( EafiContentType.HANDSHAKE, PROTOCOL_VERSION, clientKeyExchange.encode() );

        getLogger().atDebug().log( "handshake: Client Key Exchange sent" );

        insClientKeyExchange = clientKeyExchange;
    }

    /**
     * Sends client's certificate verify message to the server.
     *
     * @throws IOException
     *                         IO trouble
     */
    void sendCertificateVerify() throws IOException {
        // Each field is read once into a local variable, so that concurrent updates of the
        // volatile fields cannot mix messages from different moments in the signed transcript.
        final var clientHello = insClientHello;
        final var serverHello = insServerHello;
        final var serverCertificate = insServerCertificate;
        final var serverKeyExchange = insServerKeyExchange;
        final var certificateRequest = insCertificateRequest;
        final var clientCertificate = insClientCertificate;
        final var clientKeyExchange = insClientKeyExchange;

        // ---------------- Certificate Verify ----------------
        final var identity = getIdentity();

        // Signing always uses the first signature scheme the identity offers, whatever the
        // CertificateRequest lists.
        final var sigAlg = identity.getSignatureSchemes().getFirst();

        // The CertificateVerify signature covers the messages from ClientHello through
        // ClientKeyExchange, in this order. The encodings must equal the transmitted octets, or
        // the server's verification fails.
        final byte[] message =
                AfiUtils.concatenate( clientHello.encode(),
                                      serverHello.encode(),
                                      serverCertificate.encode(),
                                      serverKeyExchange.encode(),
                                      certificateRequest.encode(),
                                      ServerHelloDone.SERVER_HELLO_DONE.encode(),
                                      clientCertificate.encode(),
                                      clientKeyExchange.encode()
                                    );
        final byte[] signature = identity.sign( message, sigAlg );

        // send message
        CertificateVerify certificateVerify = new CertificateVerify( sigAlg, signature );
        send( EafiContentType.HANDSHAKE, PROTOCOL_VERSION, certificateVerify.encode() );

        getLogger().atDebug().log( "handshake: Certificate Verify sent" );

        insCertificateVerify = certificateVerify;
    }

    /**
     * Sends client's {@link ChangeCipherSpec} and {@link Finished} messages to the server.
     *
     * @throws IOException
     *                         IO trouble
     * @throws TlsException
     *                         TLS trouble
     */
    void clientChangeCipherSpec() throws IOException, TlsException {
        // The pending state is derived here, before ChangeCipherSpec is sent. If derivation fails,
        // nothing has been sent yet.
        final var pendingParameters = calculatePendingStates();

        // create own Finished
        final var hashHandshakeMessages =
                pendingParameters.getPrfAlgorithm()
                                 .digest( AfiUtils.concatenate( /* 'ClientHello' */ insClientHello.encode(),
                                                                /* 'ServerHello' */ insServerHello.encode(),
                                                                /* 'Certificate' */ insServerCertificate.encode(),
                                                                /* 'ServerKeyExchange' */ insServerKeyExchange
                                                                                                              .encode(),
                                                                /* 'CertificateRequest' */ insCertificateRequest
                                                                                                                .encode(),
                                                                /* 'ServerHelloDone' */ ServerHelloDone.SERVER_HELLO_DONE
                                                                                                                          .encode(),
                                                                /* 'Certificate' */ insClientCertificate.encode(),
                                                                /* 'ClientKeyExchange' */ insClientKeyExchange.encode(),
                                                                /* 'CertificateVerify' */ insCertificateVerify.encode() )
                                        );
        // The Finished verify_data is 12 octets, computed from the master secret, the label
        // "client finished" and the hash of the transcript up to CertificateVerify.
        final byte[] verifyData =
                TlsUtils.prf( pendingParameters.getPrfAlgorithm(),
                              pendingParameters.getMasterSecret(),
                              "client finished",
                              hashHandshakeMessages,
                              /* verify_data_length = */ 12
                            );

        final var finished = new Finished( verifyData );
        final byte[] finishedEncoded = finished.encode();

        // send change cipher spec
        send( ChangeCipherSpec.CHANGE_CIPHER_SPEC.getType(),
              ChangeCipherSpec.CHANGE_CIPHER_SPEC.getVersion(),
              ChangeCipherSpec.CHANGE_CIPHER_SPEC.getFragment()
            );

        // set current security parameters with accepted parameters
        insPendingRead.add( pendingParameters );
        // The write state is switched after ChangeCipherSpec is sent, so that record still goes
        // out under the old state and the Finished that follows is protected by the new one. The
        // read state is not switched here. The reader thread takes the queued state when the
        // peer's ChangeCipherSpec arrives.
        insCurrentWrite = pendingParameters;

        // The client Finished is stored before it is sent, because the server Finished check
        // includes it in the transcript.
        insFinishedClient = finished;

        // send own Finished message
        send( EafiContentType.HANDSHAKE, PROTOCOL_VERSION, finishedEncoded );

        getLogger().atDebug().log( "handshake: Cipher Spec changed" );
    }

    /**
     * Checks server's signature over the random values and the server's key exchange public key.
     *
     * @throws TlsException
     *                          TLS trouble
     */
    final void checkServersSignature() throws TlsException {
        final ClientHello clientHello = insClientHello;
        final ServerHello serverHello = insServerHello;
        final TlsCertificate serverCertificate = insServerCertificate;
        final ServerKeyExchange serverKeyExchange = insServerKeyExchange;

        // get the server's public key from server certificate
        final var publicKey = serverCertificate.extractPublicKey();

        // get message to verify
        final var randomClient = clientHello.getRandom().getRandom();
        final var randomServer = serverHello.getRandom().getRandom();

        final byte[] encodedPuk = TlsUtils.encode( serverKeyExchange.getPublicKey() );
        // The signed message is client_random, then server_random, then the encoded key-exchange
        // public key.
        final byte[] message = AfiUtils.concatenate( randomClient, randomServer, encodedPuk );
        // get signature algorithm and signature
        final var sigAlg = serverKeyExchange.getSignatureAlgorithm();
        final byte[] signature = serverKeyExchange.getSignature();

        getLogger().atDebug().log( "sigAlg  = {}", sigAlg );
        getLogger().atDebug().log( "message = '{}'", Hex.toHexDigits( message ) );
        getLogger().atDebug().log( "signatu = '{}'", Hex.toHexDigits( signature ) );

        boolean ok = false;

        // RSA
        if( sigAlg.toString().startsWith( "rsa_pkcs1_sha" ) && publicKey instanceof final RSAPublicKey rsaPuk ) {
            try {
                new RsaPublicKeyImpl( rsaPuk ).pkcs1RsaSsaPkcs1V15Verify( message, signature );
            } catch( IllegalArgumentException e ) {
                throw new TlsException( "server's signature verification failed", e );
            }

            getLogger().atDebug().log( "server's signature is ok" );
            ok = true;
        }

        // ECC
        else if( publicKey instanceof final ECPublicKey ecPublicKey ) {
            final EcPublicKeyImpl puk = new EcPublicKeyImpl( ecPublicKey );

            // An EC signature must be a DER SEQUENCE. A different TLV type fails at the cast,
            // before verification.
            ok = puk.verifyEcdsa( message, (DerSequence) BerTlv.getInstance( signature ) );
        }

        if( !ok ) {
            throw new TlsException( "server's signature cannot be verified" );
        }
    }

    /**
     * Checks server's {@link Finished} message.
     *
     * @throws TlsException
     *                          TLS trouble
     */
    void checkServersFinished() throws TlsException {
        final byte[] preVerifyData = insFinishedServer.getBody();

        // compute own verify_data
        final var hashHandshakeMessages =
                getCurrentRead().getPrfAlgorithm()
                                .digest( AfiUtils.concatenate( /* 'ClientHello' */ insClientHello.encode(),
                                                               /* 'ServerHello' */ insServerHello.encode(),
                                                               /* 'Certificate' */ insServerCertificate.encode(),
                                                               /* 'ServerKeyExchange' */ insServerKeyExchange
                                                                                                            .encode(),
                                                               /* 'CertificateRequest' */ insCertificateRequest

                                                                                                                     .encode(),
                                                               /* 'ServerHelloDone' */ ServerHelloDone.SERVER_HELLO_DONE.encode(),
                                                               /* 'Certificate' */ insClientCertificate.encode(),
                                                               /* 'ClientKeyExchange' */ insClientKeyExchange.encode(),
                                                               /* 'CertificateVerify' */ insCertificateVerify.encode(),
                                                               /* 'Finished' */ insFinishedClient.encode() )
                                       );
        // The expected verify_data has 12 octets, so a received value of another length never
        // matches. The transcript here includes the client Finished, so it is one message longer
        // than the one for the client's check.
        final byte[] expVerifyData = TlsUtils.prf( getCurrentRead().getPrfAlgorithm(),
                                                   getCurrentRead().getMasterSecret(),
                                                   "server finished",
                                                   hashHandshakeMessages,
                                                   /* verify_data_length = */ 12
                                                 );

        final boolean ok = Arrays.equals( expVerifyData, preVerifyData );

        if( ok ) {
            getLogger().atDebug().log( "server's verify_data are okay" );
        } else {
            throw new TlsException( "wrong verify_data in server's Finished message" );
        }
    }

    /**
     * Waits for and recognizes Client Hello.
     *
     * @throws InterruptedException if interrupted while blocked waiting
     * @throws TlsException if received another message instead of Client Hello
     */
    @VisibleForTesting
    void receiveClientHello() throws InterruptedException, TlsException {
        getLogger().atDebug().log("handshake: wait for Client Hello");

        final Alertshake obj = getQueue().take();
        if (obj instanceof final ClientHello clientHello) {
            getLogger().atTrace().log(TLS_RECEIVED, clientHello);
            getLogger().atDebug().log("handshake: Client Hello received");
            this.insClientHello = clientHello;
        } else {
            getLogger().atError().log("instead of Client Hello received: {}", obj);
            throw new TlsException(WRONG_HANDSHAKE_MESSAGE);
        }
    }

    /**
     * Encodes and sends Server Hello.
     *
     * @throws IOException if communication fails
     * @throws TlsException if there is no common cipher suite or Client Hello lacks the Extended
     *     Master Secret extension
     */
    @VisibleForTesting
    void sendServerHello() throws IOException, TlsException {
        getLogger().atTrace().log("handshake: sending Server Hello");

        // Requires receiveClientHello to have stored the Client Hello; otherwise this field is
        // null.
        final ClientHello clientHello = this.insClientHello; // short cut
        final List<EafiCipherSuites> proposedCipherSuites =
                clientHello.getCipherSuite().getCipherSuites(); // short cut

        final List<EafiCipherSuites> supportedCipherSuites =
                getIdentity().getCipherSuite().getCipherSuites(); // short cut
        // Client preference wins: the first suite in the client's order that the server also
        // supports. E.g. client [A, B], server [B, A] gives A.
        final Optional<EafiCipherSuites> optCipherSuite =
                proposedCipherSuites.stream().filter(supportedCipherSuites::contains).findFirst();
        if (optCipherSuite.isEmpty()) {
            throw new TlsException("no common cipher suite");
        }

        final ArrayList<TlsExtension> extensions = new ArrayList<>();
        // Renegotiation Info is only echoed when the client sent it.
        if (clientHello.isPresentRenegotiationInfo()) {
            extensions.add(RenegotiationInfo.EMPTY_RENEGOTIATION_INFO);
        }
        // Extended Master Secret is mandatory; without it the handshake ends. Encrypt-then-MAC is
        // only echoed within this branch.
        if (clientHello.isPresentExtendedMasterSecret()) {
            extensions.add(ExtendedMasterSecret.EXTENDED_MASTER_SECRET);
            if (clientHello.isPresentEncryptThenMac()) {
                extensions.add(EncryptThenMac.ENCRYPT_THEN_MAC);
            }
        } else {
            throw new TlsException("ExtendedMasterSecret extension absent in Client Hello");
        }

        final ServerHello serverHello =
                new ServerHello(
                        optCipherSuite.get(), extensions.toArray(new TlsExtension[0]));

        send(EafiContentType.HANDSHAKE, PROTOCOL_VERSION, serverHello.encode());

        getLogger().atDebug().log("handshake: Server Hello sent");

        // Stored after sending; sendServerKeyExchange reads the server random from it.
        this.insServerHello = serverHello;
    }

    /**
     * Encodes and sends Server Key Exchange, using one client supported signature algorithm.
     *
     * @throws IOException if communication fails
     * @throws InvalidKeySpecException The key is not available in the required format
     * @throws TlsException no common signature algorithm
     */
    @VisibleForTesting
    void sendServerKeyExchange() throws IOException, InvalidKeySpecException, TlsException {
        getLogger().atTrace().log("handshake: sending Server Key Exchange");

        final ClientHello clientHello = this.insClientHello; // short cut
        final ArrayList<EafiSignatureScheme> proposedSigAlgs = new ArrayList<>();
        // All Signature Algorithms extensions are merged in their order; with none present the
        // list stays empty and the handshake fails below.
        clientHello.getExtensions().stream()
                .filter(SignatureAlgorithms.class::isInstance)
                .forEach(i -> proposedSigAlgs.addAll(((SignatureAlgorithms) i).getItems()));

        final List<EafiSignatureScheme> supportedSigAlgs =
                getIdentity().getSignatureSchemes(); // short cut
        // As with cipher suites, the client's order decides: the first client scheme the identity
        // supports.
        final Optional<EafiSignatureScheme> optSignatureAlgorithm =
                proposedSigAlgs.stream().filter(supportedSigAlgs::contains).findFirst();
        if (optSignatureAlgorithm.isEmpty()) {
            throw new TlsException("no common signature algorithm");
        }
        final EafiSignatureScheme signatureAlgorithm = optSignatureAlgorithm.get();

        // ephemeral Diffie-Hellman key pair in a fixed MODP group
        final DHParameterSpec dhParameter = TlsUtils.DHE_GROUP_14;
        final BigInteger p = dhParameter.getP();
        final BigInteger g = dhParameter.getG();

        // The private exponent has one bit fewer than p, so x < p; e.g. a 2048-bit p gives x below
        // 2^2047.
        final BigInteger x = new BigInteger(p.bitLength() - 1, TlsUtils.RNG);
        final BigInteger y = g.modPow(x, p);
        final DHPublicKey puk = TlsUtils.createPublic(y, p, g);

        // construct Server Key Exchange
        final ServerHello serverHello = this.insServerHello; // short cut
        final byte[] randomClient = clientHello.getRandom().getRandom(); // short cut
        final byte[] randomServer = serverHello.getRandom().getRandom(); // short cut
        final byte[] encodedPuk = TlsUtils.encode(puk); // short cut
        // Signed(randomClient||randomServer||encodedPuk)
        final byte[] message = AfiUtils.concatenate(randomClient, randomServer, encodedPuk);
        final byte[] signature = getIdentity().sign(message, signatureAlgorithm);
        final ServerKeyExchange serverKeyExchange =
                new ServerKeyExchange(x, puk, signatureAlgorithm, signature);

        send(EafiContentType.HANDSHAKE, PROTOCOL_VERSION, serverKeyExchange.encode());

        getLogger().atDebug().log("handshake: Server Key Exchange sent: {}", serverKeyExchange);

        this.insServerKeyExchange = serverKeyExchange; // for later handshake steps
    }

    /**
     * Encodes and sends Certificate Request, prescribing signature algorithm.
     *
     * @throws IOException if communication fails
     */
    @VisibleForTesting
    void sendCertificateRequest() throws IOException {
        getLogger().atTrace().log("handshake: sending Certificate Request");

        // Only RSA_SIGN certificates with RSA_PKCS1_SHA256 signatures are requested; the empty
        // last argument lists no certificate authorities.
        final CertificateRequest certificateRequest =
                new CertificateRequest(
                        List.of(EafiClientCertificateType.RSA_SIGN),
                        List.of(EafiSignatureScheme.RSA_PKCS1_SHA256),
                        AfiUtils.EMPTY_OS);

        send(EafiContentType.HANDSHAKE, PROTOCOL_VERSION, certificateRequest.encode());

        getLogger().atDebug().log("handshake: Certificate Request sent");

        // Stored for later checks of the client's certificate and signature.
        this.insCertificateRequest = certificateRequest;
    }

    /**
     * Encodes and sends Server Hello Done.
     *
     * @throws IOException if communication fails
     */
    @VisibleForTesting
    void sendServerHelloDone() throws IOException {
        getLogger().atTrace().log("handshake: sending Server Hello Done");

        send(EafiContentType.HANDSHAKE, PROTOCOL_VERSION, ServerHelloDone.SERVER_HELLO_DONE.encode());

        getLogger().atDebug().log("handshake: Server Hello Done sent");
    }

    /**
     * Waits for and recognizes Client Certificate.
     *
     * @throws InterruptedException if interrupted while blocked waiting
     * @throws TlsException if Client Certificate is incorrect
     */
    @VisibleForTesting
    void receiveClientCertificate() throws InterruptedException, TlsException {
        getLogger().atDebug().log("handshake: wait for Client Certificate");

        final Alertshake obj = getQueue().take();
        if (obj instanceof final TlsCertificate clientCertificate) {
            getLogger().atTrace().log(TLS_RECEIVED, clientCertificate);
            getLogger().atDebug()
                    .log(
                            "handshake: Client Certificate received with {} certificates",
                            clientCertificate.getCertificateList().size());
            // Kept so checkClientSignature can verify Certificate Verify with this certificate.
            this.insClientCertificate = clientCertificate;
        } else {
            getLogger().atError().log("instead of Client Certificate received: {}", obj);
            throw new TlsException(WRONG_HANDSHAKE_MESSAGE);
        }
    }

    /**
     * Waits for and recognizes Client Key Exchange.
     *
     * @throws InterruptedException if interrupted while blocked waiting
     * @throws TlsException if Client Key Exchange is incorrect
     */
    @VisibleForTesting
    void receiveClientKeyExchange() throws InterruptedException, TlsException {
        getLogger().atDebug().log("handshake: wait for Client Key Exchange");

        final Alertshake obj = getQueue().take();
        if (obj instanceof final ClientKeyExchange clientKeyExchange) {
            getLogger().atTrace().log(TLS_RECEIVED, clientKeyExchange);
            getLogger().atDebug().log("handshake: Client Key Exchange received");
            // Stored for calculatePendingStates, which needs the client's public value.
            this.insClientKeyExchange = clientKeyExchange;
        } else {
            getLogger().atError().log("instead of Client Key Exchange received: {}", obj);
            throw new TlsException(WRONG_HANDSHAKE_MESSAGE);
        }
    }

    /**
     * Waits for and recognizes Certificate Verify.
     *
     * @throws InterruptedException if interrupted while blocked waiting
     * @throws TlsException if Certificate Verify is incorrect
     */
    @VisibleForTesting
    void receiveCertificateVerify() throws InterruptedException, TlsException {
        getLogger().atDebug().log("handshake: wait for Certificate Verify");

        final Alertshake obj = getQueue().take();
        if (obj instanceof final CertificateVerify certificateVerify) {
            getLogger().atTrace().log(TLS_RECEIVED, certificateVerify);
            getLogger().atDebug().log("handshake: Certificate Verify received");
            // Only stored here; verification happens in checkClientSignature.
            this.insCertificateVerify = certificateVerify;
        } else {
            getLogger().atError().log("instead of Certificate Verify received: {}", obj);
            throw new TlsException(WRONG_HANDSHAKE_MESSAGE);
        }
    }

    /**
     * Waits for and recognizes Client Finished.
     *
     * @throws InterruptedException if interrupted while blocked waiting
     * @throws TlsException if Client Finished is incorrect
     */
    @VisibleForTesting
    void receiveClientFinished() throws InterruptedException, TlsException {
        getLogger().atDebug().log("handshake: wait for Finished");

        final Alertshake obj = getQueue().take();
        if (obj instanceof final Finished finished) {
            getLogger().atTrace().log(TLS_RECEIVED, finished);
            getLogger().atDebug().log("handshake: Finished received");
            // Stored for checkClientsFinished.
            this.insFinishedClient = finished;
        } else {
            getLogger().atError().log("instead of Finished received: {}", obj);
            throw new TlsException(WRONG_HANDSHAKE_MESSAGE);
        }
    }

    /**
     * Sends this server's certificate to the peer.
     *
     * @throws CertificateException
     *                                  certificate trouble
     * @throws IOException
     *                                  IO trouble
     */
    void sendServerCertificate() throws CertificateException, IOException {
        // ---------------- Server Certificate ----------------
        final var serverCertificate = new TlsCertificate( getIdentity().getCertificate() );
        send( EafiContentType.HANDSHAKE, PROTOCOL_VERSION, serverCertificate.encode() );

        getLogger().atDebug().log( "handshake: Server Certificate sent" );

        insServerCertificate = serverCertificate;
    }

    /**
     * Sends server's {@link ChangeCipherSpec} and {@link Finished} messages to the client.
     *
     * @throws IOException
     *                         IO trouble
     */
    void serverChangeCipherSpec() throws IOException {
        // The server takes the current read state as its pending state. The state must already
        // have been switched by the client's ChangeCipherSpec before this method runs, or Finished
        // is computed with the wrong keys.
        final var pendingParameters = insCurrentRead;

        // create own Finished
        final var hashHandshakeMessages =
                pendingParameters.getPrfAlgorithm()
                                 .digest( AfiUtils.concatenate( /* 'ClientHello' */ insClientHello.encode(),
                                                                /* 'ServerHello' */ insServerHello.encode(),
                                                                /* 'Certificate' */ insServerCertificate.encode(),
                                                                /* 'ServerKeyExchange' */ insServerKeyExchange.encode(),
                                                                /* 'CertificateRequest' */ insCertificateRequest

                                                                                                                      .encode(),
                                                                /* 'ServerHelloDone' */ ServerHelloDone.SERVER_HELLO_DONE.encode(),
                                                                /* 'Certificate' */ insClientCertificate.encode(),
                                                                /* 'ClientKeyExchange' */ insClientKeyExchange.encode(),
                                                                /* 'CertificateVerify' */ insCertificateVerify.encode(),
                                                                /* 'Finished' */ insFinishedClient.encode() )
                                        );
        final byte[] verifyData =
                TlsUtils.prf( pendingParameters.getPrfAlgorithm(),
                              pendingParameters.getMasterSecret(),
                              "server finished",
                              hashHandshakeMessages,
                              /* verify_data_length = */ 12
                            );

        final var finished = new Finished( verifyData );
        final byte[] finishedEncoded = finished.encode();

        // send change cipher spec
        send( ChangeCipherSpec.CHANGE_CIPHER_SPEC.getType(),
              ChangeCipherSpec.CHANGE_CIPHER_SPEC.getVersion(),
              ChangeCipherSpec.CHANGE_CIPHER_SPEC.getFragment()
            );

        // set current security parameters with accepted parameters
        insCurrentWrite = pendingParameters;

        // The server Finished is stored before sending, matching the order in
        // clientChangeCipherSpec.
        insFinishedServer = finished;

        // send own Finished message
        send( EafiContentType.HANDSHAKE, PROTOCOL_VERSION, finishedEncoded );

        getLogger().atDebug().log( "handshake: Cipher Spec changed" );
    }

    /**
     * Checks client's signature. <br/>
     * The servers should remember the messages referred to in the message 'certificate_verify' from the start.
     *
     * @throws TlsException
     *                          TLS trouble
     */
    void checkClientSignature() throws TlsException {
        final ClientHello clientHello = insClientHello;
        final ServerHello serverHello = insServerHello;
        final TlsCertificate serverCertificate = insServerCertificate;
        final ServerKeyExchange serverKeyExchange = insServerKeyExchange;
        final CertificateRequest certificateRequest = insCertificateRequest;
        final TlsCertificate clientCertificate = insClientCertificate;
        final ClientKeyExchange clientKeyExchange = insClientKeyExchange;
        final CertificateVerify certificateVerify = insCertificateVerify;

        // get client's public key
        final var publicKey = clientCertificate.extractPublicKey();

        // get message to verify
        final byte[] message = AfiUtils.concatenate( clientHello.encode(),
                                                     serverHello.encode(),
                                                     serverCertificate.encode(),
                                                     serverKeyExchange.encode(),
                                                     certificateRequest.encode(),
                                                     ServerHelloDone.SERVER_HELLO_DONE.encode(),
                                                     clientCertificate.encode(),
                                                     clientKeyExchange.encode()
                                                   );
        final var sigAlg = certificateVerify.getSignatureAlgorithm();

        getLogger().atDebug().log( "sigAlg  = {}", sigAlg );
        getLogger().atDebug().log( "message = '{}'", Hex.toHexDigits( message ) );

        boolean ok = false;
        byte[] signature;

        // RSA only
        if( sigAlg.toString().startsWith( "rsa_pkcs1_sha" ) && publicKey instanceof final RSAPublicKey rsaPuk ) {
            signature = certificateVerify.getSignature();

            getLogger().atDebug().log( "signatu = '{}'", Hex.toHexDigits( signature ) );

            try {
                new RsaPublicKeyImpl( rsaPuk ).pkcs1RsaSsaPkcs1V15Verify( message, signature );
            } catch( IllegalArgumentException e ) {
                throw new TlsException( "client's signature verification failed", e );
            }

            getLogger().atDebug().log( "clients's signature is ok" );
            ok = true;
        }

        if( !ok ) {
            throw new TlsException( "client's signature cannot be verified" );
        }
    }

    /**
     * Checks the client's {@link Finished} message.
     * <p>
     * <b>Attention: </b> Should be {@code private}. Was changed for testing Unit-Tests.
     * </p>
     *
     * @throws TlsException
     *                          TLS trouble
     */
    @VisibleForTesting
    void checkClientsFinished() throws TlsException {
        final byte[] preVerifyData = insFinishedClient.getBody();

        // compute own verify_data
        final var hashHandshakeMessages =
                getCurrentRead().getPrfAlgorithm()
                                .digest( AfiUtils.concatenate( /* 0 'ClientHello' */ insClientHello.encode(),
                                                               /* 1 'ServerHello' */ insServerHello.encode(),
                                                               /* 2 'Certificate' */ insServerCertificate.encode(),
                                                               /* 3 'ServerKeyExchange' */ insServerKeyExchange
                                                                                                            .encode(),
                                                               /* 4 'CertificateRequest' */ insCertificateRequest
                                                                                                                     .encode(),
                                                               /* 5 'ServerHelloDone' */ ServerHelloDone.SERVER_HELLO_DONE.encode(),
                                                               /* 6 'Certificate' */ insClientCertificate.encode(),
                                                               /* 7 'ClientKeyExchange' */ insClientKeyExchange
                                                                                                                .encode(),
                                                               /* 8 'CertificateVerify' */ insCertificateVerify
                                                                                                                    .encode() )
                                       );
        // As in the server check, the expected verify_data has 12 octets. The transcript ends with
        // CertificateVerify and excludes the client Finished itself.
        final byte[] expVerifyData = TlsUtils.prf( getCurrentRead().getPrfAlgorithm(),
                                                   getCurrentRead().getMasterSecret(),
                                                   "client finished",
                                                   hashHandshakeMessages,
                                                   /* verify_data.length= */ 12
                                                 );

        final boolean ok = Arrays.equals( expVerifyData, preVerifyData );

        if( ok ) {
            getLogger().atDebug().log( "client's verify_data are okay" );
        } else {
            throw new TlsException( "wrong verify_data in client's Finished message" );
        }
    }

    /**
     * Calculates the shared secret <em>pre_master_secret</em> from the public keys of this client and the
     * server.
     *
     * @return the calculated shared secret.
     */
    final byte[] calculatePreMasterSecret() {
        // DH or ECDH
        final PublicKey puk = insServerKeyExchange.getPublicKey();

        // Each side combines its own private value with the other side's public value, which
        // yields the same secret on both ends.
        final boolean isClient = EafiConnectionEnd.CLIENT.equals( getConnectionEnd() );

        final byte[] result;

        // ---------------- DH ----------------
        if( puk instanceof DHPublicKey dhPublicKey ) {
            final BigInteger dhP = dhPublicKey.getParams().getP();

            BigInteger dhX;
            BigInteger dhY;

            if( isClient ) {
                dhX = insClientKeyExchange.getXc();
                dhY = dhPublicKey.getY();
            } else {
                dhX = insServerKeyExchange.getXs();
                dhY = insClientKeyExchange.getYc();
            }

            // z = Y^X mod p. For example, Y = 4, X = 3 and p = 5 give 64 mod 5 = 4. i2os then
            // encodes z as big-endian octets.
            final BigInteger z = dhY.modPow( dhX, dhP );

            result = AfiBigInteger.i2os( z );
        }
        // ---------------- ECDH ----------------
        else {
            // elliptic curve of server's puk
            final var serverPuk = new EcPublicKeyImpl( (ECPublicKey) puk );
            // Any key that is not a DH key is cast to an EC key. A server key of another type
            // fails here with ClassCastException.
            final AfiElcParameterSpec params = serverPuk.getParams();

            EcPrivateKeyImpl ecdhePrk;
            EcPublicKeyImpl ecdhePuk;

            if( isClient ) {
                ecdhePrk = new EcPrivateKeyImpl( insClientKeyExchange.getXc(), params );
                ecdhePuk = serverPuk;
            } else {
                ecdhePrk = new EcPrivateKeyImpl( insServerKeyExchange.getXs(), params );
                // The server rebuilds the client's EC point on the curve of its own key, so both
                // keys share the same domain parameters.
                ecdhePuk = insClientKeyExchange.getEcPublicKey( params );
            }

            result = AfiElcUtils.sharedSecret( ecdhePrk, ecdhePuk );
        }

        return result;
    }

    /**
     * Calculates from the <em>pre_master_secret</em> the <em>master_secret</em>.
     *
     * @param hashPrf
     *                           the hash algorithm used in the <em>PRF</em>
     *
     * @param preMasterSecret
     *                           the input <em>pre_master_secret</em>
     *
     * @return the calculated <em>master_secret</em>.
     *
     * @throws TlsException
     *                           if the extension <em>extended_master_secret</em> is not present in both hellos
     */
    final byte[] calculateMasterSecret( final EafiHashAlgorithm hashPrf,
                                        final byte[] preMasterSecret
                                      ) throws TlsException {
        byte[] result = AfiUtils.EMPTY_OS;

        final boolean emsClient = insClientHello.isPresentExtendedMasterSecret();
        final boolean emsServer = insServerHello.isPresentExtendedMasterSecret();

        // Only the extended master secret is supported. If either hello lacks the extension, the
        // handshake fails instead of falling back to the classic derivation.
        if( emsClient && emsServer ) {
            // extended master secret: the seed is the session hash over the handshake messages
            // up to and including the client key exchange message
            final byte[] sessionHash =
                    hashPrf.digest( AfiUtils.concatenate( insClientHello.encode(),
                                                          insServerHello.encode(),
                                                          insServerCertificate.encode(),
                                                          insServerKeyExchange.encode(),
                                                          insCertificateRequest.encode(),
                                                          ServerHelloDone.SERVER_HELLO_DONE.encode(),
                                                          insClientCertificate.encode(),
                                                          insClientKeyExchange.encode()
                                                        )
                                  );
            // The master secret is always 48 octets. The session hash covers ClientHello through
            // ClientKeyExchange and excludes CertificateVerify.
            result = TlsUtils.prf( hashPrf,
                                   preMasterSecret,
                                   "extended master secret",
                                   sessionHash,
                                   /* master_secret.length = */ 48
                                 );
        } else {
            throw new TlsException( "no ExtendedMasterSecret" );
        }

        return result;
    }

    /**
     * Calculates depending upon the handshake messages the pending connection states.
     *
     * @return the peer's pending connection state.
     *
     * @throws TlsException
     *                          TLS trouble
     */
    final SecurityParameters calculatePendingStates() throws TlsException {
        getLogger().atDebug().log( "tx.handshake: calculate pending states" );

        getLogger().atTrace().log( "encoded handshake messages:{}",
                                   Stream.of( insClientHello,
                                              insServerHello,
                                              insServerCertificate,
                                              insServerKeyExchange,
                                              insCertificateRequest,
                                              ServerHelloDone.SERVER_HELLO_DONE,
                                              insClientCertificate,
                                              insClientKeyExchange,
                                              insCertificateVerify
                                            ).map( i -> Hex.toHexDigits( i.encode() ) )
                                          .collect( Collectors.joining( AfiUtils.LINE_SEPARATOR,
                                                                        AfiUtils.LINE_SEPARATOR,
                                                                        ""
                                                                      )
                                                  )
                                 );

        // The cipher suite selected by the server determines the PRF hash for both the master
        // secret and the key expansion.
        final var cipherSuite = insServerHello.getCipherSuite();
        final var preMasterSecret = calculatePreMasterSecret();

        final var masterSecret =
                calculateMasterSecret( cipherSuite.getPrfAlgorithm(), preMasterSecret );
        // Encrypt-then-MAC is used only when both hellos carry the extension.
        final boolean encryptThenMac = insClientHello.isPresentEncryptThenMac()
                                       && insServerHello.isPresentEncryptThenMac();

        final var result = SecurityParameters.getInstance( cipherSuite,
                                                           getConnectionEnd(),
                                                           masterSecret,
                                                           insClientHello.getRandom().getRandom(),
                                                           insServerHello.getRandom().getRandom(),
                                                           encryptThenMac
                                                         );
        getLogger().atDebug().log( "tx.handshake: pending states calculated" );

        return result;
    }

    /**
     * Tells whether the peer is open or not.
     *
     * @return {@code true}, if the peer is open, {@code false} otherwise.
     */
    @Override
    public final boolean isOpen() {
        // The endpoint is open only while both the transport and this layer are active. After
        // close(), this returns false even if the socket is still up.
        return getPeer().isOpen() && isActive();
    }

    /**
     * Sends application data to the peer.
     * <p>
     * <b>Hint: </b> If the peer is not open, nothing is sent and a warning is logged.
     * </p>
     *
     * @param data
     *                 data to be sent to the other peer
     * @throws IOException
     *                         IO trouble
     */
    @Override
    public final void send( final byte[] data ) throws IOException {
        // Sending application data on a closed endpoint is silently dropped after a warning, and
        // no exception is thrown.
        if( isOpen() ) {
            send( EafiContentType.APPLICATION_DATA, PROTOCOL_VERSION, data );
        } else {
            getLogger().atWarn().log( "sending prohibited, peer is not open" );
        }
    }

    /**
     * Sends data to the peer, fragmented into records of at most 16384 octets.
     *
     * @param type
     *                      type of data to be sent: HANDSHAKE, CHANGE_CIPHER_SPEC, ALERT, or APPLICATION_DATA
     *
     * @param version
     *                      protocol version
     *
     * @param data
     *                      data to be sent
     * @throws IOException
     *                         IO trouble
     */
    final void send( final EafiContentType type, final EafiProtocolVersion version, final byte[] data )
            throws IOException {
        int from = 0;

        // The do-while always sends at least one record, so empty data still produces one record
        // with an empty fragment. For example, 40000 octets go out as 16384, 16384 and 7232.
        do {
            final int to = Math.min( data.length,
                                     from + 16384
                                   );

            final var tlsPlaintext =
                    new TlsPlaintext( type, version, Arrays.copyOfRange( data, from, to ) );

            // Each fragment is protected with the write state current at that moment. A concurrent
            // switch of insCurrentWrite can therefore split one call across two states.
            final var tlsCiphertext = getCurrentWrite().transform( tlsPlaintext );

            getLogger().atTrace().log( "sending : {}, {}: {} octet",
                                       type,
                                       version,
                                       tlsCiphertext.getFragment().length
                                     );
            getPeer().send( tlsCiphertext.encode() );

            // The loop ends once the last fragment has been sent, which makes the unconditional
            // loop finite.
            if( data.length == to ) {
                break;
            }

            from += 16384;
        } while( true );
    }

    /**
     * Sends the alert message <em>close_notify</em>.
     *
     * @throws java.io.IOException
     *                                 IO trouble
     */
    void sendCloseNotify() throws IOException {
        // The volatile flag makes this method idempotent. It is set only after a successful send,
        // so a failed attempt may be retried.
        if( isCloseNotifySent() ) {
            getLogger().atTrace().log( "\"close_notify\"-alert already sent" );
        } else {
            getLogger().atTrace().log( "sending \"close_notify\"-alert" );
            send( EafiContentType.ALERT, PROTOCOL_VERSION, ALERT_CLOSE_NOTIFY.encode() );

            // The flag is set after the send. If send throws, the alert counts as not sent.
            insIsCloseNotifySent = true;
            getLogger().atDebug().log( "\"close_notify\"-alert sent" );
        }
    }

    /**
     * Gets the logger.
     *
     * @return the logger associated with this TLS-endpoint.
     */
    @Override
    public final Logger getLogger() {
        return insLogger;
    }

    /**
     * Gets the Data-InputStream.
     *
     * @return the Data-InputStream.
     */
    @Override
    public final DataInputStream getDataInputStream() {
        return insDataInputStream;
    }

    /**
     * Gets the Identity.
     *
     * @return the Identity.
     */
    public final MyIdentity getIdentity() {
        return insIdentity;
    }

    /**
     * Gets {@code insPosApplication}.
     *
     * @return the pipes output stream.
     */
    private PipedOutputStream getPosApplication() {
        return insPosApplication;
    }

    /**
     * Gets the queue.
     *
     * @return the queue associated with this TLS-endpoints ThreadPeer.
     */
    final BlockingQueue<Alertshake> getQueue() {
        return insQueue;
    }

    /**
     * Gets the peer.
     *
     * @return the peer associated with this TLS-endpoint.
     */
    private Peer getPeer() {
        return insPeer;
    }

    /**
     * Gets {@code insCurrentRead}.
     *
     * @return the current receiving security state.
     */
    @VisibleForTesting
    final SecurityParameters getCurrentRead() {
        return insCurrentRead;
    }

    /**
     * Gets {@code insCurrentWrite}.
     *
     * @return the current sending security state.
     */
    @VisibleForTesting
    final SecurityParameters getCurrentWrite() {
        return insCurrentWrite;
    }

    /**
     * Gets ThreadPeer.
     *
     * @return ThreadPeer.
     */
    @VisibleForTesting
    Thread getThreadPeer() {
        return insThreadPeer;
    }

    /**
     * Tells whether the peer is active or not.
     *
     * @return {@code true}, if the peer is still(already) active, {@code false} otherwise.
     */
    final boolean isActive() {
        // The value is true from construction until close() clears it. It never becomes true
        // again.
        return insIsActive;
    }

    /**
     * Tests if the message <em>close_notify</em> has already been sent.
     *
     * @return {@code true}, if <em>close_notify</em> has been sent, {@code false} otherwise.
     */
    private boolean isCloseNotifySent() {
        return insIsCloseNotifySent;
    }

    /**
     * Intentionally empty.
     */
    @Deprecated( forRemoval = true )
    @Override
    protected final void finalize() {
    }
}
