package de.dranovia.smartcards.net.tls;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dranovia.smartcards.net.idp.MyRsaIdentity;
import de.dranovia.smartcards.net.sicct.ClientA;
import de.dranovia.smartcards.net.sicct.ServerA;
import de.dranovia.smartcards.net.tcp.Peer2;
import de.dranovia.smartcards.net.tintem.TinTem;
import de.dranovia.smartcards.net.utils.TinTemPaths;
import de.dranovia.smartcards.sdcom.apdu.CommandApdu;
import de.dranovia.smartcards.sdcom.apdu.ResponseApdu;
import de.dranovia.smartcards.sicct.RandomSicctMessages;
import de.dranovia.smartcards.sicct.SicctCommand;
import de.dranovia.smartcards.tlv.BerTlv;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** TinTem between ClientA (Konnektor) and ServerA (eHKT), and ConnyPairing before the Konnektor is classified. */
@Timeout(30)
class TinTemTest {

  private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

  /**
   * This runs once for the class. Each Pointer.txt names the identity file for TinTemLeft or
   * TinTemRight, and setStartFolder makes TinTemPaths resolve under this folder.
   */
  @BeforeAll
  static void configure(@TempDir final Path start) throws IOException {
    final Path configuration = start.resolve(TinTemPaths.BASE_FOLDER).resolve("configuration");
    Files.writeString(Files.createDirectories(configuration.resolve("TinTemLeft/MyIdentity")).resolve("Pointer.txt"),
        "MyServer.RSA");
    Files.writeString(Files.createDirectories(configuration.resolve("TinTemRight/MyIdentity")).resolve("Pointer.txt"),
        "MyClient.RSA");
    TinTemPaths.TINTEM_PATHS.setStartFolder(start);
  }

  @ParameterizedTest
  @ValueSource(strings = {"sicct", "octet"})
  void relaysCommandsAndClosesTheChain(final String conny) throws Exception {
    try (ServerSocket ehkt = new ServerSocket(0, 1, LOOPBACK);
        ServerSocket tinTem = new ServerSocket(0, 1, LOOPBACK)) {
      // ServerA's constructor and relay both block, so each runs on its own thread before ClientA
      // connects.
      final FutureTask<ServerA> serverA = start(() -> new ServerA(1, ehkt));
      final FutureTask<Object> relay = start(() -> {
        TinTem.relay(tinTem, address(ehkt), conny);
        return conny;
      });
      final ClientA clientA = new ClientA("Konnektor", MyRsaIdentity.MY_CLIENT_RSA, address(tinTem));
      for (int i = 0; i < 10; i++) {
        final SicctCommand command = RandomSicctMessages.randomSicctCommand(0, 0, 300, 300);
        clientA.send(command);
        assertEquals(RandomSicctMessages.response(command), clientA.receive());
      }
      clientA.close();
      // TinTem returns only after it has closed both TLS sides and both connections
      assertEquals(conny, relay.get());
      // ServerA is closed only after the relay has returned, so its connection has already been
      // closed from the TinTem side.
      serverA.get().close();
    }
  }

  @Test
  void pairingAnswers6901BeforeTheKonnektorIsClassified() throws Exception {
    // The silent peer connects but never sends, so the TLS server keeps waiting for a Client
    // Hello.
    try (ServerSocket serverSocket = new ServerSocket(0, 1, LOOPBACK);
        Peer2 silentKonnektor = new Peer2("silent", address(serverSocket));
        Peer2 peer = new Peer2("TinTem", serverSocket);
        TrlTinTemServer server = new TrlTinTemServer("TinTem", peer, MyRsaIdentity.MY_SERVER_RSA);
        ConnyPairing conny = new ConnyPairing(server, server)) {
      // without a Client Hello the handshake never ends, so no AlertConny arrives
      final byte[] challenge = BerTlv.getInstance(0xd5L, new byte[16]).getEncoded();
      // The command is case 4 with Ne 32, but the expected answer is the bare status '6901' with
      // no data.
      assertEquals(new ResponseApdu("6901"),
          conny.performEhealthTerminalAuthenticate(new CommandApdu(0x81, 0xaa, 0x00, 0x02, challenge, 32)));
    }
  }

  private static InetSocketAddress address(final ServerSocket serverSocket) {
    return new InetSocketAddress(LOOPBACK, serverSocket.getLocalPort());
  }

  /**
   * get rethrows a failure inside the task as ExecutionException, which fails the test.
   */
  private static <T> FutureTask<T> start(final Callable<T> callable) {
    final FutureTask<T> result = new FutureTask<>(callable);
    // These threads are never joined; a hang is bounded by the 30-second timeout on the class.
    new Thread(result).start();
    return result;
  }
}
