package de.dranovia.smartcards.net.tcp;

import de.dranovia.smartcards.utils.Hex;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Constructors may throw IOException after the socket is opened; the constructors wrap the streams
 * of the socket they open or accept rather than copying them.
 */
@SuppressFBWarnings({"CT_CONSTRUCTOR_THROW", "EI_EXPOSE_REP2"})
public class Peer2 implements Peer {

  // Each buffered stream holds up to 256 * 1024 = 262144 bytes before touching the socket.
  private static final int BUFFER_SIZE = 256 * 1024; // 256 KiByte

  /**
   * Indicates whether this peer is open, i.e. its resources have not been closed yet.
   */
  private volatile boolean insIsActive = true; // initial value

  /**
   * The logger belonging to this object.
   */
  private final Logger insLogger;

  /**
   * The socket to talk with the peer.
   */
  private final Socket insSocket;

  /**
   * The stream to read data from.
   */
  private final DataInputStream insInputStream;

  /**
   * The stream to write data to.
   */
  private final OutputStream insOutputStream;

  /**
   * Constructor used by the <strong>CLIENT</strong> side.
   *
   * @param name
   *          name of this peer.
   * @param address
   *          remote address to connect to
   * @throws IOException
   *           if an I/O error occurs while opening the socket.
   */
  public Peer2(final String name, final InetSocketAddress address) throws IOException {
    // The logger name ends with the peer name, so client and server peers in one process log under
    // separate names.
    insLogger = LoggerFactory.getLogger(Peer2.class + "." + name);

    insSocket = new Socket(address.getAddress(), address.getPort());
    insInputStream = new DataInputStream(new BufferedInputStream(insSocket.getInputStream(), BUFFER_SIZE));
    insOutputStream = new BufferedOutputStream(insSocket.getOutputStream(), BUFFER_SIZE);

    insLogger.atTrace().log("client constructed: local={}, remote={}", insSocket.getLocalSocketAddress(),
        insSocket.getRemoteSocketAddress());
  }

  /**
   * Constructor used by the <strong>SERVER</strong> side.
   *
   * @param name
   *          name of this peer.
   * @param serverSocket
   *          server socket to accept the TCP connection.
   * @throws IOException
   *           if an I/O error occurs while accepting the TCP connection.
   */
  public Peer2(final String name, final ServerSocket serverSocket) throws IOException {
    insLogger = LoggerFactory.getLogger(Peer2.class + "." + name);

    // Blocks until a client connects; the accepted socket is owned and later closed by this peer.
    insSocket = serverSocket.accept();
    insInputStream = new DataInputStream(new BufferedInputStream(insSocket.getInputStream(), BUFFER_SIZE));
    insOutputStream = new BufferedOutputStream(insSocket.getOutputStream(), BUFFER_SIZE);

    insLogger.atTrace().log("server constructed: local={}, remote={}", insSocket.getLocalSocketAddress(),
        insSocket.getRemoteSocketAddress());
  }

  /**
   * States if this {@code Peer2} object is open, i.e. the connection resources have not been closed.
   *
   * @return {@code true} if the socket resources are not closed, else {@code false}
   */
  @Override
  public boolean isOpen() {
    return isActive();
  }

  /**
   * Sends the given data to the peer.
   *
   * @param data
   *          the data to send
   * @throws IOException
   *           if an I/O error occurs.
   */
  @Override
  public final void send(final byte[] data) throws IOException {
    if (isOpen()) {
      getLogger().atTrace().log("send '{}'", Hex.toHexDigits(data));
      // Output is buffered, so the flush is what puts the data on the wire; without it small
      // messages would wait in the buffer.
      getOutputStream().write(data);
      getOutputStream().flush();
    } else {
      // Sending on a closed peer only logs a warning and never throws, so callers must check
      // isOpen() if they need to know.
      getLogger().atWarn().log("sending prohibited, peer is not open");
    }
  }

  /**
   * Closes the data-input-stream, the data-output-stream and underlying socket which all are belonging to this socket.
   *
   * @throws IOException
   *           if an I/O error occurs.
   *
   * @see #isOpen()
   */
  @Override
  public void close() throws IOException {
    // Locking on the final socket makes concurrent close() calls run one at a time, so only one of
    // them performs the close sequence.
    synchronized (insSocket) {
      if (isActive()) {
        getLogger().atTrace().log("closing");

        // The flag is cleared before any stream is closed, so even if a close below throws, the
        // peer already reports itself as closed and a second close() does not retry.
        insIsActive = false;

        getDataInputStream().close();
        getLogger().atTrace().log("InputStream closed");

        getLogger().atTrace().log("close OutputStream");
        getOutputStream().close();
        getLogger().atTrace().log("OutputStream closed");

        getLogger().atTrace().log("close Socket");
        getSocket().close();
        getLogger().atTrace().log("Socket closed");

        getLogger().atTrace().log("closed");
      } else {
        getLogger().atWarn().log("already closed");
      }
    }
  }

  @Override
  public final DataInputStream getDataInputStream() {
    return insInputStream;
  }

  @Override
  public final Logger getLogger() {
    return insLogger;
  }

  private OutputStream getOutputStream() {
    return insOutputStream;
  }

  private Socket getSocket() {
    return insSocket;
  }

  private boolean isActive() {
    return insIsActive;
  }

  /**
   * Deliberately empty and final, so that subclasses cannot add finalization behavior.
   */
  @Deprecated(forRemoval = true) // deliberately deactivated Java feature
  @SuppressWarnings("EmptyMethod") // deliberate do-nothing-implementation
  @Override
  protected final void finalize() {
    // intentionally empty, resources are released by close()
  }

}
