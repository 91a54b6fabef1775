package de.dranovia.smartcards.net.udp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranovia.smartcards.net.idp.MyRsaIdentity;
import de.dranovia.smartcards.net.sicct.SicctPeer;
import de.dranovia.smartcards.net.tcp.Peer2;
import de.dranovia.smartcards.net.tls.TrlClient;
import de.dranovia.smartcards.net.utils.NetUtils;
import de.dranovia.smartcards.sicct.SicctEvent;
import de.dranovia.smartcards.sicct.tlv.ServiceDescriptionPacket;
import de.dranovia.smartcards.stubs.EhktStandIn;
import de.dranovia.smartcards.tlv.BerTlv;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The requests of UdpProxy, answered by the eHKT stand-in on UDP port 4742 of loopback. */
class UdpProxyTest {

  @Test
  @Timeout(30)
  void requests(@TempDir final Path pairings) throws IOException {
    final var loopback = (Inet4Address) InetAddress.getByName("127.0.0.1");
    final var fd = new InetSocketAddress(loopback, NetUtils.SICCT_PORT);
    try (var standIn = new EhktStandIn(loopback, 0, NetUtils.SICCT_PORT, pairings);
        var udp = new UdpProxy("Konnektor", 0);
        // accepted before the TLS connection below, so it is known once that handshake is done
        var socket = new Socket(loopback, standIn.getTcpAddress().getPort());
        var peer = new Peer2("Konnektor", standIn.getTcpAddress());
        var tls = new TrlClient("Konnektor", peer, MyRsaIdentity.MY_CLIENT_RSA);
        var sicct = new SicctPeer("Konnektor", tls)) {
      assertEquals(standIn.getTcpAddress(), udp.requestIp(loopback));
      assertTrue(udp.requestServer(EhktStandIn.class, fd));
      assertFalse(udp.requestServer(UdpProxy.class, fd));
      final ServiceDescriptionPacket sdp = udp.requestServiceDescriptionPacket(loopback);
      assertEquals(standIn.getTcpAddress(), new InetSocketAddress(sdp.getIpv4(), sdp.getPort()));
      assertEquals("TLSv1.2", sdp.getSecurityProtocol().getName());
      assertEquals(fd, udp.requestPort(socket));
      final var event = new SicctEvent(0xfd00, BerTlv.getInstance(0x84L, "01").getEncoded());
      udp.requestData(event.getBytes(), fd);
      assertEquals(event, sicct.receiveEvent());
      udp.requestShutdown(loopback, NetUtils.SICCT_PORT);
    }
  }
}
