package de.dranovia.smartcards.net.tls;

import com.google.common.annotations.VisibleForTesting;

import de.dranovia.smartcards.net.idp.EafiSignatureScheme;
import de.dranovia.smartcards.net.idp.MyIdentity;
import de.dranovia.smartcards.net.tcp.Peer;
import de.dranovia.smartcards.net.tls.extensions.EncryptThenMac;
import de.dranovia.smartcards.net.tls.extensions.ExtendedMasterSecret;
import de.dranovia.smartcards.net.tls.extensions.RenegotiationInfo;
import de.dranovia.smartcards.net.tls.extensions.SignatureAlgorithms;
import de.dranovia.smartcards.net.tls.extensions.TlsExtension;
import de.dranovia.smartcards.utils.AfiUtils;

import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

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
            this.receiveFinished();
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
            getLogger().atTrace().log("received: {}", clientHello);
            getLogger().atDebug().log("handshake: Client Hello received");
            this.insClientHello = clientHello;
        } else {
            getLogger().atError().log("instead of Client Hello received: {}", obj);
            throw new TlsException("wrong handshake message");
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
            getLogger().atTrace().log("received: {}", clientCertificate);
            getLogger().atDebug()
                    .log(
                            "handshake: Client Certificate received with {} certificates",
                            clientCertificate.getCertificateList().size());
            // Kept so checkClientSignature can verify Certificate Verify with this certificate.
            this.insClientCertificate = clientCertificate;
        } else {
            getLogger().atError().log("instead of Client Certificate received: {}", obj);
            throw new TlsException("wrong handshake message");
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
            getLogger().atTrace().log("received: {}", clientKeyExchange);
            getLogger().atDebug().log("handshake: Client Key Exchange received");
            // Stored for calculatePendingStates, which needs the client's public value.
            this.insClientKeyExchange = clientKeyExchange;
        } else {
            getLogger().atError().log("instead of Client Key Exchange received: {}", obj);
            throw new TlsException("wrong handshake message");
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
            getLogger().atTrace().log("received: {}", certificateVerify);
            getLogger().atDebug().log("handshake: Certificate Verify received");
            // Only stored here; verification happens in checkClientSignature.
            this.insCertificateVerify = certificateVerify;
        } else {
            getLogger().atError().log("instead of Certificate Verify received: {}", obj);
            throw new TlsException("wrong handshake message");
        }
    }

    /**
     * Waits for and recognizes Client Finished.
     *
     * @throws InterruptedException if interrupted while blocked waiting
     * @throws TlsException if Client Finished is incorrect
     */
    @VisibleForTesting
    void receiveFinished() throws InterruptedException, TlsException {
        getLogger().atDebug().log("handshake: wait for Finished");

        final Alertshake obj = getQueue().take();
        if (obj instanceof final Finished finished) {
            getLogger().atTrace().log("received: {}", finished);
            getLogger().atDebug().log("handshake: Finished received");
            // Stored for checkClientsFinished.
            this.insFinishedClient = finished;
        } else {
            getLogger().atError().log("instead of Finished received: {}", obj);
            throw new TlsException("wrong handshake message");
        }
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
