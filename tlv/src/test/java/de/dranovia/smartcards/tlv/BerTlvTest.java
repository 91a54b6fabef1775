package de.dranovia.smartcards.tlv;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.dranovia.smartcards.utils.Hex;

import java.math.BigInteger;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;

class BerTlvTest {

  /** A nested object with multi-octet tags and a long value: 7f49 { 06 .., df8101 { 86 (300 octets) }, 04 00 }. */
  private static final BerTlv NESTED = BerTlv.getInstance(0x7f49L, List.of(
      BerTlv.getInstance(0x06L, "2b2403030208010107"),
      BerTlv.getInstance(0xbf8101L, List.of(BerTlv.getInstance(0x86L, new byte[300]))),
      new DerOctetString(new byte[0])));

  @Test
  void lengthFormsRoundTrip() {
    // Each pair brackets a change of length form: 0x7f/0x80 to '81', 0xff/0x100 to '82',
    // 0xffff/0x10000 to '83'.
    final int[] lengths = {0, 0x7f, 0x80, 0xff, 0x100, 0xffff, 0x10000};
    final String[] lengthFields = {"00", "7f", "8180", "81ff", "820100", "82ffff", "83010000"};
    for (int i = 0; i < lengths.length; i++) {
      final byte[] value = new byte[lengths[i]];
      final byte[] encoded = BerTlv.getInstance(0x5f2dL, value).getEncoded();
      // Compares only the two tag octets and the length field.
      assertEquals("5f2d" + lengthFields[i], Hex.toHexDigits(encoded, 0, 2 + lengthFields[i].length() / 2));
      assertEquals(BerTlv.getInstance(0x5f2dL, value), BerTlv.getInstance(encoded));
    }
    // non-minimal lengths are accepted and re-encoded minimally
    assertEquals("8001aa", Hex.toHexDigits(BerTlv.getInstance(Hex.toByteArray("80 84 00000001 aa")).getEncoded()));
  }

  @Test
  void nestedRoundTrip() {
    final byte[] encoded = NESTED.getEncoded();
    final var parsed = (ConstructedBerTlv) BerTlv.getInstance(encoded);
    assertEquals(NESTED, parsed);
    // Equal objects must hash alike.
    assertEquals(NESTED.hashCode(), parsed.hashCode());
    assertArrayEquals(encoded, parsed.getEncoded());
    // Rebuilding from the value field re-parses the children.
    assertEquals(NESTED, BerTlv.getInstance(0x7f49L, NESTED.getValueField()));
    assertEquals(300, parsed.getConstructed(0xbf8101L).orElseThrow().getPrimitive(0x86L).orElseThrow()
        .getValueField().length);
    // the hex form is what PairingBlock stores and reads back
    final String line = NESTED.toString(" ");
    assertEquals(NESTED, BerTlv.getInstance(Hex.toByteArray(line)));
    // The stored hex form must stay on one line.
    assertEquals(-1, line.indexOf('\n'));
    // An empty value prints no value part; the result must still parse back.
    assertEquals(DerEndOfContent.EOC, BerTlv.getInstance(Hex.toByteArray(DerEndOfContent.EOC.toString(" "))));
  }

  @Test
  void universalTagsAndTrailingOctets() {
    // The trailing '9000' after the eleven-octet sequence is ignored.
    final var sequence = BerTlv.getInstance(Hex.toByteArray("300b 0201ff 0101ff 0c03e282ac 9000"));
    assertInstanceOf(DerSequence.class, sequence);
    final var template = ((ConstructedBerTlv) sequence).getTemplate();
    assertEquals(BigInteger.ONE.negate(), ((DerInteger) template.get(0)).getDecoded());
    assertEquals(Boolean.TRUE, ((DerBoolean) template.get(1)).getDecoded());
    assertEquals("\u20ac", ((DerUtf8String) template.get(2)).getDecoded());
    assertSame(DerEndOfContent.EOC, BerTlv.getInstance(Hex.toByteArray("0000")));
    assertInstanceOf(DerOctetString.class, BerTlv.getInstance(Hex.toByteArray("0401aa")));
    // Context-specific tag '84' gets no subclass.
    assertEquals(PrimitiveBerTlv.class, BerTlv.getInstance(Hex.toByteArray("8401aa")).getClass());
  }

  @Test
  void malformedInputIsRejected() {
    // Covers empty input, missing or truncated length and value, unterminated tags, indefinite and
    // five-octet lengths, a child overrunning its parent, wrong BOOLEAN and INTEGER lengths, and a
    // nine-octet tag.
    for (final String hex : new String[] {"", "04", "0402aa", "1f", "1f81", "5f2d", "0480", "0485000000000000",
        "0484ffffffff", "a0030402aa", "0100", "010200ff", "0200", "1f8080808080808001 00"}) {
      assertThrows(IllegalArgumentException.class, () -> BerTlv.getInstance(Hex.toByteArray(hex)), hex);
    }
  }

  @Test
  void valueFieldMustBeConsumed() {
    // Child '80' claims 255 octets but only two remain.
    assertThrows(IllegalArgumentException.class, () -> BerTlv.getInstance(0xfaL, "80 81ff 0102"));
    // The trailing 'ff' has no length field.
    assertThrows(IllegalArgumentException.class, () -> BerTlv.getInstance(0xa0L, "0401aa ff"));
    assertThrows(IllegalArgumentException.class, () -> BerTlv.getInstance(0x1fL, "00"));
    // A last tag octet with bit 8 set is malformed.
    assertThrows(IllegalArgumentException.class, () -> BerTlv.getInstance(0x9f80L, "00"));
    // A primitive tag cannot take children.
    assertThrows(IllegalArgumentException.class, () -> BerTlv.getInstance(0x04L, List.of()));
    // An empty constructed value gives no children.
    assertEquals(List.of(), ((ConstructedBerTlv) BerTlv.getInstance(0xe0L, new byte[0])).getTemplate());
  }

  @Test
  void octetStringsAreCountedAmongTag04Only() {
    // The '85' child is skipped when octet strings are counted.
    final var template = (ConstructedBerTlv) BerTlv.getInstance(0xa0L, "8501 01 0401 aa 0401 bb");
    assertArrayEquals(new byte[] {(byte) 0xaa}, template.getOctetString().getDecoded());
    assertArrayEquals(new byte[] {(byte) 0xbb}, template.getOctetString(1).getDecoded());
    assertThrows(NoSuchElementException.class, () -> template.getOctetString(2));
  }
}
