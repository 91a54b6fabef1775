package de.dranovia.smartcards.net.tls;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.dranovia.smartcards.crypto.AfiElcParameterSpec;
import de.dranovia.smartcards.crypto.EcPublicKeyImpl;
import de.dranovia.smartcards.crypto.X509Utils;
import de.dranovia.smartcards.net.idp.MyRsaIdentity;
import de.dranovia.smartcards.utils.Hex;

import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Alerts, handshake messages and the record layout. */
class MessageParsingTest {

  @Test
  void alerts() {
    // close_notify encodes as level warning (1) followed by description 0.
    assertArrayEquals(new byte[] {1, 0}, TlsRecordLayer.ALERT_CLOSE_NOTIFY.encode());
    // check reports problems as a list of messages instead of throwing. A close_notify sent at
    // level fatal is flagged.
    assertEquals(List.of("strange alert_level, expected warning (1), but is 2"),
        new Alert(new byte[] {2, 0}).check());

    final Alert unknown = new Alert(new byte[] {2, (byte) 200});
    assertEquals(List.of("unknown alert_description: 200"), unknown.check());
    assertEquals("fatal (2), unknown_alert_description (200)", unknown.toString());
    // An alert is exactly two octets, level and description, so three octets are rejected.
    assertThrows(IllegalArgumentException.class, () -> new Alert(new byte[3]));
  }

  @Test
  void serverHelloDoneOnlyWithoutBody() {
    // Type 0x0e with an empty body yields the single shared instance. With a body it stays a plain
    // Handshake that re-encodes unchanged.
    assertSame(ServerHelloDone.SERVER_HELLO_DONE, Handshake.getInstance("0e 000000"));
    final Handshake withBody = Handshake.getInstance("0e 000001 00");
    assertEquals(Handshake.class, withBody.getClass());
    assertArrayEquals(Hex.toByteArray("0e 000001 00"), withBody.encode());
  }

  @Test
  void keyExchangesWithoutBodyStayPlain() {
    // Server (0x0c) and client (0x10) key exchange types whose body cannot be parsed stay plain
    // Handshake objects and do not throw.
    assertEquals(Handshake.class, Handshake.getInstance("0c 000000").getClass());
    assertEquals(Handshake.class, Handshake.getInstance("10 000001 00").getClass());
  }

  @Test
  void certificateMessage() throws TlsException {
    final X509Certificate certificate = MyRsaIdentity.MY_SERVER_RSA.getCertificate();
    final TlsCertificate message = new TlsCertificate(certificate);
    final Handshake parsed = Handshake.getInstance(Hex.toHexDigits(message.encode()));
    assertEquals(message, parsed);
    assertEquals(List.of(certificate), ((TlsCertificate) parsed).getCertificateList());

    // One octet after the certificate list is enough for type 11 to parse as a plain Handshake
    // rather than a TlsCertificate.
    final byte[] trailingOctet = Arrays.copyOf(message.getBody(), message.getBody().length + 1);
    assertEquals(Handshake.class, Handshake.getInstance(11, trailingOctet).getClass());

    // a self-signed brainpoolP256r1 test certificate: the JDK parses it but not its key
    final ECPublicKey key = (ECPublicKey) new TlsCertificate(X509Utils.generateCertificate(Hex.toByteArray("""
        3082016e30820116a00302010202144b4c766f95af48658772daa672fbdb54c5
        c3ea63300a06082a8648ce3d040302300d310b300906035504030c026270301e
        170d3236313231323133353331385a170d3236313231333133353331385a300d
        310b300906035504030c026270305a301406072a8648ce3d020106092b240303
        0208010107034200046587cd612e88c3f935179a14fa35cd029212836dbc50e5
        1d3fa184f58b69d08e96550b1a89412e41eb94e7dc11bed839478c2a604a1b8c
        9d5ca689c6bb43830ba3533051301d0603551d0e04160414c7e5bb836778fe23
        0c2bc72c5ebc0aa51646d6b8301f0603551d23041830168014c7e5bb836778fe
        230c2bc72c5ebc0aa51646d6b8300f0603551d130101ff040530030101ff300a
        06082a8648ce3d0403020346003043022074676aaa17f5db2adaf44b496c5291
        fa29f5daadd934941e18b85d33fc38713a021f7d43e1b870e0721d60dcf9eabc
        a295bd3b859613f8162714a9549602bcb40b
        """))).extractPublicKey();
    // The key that TlsCertificate extracts has parameters that EcPublicKeyImpl maps to
    // brainpoolP256r1.
    assertEquals(AfiElcParameterSpec.brainpoolP256r1, new EcPublicKeyImpl(key).getParams());
  }

  @Test
  void recordLayout() {
    // Content type 0x16, version 0303, a two-octet length of 0002, then the fragment itself.
    assertArrayEquals(Hex.toByteArray("16 0303 0002 0102"),
        new TlsPlaintext(EafiContentType.HANDSHAKE, EafiProtocolVersion.TLS_1_2, new byte[] {1, 2}).encode());
  }
}
