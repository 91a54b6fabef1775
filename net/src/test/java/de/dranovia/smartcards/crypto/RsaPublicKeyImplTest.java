package de.dranovia.smartcards.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.dranovia.smartcards.net.idp.MyRsaIdentity;
import de.dranovia.smartcards.tlv.BerTlv;
import de.dranovia.smartcards.tlv.ConstructedBerTlv;
import de.dranovia.smartcards.tlv.DerInteger;
import de.dranovia.smartcards.utils.Hex;

import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;
import java.util.List;

import org.junit.jupiter.api.Test;

class RsaPublicKeyImplTest {

  /** PKCS1 written as PairingBlock writes it and read back: an equal key; a wrong form fails. */
  @Test
  void pkcs1FormatRoundTrip() {
    final var jdkKey = (RSAPublicKey) MyRsaIdentity.MY_CLIENT_RSA.getCertificate().getPublicKey();
    final var puk = new RsaPublicKeyImpl(jdkKey);
    // The PKCS1 form is turned into space-separated hex here, so reading it back depends on
    // Hex.toByteArray skipping the blanks.
    final String line = puk.getEncoded(EafiRsaPukFormat.PKCS1).toString(" ");
    final var read =
        new RsaPublicKeyImpl(
            (ConstructedBerTlv) BerTlv.getInstance(Hex.toByteArray(line)), EafiRsaPukFormat.PKCS1);
    assertEquals(puk, read);
    assertEquals(puk.hashCode(), read.hashCode());
    // The read key was built from PKCS1, yet its getEncoded must match the JDK key's encoding
    // octet for octet.
    assertArrayEquals(jdkKey.getEncoded(), read.getEncoded());
    // A SEQUENCE holding one INTEGER has no public exponent after the modulus, so the PKCS1 reader
    // has to reject it.
    final var oneInteger = BerTlv.getInstance(0x30L, List.of(new DerInteger(BigInteger.TEN)));
    assertThrows(
        IllegalArgumentException.class,
        () -> new RsaPublicKeyImpl((ConstructedBerTlv) oneInteger, EafiRsaPukFormat.PKCS1));
  }
}
