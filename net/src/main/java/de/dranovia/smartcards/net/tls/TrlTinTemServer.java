package de.dranovia.smartcards.net.tls;

import de.dranovia.smartcards.net.idp.MyIdentity;
import de.dranovia.smartcards.net.tcp.Peer;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;

/**
 * TinTem's TLS server side, facing the Konnektor. After its handshake it queues one {@link AlertConny},
 * so that the {@link Conny} classifies the Konnektor's certificate.
 */
public final class TrlTinTemServer extends TrlTinTem {

  /** Set by the handshake thread; without initializer, because that thread starts before initializers run. */
  private volatile boolean insIsHandshakeDone;

  /**
   * Creates the server side and starts its handshake in a new thread.
   *
   * @param name name used for logging
   * @param peer connection to the Konnektor
   * @param identity credentials presented to the Konnektor
   * @throws IOException on any I/O error
   */
  public TrlTinTemServer(final String name, final Peer peer, final MyIdentity identity) throws IOException {
    super(name, peer, identity, true);
  }

  @Override
  void handshake()
      throws CertificateException, IOException, InterruptedException, InvalidKeySpecException, TlsException {
    // Same step order as the TrlServer handshake; each receive takes the next queued message.
    try {
      receiveClientHello();
      sendServerHello();
      sendServerCertificate();
      sendServerKeyExchange();
      sendCertificateRequest();
      sendServerHelloDone();
      receiveClientCertificate();
      receiveClientKeyExchange();
      receiveCertificateVerify();
      checkClientSignature();
      // The pending read state must exist before the client's Finished is read, because that
      // message already uses the new cipher spec.
      insPendingRead.add(calculatePendingStates());
      receiveClientFinished();
      checkClientsFinished();
      serverChangeCipherSpec();
    } catch (final RuntimeException e) {
      // TrlTinTem closes this side only on the checked exceptions of handshake()
      throw new TlsException("handshake failed", e);
    }
    // Conny sets this state and at once replaces it by the one the Konnektor's certificate gives
    getOutput().add(new AlertConny(Conny.STATE_INVALID_CLIENT));
    // This volatile write comes after the add, so a thread that reads true also sees the queued
    // AlertConny.
    insIsHandshakeDone = true;
  }

  /**
   * Tells whether the handshake has succeeded.
   *
   * @return {@code true} once the handshake has succeeded
   */
  public boolean isHandshakeDone() {
    // Volatile read, so callers on other threads see the write made by the handshake thread.
    return insIsHandshakeDone;
  }

  @Override
  public EafiConnectionEnd getConnectionEnd() {
    return EafiConnectionEnd.SERVER;
  }
}
