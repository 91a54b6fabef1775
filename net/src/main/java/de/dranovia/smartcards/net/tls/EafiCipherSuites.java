package de.dranovia.smartcards.net.tls;

import de.dranovia.smartcards.utils.EafiHashAlgorithm;

import edu.umd.cs.findbugs.annotations.Nullable;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.NoSuchElementException;

/**
 * Each constant is a 2-octet code together with its encryption key length in bits; the hash
 * algorithms are set only for some suites.
 */
public enum EafiCipherSuites implements OctetString {
  TLS_NULL_WITH_NULL_NULL(0x0000, 0),
  /**
   * On these suites the PRF uses SHA-256 and the MAC uses SHA-1; both getters work only on suites
   * that are given these values.
   */
  TLS_DHE_RSA_WITH_AES_128_CBC_SHA(0x0033, 128, EafiHashAlgorithm.SHA_256, EafiHashAlgorithm.SHA_1),
  TLS_DHE_RSA_WITH_AES_256_CBC_SHA(0x0039, 256, EafiHashAlgorithm.SHA_256, EafiHashAlgorithm.SHA_1),
  TLS_EMPTY_RENEGOTIATION_INFO_SCSV(0x00ff, 0),

  TLS_ECDHE_ECDSA_WITH_NULL_SHA(0xc006, 0),
  TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA(0xc008, 168),
  TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA(0xc009, 128),
  TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA(0xc00a, 256),
  TLS_ECDHE_RSA_WITH_NULL_SHA(0xc010, 0),
  TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA(0xc012, 168),
  TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA(0xc013, 128),
  TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA(0xc014, 256),
  TLS_ECDH_anon_WITH_NULL_SHA(0xc015, 0),
  TLS_ECDH_anon_WITH_3DES_EDE_CBC_SHA(0xc017, 168),
  TLS_ECDH_anon_WITH_AES_128_CBC_SHA(0xc018, 128),
  TLS_ECDH_anon_WITH_AES_256_CBC_SHA(0xc019, 256),

  TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256(0xc023, 128),
  TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384(0xc024, 256),
  TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA256(0xc025, 128),
  TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA384(0xc026, 256),
  TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256(0xc027, 128),
  TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384(0xc028, 256),
  TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256(0xc029, 128),
  TLS_ECDH_RSA_WITH_AES_256_CBC_SHA384(0xc02a, 256),

  TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256(0xc02b, 128, EafiHashAlgorithm.SHA_256),
  TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384(0xc02c, 256, EafiHashAlgorithm.SHA_384),

  TLS_ECDH_ECDSA_WITH_AES_128_GCM_SHA256(0xc02d, 128),
  TLS_ECDH_ECDSA_WITH_AES_256_GCM_SHA384(0xc02e, 256),

  TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256(0xc02f, 128, EafiHashAlgorithm.SHA_256),
  TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384(0xc030, 256, EafiHashAlgorithm.SHA_384),

  TLS_ECDH_RSA_WITH_AES_128_GCM_SHA256(0xc031, 128),
  TLS_ECDH_RSA_WITH_AES_256_GCM_SHA384(0xc032, 256),
  ;

  private final int insCode;
  private final int insEncKeyLength;

  /** {@link EafiHashAlgorithm} used by the PRF, {@code null} if none is defined. */
  private final @Nullable EafiHashAlgorithm insPrfAlgorithm;

  /** {@link EafiHashAlgorithm} used for the MAC, {@code null} if none is defined. */
  private final @Nullable EafiHashAlgorithm insMacAlgorithm;

  EafiCipherSuites(final int code, final int encKeyLength) {
    this(code, encKeyLength, null, null);
  }

  EafiCipherSuites(
      final int code, final int encKeyLength, final @Nullable EafiHashAlgorithm prfAlgorithm) {
    this(code, encKeyLength, prfAlgorithm, null);
  }

  EafiCipherSuites(
      final int code,
      final int encKeyLength,
      final @Nullable EafiHashAlgorithm prfAlgorithm,
      final @Nullable EafiHashAlgorithm macAlgorithm) {
    insCode = code;
    insEncKeyLength = encKeyLength;
    insPrfAlgorithm = prfAlgorithm;
    insMacAlgorithm = macAlgorithm;
  }

  /**
   * Creates and returns one instance of this class from the octets {@code buffer} according to
   * {@link OctetString}.
   *
   * <p>Unknown codes cause a NoSuchElementException.
   *
   * @param buffer A ByteBuffer.
   * @return The decoded octets as an instance of this class.
   */
  static EafiCipherSuites getInstance(final ByteBuffer buffer) {
    final int code = OctetString.getUint16(buffer);
    // A code that is not listed throws NoSuchElementException, and the two octets have already
    // been read from the buffer by then.
    return Arrays.stream(values()).filter(i -> code == i.getCode()).findFirst().orElseThrow();
  }

  /**
   * Returns the integer value of this class.
   *
   * @return Numeric value of this class.
   */
  int getCode() {
    return insCode;
  }

  @Override
  public int length() {
    return 2;
  }

  public int getEncKeyLength() {
    return insEncKeyLength;
  }

  /**
   * Throws NoSuchElementException for every suite that is constructed without a MAC algorithm.
   */
  public EafiHashAlgorithm getMacAlgorithm() {
    if (null == insMacAlgorithm) {
      throw new NoSuchElementException("no PRF-HashAlgorithm for " + this);
    } else {
      return insMacAlgorithm;
    }
  }

  /**
   * Returns the hash algorithm used by the PRF.
   *
   * @return Hash algorithm of the PRF.
   * @throws NoSuchElementException If no such algorithm is defined for this cipher suite.
   */
  public EafiHashAlgorithm getPrfAlgorithm() {
    if (null == insPrfAlgorithm) {
      throw new NoSuchElementException("no PRF-HashAlgorithm for " + this);
    } else {
      return insPrfAlgorithm;
    }
  }

  @Override
  public void toOctet(final ByteBuffer buffer) {
    OctetString.putUint16(buffer, getCode());
  }

  /**
   * Returns the nominal value of this class with its numeric value.
   *
   * @return A "{@code nominal (code)}", where <i>nominal</i> is the nominal value of this
   *     class and <i>code</i> is the value that is associated with {@code nominal}, see {@link
   *     #getCode()}.
   */
  @Override
  public String toString() {
    // Example: code 0x0033 is shown as "TLS_DHE_RSA_WITH_AES_128_CBC_SHA (0x0033)".
    return String.format("%s (0x%04x)", name(), insCode);
  }
}
