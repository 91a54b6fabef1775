package de.dranovia.smartcards.net.tls;

import de.dranovia.smartcards.net.idp.MyIdentity;
import de.dranovia.smartcards.net.tcp.Peer;

import java.io.IOException;

/** TinTem's TLS client side, facing the eHKT. */
public final class TrlTinTemClient extends TrlTinTem {

  /** Set by the handshake thread; without initializer, because that thread starts before initializers run. */
  private volatile boolean insIsHandshakeDone;

  /**
   * Creates the client side and starts its handshake in a new thread.
   *
   * @param name name used for logging
   * @param peer connection to the eHKT
   * @param identity credentials presented to the eHKT
   * @throws IOException on any I/O error
   */
  public TrlTinTemClient(final String name, final Peer peer, final MyIdentity identity) throws IOException {
    super(name, peer, identity, true);
  }

  @Override
  void handshake() throws IOException, InterruptedException, TlsException {
    // Same step order as the TrlClient handshake; each receive takes the next queued message.
    try {
      sendClientHello();
      receiveServerHello();
      receiveServerCertificate();
      receiveServerKeyExchange();
      checkServersSignature();
      receiveCertificateRequest();
      receiveServerHelloDone();
      sendClientCertificate();
      sendClientKeyExchange();
      sendCertificateVerify();
      clientChangeCipherSpec();
      receiveServerFinished();
      checkServersFinished();
    } catch (final RuntimeException e) {
      // TrlTinTem closes this side only on the checked exceptions of handshake()
      throw new TlsException("handshake failed", e);
    }
    // Set only after every step has succeeded, so any failure leaves isHandshakeDone false.
    insIsHandshakeDone = true;
  }

  /**
   * Tells whether the handshake has succeeded.
   *
   * @return {@code true} once the handshake has succeeded
   */
  public boolean isHandshakeDone() {
    // The field is volatile, so callers on other threads see the write made by the handshake
    // thread.
    return insIsHandshakeDone;
  }

  @Override
  public EafiConnectionEnd getConnectionEnd() {
    return EafiConnectionEnd.CLIENT;
  }
}
