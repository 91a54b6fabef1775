package de.dranovia.smartcards.net.tls;

import com.google.common.annotations.VisibleForTesting;

import de.dranovia.smartcards.net.idp.EafiSignatureScheme;
import de.dranovia.smartcards.net.idp.MyIdentity;
import de.dranovia.smartcards.net.tcp.Peer;
import de.dranovia.smartcards.net.tls.extensions.EafiSupportedGroups;
import de.dranovia.smartcards.net.tls.extensions.EncryptThenMac;
import de.dranovia.smartcards.net.tls.extensions.ExtendedMasterSecret;
import de.dranovia.smartcards.net.tls.extensions.RenegotiationInfo;
import de.dranovia.smartcards.net.tls.extensions.SignatureAlgorithms;
import de.dranovia.smartcards.net.tls.extensions.SupportedGroups;
import de.dranovia.smartcards.net.tls.extensions.TlsExtension;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/** Implements the client side of TLS 1.2 Record Layer. */
public final class TrlClient extends TlsRecordLayer {

    /**
     * Creates a TLS Record Layer (TRL) client instance, but does not start the handshake.
     *
     * @param name to identify this TRL
     * @param identity of this TLS client
     * @param peer to connect to
     * @throws IOException if communication raised an IO exception
     * @throws IllegalArgumentException if some computation on {@code identity} fails
     */
    @VisibleForTesting
    TrlClient(final String name, final MyIdentity identity, final Peer peer)
            throws IOException, IllegalArgumentException {
        // Only builds the record layer; no handshake message is exchanged, so callers can drive
        // each step one by one.
        super(name, peer, identity);
    }

    /**
     * Creates and starts a TLS Record Layer (TRL) client instance.
     *
     * @param name to identify this TRL
     * @param peer to connect to
     * @param identity of this TLS client
     * @throws IOException if communication raised an IO exception
     * @throws IllegalArgumentException if some computation on {@code identity} fails
     */
    public TrlClient(final String name, final Peer peer, final MyIdentity identity)
            throws IOException, IllegalArgumentException {
        // Delegates to the non-handshaking constructor, then runs the full handshake; a failed
        // handshake surfaces as IllegalStateException, not as IOException.
        this(name, identity, peer);
        // handshake() swallows its own exceptions and only reports success as a boolean, so the
        // cause is visible only in the log.
        if (!handshake()) {
            throw new IllegalStateException("unsuccessful handshake");
        }
    }

    /**
     * Performs handshake with the peer.
     *
     * <p>Details are defined in RFC 5246, app. A.6:
     *
     * <ul>
     *   <li>Client Hello -->
     *   <li>&lt;-- Server Hello
     *   <li>&lt;-- [Server Certificate]
     *   <li>&lt;-- [Server Key Exchange]
     *   <li>&lt;-- [Certificate Request]
     *   <li>&lt;-- Server Hello Done
     *   <li>[Client Certificate] -->
     *   <li>[Client Key Exchange] -->
     *   <li>[Certificate Verify] -->
     *   <li>[Change Cipher Spec] -->
     *   <li>Finished -->
     *   <li>&lt;-- [Change Cipher Spec]
     *   <li>&lt;-- Finished
     * </ul>
     *
     * Messages are stored in instance attributes for later checks.
     *
     * @return {@code true} iff handshake was successful
     */
    private boolean handshake() {
        getLogger().atDebug().log("handshake: begin");

        // The steps must run in exactly this order: each receive takes the next element from the
        // shared queue, so any reordering makes the instanceof check fail with "wrong handshake
        // message".
        try {
            this.sendClientHello();
            this.receiveServerHello();
            this.receiveServerCertificate();
            // Server Key Exchange is stored before the signature check, because
            // checkServersSignature works on the stored messages.
            this.receiveServerKeyExchange();
            this.checkServersSignature(); // TODO check TLS vs X.509 certificate details/version
            // Certificate Request is read unconditionally, so a server that skips it fails this
            // handshake.
            this.receiveCertificateRequest();
            this.receiveServerHelloDone();
            this.sendClientCertificate();
            this.sendClientKeyExchange();
            this.sendCertificateVerify();
            // The client's Change Cipher Spec and Finished are sent here, before the server's
            // Finished is awaited.
            this.changeCipherSpec(); // must be before Client's Finished
            this.receiveFinished();
            // The server's Finished can only be checked after the client's Change Cipher Spec,
            // which happens inside changeCipherSpec().
            this.checkServersFinished(); // TODO check missing Renegotiation Info
        } catch (final InterruptedException ie) {
            getLogger().atWarn().log("handshake: failed");
            getLogger().atWarn().log("UNEXPECTED", ie);
            // Restores the interrupt flag that take() cleared, so callers up the stack still see
            // the interruption.
            Thread.currentThread().interrupt();
            return false;
        } catch (final IOException | NoSuchElementException | TlsException ge) {
            getLogger().atWarn().log("handshake: failed");
            getLogger().atWarn().log("UNEXPECTED", ge);
            return false;
        }
        getLogger().atDebug().log("handshake: end");

        return true;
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
            getLogger().atTrace().log("received: {}", serverHello);
            getLogger().atDebug()
                    .log("handshake: Server Hello received, using {}", serverHello.getCipherSuite());
            // Later steps read the cipher suite and server random from this field.
            this.insServerHello = serverHello;
        } else {
            getLogger().atError().log("instead of Server Hello received: {}", obj);
            throw new TlsException("wrong handshake message");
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
            getLogger().atTrace().log("received: {}", serverCertificate);
            getLogger().atDebug()
                    .log(
                            "handshake: Server Certificate received with {} certificates",
                            serverCertificate.getCertificateList().size());
            // Kept for checkServersSignature, which needs the server's certificate.
            this.insServerCertificate = serverCertificate;
        } else {
            getLogger().atError().log("instead of Server Certificate received: {}", obj);
            throw new TlsException("wrong handshake message");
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
            getLogger().atTrace().log("received: {}", serverKeyExchange);
            getLogger().atDebug().log("handshake: Server Key Exchange received");
            this.insServerKeyExchange = serverKeyExchange;
        } else {
            getLogger().atError().log("instead of Server Key Exchange received: {}", obj);
            throw new TlsException("wrong handshake message");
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
            getLogger().atTrace().log("received: {}", certificateRequest);
            getLogger().atDebug().log("handshake: Certificate Request received");
            this.insCertificateRequest = certificateRequest;
        } else {
            getLogger().atError().log("instead of Certificate Request received: {}", obj);
            throw new TlsException("wrong handshake message");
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
            getLogger().atTrace().log("received: {}", serverHelloDone);
            getLogger().atDebug().log("handshake: Server Hello Done received");
        } else {
            getLogger().atError().log("instead of Server Hello Done received: {}", obj);
            throw new TlsException("wrong handshake message");
        }
    }

    /**
     * Encodes and sends Client Certificate, if required.
     *
     * @throws IOException if communication fails
     */
    @Override
    @VisibleForTesting
    void sendClientCertificate() throws IOException {
        getLogger().atTrace().log("handshake: sending Client Certificate");
        // Delegates to the base class; the override only adds trace logging and widens visibility
        // for tests.
        super.sendClientCertificate();
    }

    /**
     * Encodes and sends Client Key Exchange.
     *
     * @throws IOException if communication fails
     */
    @Override
    @VisibleForTesting
    void sendClientKeyExchange() throws IOException {
        getLogger().atTrace().log("handshake: sending Client Key Exchange");

        super.sendClientKeyExchange();
    }

    /**
     * Encodes an sends Certificate Verify, if required.
     *
     * @throws IOException if communication fails
     */
    @Override
    @VisibleForTesting
    void sendCertificateVerify() throws IOException {
        getLogger().atTrace().log("handshake: sending Certificate Verify");

        super.sendCertificateVerify();
    }

    /**
     * Client sends Change Cipher Spec.
     *
     * @throws IOException if communication fails
     * @throws TlsException if just inconsistent field content
     */
    @VisibleForTesting
    void changeCipherSpec() throws IOException, TlsException {
        getLogger().atTrace().log("handshake: changing Cipher Spec");

        // Inherited client variant of Change Cipher Spec; the TlsException comes from inconsistent
        // fields there.
        clientChangeCipherSpec();
    }

    /**
     * Waits for and recognizes Server Finished.
     *
     * @throws InterruptedException if interrupted while blocked waiting
     * @throws TlsException if Server Finished is incorrect
     */
    @VisibleForTesting
    void receiveFinished() throws InterruptedException, TlsException {
        getLogger().atDebug().log("handshake: wait for Finished");

        final Alertshake obj = getQueue().take();
        if (obj instanceof final Finished finished) {
            getLogger().atTrace().log("received: {}", finished);
            getLogger().atDebug().log("handshake: Finished received");
            // Stored for checkServersFinished.
            this.insFinishedServer = finished;
        } else {
            getLogger().atError().log("instead of Finished received: {}", obj);
            throw new TlsException("wrong handshake message");
        }
    }

    /* ====================================================================== */

    @Override
    public EafiConnectionEnd getConnectionEnd() {
        // Tells the base class that this record layer acts as the client end.
        return EafiConnectionEnd.CLIENT;
    }
}
