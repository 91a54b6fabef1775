package de.dranovia.smartcards.net.tls.extensions;

import de.dranovia.smartcards.net.tls.OctetString;
import de.dranovia.smartcards.utils.AfiUtils;
import de.dranovia.smartcards.utils.Hex;

import java.util.Arrays;

/** The RenegotiationInfo extension. */
public final class RenegotiationInfo extends TlsExtension {
  /** The supremum of the length of {@link #insRenegotiatedConnection}. */
  public static final int SUPREMUM_LENGTH = 0xff;
  /**
   * The singleton empty instance.
   *
   * @see #getRenegotiatedConnection()
   */
  public static final RenegotiationInfo EMPTY_RENEGOTIATION_INFO =
      new RenegotiationInfo(AfiUtils.EMPTY_OS);
  /** The content as byte field. */
  private final byte[] insRenegotiatedConnection;

  /**
   * Creator.
   *
   * @param renegotiatedConnection the <b>new</b> encoded data
   * @throws IllegalArgumentException if {@code renegotiatedConnection} contains more than {@value
   *     SUPREMUM_LENGTH} bytes
   */
  public RenegotiationInfo(final byte[] renegotiatedConnection) {
    // The public constructor always wraps the content in a one-octet length vector.
    this(false, renegotiatedConnection);
  }

  /**
   * Creator.
   *
   * @param isEncoded if {@code true} renegotiatedConnection is an encoded input and overtaken
   *     unchanged, otherwise it is encoded and becomes proper content within it
   * @param octets whether the unencoded or the encoded data of {@code renegotiatedConnection}; must
   *     neither be null, nor empty and the first octet, i.e. the length, must fit into one octet
   * @throws IllegalArgumentException if {@code renegotiatedConnection} contains more than {@value
   *     SUPREMUM_LENGTH} bytes or content is not valid
   */
  RenegotiationInfo(final boolean isEncoded, final byte[] octets) {
    // Unless isEncoded is set, one length octet is put in front. For example, 3 content bytes
    // become 4 data bytes, the first being 0x03.
    super(EafiExtensionType.RENEGOTIATION_INFO, isEncoded ? octets : OctetString.vector1(octets));

    final byte[] data = getData();
    // The first octet is the length, and the rest is the content. Encoded data of length 0 makes
    // copyOfRange throw IllegalArgumentException.
    insRenegotiatedConnection =
        (1 == data.length) ? AfiUtils.EMPTY_OS : Arrays.copyOfRange(data, 1, data.length);
  }

  /**
   * Getter.
   *
   * @return a COPY (!!!) of the content of {@link #insRenegotiatedConnection}.
   */
  public byte[] getRenegotiatedConnection() {
    // Empty content returns the shared EMPTY_OS. Any other content is cloned, so callers cannot
    // change this instance.
    return (0 == insRenegotiatedConnection.length)
        ? AfiUtils.EMPTY_OS
        : insRenegotiatedConnection.clone();
  }

  @Override
  public String toString() {
    // For example, "renegotiation_info (65281): length=0, ..." for EMPTY_RENEGOTIATION_INFO.
    return String.format(
        "%s: length=%d, content='%s'",
        EafiExtensionType.RENEGOTIATION_INFO,
        insRenegotiatedConnection.length,
        Hex.toHexDigits(insRenegotiatedConnection));
  }
}
