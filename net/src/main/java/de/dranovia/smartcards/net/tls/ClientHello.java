package de.dranovia.smartcards.net.tls;

import com.google.common.annotations.VisibleForTesting;

import de.dranovia.smartcards.net.tls.extensions.EncryptThenMac;
import de.dranovia.smartcards.net.tls.extensions.ExtendedMasterSecret;
import de.dranovia.smartcards.net.tls.extensions.RenegotiationInfo;
import de.dranovia.smartcards.net.tls.extensions.TlsExtension;
import de.dranovia.smartcards.utils.AfiUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses and builds a ClientHello body; fields are read in wire order, so the order of the reads
 * below must not change.
 */
public final class ClientHello extends Handshake {

  private static final Logger LOGGER = LoggerFactory.getLogger(ClientHello.class);

  /**
   * Protocol version offered by the client.
   */
  private final EafiProtocolVersion insClientVersion;

  /**
   * Random value of the client.
   */
  private final TlsRandom insRandom;

  /**
   * Session identifier.
   */
  private final SessionId insSessionId;

  /**
   * Cipher suites offered by the client.
   */
  private final CipherSuite insCipherSuite;

  /**
   * Compression methods offered by the client.
   */
  private final CompressionMethod insCompressionMethod;

  /**
   * Member variable, an unmodifiable list of the TLS extensions, possibly empty.
   */
  private final List<TlsExtension> insExtensions;

  /**
   * A {@link EafiHandshakeType#CLIENT_HELLO} block is passed into this constructor.
   *
   * @param octet all octet of the handshake message
   */
  ClientHello(final byte[] octet) {
    super(EafiHandshakeType.CLIENT_HELLO, octet);

    // initialization
    ByteBuffer buffer = ByteBuffer.wrap(octet);

    insClientVersion = EafiProtocolVersion.getInstance(buffer);

    insRandom = new TlsRandom(buffer);

    SessionId sessionId = new SessionId(buffer);
    // A session id of length 1 is only its length octet with no id bytes, so the shared empty
    // instance is used.
    insSessionId = (1 == sessionId.length()) //
        ? SessionId.EMPTY_SESSION_ID //
        : sessionId;

    // Deserialize [cipher_suites]
    insCipherSuite = new CipherSuite(buffer);

    // Deserialize [compression_methods]
    insCompressionMethod = new CompressionMethod(buffer);

    // Deserialize [ClientHello extensions]
    if (buffer.hasRemaining()) {
      List<TlsExtension> extensions = new ArrayList<>();
      // The declared length is not checked; extensions are read until the body ends.
      buffer.getShort(); // skip octet length
      while (buffer.hasRemaining()) {
        extensions.add(TlsExtension.getInstance(EafiHandshakeType.CLIENT_HELLO, buffer));
      }
      insExtensions = Collections.unmodifiableList(extensions);
    } else {
      insExtensions = List.of();
    }

    check().forEach(i -> LOGGER.atWarn().log(i));
  }

  ClientHello(final CipherSuite cipherSuites, final TlsExtension... extensions) {
    this(cipherSuites, Arrays.asList(extensions));
  }

  ClientHello(final CipherSuite cipherSuites, final List<TlsExtension> extensions) {
    this(encode(cipherSuites, extensions));
  }

  @VisibleForTesting  // package local
  static byte[] encode(final CipherSuite cipherSuites, final List<TlsExtension> extensions) {
    // 2 octets for octet vector populating extensions[]
    int noOctetExtensionVector = TlsExtension.length(extensions);

    // The extension payload without its two length octets must fit a 16-bit length, at most 65535
    // octets.
    if ((noOctetExtensionVector - 2) > OctetString.MAX_UINT16) {
      throw new IllegalArgumentException("number of octet in vector extensions = " + noOctetExtensionVector);
    }
    int length;
    EafiProtocolVersion clientVersion = EafiProtocolVersion.TLS_1_2;
    // Each encoding gets a fresh random value, so two calls with equal arguments give different
    // bytes.
    TlsRandom random = new TlsRandom();
    SessionId sessionId = SessionId.EMPTY_SESSION_ID;
    CompressionMethod compressionMethods = CompressionMethod.NULL_COMPRESSION;
    length = clientVersion.length()
        + random.length()
        + sessionId.length()
        + cipherSuites.length()
        + compressionMethods.length()
        + noOctetExtensionVector;

    byte[] result = new byte[length];
    ByteBuffer buffer = ByteBuffer.wrap(result);

    clientVersion.toOctet(buffer);
    random.toOctet(buffer);
    sessionId.toOctet(buffer);
    cipherSuites.toOctet(buffer);
    compressionMethods.toOctet(buffer);
    // With no extensions the vector is left out entirely, which the parser accepts as "no
    // extensions".
    if (!extensions.isEmpty()) {
      OctetString.putVector2(buffer, extensions);
    }

    return result;
  }

  @VisibleForTesting //
  List<String> check() {
    List<String> result = new ArrayList<>();

    List<TlsExtension> extensions = getExtensions();

    // Both renegotiation signals together are reported but accepted.
    if (getCipherSuite()
        .getCipherSuites()
        .contains(EafiCipherSuites.TLS_EMPTY_RENEGOTIATION_INFO_SCSV)
        && extensions.stream().anyMatch(RenegotiationInfo.class::isInstance)) {
      result.add("NOT RECOMMENDED to have both: TLS_EMPTY_RENEGOTIATION_INFO_SCSV and extension RenegotiationInfo");
    }

    // A suite counts as CBC when its enum name contains "CBC"; encrypt_then_mac is expected
    // exactly when such a suite is offered.
    boolean isCbcPresent = getCipherSuite().getCipherSuites().stream() //
        .map(Enum::name).anyMatch(i -> i.contains("CBC"));

    if (isCbcPresent) {
      if (!isPresentEncryptThenMac()) {
        result.add("extension \"encrypt_then_mac\" is absent");
      }
    } else {
      if (isPresentEncryptThenMac()) {
        result.add("extension \"encrypt_then_mac\" is present");
      }
    }

    if (!isPresentExtendedMasterSecret()) {
      result.add("extension \"extended_master_secret\" is absent");
    }

    // check for multiple extension

    Set<Integer> extensionTypes = new HashSet<>();
    // Each repeated extension type is reported once per extra occurrence.
    for (TlsExtension i : extensions) {
      int type = i.getType();
      if (extensionTypes.contains(type)) {
        result.add("extension (" + type + ") occurs more than once");
      }
      extensionTypes.add(type);
    }

    // report extensions without a specific implementation
    extensions.stream() //
        .filter((i) -> TlsExtension.class.equals(i.getClass())) //
        .forEach(i -> result.add(i.toString()));

    return result;
  }

  /**
   * Returns {@code true}, if an {@link EncryptThenMac} extension is present in the unmodifiable list of
   * {@link ClientHello#getExtensions}.
   *
   * @return {@code true}, if an {@link EncryptThenMac} extension is present
   *
   * @see #getExtensions()
   */
  boolean isPresentEncryptThenMac() {
    return getExtensions().stream().anyMatch(EncryptThenMac.class::isInstance);
  }

  /**
   * Returns {@code true}, if an {@link ExtendedMasterSecret} extension is present in the unmodifiable list of
   * {@link ClientHello#getExtensions}.
   *
   * @return {@code true}, if an {@link ExtendedMasterSecret} extension is present
   *
   * @see #getExtensions()
   */
  boolean isPresentExtendedMasterSecret() {
    return getExtensions().stream().anyMatch(ExtendedMasterSecret.class::isInstance);
  }

  /**
   * Returns {@code true}, if {@link EafiCipherSuites#TLS_EMPTY_RENEGOTIATION_INFO_SCSV} or a
   * {@link RenegotiationInfo} extension is present.
   *
   * @return {@code true}, if the client supports renegotiation
   *
   * @see #getCipherSuite()
   * @see #getExtensions()
   */
  boolean isPresentRenegotiationInfo() {
    return getCipherSuite()
        .getCipherSuites()
        .contains(EafiCipherSuites.TLS_EMPTY_RENEGOTIATION_INFO_SCSV) //
        || getExtensions().stream().anyMatch(RenegotiationInfo.class::isInstance);
  }

  EafiProtocolVersion getClientVersion() {
    return insClientVersion;
  }

  CipherSuite getCipherSuite() {
    return insCipherSuite;
  }

  CompressionMethod getCompressionMethod() {
    return insCompressionMethod;
  }

  List<TlsExtension> getExtensions() {
    return insExtensions;
  }

  TlsRandom getRandom() {
    return insRandom;
  }

  SessionId getSessionId() {
    return insSessionId;
  }

  @Override
  public String toString() {
    List<TlsExtension> extensions = getExtensions();
    String ext = extensions.isEmpty()
        ? "none" //
        : String.format(
            "%n    %s",
            extensions.stream()
            .map(Object::toString)
            .collect(Collectors.joining(AfiUtils.LINE_SEPARATOR + "    ", "", "")));

    return String.format(
        "ClientHello%n" //
            + "ClientVersion: %s%n" //
            + "Random       : %s%n" //
            + "SessionId    : %s%n" //
            + "CipherSuite  : %s%n" //
            + "Compression  : %s%n" //
            + "Extensions   : %s",
        getClientVersion(), //
        getRandom(), //
        getSessionId(), //
        getCipherSuite(), //
        getCompressionMethod(), //
        ext);
  }
}
