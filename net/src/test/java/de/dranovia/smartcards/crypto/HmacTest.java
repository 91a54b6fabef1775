package de.dranovia.smartcards.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dranovia.smartcards.utils.EafiHashAlgorithm;
import de.dranovia.smartcards.utils.Hex;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class HmacTest {

  /** RFC 4231, test case 2. */
  @Test
  void hmacSha256() {
    // The expected value is all 32 octets of the SHA-256 based HMAC, written as 64 lowercase hex
    // digits, with nothing cut off.
    final var hmac = new Hmac("Jefe".getBytes(StandardCharsets.US_ASCII), EafiHashAlgorithm.SHA_256);
    assertEquals(
        "5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843",
        Hex.toHexDigits(
            hmac.doFinal("what do ya want for nothing?".getBytes(StandardCharsets.US_ASCII))));
  }
}
