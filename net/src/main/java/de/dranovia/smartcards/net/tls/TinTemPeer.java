package de.dranovia.smartcards.net.tls;

import de.dranovia.smartcards.net.idp.MyIdentity;
import de.dranovia.smartcards.net.tcp.Peer;

import java.io.IOException;
import java.security.cert.X509Certificate;

/**
 * One TLS side of TinTem: application data through {@link Peer}, plus the handshake and alert
 * messages that are relayed between the two sides.
 */
public interface TinTemPeer extends Peer {

  /**
   * Queues a handshake or alert message to be sent to the remote peer.
   *
   * @param in message to send
   * @throws IOException on I/O trouble
   */
  void in(Alertshake in) throws IOException;

  /**
   * Takes the next handshake or alert message received from the remote peer, blocking until one
   * arrives.
   *
   * @return the received message.
   * @throws InterruptedException if interrupted while waiting
   */
  Alertshake out() throws InterruptedException;

  /**
   * Returns the remote peer's certificate.
   *
   * @return the remote peer's first certificate.
   */
  X509Certificate getCertificate();

  /**
   * Returns the identity this side presents.
   *
   * @return this side's identity.
   */
  MyIdentity getIdentity();
}
