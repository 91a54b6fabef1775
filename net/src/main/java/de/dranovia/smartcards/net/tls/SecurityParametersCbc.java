package de.dranovia.smartcards.net.tls;

import com.google.common.annotations.VisibleForTesting;

import de.dranovia.smartcards.crypto.Hmac;
import de.dranovia.smartcards.utils.AfiUtils;
import de.dranovia.smartcards.utils.EafiHashAlgorithm;

import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Security parameters for bulk encryption in {@code ..._CBC_...} {@link
 * EafiCipherSuites cipher suites} modes.
 *
 */
public final class SecurityParametersCbc extends SecurityParameters {

  /** MAC length in bytes. */
  private final int insMacLength;

  /** {@link EafiConnectionEnd#CLIENT CLIENT} MAC algorithm. */
  private final Hmac insClientWriteMac;

  /** {@link EafiConnectionEnd#SERVER SERVER} MAC algorithm. */
  private final Hmac insServerWriteMac;

  /** Bulk cipher algorithm. */
  private final String insBulkCipherAlgorithm;

  /** {@link EafiConnectionEnd#CLIENT CLIENT} key. */
  private final SecretKeySpec insClientWriteKey;

  /** {@link EafiConnectionEnd#SERVER SERVER} key. */
  private final SecretKeySpec insServerWriteKey;

  /** Selector for {@code Encrypt-Then-Mac} mode in case of {@code ..._CBC_...} cipher suites. */
  private final boolean insIsEncryptThenMac;

  /** Sequence number for reading. */
  private final AtomicLong insSequenceNumberRead;

  /** Sequence number for writing. */
  private final AtomicLong insSequenceNumberWrite;

  /** Creates an instance with the specified parameters: generates the shared keys from the
   * parameters provided and stores all information for encryption/decryption internally.
   *
   * @param cipherSuite the {@link EafiCipherSuites cipher suite} used
   * @param entity the {@link EafiConnectionEnd connection end} used
   * @param masterSecret the master secret
   * @param clientRandom the random sent by the client
   * @param serverRandom the random sent by the server
   * @param encryptThenMac selector for {@code Encrypt-Then-Mac} mode
   */
  SecurityParametersCbc(
      final EafiCipherSuites cipherSuite,
      final EafiConnectionEnd entity,
      final byte[] masterSecret,
      final byte[] clientRandom,
      final byte[] serverRandom,
      final boolean encryptThenMac) {
    super(cipherSuite, entity, masterSecret);

    final EafiHashAlgorithm macAlgorithm = cipherSuite.getMacAlgorithm();
    // A length of 256 bits gives 256 >> 3 = 32 bytes, and 128 bits gives 16.
    final int encKeyLength = cipherSuite.getEncKeyLength() >> 3; // to bytes
    final int macKeyLength = macAlgorithm.getDigestLength(); // RFC 5246, sect. 6.3
    // The MAC key length and the MAC output length both equal the digest length. For SHA-256 both
    // are 32 bytes.
    final int macLength = macAlgorithm.getDigestLength(); // RFC 5246, sect. 6.2.3.2

    // key block: [client write MAC key, server write MAC key,
    // client write encryption key, server write encryption key]
    final int keyBlockLength = 2 * (macKeyLength + encKeyLength);
    // The server random comes before the client random, unlike in master secret derivation. With
    // SHA-256 and AES-128 this yields 2 * (32 + 16) = 96 bytes.
    final byte[] keyBlock =
        TlsUtils.prf(
            cipherSuite.getPrfAlgorithm(),
            this.getMasterSecret(),
            "key expansion",
            AfiUtils.concatenate(serverRandom, clientRandom),
            keyBlockLength); // RFC 5246, sect. 6.3

    // partition all generated key bytes into separate keys
    int offset = 0;
    // The slice order must stay client MAC, server MAC, client key, server key. Both peers cut the
    // same key block this way.
    final byte[] clientWriteMac = Arrays.copyOfRange(keyBlock, offset, offset + macKeyLength);
    offset += macKeyLength;
    final byte[] serverWriteMac = Arrays.copyOfRange(keyBlock, offset, offset + macKeyLength);
    offset += macKeyLength;
    final byte[] clientWriteKey = Arrays.copyOfRange(keyBlock, offset, offset + encKeyLength);
    offset += encKeyLength;
    final byte[] serverWriteKey = Arrays.copyOfRange(keyBlock, offset, offset + encKeyLength);

    // CBC without JCE padding: the methods below add and check TLS padding themselves, and every
    // input must be a multiple of 16 bytes.
    this.insBulkCipherAlgorithm = "AES/CBC/NoPadding"; // TLS uses its own padding

    this.insMacLength = macLength;
    this.insClientWriteMac = new Hmac(clientWriteMac, macAlgorithm);
    this.insServerWriteMac = new Hmac(serverWriteMac, macAlgorithm);

    this.insClientWriteKey = new SecretKeySpec(clientWriteKey, 0, encKeyLength, "AES");
    this.insServerWriteKey = new SecretKeySpec(serverWriteKey, 0, encKeyLength, "AES");

    this.insIsEncryptThenMac = encryptThenMac;

    // Both counters start at 0 for each new instance, which matches the start of a new connection
    // state.
    this.insSequenceNumberRead = new AtomicLong();
    this.insSequenceNumberWrite = new AtomicLong();
  }

  /** Transforms/deciphers the specified input using the selected cipher suite.
   *
   * <p>&bdquo;The encryption algorithm of the current connection-end states transforms the input
   * into a {@linkplain TlsPlaintext}&rdquo;&nbsp;&uml;
   *
   * @param cipher the input to be deciphered prior actually usage (which means all headers are
   *     still included)
   * @return the deciphered result including all headers
   * @throws TlsException if MAC or padding are wrong or deciphering fails
   */
  @Override // SecurityParameters
  public TlsPlaintext transform(final TlsCiphertext cipher) throws TlsException {
    final TlsCompressed tlsCompressed =
        this.isEncryptThenMac() ? this.aesCbcDecMac(cipher) : this.aesCbcMacDec(cipher);

    // Decompression follows decryption and verification, the reverse order of sending.
    return tlsCompressed.nullDecompress();
  }

  /** Transforms/ciphers the specified input using the selected cipher suite.
   *
   * <p>&bdquo;The encryption algorithm of the current connection-end states transforms the {@link
   * TlsPlaintext plaintext} into a {@linkplain TlsCiphertext ciphertext}&rdquo;&nbsp;&uml;
   *
   * @param plaintext the input to be ciphered prior actually usage (which means all headers are
   *     still included)
   * @return the ciphered result including all headers
   */
  @Override // SecurityParameters
  public TlsCiphertext transform(final TlsPlaintext plaintext) {
    // Compression comes first, so padding and MAC are computed over the compressed fragment.
    final TlsCompressed tlsCompressed = TlsCompressed.nullCompress(plaintext);

    return this.isEncryptThenMac()
        ? this.aesCbcEncMac(tlsCompressed)
        : this.aesCbcMacEnc(tlsCompressed);
  }

  /** Used for {@link #transform(TlsPlaintext)} and testing, {@code Encrypt-Then-Mac} mode.
   *
   * @param key the selected key
   * @param tlsCompressed the plaintext/fragment to encrypt with header
   * @param padding the required padding
   * @param hmac the calculator for the required HMAC
   * @return the ciphered text (including the just used IV and HMAC)
   */
  @VisibleForTesting
  TlsCiphertext aesCbcEncMac(
      final SecretKeySpec key,
      final TlsCompressed tlsCompressed,
      final byte[] padding,
      final Hmac hmac)
      {
    try {
      // TLS per record explicit IV ... see RFC 5246, sect. 6.2.3.2
      // For block ciphers in CBC mode, the initialization vectors (IV) ... are the first cipher
      // block in every record.
      final byte[] iv = TlsUtils.RNG.nextBytes(BLOCK_LENGTH);

      final Cipher cipher = Cipher.getInstance(getBulkCipherAlgorithm());
      cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
      final byte[] cipherText =
          cipher.doFinal(AfiUtils.concatenate(tlsCompressed.getFragment(), padding));

      // MAC over sequence number and the record header with IV and ciphertext as fragment
      final byte[] mac =
          hmac.doFinal(
              AfiUtils.concatenate(
                  this.getSequenceNumberWriteAndIncrement(),
                  new TlsCiphertext(
                          tlsCompressed.getType(),
                          tlsCompressed.getVersion(),
                          AfiUtils.concatenate(iv, cipherText))
                      .encode()));

      return new TlsCiphertext(
          tlsCompressed.getType(),
          tlsCompressed.getVersion(),
          AfiUtils.concatenate(iv, cipherText, mac));
    } catch (BadPaddingException
        | IllegalBlockSizeException
        | InvalidAlgorithmParameterException
        | InvalidKeyException
        | NoSuchAlgorithmException
        | NoSuchPaddingException cause) {
      // With a block-aligned input, a 16-byte IV and an AES key, encryption is not expected to
      // fail. Any such exception therefore signals a broken setup rather than bad input.
      throw new AssertionError("UNEXPECTED", cause);
    }
  }

  /** Used for {@link #transform(TlsPlaintext)}.
   *
   * @param tlsCompressed the plaintext/fragment to cipher with header
   * @return the ciphered text (including the just used IV and HMAC incl. sequence number)
   */
  @VisibleForTesting
  TlsCiphertext aesCbcEncMac(final TlsCompressed tlsCompressed) {
    final Hmac hmac;
    final SecretKeySpec key;
    if (EafiConnectionEnd.CLIENT.equals(this.getEntity())) {
      hmac = this.getClientWriteMac();
      key = this.getClientWriteKey();
    } else {
      hmac = this.getServerWriteMac();
      key = this.getServerWriteKey();
    }

    // TLS per record padding ... see RFC 5246, sect. 6.2.3.2
    // every padding byte holds the padding length minus one
    final byte[] fragment = tlsCompressed.getFragment();
    final byte[] padding;
    {
      padding = new byte[BLOCK_LENGTH - fragment.length % BLOCK_LENGTH];
      Arrays.fill(padding, (byte) (padding.length - 1));
    }

    return this.aesCbcEncMac(key, tlsCompressed, padding, hmac);
  }

  /** Used for {@link #aesCbcMacEnc(TlsCompressed)} and testing, {@code MAC-Then-Encrypt} mode.
   *
   * @param key the selected key
   * @param tlsCompressed the plaintext/fragment to encrypt with header
   * @param mac the HMAC to be encrypted after the fragment
   * @param padding the required padding
   * @return the ciphered text (including the just used IV and HMAC in the ciphertext)
   */
  @VisibleForTesting
  TlsCiphertext aesCbcMacEnc(
      final SecretKeySpec key,
      final TlsCompressed tlsCompressed,
      final byte[] mac,
      final byte[] padding) {
    try {
      // TLS per record explicit IV ... see RFC 5246, sect. 6.2.3.2
      // For block ciphers in CBC mode, the initialization vectors (IV) ... are the first cipher
      // block in every record.
      final byte[] iv = TlsUtils.RNG.nextBytes(BLOCK_LENGTH);

      final Cipher cipher = Cipher.getInstance(getBulkCipherAlgorithm());
      cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));

      final byte[] cipherText =
          cipher.doFinal(
              AfiUtils.concatenate(tlsCompressed.getFragment(), mac, padding));

      return new TlsCiphertext(
          tlsCompressed.getType(),
          tlsCompressed.getVersion(),
          AfiUtils.concatenate(iv, cipherText));
    } catch (BadPaddingException
        | IllegalBlockSizeException
        | InvalidAlgorithmParameterException
        | InvalidKeyException
        | NoSuchAlgorithmException
        | NoSuchPaddingException cause) {
      throw new AssertionError("UNEXPECTED", cause);
    }
  }

  /** Used for {@link #transform(TlsPlaintext)}.
   *
   * @param tlsCompressed the plaintext/fragment to cipher with header
   * @return the ciphered text (including the just used IV and HMAC incl. sequence number)
   */
  @VisibleForTesting
  TlsCiphertext aesCbcMacEnc(final TlsCompressed tlsCompressed) {
    final Hmac hmac;
    final SecretKeySpec key;
    if (EafiConnectionEnd.CLIENT.equals(this.getEntity())) {
      hmac = this.getClientWriteMac();
      key = this.getClientWriteKey();
    } else {
      hmac = this.getServerWriteMac();
      key = this.getServerWriteKey();
    }

    // TLS per record HMAC ... see RFC 5246, sect. 6.2.3.2
    // MAC of the concatenated sequence number, type, version, length and fragment of the
    // record.
    final byte[] mac =
        hmac.doFinal(
            AfiUtils.concatenate(
                this.getSequenceNumberWriteAndIncrement(),
                tlsCompressed.encode()));

    // TLS per record padding ... see RFC 5246, sect. 6.2.3.2
    // every padding byte holds the padding length minus one
    final byte[] fragment = tlsCompressed.getFragment();
    final byte[] padding;
    {
      // The padding length counts the MAC too, because the MAC is encrypted after the fragment.
      // With a 20-byte fragment and a 32-byte MAC, (20 + 32) % 16 = 4, giving 12 padding bytes of
      // 0x0B. Content, MAC and padding then add up to 64 bytes, four AES blocks.
      padding = new byte[BLOCK_LENGTH - (fragment.length + mac.length) % BLOCK_LENGTH];
      Arrays.fill(padding, (byte) (padding.length - 1));
    }

    return this.aesCbcMacEnc(key, tlsCompressed, mac, padding);
  }

  /** Used for {@link #transform(TlsCiphertext)}, {@code Encrypt-Then-Mac} mode.
   *
   * @param tlsCipher the ciphertext including header (incl. that the HMAC is expected to be at the
   *     end of it)
   * @return the deciphered value obtained from {@linkplain TlsCiphertext}
   * @throws TlsException if MAC or padding are wrong or deciphering fails
   */
  @VisibleForTesting
  TlsCompressed aesCbcDecMac(final TlsCiphertext tlsCipher) throws TlsException {
    final Hmac hmac;
    final SecretKeySpec key;
    // Reading uses the peer's keys: a client decrypts with server write keys and a server with
    // client write keys. This is the mirror image of the write side.
    if (EafiConnectionEnd.CLIENT.equals(this.getEntity())) {
      hmac = this.getServerWriteMac();
      key = this.getServerWriteKey();
    } else {
      hmac = this.getClientWriteMac();
      key = this.getClientWriteKey();
    }

    // MAC over sequence number and the record header with IV and ciphertext as fragment
    final byte[] fragment = tlsCipher.getFragment();
    // Precondition: the fragment holds at least a 16-byte IV plus a MAC. The splits below run
    // outside the try, so a shorter fragment is not turned into a TlsException here.
    final int beginMac = fragment.length - this.getMacLength();
    final byte[] iv = Arrays.copyOfRange(fragment, 0, BLOCK_LENGTH); // explicit IV
    final byte[] cipherText = Arrays.copyOfRange(fragment, BLOCK_LENGTH, beginMac);
    final byte[] macPresent = Arrays.copyOfRange(fragment, beginMac, fragment.length);

    final byte[] macExpected =
        hmac.doFinal(
            AfiUtils.concatenate(
                this.getSequenceNumberReadAndIncrement(),
                new TlsCiphertext(
                        tlsCipher.getType(),
                        tlsCipher.getVersion(),
                        AfiUtils.concatenate(iv, cipherText))
                    .encode()));

    // The MAC covers IV and ciphertext, so a forged record is rejected before any decryption
    // happens. isEqual compares without an early exit on the first differing byte.
    if (!MessageDigest.isEqual(macExpected, macPresent)) {
      throw new TlsException("wrong MAC");
    }

    // TLS per record padding ... see RFC 5246, sect. 6.2.3.2
    // every padding byte holds the padding length minus one
    try {
      final Cipher cipher = Cipher.getInstance(getBulkCipherAlgorithm());
      cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
      final byte[] plainPadding = cipher.doFinal(cipherText);

      // The last plaintext byte holds padding length minus one, so 0x0B means 12 padding bytes. A
      // value larger than the buffer makes copyOfRange throw IllegalArgumentException, which the
      // catch below maps to TlsException.
      final int paddingLength = (plainPadding[plainPadding.length - 1] & 0xff) + 1;
      final byte[] paddingExpected = new byte[paddingLength];
      Arrays.fill(paddingExpected, (byte) (paddingExpected.length - 1));

      final byte[] plaintext =
          Arrays.copyOfRange(plainPadding, 0, plainPadding.length - paddingLength);
      final byte[] paddingPresent =
          Arrays.copyOfRange(plainPadding, plaintext.length, plainPadding.length);

      final TlsCompressed result;
      if (Arrays.equals(paddingExpected, paddingPresent)) {
        result =
            new TlsCompressed(tlsCipher.getType(), tlsCipher.getVersion(), plaintext);
      } else {
        throw new TlsException("wrong padding");
      }

      return result;
    } catch (BadPaddingException
        | IllegalArgumentException
        | IllegalBlockSizeException
        | InvalidAlgorithmParameterException
        | InvalidKeyException
        | NoSuchAlgorithmException
        | NoSuchPaddingException cause) {
      throw new TlsException("UNEXPECTED", cause);
    }
  }

  /** Used for {@link #transform(TlsCiphertext)}, {@code MAC-Then-Encrypt} mode.
   *
   * @param tlsCipher the ciphertext including header (the HMAC is expected at the end of the
   *     deciphered content)
   * @return the deciphered value obtained from {@linkplain TlsCiphertext}
   * @throws TlsException if MAC or padding are wrong or deciphering fails
   */
  @VisibleForTesting
  TlsCompressed aesCbcMacDec(final TlsCiphertext tlsCipher) throws TlsException {
    final Hmac hmac;
    final SecretKeySpec key;
    if (EafiConnectionEnd.CLIENT.equals(this.getEntity())) {
      hmac = this.getServerWriteMac();
      key = this.getServerWriteKey();
    } else {
      hmac = this.getClientWriteMac();
      key = this.getClientWriteKey();
    }

    try {
      // TLS per record explicit IV ... see RFC 5246, sect. 6.2.3.2
      // For block ciphers in CBC mode, the initialization vectors (IV) ... are the first cipher
      // block in every record.
      final byte[] iv;
      final byte[] cipherText;
      {
        // The first 16 bytes are the explicit IV. The rest must be a whole number of blocks,
        // otherwise doFinal throws and the catch maps it to TlsException.
        final byte[] fragment = tlsCipher.getFragment();
        iv = Arrays.copyOfRange(fragment, 0, BLOCK_LENGTH); // explicit IV
        cipherText = Arrays.copyOfRange(fragment, BLOCK_LENGTH, fragment.length);
      }

      // TLS per record padding ... see RFC 5246, sect. 6.2.3.2
      // every padding byte holds the padding length minus one
      final byte[] plainPadding;
      {
        final Cipher cipher = Cipher.getInstance(getBulkCipherAlgorithm());
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
        plainPadding = cipher.doFinal(cipherText);
      }

      final int macLength = this.getMacLength();
      // At least a MAC plus the one padding-length byte must be present. Without this guard the
      // slicing below would use a negative length.
      if (plainPadding.length < macLength + 1) {
        throw new TlsException("wrong MAC");
      }

      // padding errors are reported like MAC errors and the MAC is always computed,
      // see RFC 5246, sect. 6.2.3.2
      final int paddingValue = plainPadding[plainPadding.length - 1] & 0xff;
      // Padding checks avoid early exits, so a bad padding value takes the same path as a good
      // one. If the claimed padding would reach into the MAC, paddingDiff is forced to 1 and no
      // bytes are stripped. The MAC is still computed over that content, and the error surfaces
      // only together with the MAC result.
      int paddingLength = paddingValue + 1;
      int paddingDiff = 0;
      if (paddingLength + macLength > plainPadding.length) {
        paddingDiff = 1;
        paddingLength = 0;
      }
      // Every padding byte is XOR-ed with the last byte and the results are OR-ed together.
      // paddingDiff ends as 0 only if all bytes match.
      for (int i = plainPadding.length - paddingLength; i < plainPadding.length; i++) {
        paddingDiff |= (plainPadding[i] & 0xff) ^ paddingValue;
      }

      final byte[] plaintext =
          Arrays.copyOfRange(plainPadding, 0, plainPadding.length - paddingLength);

      // TLS per record HMAC ... see RFC 5246, sect. 6.2.3.2
      // MAC of the concatenated sequence number, type, version, length and fragment of the
      // record.
      final byte[] content, macPresent;
      {
        // The MAC sits directly before the padding. The content is whatever remains in front of
        // the MAC.
        content = Arrays.copyOfRange(plaintext, 0, plaintext.length - macLength);
        macPresent = Arrays.copyOfRange(plaintext, content.length, plaintext.length);
      }

      final TlsCompressed result =
          new TlsCompressed(tlsCipher.getType(), tlsCipher.getVersion(), content);

      final byte[] macExpected =
          hmac.doFinal(
              AfiUtils.concatenate(
                  this.getSequenceNumberReadAndIncrement(),
                  result.encode()));
      final boolean macMatches = MessageDigest.isEqual(macExpected, macPresent);
      // The non-short-circuit | evaluates both conditions. Padding and MAC failures give the same
      // "wrong MAC" message.
      if (!macMatches | (paddingDiff != 0)) {
        throw new TlsException("wrong MAC");
      }

      return result;
    } catch (BadPaddingException
        | IllegalArgumentException
        | IllegalBlockSizeException
        | InvalidAlgorithmParameterException
        | InvalidKeyException
        | NoSuchAlgorithmException
        | NoSuchPaddingException cause) {
      throw new TlsException("UNEXPECTED", cause);
    }
  }

  /** Returns the algorithm name to be used for encryption in {@code ..._CBC_...} cipher suites.
   *
   * @return the algorithm name to be used for encryption
   */
  @VisibleForTesting
  String getBulkCipherAlgorithm() {
    return this.insBulkCipherAlgorithm;
  }

  /** Returns the required length in bytes of the HMAC in {@code ..._CBC_...} cipher suites.
   *
   * @return the required length in bytes of the HMAC
   */
  @VisibleForTesting
  int getMacLength() {
    return this.insMacLength;
  }

  /** Returns the MAC algorithm for {@link EafiConnectionEnd#CLIENT CLIENT} in {@code ..._CBC_...}
   * cipher suites (implicitly including the key).
   *
   * @return the MAC algorithm for {@link EafiConnectionEnd#CLIENT CLIENT}
   */
  @VisibleForTesting
  Hmac getClientWriteMac() {
    return this.insClientWriteMac;
  }

  /** Returns the MAC algorithm for {@link EafiConnectionEnd#SERVER SERVER} in {@code ..._CBC_...}
   * cipher suites (implicitly including the key).
   *
   * @return the MAC algorithm for {@link EafiConnectionEnd#SERVER SERVER}
   */
  @VisibleForTesting
  Hmac getServerWriteMac() {
    return this.insServerWriteMac;
  }

  /** Returns the key for {@link EafiConnectionEnd#CLIENT CLIENT} to be used for encryption in
   * {@code ..._CBC_...} cipher suites.
   *
   * @return the key for {@link EafiConnectionEnd#CLIENT CLIENT} to be used for encryption
   */
  @VisibleForTesting
  SecretKeySpec getClientWriteKey() {
    return this.insClientWriteKey;
  }

  /** Returns the key for {@link EafiConnectionEnd#SERVER SERVER} to be used for encryption in
   * {@code ..._CBC_...} cipher suites.
   *
   * @return the key for {@link EafiConnectionEnd#SERVER SERVER} to be used for encryption
   */
  @VisibleForTesting
  SecretKeySpec getServerWriteKey() {
    return this.insServerWriteKey;
  }

  /** Returns the selector for {@code Encrypt-Then-Mac} mode.
   *
   * @return the selector for {@code Encrypt-Then-Mac} mode (as opposed to classic {@code MAC-Then-Encrypt})
   */
    @VisibleForTesting
  boolean isEncryptThenMac() {
    return this.insIsEncryptThenMac;
  }

  /** Get and increase sequence number for reading.
   *
   * @return sequence number for reading
   */
  @VisibleForTesting
  byte[] getSequenceNumberReadAndIncrement() {
    // The 64-bit counter is written big-endian into 8 bytes. For example, 1 becomes 00 00 00 00 00
    // 00 00 01.
    final byte[] result = new byte[Long.BYTES];
    final ByteBuffer buffer = ByteBuffer.wrap(result);
    buffer.putLong(this.insSequenceNumberRead.getAndIncrement());

    return result;
  }

  /** Get and increase sequence number for writing.
   *
   * @return sequence number for writing
   */
  @VisibleForTesting
  byte[] getSequenceNumberWriteAndIncrement() {
    final byte[] result = new byte[Long.BYTES];
    final ByteBuffer buffer = ByteBuffer.wrap(result);
    buffer.putLong(this.insSequenceNumberWrite.getAndIncrement());

    return result;
  }
}
