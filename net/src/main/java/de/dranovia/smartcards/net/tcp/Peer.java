package de.dranovia.smartcards.net.tcp;

import java.io.DataInputStream;
import java.io.IOException;

import org.slf4j.Logger;

/**
 * Common behavior of peers of a TCP connection.
 */
public interface Peer extends AutoCloseable {

  /**
   * Closes this stream and releases any system resources associated with it. If the stream is already closed then
   * invoking this method has no effect.
   *
   * <p>
   * As noted in {@link AutoCloseable#close()}, cases where the close may fail require careful attention. It is strongly
   * advised to relinquish the underlying resources and to internally <em>mark</em> the {@code Closeable} as closed,
   * prior to throwing the {@code IOException}.
   *
   * @implNote
   *           <p>
   *           It is in the interest of the current interface, that reading or writing on a closed socket throws an
   *           exception. Reading or writing on a not-closed socket does not throw an exception.
   *
   * @throws IOException
   *           if an I/O error occurs.
   *
   * @see #isOpen()
   */
  @Override
  void close() throws IOException;

  /**
   * Returns the logger belonging to this peer.
   *
   * @return logger of this peer
   */
  Logger getLogger();

  /**
   * Returns the data-input-stream belonging to this peer.
   *
   * @return data-input-stream of this peer
   */
  DataInputStream getDataInputStream();

  /**
   * States if this {@code Peer} object is open, i.e. the connection resources have not been closed.
   *
   * @return {@code true} if the socket resources are not closed, else {@code false}
   */
  boolean isOpen();

  /**
   * Sends the given {@code byte} array.
   *
   * @param data
   *          the data array to send
   *
   * @throws IOException
   *           if an I/O error occurs.
   */
  void send(byte[] data) throws IOException;
}
