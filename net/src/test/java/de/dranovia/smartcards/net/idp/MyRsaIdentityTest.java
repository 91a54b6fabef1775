package de.dranovia.smartcards.net.idp;

import static org.junit.jupiter.api.Assertions.assertThrows;

import de.dranovia.smartcards.crypto.RsaPublicKeyImpl;

import java.nio.charset.StandardCharsets;
import java.security.interfaces.RSAPublicKey;
import java.util.stream.Stream;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

class MyRsaIdentityTest {

  static Stream<MyRsaIdentity> identities() {
    return Stream.of(
        MyRsaIdentity.MY_CLIENT_RSA,
        MyRsaIdentity.MY_SERVER_RSA,
        MyRsaIdentity.SM_K_043__2024_11_14,
        MyRsaIdentity.SM_K_043__2029_12_03);
  }

  /** Each scheme's signature verifies with the certificate's key, a changed message fails. */
  @ParameterizedTest
  @MethodSource("identities")
  void signaturesVerifyWithCertificateKey(final MyRsaIdentity identity) {
    final byte[] message = "message".getBytes(StandardCharsets.US_ASCII);
    // This differs from the message in one character only, so a verify that ignored the content
    // would not pass.
    final byte[] changed = "messagE".getBytes(StandardCharsets.US_ASCII);
    final var puk = new RsaPublicKeyImpl((RSAPublicKey) identity.getCertificate().getPublicKey());
    for (final EafiSignatureScheme scheme : identity.getSignatureSchemes()) {
      final byte[] signature = identity.sign(message, scheme);
      // Only PSS verification takes the scheme's hash; every other scheme here is checked as
      // PKCS#1 v1.5, which takes no hash argument.
      if (EafiSignatureScheme.RSA_PSS_PSS_SHA256 == scheme) {
        // A good signature makes this return normally; a bad one is reported by
        // IllegalArgumentException, as asserted below.
        puk.pkcs1RsaSsaPssVerify(message, signature, scheme.getHashAlgorithm());
        assertThrows(
            IllegalArgumentException.class,
            () -> puk.pkcs1RsaSsaPssVerify(changed, signature, scheme.getHashAlgorithm()));
      } else {
        puk.pkcs1RsaSsaPkcs1V15Verify(message, signature);
        assertThrows(
            IllegalArgumentException.class, () -> puk.pkcs1RsaSsaPkcs1V15Verify(changed, signature));
      }
    }
  }
}
