package de.dranovia.smartcards.net.tls;

import de.dranovia.smartcards.utils.AfiUtils;

/**
 * TLS handshake message {@code ServerHelloDone}, sent by the server to indicate the end of the
 * ServerHello and associated messages.
 *<p>
 * {@code ServerHelloDone} is a singleton object.
 *<p>
 * Example
 *
 * <pre>{@code
 * final ServerHelloDone shd = ServerHelloDone.SERVER_HELLO_DONE;
 * }</pre>
 *<p>
 * The message does not carry any data:
 *
 * <pre>{@code
 * struct { } ServerHelloDone;
 * }</pre>
 */
public final class ServerHelloDone extends Handshake {

  /** Singleton of the {@code ServerHelloDone} object */
  public static final ServerHelloDone SERVER_HELLO_DONE = new ServerHelloDone();

  /**
   * Constructor for the singleton.
   */
  private ServerHelloDone() {
    // The message body is empty, so the singleton is built from the empty octet string.
    super(EafiHandshakeType.SERVER_HELLO_DONE, AfiUtils.EMPTY_OS);
  }

  /**
   * Returns a human readable representation of this message.
   *<p>
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    // Carries no fields, so the output is just the type name.
    return "ServerHelloDone";
  }
}
