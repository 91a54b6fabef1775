package de.dranovia.smartcards.net.pairing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranovia.smartcards.net.idp.MyRsaIdentity;

import java.io.IOException;
import java.nio.file.Path;
import java.security.PublicKey;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Pairing blocks in a folder. */
class PairingBlocksTest {

  @Test
  void addStoresAndMovesKey(@TempDir final Path folder) throws IOException {
    // This points PairingBlocks at the temporary folder, and each block there is a file named by
    // its shared secret.
    PairingBlocks.setPath(folder);
    final PublicKey key = MyRsaIdentity.MY_CLIENT_RSA.getCertificate().getPublicKey();
    final String first = "00112233445566778899aabbccddeeff";
    final String second = "ffeeddccbbaa99887766554433221100";

    PairingBlocks.add(first, key);
    assertTrue(PairingBlocks.contains(first));
    assertEquals(first, PairingBlocks.getSharedSecret(key));

    PairingBlocks.add(second, key);
    // Adding a key that is already stored under another secret moves it, so the old block no
    // longer holds it.
    assertFalse(new PairingBlock(folder.resolve(first)).contains(key));
    assertTrue(new PairingBlock(folder.resolve(second)).contains(key));
    assertEquals(second, PairingBlocks.getSharedSecret(key));
  }
}
