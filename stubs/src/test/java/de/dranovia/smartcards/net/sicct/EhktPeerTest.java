package de.dranovia.smartcards.net.sicct;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranovia.smartcards.net.idp.MyRsaIdentity;
import de.dranovia.smartcards.net.tcp.Peer2;
import de.dranovia.smartcards.net.tls.TrlClient;
import de.dranovia.smartcards.sdcom.apdu.isoiec7816apdu.IoChallenge;
import de.dranovia.smartcards.sicct.apdu.SicctInitCtSession;
import de.dranovia.smartcards.stubs.EhktStandIn;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** EhktPeer and ApduLayerEhkt against the eHKT stand-in over loopback. */
@Timeout(30)
class EhktPeerTest {

  private static final String SECRET = "00112233445566778899aabbccddeeff";

  private static EhktStandIn standIn;

  @BeforeAll
  static void start(@TempDir final Path pairings) throws IOException {
    standIn = new EhktStandIn(
        (Inet4Address) InetAddress.getByName("127.0.0.1"), 0, 0, pairings);
  }

  @AfterAll
  static void stop() throws IOException {
    standIn.close();
  }

  @Test
  void sessionAndPairing() throws IOException {
    try (var peer = new Peer2("Konnektor", standIn.getTcpAddress());
        var tls = new TrlClient("Konnektor", peer, MyRsaIdentity.MY_CLIENT_RSA);
        var sicct = new SicctPeer("Konnektor", tls);
        var ehkt = new EhktPeer("Konnektor", SECRET, sicct)) {
      assertThrows(IllegalStateException.class, () -> ehkt.send(0, new SicctInitCtSession()));
      ehkt.openSession();
      assertTrue(ehkt.isOpen());
      assertFalse(ehkt.getSessionId().isEmpty());
      assertTrue(ehkt.pairing(tls.getCertificate()), "create");
      assertTrue(ehkt.pairing(tls.getCertificate()), "validate");
      ehkt.closeSession();
      assertFalse(ehkt.isOpen());
    }
  }

  @Test
  void apduLayer() throws IOException {
    try (var peer = new Peer2("Konnektor", standIn.getTcpAddress());
        var tls = new TrlClient("Konnektor", peer, MyRsaIdentity.MY_CLIENT_RSA);
        var sicct = new SicctPeer("Konnektor", tls);
        var ehkt = new EhktPeer("Konnektor", SECRET, sicct)) {
      ehkt.openSession();
      final var icc = new ApduLayerEhkt(ehkt, 1, "Konnektor");
      final var challenge = IoChallenge.random(0, 2047, 10, 64);
      assertEquals(challenge.response(), icc.send(challenge));
      icc.close();
      assertThrows(IllegalStateException.class, () -> icc.send(challenge));
    }
  }
}
