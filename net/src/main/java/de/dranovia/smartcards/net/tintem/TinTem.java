package de.dranovia.smartcards.net.tintem;

import de.dranovia.smartcards.net.pairing.PairingBlocks;
import de.dranovia.smartcards.net.tcp.Peer2;
import de.dranovia.smartcards.net.tls.Conny;
import de.dranovia.smartcards.net.tls.ConnyOctetString;
import de.dranovia.smartcards.net.tls.ConnyPairing;
import de.dranovia.smartcards.net.tls.ConnySicctPure;
import de.dranovia.smartcards.net.tls.TinTemPeer;
import de.dranovia.smartcards.net.tls.TrlTinTemClient;
import de.dranovia.smartcards.net.tls.TrlTinTemServer;
import de.dranovia.smartcards.net.utils.TinTemPaths;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.BiFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts TinTem ("TLS-in-the-Middle"): accepts one Konnektor connection, connects to the eHKT and
 * relays between both TLS sides through a {@link Conny}.
 */
public final class TinTem {

  private static final Logger LOGGER = LoggerFactory.getLogger(TinTem.class);

  private TinTem() {}

  /**
   * Runs TinTem for one Konnektor connection.
   *
   * @param args [start folder] listen address ([host:]port), eHKT address (host:port), Conny (octet,
   *     sicct or pairing)
   * @throws InterruptedException if interrupted while waiting
   */
  public static void main(final String[] args) throws InterruptedException {
    if (args.length < 3 || args.length > 4) {
      System.err.println("usage: TinTem [startFolder] [host:]port host:port octet|sicct|pairing");
      System.exit(2);
    }
    final int first = args.length - 3;
    try (ServerSocket serverSocket = new ServerSocket()) {
      if (1 == first) {
        TinTemPaths.TINTEM_PATHS.setStartFolder(Path.of(args[0]));
      }
      serverSocket.bind(address(args[first]));
      LOGGER.atInfo().log("waiting for the Konnektor on {}", serverSocket.getLocalSocketAddress());
      relay(serverSocket, address(args[first + 1]), args[first + 2]);
    } catch (final IOException | RuntimeException e) {
      LOGGER.atError().log("TinTem failed", e);
      System.exit(1);
    }
  }

  /**
   * Relays one Konnektor connection, accepted on {@code serverSocket}, to the eHKT through the named
   * Conny; when the Conny ends, it closes both TLS sides and both connections.
   *
   * @param serverSocket listening socket for the Konnektor
   * @param ehkt address of the eHKT
   * @param conny octet, sicct or pairing
   * @throws IOException on I/O trouble or a failed handshake
   * @throws InterruptedException if interrupted while waiting
   */
  public static void relay(final ServerSocket serverSocket, final InetSocketAddress ehkt, final String conny)
      throws IOException, InterruptedException {
    final BiFunction<TinTemPeer, TinTemPeer, Conny> factory = switch (conny) {
      case "octet" -> ConnyOctetString::new;
      case "sicct" -> ConnySicctPure::new;
      case "pairing" -> ConnyPairing::new;
      default -> throw new IllegalArgumentException("unknown Conny: " + conny);
    };
    final TinTemPaths paths = TinTemPaths.TINTEM_PATHS;
    Files.createDirectories(paths.getLog());
    PairingBlocks.setPath(Files.createDirectories(paths.getPairingBlocks()));
    final var identityLeft = paths.getMyIdentityLeft();
    final var identityRight = paths.getMyIdentityRight();
    try (Peer2 konnektor = new Peer2("Konnektor", serverSocket);
        TrlTinTemServer server = daemon(() -> new TrlTinTemServer("Konnektor", konnektor, identityLeft));
        Peer2 terminal = new Peer2("eHKT", ehkt);
        TrlTinTemClient client = daemon(() -> new TrlTinTemClient("eHKT", terminal, identityRight))) {
      // no data may be relayed into a side whose handshake still runs
      while (!(server.isHandshakeDone() && client.isHandshakeDone())) {
        if (!(server.isOpen() && client.isOpen())) {
          throw new IOException("handshake failed");
        }
        Thread.sleep(10);
      }
      LOGGER.atInfo().log("both handshakes done, relaying through Conny \"{}\"", conny);
      final Conny running = factory.apply(client, server);
      synchronized (running) {
        while (running.isActive()) {
          running.wait();
        }
      }
      LOGGER.atInfo().log("Conny ended");
    }
  }

  /**
   * Creates a TLS side in a daemon thread, so that its worker threads, which may wait for a
   * close_notify that never comes, are daemons too. The Conny's threads are not: they finish the dumps.
   */
  private static <T> T daemon(final Callable<T> constructor) throws IOException, InterruptedException {
    final FutureTask<T> task = new FutureTask<>(constructor);
    Thread.ofPlatform().daemon().start(task);
    try {
      return task.get();
    } catch (final ExecutionException e) {
      throw new IOException(e.getCause());
    }
  }

  private static InetSocketAddress address(final String text) {
    final int colon = text.lastIndexOf(':');
    return colon < 0
        ? new InetSocketAddress(Integer.parseInt(text))
        : new InetSocketAddress(text.substring(0, colon), Integer.parseInt(text.substring(colon + 1)));
  }
}
