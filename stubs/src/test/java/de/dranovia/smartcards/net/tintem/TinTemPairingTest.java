package de.dranovia.smartcards.net.tintem;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranovia.smartcards.net.idp.MyRsaIdentity;
import de.dranovia.smartcards.net.pairing.PairingBlocks;
import de.dranovia.smartcards.net.sicct.EhktPeer;
import de.dranovia.smartcards.net.sicct.SicctDump;
import de.dranovia.smartcards.net.sicct.SicctPeer;
import de.dranovia.smartcards.net.tcp.Peer2;
import de.dranovia.smartcards.net.tls.TrlClient;
import de.dranovia.smartcards.net.utils.TinTemPaths;
import de.dranovia.smartcards.sicct.SicctCommand;
import de.dranovia.smartcards.sicct.SicctMessage;
import de.dranovia.smartcards.sicct.SicctResponse;
import de.dranovia.smartcards.stubs.EhktStandIn;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Pairing: EhktPeer (Konnektor) -> TinTem (ConnyPairing) -> eHKT stand-in. */
@Timeout(30)
class TinTemPairingTest {

  private static final String SECRET = "00112233445566778899aabbccddeeff";

  @Test
  void pairsThroughTinTemAndDumpsBothDirections(@TempDir final Path start) throws Exception {
    final Path configuration = start.resolve(TinTemPaths.BASE_FOLDER).resolve("configuration");
    Files.writeString(Files.createDirectories(configuration.resolve("TinTemLeft/MyIdentity")).resolve("Pointer.txt"),
        "MyServer.RSA");
    Files.writeString(Files.createDirectories(configuration.resolve("TinTemRight/MyIdentity")).resolve("Pointer.txt"),
        "MyClient.RSA");
    TinTemPaths.TINTEM_PATHS.setStartFolder(start);
    final InetAddress loopback = InetAddress.getByName("127.0.0.1");
    try (EhktStandIn standIn = new EhktStandIn((Inet4Address) loopback, 0, 0, start.resolve("standIn"));
        ServerSocket tinTem = new ServerSocket(0, 1, loopback)) {
      final FutureTask<String> relay = new FutureTask<>(() -> {
        TinTem.relay(tinTem, standIn.getTcpAddress(), "pairing");
        return "ended";
      });
      new Thread(relay).start();
      try (var peer = new Peer2("Konnektor", new InetSocketAddress(loopback, tinTem.getLocalPort()));
          var tls = new TrlClient("Konnektor", peer, MyRsaIdentity.MY_CLIENT_RSA);
          var sicct = new SicctPeer("Konnektor", tls);
          var ehkt = new EhktPeer("Konnektor", SECRET, sicct)) {
        ehkt.openSession();
        assertTrue(ehkt.isOpen());
        assertTrue(ehkt.pairing(tls.getCertificate()), "create");
        assertTrue(Files.isRegularFile(TinTemPaths.TINTEM_PATHS.getPairingBlocks().resolve(SECRET)));
        assertEquals(SECRET, PairingBlocks.getSharedSecret(MyRsaIdentity.MY_CLIENT_RSA.getCertificate().getPublicKey()));
        assertTrue(ehkt.pairing(tls.getCertificate()), "validate");
      }
      assertEquals("ended", relay.get());
    }
    // INIT, ETA validate, ETA create, OUTPUT, ETA validate, CLOSE; TinTem answers the ETAs itself
    final List<SicctMessage> toTerminal = dump("SicctDump_1_client__0000.dump");
    final List<SicctMessage> fromTerminal = dump("SicctDump_8_client__0000.dump");
    assertEquals(6, toTerminal.stream().filter(SicctCommand.class::isInstance).count());
    assertEquals(3, toTerminal.stream().filter(SicctResponse.class::isInstance).count());
    assertEquals(3, fromTerminal.stream().filter(SicctResponse.class::isInstance).count());
  }

  /** Checks the header of a dump file and returns its messages. */
  private static List<SicctMessage> dump(final String name) throws Exception {
    final Path path = TinTemPaths.TINTEM_PATHS.getLog().resolve(name);
    // the Conny's second thread writes its dump when TinTem has closed that TLS side
    while (0 == Files.size(path)) {
      Thread.sleep(10);
    }
    final ByteArrayOutputStream header = new ByteArrayOutputStream();
    SicctDump.SICCT_DUMP.writeHeader(new DataOutputStream(header));
    final byte[] octets = Files.readAllBytes(path);
    assertArrayEquals(header.toByteArray(), Arrays.copyOf(octets, header.size()));
    final ByteBuffer records = ByteBuffer.wrap(octets, header.size(), octets.length - header.size());
    final List<SicctMessage> result = new ArrayList<>();
    while (records.hasRemaining()) {
      records.getLong(); // time
      records.getShort(); // location and direction
      result.add(SicctMessage.getInstance(records));
    }
    return result;
  }
}
