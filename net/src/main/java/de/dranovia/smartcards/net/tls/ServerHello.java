package de.dranovia.smartcards.net.tls;

import com.google.common.annotations.VisibleForTesting;

import de.dranovia.smartcards.net.tls.extensions.EncryptThenMac;
import de.dranovia.smartcards.net.tls.extensions.ExtendedMasterSecret;
import de.dranovia.smartcards.net.tls.extensions.SignatureAlgorithms;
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
 * TLS handshake message {@code ServerHello}, sent by the server in response to a {@link ClientHello}.
 *<p>
 * An instance of {@code ServerHello} is immutable.
 */
public final class ServerHello extends Handshake {

  private static final Logger LOGGER = LoggerFactory.getLogger(ServerHello.class);

  // from [RFC5246]:

  // struct {
  // ProtocolVersion server_version;
  // Random random;
  // SessionID session_id;
  // CipherSuite cipher_suite;
  // CompressionMethod compression_method;
  // select (extensions_present) {
  // case false:
  // struct {};
  // case true:
  // Extension extensions<0..2^16-1>;
  // };
  // } ServerHello;
  //
  // section 7.4.1.3. Server Hello
  private final EafiProtocolVersion insServerVersion;
  private final TlsRandom insRandom;
  private final SessionId insSessionId;
  private final EafiCipherSuites insCipherSuite;
  private final EafiCompressionMethods insCompressionMethod;
  private final List<TlsExtension> insExtensions;

  /**
   * Constructs a {@code ServerHello} from its octet representation.
   *<p>
   * Findings of {@link #check()} are logged as warnings.
   *
   * @param octet octet representation of a {@code ServerHello}
   */
  ServerHello(byte[] octet) {
    // The superclass receives the same octets that are parsed below, so both hold one encoding.
    super(EafiHandshakeType.SERVER_HELLO, octet);

    final ByteBuffer buffer = ByteBuffer.wrap(octet);

    insServerVersion = EafiProtocolVersion.getInstance(buffer);
    insRandom = new TlsRandom(buffer);
    // an empty session ID (encoding consists of the length octet only) is mapped to the singleton
    final SessionId sessionId = new SessionId(buffer);
    // SessionId.length() counts the length octet, so 1 means an empty ID; mapping it to
    // EMPTY_SESSION_ID lets identity checks against the singleton work.
    insSessionId = 1 == sessionId.length()
      ? SessionId.EMPTY_SESSION_ID
      : sessionId;
    insCipherSuite = EafiCipherSuites.getInstance(buffer);
    insCompressionMethod = EafiCompressionMethods.getInstance(buffer);
    // Extensions are optional; a message ending right after the compression method yields an empty
    // list rather than a parse error.
    if (buffer.hasRemaining()) {
      // The vector length is not compared with the remaining octets; parsing runs until the buffer
      // is exhausted instead.
      buffer.getShort(); // skip the length field of the extension vector
      final List<TlsExtension> tmpExtensions = new ArrayList<>();
      while (buffer.hasRemaining()) {
        // Each call consumes one extension; unknown types come back as plain TlsExtension objects,
        // which check() later reports.
        tmpExtensions.add(TlsExtension.getInstance(EafiHandshakeType.SERVER_HELLO, buffer));
      }
      insExtensions = Collections.unmodifiableList(tmpExtensions);
    }
    else {
      insExtensions = List.of();
    }
    
    // Runs after every field is set because check() reads them through the getters; warnings are
    // only logged, but an error thrown by check() aborts construction.
    check().forEach(message -> LOGGER.atWarn().log(message));
  }

  /**
   * Constructs a {@code ServerHello} from the given cipher suite and extensions.
   * <p>
   * @param cipherSuite the server's selected cipher suite
   * @param extensions the server extensions
   */
  ServerHello(EafiCipherSuites cipherSuite, TlsExtension... extensions) {
    // The object is built by encoding and then re-parsing, so both constructors share one parsing
    // path and run the same check().
    this(encode(cipherSuite, extensions));
  }

  /**
   * Encodes the defining parameters data of a {@link ServerHello}.
   *<p>
   *
   * @see #ServerHello(EafiCipherSuites, TlsExtension...)
   * @param cipherSuite this {@link EafiCipherSuites} determine all cryptographic algorithms to be used in the
   *          connection.
   * @param extensions TLS extensions, may be empty
   * @return Octet array with encoding of a {@link ServerHello}
   * @throws IllegalArgumentException if the extension vector is too long
   */
  @VisibleForTesting
  static byte[] encode(EafiCipherSuites cipherSuite, TlsExtension... extensions) {
  
    // internal functional representation
    final List<TlsExtension> tmpExtensions = Arrays.asList(extensions);
  
    // The returned length includes the 2-octet vector length header, hence the subtraction of 2
    // before comparing with the 16-bit maximum 65535.
    final int noOctetExtensionVector = TlsExtension.length(tmpExtensions);
    if (noOctetExtensionVector - 2 > OctetString.MAX_UINT16) {
      throw new IllegalArgumentException("number of octet in vector extensions = " + noOctetExtensionVector);
    }
  
    // total length of octet representation of ServerHello: sum of the following elements
  
    // server_version: ProtocolVersion server_version;
    final EafiProtocolVersion serverVersion = EafiProtocolVersion.TLS_1_2;
  
    // random: Random random;
    final TlsRandom random = new TlsRandom();
  
    // session_id: SessionID session_id;
    final SessionId sessionId = SessionId.EMPTY_SESSION_ID;
  
    // compression_method: CompressionMethod compression_method;
    final EafiCompressionMethods compressionMethod = EafiCompressionMethods.NULL;
  
    // For example, with no extensions and an empty session ID: 2 + 32 + 1 + 2 + 1 + 0 = 38 octets,
    // assuming the usual TLS sizes of version, random, suite and method.
    final int length = serverVersion.length() //
      + random.length() //
      + sessionId.length() //
      + cipherSuite.length() //
      + compressionMethod.length() //
      + noOctetExtensionVector;
  
    final byte[] result = new byte[length];
  
    final ByteBuffer buffer = ByteBuffer.wrap(result);
  
    serverVersion.toOctet(buffer);
    random.toOctet(buffer);
    sessionId.toOctet(buffer);
    cipherSuite.toOctet(buffer);
    compressionMethod.toOctet(buffer);
    // Without extensions, the vector, including its length field, is omitted entirely, matching
    // the "extensions_present = false" branch of the structure.
    if (!tmpExtensions.isEmpty()) {
      OctetString.putVector2(buffer, tmpExtensions);
    }
  
    return result;
  }

  /**
   * Checks whether the data fields of this object are plausible.
   *<p>
   * @return a list of message strings; empty list if no warning occurred
   * @throws IllegalArgumentException if check finds an error
   */
  @VisibleForTesting
  List<String> check() {
    // A signalling suite may appear only in a ClientHello; as a server's choice it is treated as a
    // hard error rather than a warning.
    if (EafiCipherSuites.TLS_EMPTY_RENEGOTIATION_INFO_SCSV.equals(getCipherSuite())) {
      throw new IllegalArgumentException("invalid cipher suite");
    }
    
    final List<String> result = new ArrayList<>();
    
    final List<TlsExtension> extensions = getExtensions();
    
    // encrypt_then_mac must only be used for CBC mode ciphers
    final boolean isCbcPresent = getCipherSuite().name().contains("CBC");
    if (isCbcPresent) {
      if (!isPresentEncryptThenMac()) {
        result.add("extension \"encrypt_then_mac\" is absent");
      }
    }
    else {
      if (isPresentEncryptThenMac()) {
        result.add("extension \"encrypt_then_mac\" is present");
      }
    }
    
    if (!isPresentExtendedMasterSecret()) {
      result.add("extension \"extended_master_secret\" is absent");
    }
    
    if (extensions.stream().anyMatch(SignatureAlgorithms.class::isInstance)) {
      result.add("extension \"signature_algorithms\" is present");
    }
    
    // check for duplicated extensions
    final Set<Integer> types = new HashSet<>();
    // A duplicate is reported once for each repeated occurrence, so three equal types give two
    // messages.
    for (var ext : extensions) {
      final int type = ext.getType();
      if (types.contains(type)) {
        result.add("extension (" + type + ") occurs more than once");
      }
      types.add(type);
    }
    
    // TLS extensions that were not identified
    extensions //
      .stream() //
      .filter(ext -> TlsExtension.class.equals(ext.getClass())) //
      .forEach(ext -> result.add(ext.toString()));
    
    return result;
  }

  boolean isPresentEncryptThenMac() {
    return getExtensions().stream().anyMatch(EncryptThenMac.class::isInstance);
  }

  boolean isPresentExtendedMasterSecret() {
    return getExtensions().stream().anyMatch(ExtendedMasterSecret.class::isInstance);
  }

  /**
   * Returns the cipher suite selected by the server.
   *<p>
   * @return {@link EafiCipherSuites}
   */
  EafiCipherSuites getCipherSuite() {
    return insCipherSuite;
  }

  /**
   * Returns the compression method.
   *<p>
   * @return {@link EafiCompressionMethods}
   */
  EafiCompressionMethods getCompressionMethod() {
    return insCompressionMethod;
  }

  /**
   * Returns the TLS extensions. Can be empty. The list is unmodifiable.
   *<p>
   * @return list of {@link TlsExtension}; can be an empty list, but <B>not</B> NULL. The list is unmodifiable.
   * @see #check()
   */
  List<TlsExtension> getExtensions() {
    return insExtensions;
  }

  /**
   * Returns the server's TLS random.
   *<p>
   * @return TLS random
   */
  TlsRandom getRandom() {
    return insRandom;
  }

  /**
   * Returns server's TLS version number.
   *<p>
   * @return {@link EafiProtocolVersion}
   */
  EafiProtocolVersion getServerVersion() {
    return insServerVersion;
  }

  /**
   * Returns the server's session ID.
   *<p>
   * @return session ID
   */
  SessionId getSessionId() {
    return insSessionId;
  }

  /**
   * Returns a human readable representation suitable for logging and debugging.
   *<p>
   * @return String
   */
  @Override
  public String toString() {
    final List<TlsExtension> extensions = getExtensions();
    final String ext;
    if (extensions.isEmpty()) {
      ext = "none";
    }
    else {
      // With extensions, each one goes on its own line, indented by four spaces under the
      // "Extensions" heading.
      ext = String.format("%n    %s",
        extensions.stream() //
          .map(Object::toString) //
          .collect(Collectors.joining(AfiUtils.LINE_SEPARATOR + "    ", "", "")));
    }

    return String
      .format("%s%nServerVersion: %s%nRandom       : %s%nSessionId    : %s%nCipherSuite  : %s%nCompression  : %s%nExtensions   : %s",
        "ServerHello", //
        getServerVersion(), //
        getRandom(), //
        getSessionId(), //
        getCipherSuite(), //
        getCompressionMethod(), //
        ext);
  }
}
