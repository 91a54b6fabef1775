package de.dranovia.smartcards.sdcom.apdu.isoiec7816apdu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranovia.smartcards.sdcom.apdu.CommandApdu;
import de.dranovia.smartcards.utils.Hex;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Rules of IoChallenge.
 */
class IoChallengeTest {

  /** Bounds hold, the response follows from the octets alone, and a delay up to Long.MAX_VALUE does not wait. */
  @Test
  void random() {
    for (var i = 0; i < 200; i++) {
      // A delay up to Long.MAX_VALUE needs at most eight octets, which fits maxNc 10; the loop
      // finishes at once because nothing waits for the delay.
      final var challenge = IoChallenge.random(0L, Long.MAX_VALUE, 10, 10);
      assertTrue(challenge.getData().length <= 10 && challenge.getMaxNr() <= 10);
      // The command is rebuilt from its octets, so the response may depend only on them.
      final var response = IoChallenge.getInstance(new CommandApdu(challenge.getBytes())).response();
      assertEquals(challenge.response(), response);
      assertEquals(0x9000, response.getTrailer());
      assertEquals(challenge.getMaxNr(), response.getData().length);
    }
  }

  /** The delay counts against maxNc; the response depends on the challenge. */
  @Test
  void delayAndChallenge() {
    // 1 << 40 has 41 significant bits, which needs six octets.
    final var delay = 1L << 40; // six octets
    // maxNc 5 leaves no room for six delay octets.
    assertThrows(IllegalArgumentException.class, () -> IoChallenge.random(delay, delay, 5, 0));
    // maxNc 6 leaves zero octets for the challenge, so the data field is exactly the delay.
    assertEquals(6, IoChallenge.random(delay, delay, 6, 0).getData().length);

    // P1 zero makes 'aa' the whole challenge; Le '20' asks for 32 octets, one SHA-256 block.
    final var first = IoChallenge.getInstance(new CommandApdu(Hex.toByteArray("d05c0000 01 aa 20")));
    final var second = IoChallenge.getInstance(new CommandApdu(Hex.toByteArray("d05c0000 01 ab 20")));
    assertNotEquals(first.response(), second.response());
  }

  /** Other commands are refused. */
  @ParameterizedTest
  @ValueSource(strings = {"80280000 00", "d05d0000 01 aa", "d05c0001 01 aa", "d05c0200 01 aa", "d05c0900"})
  void foreign(final String hex) {
    // The cases are: wrong CLA, wrong INS, P2 not zero, P1 2 above Nc 1, and P1 9 above eight.
    final var command = new CommandApdu(Hex.toByteArray(hex));
    assertThrows(IllegalArgumentException.class, () -> IoChallenge.getInstance(command));
  }
}
