package de.dranovia.smartcards.sicct.tlv;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.dranovia.smartcards.sicct.tlv.ServiceDescriptionPacket.EafiSecurityProtocol;
import de.dranovia.smartcards.tlv.BerTlv;
import de.dranovia.smartcards.tlv.ConstructedBerTlv;
import de.dranovia.smartcards.utils.Hex;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Service discovery and service description packets.
 */
class ServicePacketTest {

  /** Both packets survive toTlv and the TLV constructor; toString lists the fields; a wrong outer tag is refused. */
  @Test
  void packets() throws Exception {
    final var ip = (Inet4Address) InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
    final var discovery = new ServiceDiscoveryPacket(List.of(1, 0), ip, 4742);
    final var discoveryTlv = discovery.toTlv();
    // The address '81' is encoded before the version '80'; version 1.0 is 0100 and port 4742 is
    // 1286.
    assertArrayEquals(Hex.toByteArray("a00e 81047f000001 80020100 82021286"), discoveryTlv.getEncoded());
    assertEquals(discovery, new ServiceDiscoveryPacket(
        (ConstructedBerTlv) BerTlv.getInstance(discoveryTlv.getEncoded())));
    // %n makes the expected line separator the platform's.
    assertEquals(String.format("Protocol version: 1.0%nIPv4 address    : 127.0.0.1%nTCP/IP port     : 4742"),
        discovery.toString());

    // The MAC is given as 12 hex digits; toString prints it as colon-separated lowercase pairs.
    final var description = new ServiceDescriptionPacket(List.of(1, 0), ip, "A0B1C2D3E4F5", "eHKT", 4742,
        EafiSecurityProtocol.TLS_1_2);
    final var descriptionTlv = description.toTlv();
    assertEquals(description, new ServiceDescriptionPacket(
        (ConstructedBerTlv) BerTlv.getInstance(descriptionTlv.getEncoded())));
    // The description's text begins with the full text of the matching discovery packet.
    assertEquals(String.format("%s%nMAC  address    : a0:b1:c2:d3:e4:f5%nTerminal name   : eHKT%n"
        + "TLS protocol    : TLSv1.2", discovery), description.toString());

    // Each constructor refuses the other packet's outer tag.
    assertThrows(IllegalArgumentException.class, () -> new ServiceDiscoveryPacket(descriptionTlv));
    assertThrows(IllegalArgumentException.class, () -> new ServiceDescriptionPacket(discoveryTlv));
  }
}
