package de.dranovia.smartcards.net.tls;

/**
 * Common supertype of alert and handshake messages.
 */
public interface Alertshake {

  /**
   * Returns the content of the message.
   *
   * @return octets without any field markers.
   */
  byte[] encode();
}
