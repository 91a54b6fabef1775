package de.dranovia.smartcards.net.tls.extensions;

import de.dranovia.smartcards.net.tls.EafiProtocolVersion;

import java.nio.ByteBuffer;

/** TLS version used by server. */
public final class SupportedVersionsServer extends TlsExtension {
  /**
   * The selected version.
   *
   * @see #getProtocolVersion()
   */
  private final EafiProtocolVersion insProtocolVersion;

  /**
   * Creator.
   *
   * <p>Instances must be created by {@link #SupportedVersionsServer(byte[]) received data}.
   *
   * @param protocolVersion the protocol version that is selected
   * @throws NullPointerException if {@code protocolVersion} is {@code null}
   */
  public SupportedVersionsServer(final EafiProtocolVersion protocolVersion) {
    // The server form is just two octets, major then minor, with no length prefix. For example,
    // major 3 and minor 3 give {0x03, 0x03}.
    this(new byte[] {(byte) protocolVersion.getMajor(), (byte) protocolVersion.getMinor()});
  }

  /**
   * Creator.
   *
   * <p>Instances must be created by {@link #SupportedVersionsServer(EafiProtocolVersion) own
   * information}.
   *
   * @param data the <b>received</b> encoded data represents the field {@code extension_data} of the
   *     structure {@link TlsExtension}
   * @throws BufferUnderflowException if {@code data} contains not enough octets to decode
   * @throws IllegalArgumentException if {@code data} has invalid input, or contains more than
   *     {@value TlsExtension#SUPREMUM_EXTENSION_LENGTH} bytes
   */
  SupportedVersionsServer(final byte[] data) {
    // The type code is the same as for SupportedVersionsClient. Only the class used to parse tells
    // the two forms apart.
    super(EafiExtensionType.SUPPORTED_VERSIONS, data);

    // The version is read from the start of data.
    insProtocolVersion = EafiProtocolVersion.getInstance(ByteBuffer.wrap(data));
  }

  /**
   * Getter.
   *
   * @return the selected version
   * @see #insProtocolVersion
   */
  public EafiProtocolVersion getProtocolVersion() {
    return insProtocolVersion;
  }

  @Override
  public String toString() {
    // For example, "supported_versions (43): " followed by the version.
    return String.format(
        "%s: %s",
        EafiExtensionType.getInstance(getType()), getProtocolVersion());
  }
}
