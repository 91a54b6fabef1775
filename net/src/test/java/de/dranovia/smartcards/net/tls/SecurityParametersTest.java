package de.dranovia.smartcards.net.tls;

import static de.dranovia.smartcards.net.tls.EafiConnectionEnd.CLIENT;
import static de.dranovia.smartcards.net.tls.EafiConnectionEnd.SERVER;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.dranovia.smartcards.utils.AfiUtils;
import de.dranovia.smartcards.utils.EafiHashAlgorithm;
import de.dranovia.smartcards.utils.Hex;

import org.junit.jupiter.api.Test;

/** Record protection: CBC in both MAC orders, GCM, and the PRF. */
class SecurityParametersTest {

  /**
   * These are random on each run; the tests compare round trips, never fixed ciphertexts.
   */
  private static final byte[] MASTER_SECRET = TlsUtils.RNG.nextBytes(48);
  private static final byte[] CLIENT_RANDOM = TlsUtils.RNG.nextBytes(32);
  private static final byte[] SERVER_RANDOM = TlsUtils.RNG.nextBytes(32);

  /** 20 octets: with the 20-octet SHA-1 MAC, MAC-then-encrypt pads 8 octets, encrypt-then-MAC 12. */
  private static final TlsPlaintext PLAINTEXT = new TlsPlaintext(EafiContentType.APPLICATION_DATA,
      EafiProtocolVersion.TLS_1_2, TlsUtils.RNG.nextBytes(20));

  private static final TlsCompressed COMPRESSED = TlsCompressed.nullCompress(PLAINTEXT);

  private static SecurityParametersCbc cbc(final EafiConnectionEnd end, final boolean encryptThenMac) {
    return new SecurityParametersCbc(EafiCipherSuites.TLS_DHE_RSA_WITH_AES_128_CBC_SHA, end,
        MASTER_SECRET, CLIENT_RANDOM, SERVER_RANDOM, encryptThenMac);
  }

  private static TlsCiphertext record(final byte[] fragment) {
    return new TlsCiphertext(EafiContentType.APPLICATION_DATA, EafiProtocolVersion.TLS_1_2, fragment);
  }

  /** Padding of {@code length} octets, the first one wrong if {@code wrong}. */
  private static byte[] padding(final int length, final boolean wrong) {
    // Each padding octet holds length - 1, the final length octet included, so length 8 gives
    // eight '07' octets.
    final byte[] result = Hex.toByteArray(String.format("%02x", length - 1).repeat(length));
    // Zeroing the first octet breaks the rule that all octets are equal, while the final length
    // octet still reads correctly.
    result[0] = wrong ? 0 : result[0];
    return result;
  }

  private static void assertBothWays(final SecurityParameters client, final SecurityParameters server)
      throws TlsException {
    // Each side writes with its own keys, so both the client-to-server and the server-to-client
    // directions are checked.
    assertArrayEquals(PLAINTEXT.getFragment(), server.transform(client.transform(PLAINTEXT)).getFragment());
    assertArrayEquals(PLAINTEXT.getFragment(), client.transform(server.transform(PLAINTEXT)).getFragment());
  }

  @Test
  void cbcMacThenEncrypt() throws TlsException {
    assertBothWays(cbc(CLIENT, false), cbc(SERVER, false));

    final SecurityParametersCbc client = cbc(CLIENT, false);
    final var key = client.getClientWriteKey();
    // The MAC input starts with an 8-octet sequence number, which is 0 for the first record,
    // followed by the encoded compressed record.
    final byte[] mac =
        client.getClientWriteMac().doFinal(AfiUtils.concatenate(new byte[8], COMPRESSED.encode()));
    // 20 data octets plus a 20-octet MAC make 40, and 8 padding octets bring that to 48, three AES
    // blocks.
    final TlsCiphertext right = client.aesCbcMacEnc(key, COMPRESSED, mac, padding(8, false));
    final TlsCiphertext changedMac = client.aesCbcMacEnc(key, COMPRESSED, new byte[20], padding(8, false));
    final TlsCiphertext wrongPadding = client.aesCbcMacEnc(key, COMPRESSED, mac, padding(8, true));
    // A fresh server reads each record, so every record is checked at sequence number 0.
    assertArrayEquals(PLAINTEXT.getFragment(), cbc(SERVER, false).transform(right).getFragment());
    assertThrows(TlsException.class, () -> cbc(SERVER, false).transform(changedMac));
    assertThrows(TlsException.class, () -> cbc(SERVER, false).transform(wrongPadding));
  }

  @Test
  void cbcEncryptThenMac() throws TlsException {
    assertBothWays(cbc(CLIENT, true), cbc(SERVER, true));

    final byte[] changedMac = cbc(CLIENT, true).transform(PLAINTEXT).getFragment();
    // In encrypt-then-MAC the MAC ends the record, so flipping its last octet must give "wrong
    // MAC".
    changedMac[changedMac.length - 1] ^= 1;
    assertEquals("wrong MAC",
        assertThrows(TlsException.class, () -> cbc(SERVER, true).transform(record(changedMac))).getMessage());

    final SecurityParametersCbc client = cbc(CLIENT, true);
    // Here the MAC covers the badly padded record, so it verifies and only the padding check can
    // fail. 20 data plus 12 padding octets make 32, two blocks.
    final TlsCiphertext wrongPadding = client.aesCbcEncMac(client.getClientWriteKey(), COMPRESSED,
        padding(12, true), client.getClientWriteMac());
    assertEquals("wrong padding",
        assertThrows(TlsException.class, () -> cbc(SERVER, true).transform(wrongPadding)).getMessage());
  }

  @Test
  void gcmRejectsChangedTag() throws TlsException {
    final EafiCipherSuites suite = EafiCipherSuites.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256;
    final var client = new SecurityParametersGcm(suite, CLIENT, MASTER_SECRET, CLIENT_RANDOM, SERVER_RANDOM);
    final var server = new SecurityParametersGcm(suite, SERVER, MASTER_SECRET, CLIENT_RANDOM, SERVER_RANDOM);
    assertBothWays(client, server);

    final byte[] changedTag = client.transform(PLAINTEXT).getFragment();
    changedTag[changedTag.length - 1] ^= 1;
    // GCM reports a changed tag with IllegalArgumentException, not with the TlsException that the
    // CBC paths throw.
    assertThrows(IllegalArgumentException.class, () -> server.transform(record(changedTag)));
  }

  @Test
  void prfSha256MatchesKnownVector() {
    // the TLS 1.2 PRF test vector for P_SHA256 circulated on the IETF TLS list
    final byte[] prf = TlsUtils.prf(EafiHashAlgorithm.SHA_256,
        Hex.toByteArray("9bbe436ba940f017b17652849a71db35"), "test label",
        Hex.toByteArray("a0ba9f936cda311827a6f796ffd5198c"), 100);
    // 100 octets give 200 hex digits. P_SHA256 yields 32 octets per round, so four rounds are
    // computed and the output is cut to 100.
    assertEquals("e3f229ba727be17b8d122620557cd453c2aab21d07c3d495329b52d4e61edb5a6b301791e90d35c9c9a46b"
        + "4e14baf9af0fa022f7077def17abfd3797c0564bab4fbc91666e9def9b97fce34f796789baa48082d122ee42c5a7"
        + "2e5a5110fff70187347b66", Hex.toHexDigits(prf));
  }
}
