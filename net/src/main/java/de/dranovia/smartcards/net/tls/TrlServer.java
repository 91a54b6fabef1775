package de.dranovia.smartcards.net.tls;

import com.google.common.annotations.VisibleForTesting;

import de.dranovia.smartcards.net.idp.MyIdentity;
import de.dranovia.smartcards.net.tcp.Peer;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.NoSuchElementException;

/** Implements the server side of TLS 1.2 Record Layer. */
public final class TrlServer extends TlsRecordLayer {

    /**
     * Creates a TLS Record Layer (TRL) server instance, but does not start the handshake.
     *
     * @param name to identify this TRL
     * @param identity of this TLS server
     * @param peer to connect to
     * @throws IOException if communication raised an IO exception
     * @throws IllegalArgumentException if some computation on {@code identity} fails
     */
    @VisibleForTesting
    TrlServer(final String name, final MyIdentity identity, final Peer peer)
            throws IOException, IllegalArgumentException {
        // Only builds the record layer; no handshake message is exchanged, so tests can call each
        // step on its own.
        super(name, peer, identity);
    }

    /**
     * Creates and starts a TLS Record Layer (TRL) server instance.
     *
     * @param name to identify this TRL
     * @param peer to connect to
     * @param identity of this TLS server
     * @throws IOException if communication raised an IO exception
     * @throws IllegalArgumentException if some computation on {@code identity} fails
     */
    public TrlServer(final String name, final Peer peer, final MyIdentity identity)
            throws IOException, IllegalArgumentException {
        // Delegates to the non-handshaking constructor, then runs the full handshake; failure
        // surfaces as IllegalStateException.
        this(name, identity, peer);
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
     *   <li>&lt;-- Client Hello
     *   <li>Server Hello -->
     *   <li>Server Certificate -->
     *   <li>Server Key Exchange -->
     *   <li>Certificate Request -->
     *   <li>Server Hello Done -->
     *   <li>&lt;-- [Client Certificate]
     *   <li>&lt;-- [Client Key Exchange]
     *   <li>&lt;-- [Certificate Verify]
     *   <li>&lt;-- [Change Cipher Spec]
     *   <li>&lt;-- Finished
     *   <li>[Change Cipher Spec] -->
     *   <li>Finished -->
     * </ul>
     *
     * <p>Messages are stored in instance attributes for later checks. At least the client's
     * signature on {@link CertificateVerify} has to be checked!
     *
     * @return {@code true} iff handshake was successful
     */
    @SuppressWarnings("PMD.NPathComplexity") // basically i.a. exception handling
    private boolean handshake() {
        getLogger().atDebug().log("handshake: begin");

        // The order matters: receives take the next element from the shared queue, and later steps
        // read fields stored by earlier ones.
        try {
            this.receiveClientHello();
            this.sendServerHello();
            this.sendServerCertificate();
            this.sendServerKeyExchange();
            this.sendCertificateRequest();
            this.sendServerHelloDone();
            this.receiveClientCertificate();
            this.receiveClientKeyExchange();
            this.receiveCertificateVerify();
            // The client's signature is checked before pending states are computed, so a bad
            // Certificate Verify stops the handshake before any keys are derived.
            this.checkClientSignature(); // TODO check TLS vs X.509 certificate details/version
            // Pending read state must be added before the client's Finished is read, since that
            // message arrives already protected under the new cipher spec.
            this.insPendingRead.add(this.calculatePendingStates());
            this.receiveClientFinished();
            this.checkClientsFinished(); // TODO check missing Renegotiation Info
            // The server's Change Cipher Spec and Finished are sent last, after the client's
            // Finished has passed its check.
            this.changeCipherSpec();
        } catch (final CertificateException // TODO review exception handling
                | IOException
                | InterruptedException
                | InvalidKeySpecException
                | NoSuchElementException
                | TlsException ge) {
            getLogger().atWarn().log("handshake: failed");
            getLogger().atWarn().log("UNEXPECTED", ge);
            return false;
        }
        getLogger().atDebug().log("handshake: ok");

        return true;
    }

    /**
     * Encodes and sends Server Certificate.
     *
     * @throws IOException if communication fails
     * @throws CertificateException certificate encoding failed
     */
    @Override
    @VisibleForTesting
    void sendServerCertificate() throws CertificateException, IOException {
        getLogger().atTrace().log("handshake: sending Server Certificate");
        super.sendServerCertificate();
    }

    /**
     * Encodes and sends Server Change-Cipher-Spec.
     *
     * @throws IOException if communication fails
     * @throws TlsException if just inconsistent field content
     */
    private void changeCipherSpec() throws IOException, TlsException {
        getLogger().atTrace().log("handshake: changing Cipher Spec");

        // Inherited server variant; it runs after the client's Finished is checked, unlike on the
        // client side.
        serverChangeCipherSpec();
    }

    /* ====================================================================== */

    @Override
    public EafiConnectionEnd getConnectionEnd() {
        // Tells the base class that this record layer acts as the server end.
        return EafiConnectionEnd.SERVER;
    }
}
