package de.dranovia.smartcards.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.dranovia.smartcards.utils.Hex;

import org.junit.jupiter.api.Test;

class AesKeyTest {

  /** GCM test case 2 of McGrew/Viega (ciphertext then tag); a changed tag fails. */
  @Test
  void gcm() {
    final var key = new AesKey(new byte[32], 16, 16);
    final byte[] nonce = new byte[12];
    final byte[] aad = new byte[0];
    // 16 bytes of plaintext with a 128-bit tag give 32 bytes: the ciphertext, then the 16-byte
    // tag.
    final byte[] sealed = key.encipherGcm(new byte[16], nonce, aad, 128);
    assertEquals(
        "0388dace60b6a392f328c2b971b2fe78" + "ab6e47d42cec13bdf53a67b21257bddf",
        Hex.toHexDigits(sealed));
    assertArrayEquals(new byte[16], key.decipherGcm(sealed, nonce, aad, 128));
    // Byte 31 is the last byte of the tag; flipping one bit of it must make authentication fail.
    sealed[31] ^= 1;
    assertThrows(IllegalArgumentException.class, () -> key.decipherGcm(sealed, nonce, aad, 128));
  }
}
