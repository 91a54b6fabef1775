package de.dranovia.smartcards.net.tls;

import com.google.common.annotations.VisibleForTesting;

import de.dranovia.smartcards.net.idp.MyIdentity;
import de.dranovia.smartcards.net.tcp.Peer;

import java.io.IOException;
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
            close(); // tells the peer, which else waits for the next handshake message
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
            this.receiveServerFinished();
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

    /* ====================================================================== */

    @Override
    public EafiConnectionEnd getConnectionEnd() {
        // Tells the base class that this record layer acts as the client end.
        return EafiConnectionEnd.CLIENT;
    }
}
