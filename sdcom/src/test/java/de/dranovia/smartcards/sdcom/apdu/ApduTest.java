package de.dranovia.smartcards.sdcom.apdu;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.dranovia.smartcards.utils.Hex;

import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Rules of command and response APDUs: the cases of ISO/IEC 7816-4, Ne and malformed input.
 */
class ApduTest {

  /** Each case parses to its Nc and Ne, and building from the fields gives the same octets. */
  @ParameterizedTest
  @CsvSource({
      "00a40400, 0, 0", // case 1
      "00b0000005, 0, 5", // case 2S
      "00b0000000, 0, 256", // case 2S, Le '00'
      "00d60000 02 0102, 2, 0", // case 3S
      "00880000 02 0102 00, 2, 256", // case 4S
      "00b00000 00 0101, 0, 257", // case 2E
      "00b00000 00 0000, 0, 65536", // case 2E, Le '0000'
      "00880000 00 0001 aa 0101, 1, 257", // case 4E
  })
  void cases(final String hex, final int nc, final int ne) {
    final var octets = Hex.toByteArray(hex);
    final var apdu = new CommandApdu(octets);
    assertEquals(nc, apdu.getData().length);
    assertEquals(ne, apdu.getMaxNr());
    // Rebuilding from the parsed fields must reproduce the octets, so the choice of short or
    // extended form follows from Nc and Ne alone, e.g. Ne 257 forces extended Le '0101'.
    final var built = new CommandApdu(apdu.getCla(), apdu.getIns(), apdu.getP1(), apdu.getP2(), apdu.getData(), ne);
    assertArrayEquals(octets, built.getBytes());
    assertEquals(apdu, built);
  }

  /** Ne above 65536 becomes extended Le '0000'; Nc above 255 or Ne above 256 selects the extended form. */
  @Test
  void extendedForm() {
    // Ne 0x20000 exceeds 65536, is encoded as Le '0000' and parses back as 65536.
    final var command = new CommandApdu(0x80, 0x12, 0x01, 0x09, Hex.toByteArray("010203"), 0x20000);
    assertArrayEquals(Hex.toByteArray("80120109 000003 010203 0000"), command.getBytes());
    assertEquals(65536, new CommandApdu(command.getBytes()).getMaxNr());

    // Nc 256 forces the extended form although Ne is only 1: Lc becomes '000100' and Le takes two
    // octets, '0001'.
    final var update = new CommandApdu(0x00, 0xd6, 0x00, 0x00, new byte[256], 1).getBytes();
    // Header 4, extended Lc 3, data 256, extended Le 2, giving 265 octets with Le at offsets 263
    // and 264.
    assertEquals(4 + 3 + 256 + 2, update.length);
    assertArrayEquals(Hex.toByteArray("000100"), Arrays.copyOfRange(update, 4, 7));
    assertArrayEquals(Hex.toByteArray("0001"), Arrays.copyOfRange(update, 263, 265));
    assertEquals(256, new CommandApdu(update).getData().length);
  }

  /** Malformed octets and fields out of range give IllegalArgumentException. */
  @ParameterizedTest
  @CsvSource({
      "''", "00a404", // fewer than four octets
      "00a40400 02 aa", "00a40400 01 aabbcc", // Lc does not fit
      "00a40400 00 aa", // six octets with '00' after the header
      "00a40400 00 0000 aa", "00a40400 00 0002 aa", // extended Lc zero or not fitting
  })
  void malformed(final String hex) {
    assertThrows(IllegalArgumentException.class, () -> new CommandApdu(Hex.toByteArray(hex)));
  }

  /** Header bytes, Nc and Ne out of range are refused. */
  @Test
  void fieldsOutOfRange() {
    // CLA 0x100 needs nine bits.
    assertThrows(IllegalArgumentException.class, () -> new CommandApdu(0x100, 0, 0, 0));
    assertThrows(IllegalArgumentException.class, () -> new CommandApdu(0, 0, -1, 0));
    // Nc 65536 exceeds 65535, the largest extended Lc.
    assertThrows(IllegalArgumentException.class, () -> new CommandApdu(0, 0, 0, 0, new byte[0x10000]));
    // Ne below zero is refused.
    assertThrows(IllegalArgumentException.class, () -> new CommandApdu(0, 0, 0, 0, new byte[1], -1));
  }

  /** A response splits into data and trailer; any trailer is taken, fewer than two octets are refused. */
  @Test
  void response() {
    final var rsp = new ResponseApdu("0102 6a88");
    assertArrayEquals(Hex.toByteArray("0102"), rsp.getData());
    assertEquals(0x6a88, rsp.getTrailer());
    assertEquals(rsp, new ResponseApdu(Hex.toByteArray("0102"), 0x6a88));
    // Trailer zero with an empty data field is accepted, since any sixteen-bit trailer is taken.
    assertEquals(0x0000, new ResponseApdu(new byte[0], 0x0000).getTrailer());
    assertThrows(IllegalArgumentException.class, () -> new ResponseApdu("90"));
    // 0x10000 and -1 both lie outside the sixteen bits of SW1 SW2.
    assertThrows(IllegalArgumentException.class, () -> new ResponseApdu(new byte[0], 0x10000));
    assertThrows(IllegalArgumentException.class, () -> new ResponseApdu(new byte[0], -1));
  }
}
