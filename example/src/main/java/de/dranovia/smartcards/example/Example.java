package de.dranovia.smartcards.example;

import de.dranovia.smartcards.net.idp.MyRsaIdentity;
import de.dranovia.smartcards.net.sicct.ApduLayerEhkt;
import de.dranovia.smartcards.net.sicct.EhktPeer;
import de.dranovia.smartcards.net.sicct.SicctPeer;
import de.dranovia.smartcards.net.tcp.Peer2;
import de.dranovia.smartcards.net.tls.TrlClient;
import de.dranovia.smartcards.net.udp.UdpProxy;
import de.dranovia.smartcards.net.utils.NetUtils;
import de.dranovia.smartcards.sdcom.apdu.isoiec7816apdu.IoChallenge;
import de.dranovia.smartcards.sicct.SicctEvent;
import de.dranovia.smartcards.stubs.EhktStandIn;
import de.dranovia.smartcards.tlv.BerTlv;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;

/**
 * Uses the library as a Konnektor would, against a running eHKT such as {@link EhktStandIn}: finds
 * it over UDP, opens a CT session over SICCT and TLS, pairs, talks to the card in functional unit 1
 * and receives an event. It prints each step's result.
 *
 * <p>An argument {@code host:port} makes it connect there instead of the address the eHKT names,
 * e.g. to TinTem between Konnektor and eHKT. Option {@code --find} also calls {@link NetUtils#findEhkt(int)}, which broadcasts on every
 * local network: use it only inside a network namespace of its own.
 */
public final class Example {

  /**
   * Shared secret handed to EhktPeer for pairing; the eHKT side has to hold the same value for
   * pairing to succeed.
   */
  private static final String SHARED_SECRET = "00112233445566778899aabbccddeeff";

  private Example() {
    // program only
  }

  /**
   * Runs the example.
   *
   * @param args {@code host:port} to connect to, {@code --find} to search eHKTs on all local networks as well
   * @throws IOException on communication problems
   */
  public static void main(final String[] args) throws IOException {
    final var loopback = (Inet4Address) InetAddress.getByName("127.0.0.1");
    // The eHKT's SICCT port on loopback. It is the target of the server request and of the event
    // sent with requestData.
    final var fd = new InetSocketAddress(loopback, NetUtils.SICCT_PORT);
    try (var udp = new UdpProxy("example", 0)) {
      final InetSocketAddress ehkt = udp.requestIp(loopback);
      print("requestIp", ehkt);
      print("requestServer(EhktStandIn)", udp.requestServer(EhktStandIn.class, fd));
      print("requestServiceDescriptionPacket", System.lineSeparator()
          + udp.requestServiceDescriptionPacket(loopback));
      if (List.of(args).contains("--find")) {
        print("findEhkt", NetUtils.findEhkt(NetUtils.SICCT_PORT));
      }
      // The first argument containing a colon wins. Host and port are split at the last colon, so
      // a host with colons keeps them. A non-numeric port throws NumberFormatException. Without
      // such an argument, the address from requestIp is used.
      final InetSocketAddress tcp = List.of(args).stream().filter(a -> a.contains(":")).findFirst()
          .map(a -> new InetSocketAddress(a.substring(0, a.lastIndexOf(':')),
              Integer.parseInt(a.substring(a.lastIndexOf(':') + 1)))).orElse(ehkt);
      // Resources close in reverse order: the EhktPeer first, the TCP connection last.
      try (var peer = new Peer2("example", tcp);
          var tls = new TrlClient("example", peer, MyRsaIdentity.MY_CLIENT_RSA);
          var sicct = new SicctPeer("example", tls);
          var ehktPeer = new EhktPeer("example", SHARED_SECRET, sicct)) {
        ehktPeer.openSession();
        print("openSession, open", ehktPeer.isOpen());
        // Called twice with the same certificate. Per the step labels, the first call creates the
        // pairing and the second validates it.
        print("pairing (create)", ehktPeer.pairing(tls.getCertificate()));
        print("pairing (validate)", ehktPeer.pairing(tls.getCertificate()));
        // Functional unit 1 holds the card. This layer closes before the session is closed.
        try (var icc = new ApduLayerEhkt(ehktPeer, 1, "example")) {
          for (int i = 1; i <= 3; i++) {
            final var challenge = IoChallenge.random(0, 2047, 10, 64);
            print("IoChallenge " + i + " answered as expected",
                challenge.response().equals(icc.send(challenge)));
            print("getTime [s]", String.format("%.4f", icc.getTime()));
          }
        }
        print("ApduLayerEhkt closed", "yes");
        ehktPeer.closeSession();
        print("closeSession, open", ehktPeer.isOpen());
        // Sent over UDP. The next step shows whether it arrives on the SICCT connection.
        final var event = new SicctEvent(0xfd00, BerTlv.getInstance(0x84L, "01").getEncoded());
        udp.requestData(event.getBytes(), fd);
        print("requestData, event received", sicct.receiveEvent());
      }
      // Runs after the TCP resources are closed, but inside the UDP try, so the proxy is still
      // open.
      udp.requestShutdown(loopback, NetUtils.SICCT_PORT);
      print("requestShutdown", "answered");
    }
  }

  private static void print(final String step, final Object result) {
    System.out.printf("%-36s %s%n", step + ":", result);
  }
}
