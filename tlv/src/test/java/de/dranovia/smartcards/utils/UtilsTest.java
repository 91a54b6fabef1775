package de.dranovia.smartcards.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class UtilsTest {

  @Test
  void hexSeparatorRules() {
    assertArrayEquals(new byte[] {0x0a, (byte) 0xb1, (byte) 0xc2, (byte) 0xd3, (byte) 0xe4},
        Hex.toByteArray("0a:B1-c2 d3\r\n\tE4"));
    assertArrayEquals(new byte[0], Hex.toByteArray(" "));
    // Only ASCII hex digits count: an odd digit count, a 0x prefix, commas and Unicode
    // Arabic-Indic digits must all be rejected.
    for (final String bad : new String[] {"abc", "0g", "0x01", "01,02", "\u0661\u0662"}) {
      assertThrows(IllegalArgumentException.class, () -> Hex.toByteArray(bad), bad);
    }
    assertEquals("ab01", Hex.toHexDigits(new byte[] {(byte) 0xAB, 1}));
    // Offset 1, length 2 selects bytes 0x01 and 0xff.
    assertEquals("01ff", Hex.toHexDigits(new byte[] {0, 1, -1, 0}, 1, 2));
    assertEquals("0011AAbb", Hex.extractHexDigits("00:11-AA bb zz"));
  }

  @Test
  void i2osIsMinimalUnsigned() {
    assertEquals("ff", AfiBigInteger.toHex(BigInteger.valueOf(255)));
    // Zero still encodes as one byte, not an empty string.
    assertEquals("00", AfiBigInteger.toHex(BigInteger.ZERO));
    assertThrows(IllegalArgumentException.class, () -> AfiBigInteger.i2os(BigInteger.ONE.negate()));
  }

  @Test
  void rangesAreClosed() {
    final var rng = new AfiRng();
    final Set<Integer> seen = new HashSet<>();
    // With 200 draws, missing one of two equally likely values has chance 2^-199.
    for (int i = 0; i < 200; i++) {
      seen.add(rng.nextIntClosed(0, 1));
      seen.add(rng.nextBytes(2, 3).length);
    }
    assertEquals(Set.of(0, 1, 2, 3), seen);
    // Spans the whole int range, where max - min + 1 overflows int.
    final int any = rng.nextIntClosed(Integer.MIN_VALUE, Integer.MAX_VALUE);
    assertTrue(Integer.MIN_VALUE <= any);
  }

  @Test
  void digestLengthsMatch() {
    for (final var hash : EafiHashAlgorithm.values()) {
      assertEquals(hash.getDigestLength(), hash.digest(new byte[0]).length, hash.name());
    }
  }
}
