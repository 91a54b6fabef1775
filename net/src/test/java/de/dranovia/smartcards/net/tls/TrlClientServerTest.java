package de.dranovia.smartcards.net.tls;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranovia.smartcards.crypto.RsaPrivateCrtKeyImpl;
import de.dranovia.smartcards.net.idp.EafiSignatureScheme;
import de.dranovia.smartcards.net.idp.MyIdentity;
import de.dranovia.smartcards.net.idp.MyRsaIdentity;
import de.dranovia.smartcards.net.tcp.Peer2;
import de.dranovia.smartcards.utils.Hex;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** TrlClient and TrlServer over loopback TCP. */
@Timeout(value = 20, unit = TimeUnit.SECONDS)
class TrlClientServerTest {

  /** MY_CLIENT_RSA's key, for identities with other cipher suites. */
  private static final RsaPrivateCrtKeyImpl CLIENT_KEY = new RsaPrivateCrtKeyImpl(
      new BigInteger(1, Hex.toByteArray("""
          b95ccbbff7f084e140d3d11ca1500e14dcc10b6d3e0d4a909672783e6c34a69a
          af60dd3f48205310eebf4cb364717119bd60c829efe6c4bd71799ec1e618c93b
          7d3912ee72020bbdeacd5ffb2a49ed09c8f1c7fa566c686bb4e732e43664862b
          7d7294ae0d452dc8385212198e6f9e74135e661475856dc04b607c4192cc9b0b
          """)),
      new BigInteger(1, Hex.toByteArray("""
          e0df0a7bb971c8324a1ff85a02a8bfe355edce551d195e26b75e8b2c80d0f501
          c29830cd9cef381769b4f14d166236cbf8dd098b339a6feac40bab573fa6c5bf
          a28aecea30c8086b92bd44258a9cd87ba8cb0df396e5616fc66bc951a7d9911e
          efa372ffc3f804b37a7e32c2c9af290821cc54b45143a607c25e9401e7ab68dd
          """)),
      RSAKeyGenParameterSpec.F4);

  /**
   * Copy-on-write, since connect adds to this list from the supplyAsync thread as well as from the
   * test thread.
   */
  private final List<AutoCloseable> insResources = new CopyOnWriteArrayList<>();

  @AfterEach
  void closeAll() throws Exception {
    // Reversed so that the TLS layers are closed before the peers beneath them.
    for (final AutoCloseable i : insResources.reversed()) {
      i.close();
    }
  }

  @Test
  void dheCbcEncryptThenMacCarriesDataAndCloses() throws Exception {
    final TlsRecordLayer[] pair = connect(MyRsaIdentity.MY_CLIENT_RSA, MyRsaIdentity.MY_SERVER_RSA);
    final TlsRecordLayer client = pair[0];
    final TlsRecordLayer server = pair[1];
    assertTrue(((SecurityParametersCbc) client.getCurrentWrite()).isEncryptThenMac());
    assertTrue(((SecurityParametersCbc) server.getCurrentWrite()).isEncryptThenMac());

    // TLS plaintext records carry at most 16384 octets, so 40000 octets need 16384 + 16384 + 7232.
    transfer(client, server, 40000); // three records
    transfer(server, client, 100);

    // The read has to be waiting before close, so that the arriving close_notify is what ends it
    // with -1.
    final CompletableFuture<Integer> endOfStream = blockedRead(server);
    client.close();
    assertEquals(-1, endOfStream.get());
    // The received close_notify is still held in the server's queue afterwards.
    assertTrue(server.getQueue().contains(TlsRecordLayer.ALERT_CLOSE_NOTIFY));
  }

  @Test
  void ecdheGcmSuiteFirstCarriesData() throws Exception {
    // Both sides list the GCM suite first, so it is the one chosen even though both also share the
    // CBC suite.
    final MyIdentity identity = new MyRsaIdentity(CLIENT_KEY, MyRsaIdentity.MY_CLIENT_RSA.getCertificate(),
        new CipherSuite(EafiCipherSuites.TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384,
            EafiCipherSuites.TLS_DHE_RSA_WITH_AES_128_CBC_SHA),
        List.of(EafiSignatureScheme.RSA_PKCS1_SHA256));
    final TlsRecordLayer[] pair = connect(identity, identity);
    // The client's write parameters and the server's read parameters protect the same direction.
    assertInstanceOf(SecurityParametersGcm.class, pair[0].getCurrentWrite());
    assertInstanceOf(SecurityParametersGcm.class, pair[1].getCurrentRead());

    // 20000 octets need two records, 16384 + 3616.
    transfer(pair[0], pair[1], 20000);
    transfer(pair[1], pair[0], 1);
  }

  @Test
  void clientWithSuitesTheServerLacksFails() {
    final MyIdentity gcmOnly = new MyRsaIdentity(CLIENT_KEY, MyRsaIdentity.MY_CLIENT_RSA.getCertificate(),
        new CipherSuite(EafiCipherSuites.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256),
        List.of(EafiSignatureScheme.RSA_PKCS1_SHA256));
    // TrlClient's constructor throws. A failure at server.join would arrive as CompletionException
    // instead, which this assertion would not accept.
    assertThrows(IllegalStateException.class, () -> connect(gcmOnly, MyRsaIdentity.MY_SERVER_RSA));
  }

  /**
   * Runs a TrlServer on a loopback port and connects a TrlClient to it. A server whose handshake
   * fails closes its socket, as ServerA does.
   *
   * @return client and server
   */
  private TlsRecordLayer[] connect(final MyIdentity clientIdentity, final MyIdentity serverIdentity)
      throws IOException {
    // Closing the listening socket on return is fine, because connections it has already accepted
    // stay open.
    try (ServerSocket serverSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      final CompletableFuture<TrlServer> server = CompletableFuture.supplyAsync(() -> {
        try {
          final Peer2 peer = new Peer2("server", serverSocket);
          // The peer is registered at once so that closeAll closes it even if the handshake hangs
          // or fails.
          insResources.add(peer);
          try {
            return new TrlServer("server", peer, serverIdentity);
          } catch (final IllegalStateException e) {
            // Otherwise the client would keep waiting for a handshake message from a server that
            // has already failed.
            peer.close();
            throw e;
          }
        } catch (final IOException e) {
          // A supplyAsync lambda cannot throw a checked exception.
          throw new UncheckedIOException(e);
        }
      });
      final Peer2 clientPeer = new Peer2("client", (InetSocketAddress) serverSocket.getLocalSocketAddress());
      insResources.add(clientPeer);
      final TrlClient client = new TrlClient("client", clientPeer, clientIdentity);
      insResources.add(client);
      final TrlServer result = server.join();
      insResources.add(result);
      return new TlsRecordLayer[] {client, result};
    }
  }

  private static void transfer(final TlsRecordLayer from, final TlsRecordLayer to, final int length)
      throws IOException {
    final byte[] data = TlsUtils.RNG.nextBytes(length);
    from.send(data);
    final byte[] received = new byte[length];
    // readFully, since a single read may return only part of the data, for example one record.
    to.getDataInputStream().readFully(received);
    assertArrayEquals(data, received);
  }

  /** Starts a read on {@code trl}'s application stream and returns once it blocks. */
  private static CompletableFuture<Integer> blockedRead(final TlsRecordLayer trl)
      throws InterruptedException {
    final CompletableFuture<Integer> result = new CompletableFuture<>();
    final Thread reader = new Thread(() -> {
      try {
        result.complete(trl.getDataInputStream().read());
      } catch (final IOException e) {
        result.completeExceptionally(e);
      }
    });
    reader.start();
    // The loop spins until the reader is parked in the timed wait inside read; a read that waited
    // without a timeout would keep it spinning until the test timeout.
    while (Thread.State.TIMED_WAITING != reader.getState()) {
      Thread.sleep(1);
    }
    return result;
  }
}
