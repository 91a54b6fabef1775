package de.dranovia.smartcards.net.tls;

import com.google.common.annotations.VisibleForTesting;

import de.dranovia.smartcards.crypto.AesKey;
import de.dranovia.smartcards.utils.AfiUtils;
import de.dranovia.smartcards.utils.Hex;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

/** Security parameters for bulk encryption in {@code ..._GCM_...} {@link EafiCipherSuites cipher
 * suites} modes.
 *
 */
public class SecurityParametersGcm extends SecurityParameters {

  /** The {@code tag_length} in bits of the AEAD algorithm for {@code ..._GCM_...} modes.
   */
  public static final int TAG_LENGTH = 128;

  /** {@link EafiConnectionEnd#CLIENT CLIENT} key. */
  private final AesKey insClientWriteKey;

  /** {@link EafiConnectionEnd#SERVER SERVER} key. */
  private final AesKey insServerWriteKey;

  /** Salt for {@link EafiConnectionEnd#CLIENT CLIENT} from {@code client_write_IV} to be used for
   * encryption in {@code ..._GCM_..} cipher suites.
   */
  private final byte[] insSaltClient;

  /** Salt for {@link EafiConnectionEnd#SERVER SERVER} from {@code server_write_IV} to be used for
   * encryption in {@code ..._GCM_..} cipher suites.
   */
  private final byte[] insSaltServer;

  /** Sequence number for reading. */
  private final AtomicLong insSequenceNumberRead;

  /** Sequence number for writing. */
  private final AtomicLong insSequenceNumberWrite;

  /** Creates an instance with the specified parameters: generates the shared keys from the
   * parameters provided and stores all information for encryption/decryption internally.
   *
   * @param cipherSuite the {@link EafiCipherSuites cipher suite} used
   * @param entity the {@link EafiConnectionEnd connection-end} used
   * @param masterSecret the master secret
   * @param clientRandom the random sent by the client
   * @param serverRandom the random sent by the server
   */
  SecurityParametersGcm(
      final EafiCipherSuites cipherSuite,
      final EafiConnectionEnd entity,
      final byte[] masterSecret,
      final byte[] clientRandom,
      final byte[] serverRandom) {
    super(cipherSuite, entity, masterSecret);

    final int encKeyLength = cipherSuite.getEncKeyLength() >> 3; // to bytes
    final int saltLength = 4;

    // key block: [client_write_key, server_write_key, client_write_salt, server_write_salt]
    final int keyBlockLength = 2 * (encKeyLength + saltLength);
    final byte[] keyBlock =
        TlsUtils.prf(
            cipherSuite.getPrfAlgorithm(),
            this.getMasterSecret(),
            "key expansion",
            AfiUtils.concatenate(serverRandom, clientRandom),
            keyBlockLength); // RFC 5246, sect. 6.3

    // partition all generated key bytes into separate keys
    int offset = 0;
    // The slice order must stay client key, server key, client salt, server salt, matching what
    // the peer derives.
    final byte[] clientWriteKey = Arrays.copyOfRange(keyBlock, offset, offset + encKeyLength);
    offset += encKeyLength;
    final byte[] serverWriteKey = Arrays.copyOfRange(keyBlock, offset, offset + encKeyLength);
    offset += encKeyLength;
    this.insSaltClient = Arrays.copyOfRange(keyBlock, offset, offset + saltLength);
    offset += saltLength;
    this.insSaltServer = Arrays.copyOfRange(keyBlock, offset, offset + saltLength);

    this.insClientWriteKey = new AesKey(clientWriteKey, 0, encKeyLength);
    this.insServerWriteKey = new AesKey(serverWriteKey, 0, encKeyLength);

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
   */
  @Override // SecurityParameters
  public TlsPlaintext transform(final TlsCiphertext cipher) {
    final int type = cipher.getType().getCode();
    final int version = cipher.getVersion().getVersion();
    final byte[] fragment = cipher.getFragment();

    // without explicit nonce (8 bytes) and tag (16 bytes)
    final int length = fragment.length - 24;

    // The pseudo-header is 5 bytes: a 1-byte type, a 2-byte version and a 2-byte length. A length
    // of 100 encodes as 0064.
    final byte[] typeVersionLength =
        Hex.toByteArray(
            String.format("%02x%04x%04x", type, version, length));

    final byte[] salt;
    final AesKey key;
    // A server decrypts with client material and a client with server material. This is the mirror
    // of the choice made in the write transform.
    if (EafiConnectionEnd.SERVER.equals(this.getEntity())) { // decrypt what has been sent by client
      salt = this.getSaltClient();
      key = this.getClientWriteKey();
    } else { // decrypt what has been sent by server
      salt = this.getSaltServer();
      key = this.getServerWriteKey();
    }
    // The explicit nonce is taken from the record. The receiver never reconstructs it locally.
    final byte[] nonceExplicit = Arrays.copyOfRange(fragment, 0, 8);
    // The 4-byte salt and the 8-byte explicit nonce form the 12-byte GCM nonce.
    final byte[] gcmNonce = AfiUtils.concatenate(salt, nonceExplicit);

    final byte[] cipherText = Arrays.copyOfRange(fragment, 8, fragment.length);
    // The additional data is the read sequence number followed by the pseudo-header. The counter
    // is consumed even if tag verification fails.
    final byte[] additionalData =
        AfiUtils.concatenate(this.getSequenceNumberReadAndIncrement(), typeVersionLength);

    final byte[] plain = key.decipherGcm(cipherText, gcmNonce, additionalData, TAG_LENGTH);

    final TlsCompressed tlsCompressed = new TlsCompressed(cipher.getType(), cipher.getVersion(), plain);
    return tlsCompressed.nullDecompress();
  }

  /** Transforms/ciphers the specified input using the selected cipher suite.<p>&bdquo;The
   * encryption algorithm and its key are used to convert a {@linkplain TlsCompressed decompressed
   * TLS fragment} into an encrypted {@linkplain TlsCiphertext}.&rdquo;&nbsp;&uml;
   *
   * @param plaintext the input to be ciphered prior actually usage (which means all headers are
   *     still included)
   * @return the ciphered result including all headers
   */
  @Override // SecurityParameters
  public TlsCiphertext transform(final TlsPlaintext plaintext) {
    final TlsCompressed tlsCompressed = TlsCompressed.nullCompress(plaintext);

    final byte[] salt;
    final AesKey key;
    if (EafiConnectionEnd.CLIENT.equals(this.getEntity())) { // encrypt what is sent by client
      salt = this.getSaltClient();
      key = this.getClientWriteKey();
    } else { // encrypt what is sent by server
      salt = this.getSaltServer();
      key = this.getServerWriteKey();
    }
    // the sequence number serves as explicit nonce
    final byte[] nonceExplicit = this.getSequenceNumberWriteAndIncrement();
    final byte[] gcmNonce = AfiUtils.concatenate(salt, nonceExplicit);

    final byte[] encoded = tlsCompressed.encode();
    // The first 5 encoded bytes are type, version and length, where the length is the plaintext
    // length. The additional data therefore matches the value the receiver derives by subtracting
    // 24.
    final byte[] typeVersionLength = Arrays.copyOfRange(encoded, 0, 5);
    final byte[] fragment = Arrays.copyOfRange(encoded, 5, encoded.length);

    final byte[] additionalData = AfiUtils.concatenate(nonceExplicit, typeVersionLength);

    final byte[] ciphertext = key.encipherGcm(fragment, gcmNonce, additionalData, TAG_LENGTH);
    // The explicit nonce is sent in clear ahead of ciphertext plus tag, which is what the receiver
    // slices off first.
    final byte[] genericAeadCipher = AfiUtils.concatenate(nonceExplicit, ciphertext);
    return new TlsCiphertext(
        tlsCompressed.getType(), tlsCompressed.getVersion(), genericAeadCipher);
  }

  /** Returns the key for {@link EafiConnectionEnd#CLIENT CLIENT}.
   *
   * @return the key for {@link EafiConnectionEnd#CLIENT CLIENT}
   */
  private AesKey getClientWriteKey() {
    return this.insClientWriteKey;
  }

  /** Returns the key for {@link EafiConnectionEnd#SERVER SERVER}.
   *
   * @return the key for {@link EafiConnectionEnd#SERVER SERVER}
   */
  private AesKey getServerWriteKey() {
    return this.insServerWriteKey;
  }

  /** Returns the salt for {@link EafiConnectionEnd#CLIENT CLIENT} to be used for encryption in
   * {@code ..._GCM_...} cipher suites.
   *
   * @return the salt for {@link EafiConnectionEnd#CLIENT CLIENT} to be used for encryption
   */
  @VisibleForTesting
  byte[] getSaltClient() {
    return this.insSaltClient;
  }

  /** Returns the salt for {@link EafiConnectionEnd#SERVER SERVER} to be used for encryption in
   * {@code ..._GCM_...} cipher suites.
   *
   * @return the salt for {@link EafiConnectionEnd#SERVER SERVER} to be used for encryption
   */
  @VisibleForTesting
  byte[] getSaltServer() {
    return this.insSaltServer;
  }

  /** Get and increase sequence number for reading.
   *
   * @return sequence number for reading
   */
  @VisibleForTesting
  byte[] getSequenceNumberReadAndIncrement() {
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
