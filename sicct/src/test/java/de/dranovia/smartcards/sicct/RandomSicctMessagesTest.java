package de.dranovia.smartcards.sicct;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.dranovia.smartcards.sdcom.apdu.isoiec7816apdu.IoChallenge;
import de.dranovia.smartcards.sicct.apdu.SicctInitCtSession;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

/**
 * Random SICCT messages.
 */
class RandomSicctMessagesTest {

  /** Every generated message, invalid ones included, survives getBytes and getInstance unchanged. */
  @Test
  void roundTrip() {
    for (var i = 0; i < 500; i++) {
      final var message = RandomSicctMessages.randomSicctMessage(false);
      // The supplier builds the failure text only when the assertion fails.
      assertEquals(message, SicctMessage.getInstance(ByteBuffer.wrap(message.getBytes())), message::toString);
    }
  }

  /** randomSicctBullshit parses as SicctBullshit. */
  @Test
  void bullshit() {
    for (var i = 0; i < 200; i++) {
      final var message = RandomSicctMessages.randomSicctBullshit();
      assertInstanceOf(SicctBullshit.class, SicctMessage.getInstance(ByteBuffer.wrap(message.getBytes())),
          message::toString);
    }
  }

  /** The response equals what a server computes from the received command; other commands are refused. */
  @Test
  void response() {
    for (var i = 0; i < 20; i++) {
      final var command = RandomSicctMessages.randomSicctCommand(10, 10);
      final var received = (SicctCommand) SicctMessage.getInstance(ByteBuffer.wrap(command.getBytes()));
      // Built from the parsed command, so a mismatch can also come from address, sequence number
      // or APDU changing on the way through the codec.
      final var expected = new SicctResponse(received.getAddress(), received.getSequenceNumber(),
          IoChallenge.getInstance(received.getApdu()).response());
      assertEquals(expected, RandomSicctMessages.response(command));
    }
    // SicctInitCtSession is a command response() was not made for, so it must throw
    // IllegalArgumentException instead of answering.
    final var foreign = new SicctCommand(0, 1, new SicctInitCtSession());
    assertThrows(IllegalArgumentException.class, () -> RandomSicctMessages.response(foreign));
  }
}
