package de.dranovia.smartcards.net.idp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.dranovia.smartcards.utils.Hex;

import java.nio.ByteBuffer;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;

class EafiSignatureSchemeTest {

  /** An unknown code is consumed before NoSuchElementException; names are the TLS names. */
  @Test
  void readsCodePoints() {
    final ByteBuffer buffer = ByteBuffer.wrap(Hex.toByteArray("0809 fefe 0401"));
    assertEquals(EafiSignatureScheme.RSA_PSS_PSS_SHA256, EafiSignatureScheme.getInstance(buffer));
    assertThrows(NoSuchElementException.class, () -> EafiSignatureScheme.getInstance(buffer));
    // Position 4 shows that the failed read consumed both octets of 'fefe', so the next read
    // starts at '0401'.
    assertEquals(4, buffer.position());
    assertEquals("rsa_pkcs1_sha256 (0x0401)", EafiSignatureScheme.getInstance(buffer).toString());
  }
}
