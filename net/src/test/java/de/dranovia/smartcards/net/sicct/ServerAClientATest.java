package de.dranovia.smartcards.net.sicct;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.dranovia.smartcards.net.idp.EafiSignatureScheme;
import de.dranovia.smartcards.net.idp.MyRsaIdentity;
import de.dranovia.smartcards.net.tls.CipherSuite;
import de.dranovia.smartcards.net.tls.EafiCipherSuites;
import de.dranovia.smartcards.sicct.RandomSicctMessages;
import de.dranovia.smartcards.sicct.SicctCommand;
import de.dranovia.smartcards.sicct.SicctEvent;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** SICCT over TLS between ClientA and ServerA on loopback. */
class ServerAClientATest {

  @Test
  @Timeout(value = 20, unit = TimeUnit.SECONDS)
  void commandsAreAnsweredAndEventsDelivered() throws Exception {
    // Port 0 picks a free port, and a backlog of 1 is enough for the single client.
    try (ServerSocket serverSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      // This is built on another thread so that the ClientA constructor below can connect to it;
      // join then waits for the server side.
      final CompletableFuture<ServerA> server =
          CompletableFuture.supplyAsync(() -> new ServerA(1, serverSocket));
      final ClientA client = new ClientA("Konnektor", MyRsaIdentity.MY_CLIENT_RSA,
          (InetSocketAddress) serverSocket.getLocalSocketAddress());
      final ServerA serverA = server.join();

      for (int i = 0; i < 10; i++) {
        final SicctCommand command = RandomSicctMessages.randomSicctCommand(10, 10);
        client.send(command);
        assertEquals(RandomSicctMessages.response(command), client.receive());
      }

      // The receiver is registered only after the command loop, so the event sent next is the
      // first one it gets.
      final SicctReceiver receiver = new SicctReceiver("Konnektor");
      serverA.getSicctPeer().add(receiver);
      final SicctEvent event = RandomSicctMessages.randomSicctEvent();
      client.send(event);
      assertEquals(event, receiver.receiveEvent());

      client.close();
      // Once the client is closed, receive returns null instead of a message.
      assertNull(client.receive());
      serverA.close();
      assertEquals(ServerA.STATUS_DOWN, serverA.getStatus());
    }
  }

  @Test
  void refusedHandshakeMakesServerAFail() throws Exception {
    // The server refuses the offered suite before anything is signed, so no key is needed.
    final MyRsaIdentity gcmOnly = new MyRsaIdentity(null, MyRsaIdentity.MY_CLIENT_RSA.getCertificate(),
        new CipherSuite(EafiCipherSuites.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256),
        List.of(EafiSignatureScheme.RSA_PKCS1_SHA256));
    try (ServerSocket serverSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      final CompletableFuture<ServerA> server =
          CompletableFuture.supplyAsync(() -> new ServerA(2, serverSocket));
      assertThrows(IllegalStateException.class, () -> new ClientA("Konnektor", gcmOnly,
          (InetSocketAddress) serverSocket.getLocalSocketAddress()));
      // ServerA fails in its constructor. supplyAsync wraps that IllegalStateException, so get
      // throws ExecutionException with it as the cause.
      final Throwable thrown =
          assertThrows(ExecutionException.class, () -> server.get(10, TimeUnit.SECONDS)).getCause();
      assertEquals(IllegalStateException.class, thrown.getClass());
      assertEquals("not ready to run", thrown.getMessage());
    }
  }
}
