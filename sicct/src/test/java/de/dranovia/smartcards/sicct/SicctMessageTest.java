package de.dranovia.smartcards.sicct;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranovia.smartcards.sdcom.apdu.CommandApdu;
import de.dranovia.smartcards.sdcom.apdu.ResponseApdu;
import de.dranovia.smartcards.utils.AfiUtils;
import de.dranovia.smartcards.utils.Hex;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The SICCT codec.
 */
class SicctMessageTest {

  private static final SicctCommand COMMAND = new SicctCommand(0x1001, 0x1234,
      new CommandApdu(Hex.toByteArray("00a4040c 02 3f00")));

  /**
   * Uses the command's sequence number, as a reply to COMMAND would.
   */
  private static final SicctResponse RESPONSE = new SicctResponse(0x0001, 0x1234, new ResponseApdu("0102 9000"));

  private static final SicctEvent EVENT = new SicctEvent(0xfd01,
      Hex.toByteArray("800105 840101 87020105 860112"));

  /** Too few octets: underflow with the position restored, EOFException from a stream. */
  @Test
  void truncated() throws Exception {
    // Three leading octets put the message at offset 3, so the tests show that the position is
    // restored to where reading began, not to zero.
    final var octets = AfiUtils.concatenate(Hex.toByteArray("ffffff"), COMMAND.getBytes());
    // A length of 5 cuts inside the header; octets.length - 4 is the whole message minus its last
    // octet, since 3 octets precede it.
    for (final var length : List.of(5, octets.length - 4)) {
      final var buffer = ByteBuffer.wrap(octets, 3, length);
      assertThrows(BufferUnderflowException.class, () -> SicctMessage.getInstance(buffer));
      // The position must be unchanged after an underflow, so the caller can retry once more
      // octets have arrived.
      assertEquals(3, buffer.position());
      final var stream = new ByteArrayInputStream(octets, 3, length);
      assertThrows(EOFException.class, () -> SicctMessage.getInstance(stream));
    }
    // With every octet present the message parses and consumes exactly its own length.
    final var buffer = ByteBuffer.wrap(octets, 3, octets.length - 3);
    assertEquals(COMMAND, SicctMessage.getInstance(buffer));
    assertFalse(buffer.hasRemaining());
  }

  /** A channel delivering three octets at a time yields command, response and event unchanged, then EOF. */
  @Test
  void channel() throws Exception {
    final var source = ByteBuffer.wrap(AfiUtils.concatenate(COMMAND.getBytes(), RESPONSE.getBytes(),
        EVENT.getBytes()));
    final var channel = new ReadableByteChannel() {
      @Override
      public int read(final ByteBuffer dst) {
        if (!source.hasRemaining()) {
          return -1;
        }
        // At most three octets per read split header and body across reads, so getInstance must
        // keep reading until a message is complete.
        final var length = Math.min(3, Math.min(dst.remaining(), source.remaining()));
        dst.put(source.slice(source.position(), length));
        source.position(source.position() + length);
        return length;
      }

      @Override
      public boolean isOpen() {
        return true;
      }

      @Override
      public void close() {
      }
    };
    for (final var message : List.of(COMMAND, RESPONSE, EVENT)) {
      final var parsed = SicctMessage.getInstance(channel);
      assertEquals(message, parsed);
      // Equal objects alone could hide a re-encoding difference, so the octets are compared as
      // well.
      assertArrayEquals(message.getBytes(), parsed.getBytes());
    }
    // After the last message the channel returns -1, which must surface as EOFException, not as a
    // partial message.
    assertThrows(EOFException.class, () -> SicctMessage.getInstance(channel));
  }

  /** A message invalid in exactly one field becomes SicctBullshit and keeps its octets. */
  @ParameterizedTest
  @ValueSource(strings = {
      "00 0000 0001 00 00000004 00a40400", // type
      "6b 0100 0001 00 00000004 00a40400", // address of a command
      "50 0001 fd00 00 00000003 800105", // address of an event
      "83 0000 fd00 00 00000002 9000", // sequence number of a response
      "50 0000 0001 00 00000003 800105", // sequence number of an event
      "6b 0000 0001 00 00000003 00a404", // body of a command
      "83 0000 0001 00 00000001 90", // body of a response
      "50 0000 fd00 00 00000003 800201", // body of an event
  })
  void bullshit(final String hex) {
    final var octets = Hex.toByteArray(hex);
    final var message = SicctMessage.getInstance(ByteBuffer.wrap(octets));
    assertInstanceOf(SicctBullshit.class, message);
    // The original octets are kept exactly, so an invalid message can still be logged or passed on
    // unchanged.
    assertArrayEquals(octets, message.getBytes());
  }

  /** The event's toString explains its objects. */
  @Test
  void eventExplained() {
    final var text = EVENT.toString();
    for (final var explanation : List.of("KeepAlive(5)", "AddICC(1)", "KeyboardEvent(FU=1, key=5)",
        "ProtocolError(wrong/unexpected sequence number)")) {
      assertTrue(text.contains(explanation), text);
    }
  }
}
