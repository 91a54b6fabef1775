package de.dranovia.smartcards.net.tls.extensions;

import de.dranovia.smartcards.net.tls.EafiProtocolVersion;
import de.dranovia.smartcards.net.tls.OctetString;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** List of TLS versions. */
public final class SupportedVersionsClient extends ListEx<EafiProtocolVersion> {
  /** Logger. */
  private static final Logger LOGGER = LoggerFactory.getLogger(SupportedVersionsClient.class);

  /**
   * Creator.
   *
   * <p>Instances must be created by {@link #SupportedVersionsClient(byte[]) received data}.
   *
   * @param items the protocol versions that can be used
   * @throws IllegalArgumentException if no items are given or they are too long
   * @throws NullPointerException if {@code items} is {@code null}
   */
  public SupportedVersionsClient(final EafiProtocolVersion... items) {
    // The client form lists versions in a vector with a one-octet length indicator.
    this(encode1(items));

    // Checked after this(...) because Java requires that call to come first.
    if (getItems().isEmpty()) {
      throw new IllegalArgumentException("no items given");
    }
  }

  /**
   * Creator.
   *
   * <p>Instances must be created by {@link #SupportedVersionsClient(EafiProtocolVersion...) own
   * information}.
   *
   * @param data the <b>received</b> encoded data represents the field {@code extension_data} of the
   *     structure {@link TlsExtension}
   * @throws BufferUnderflowException if {@code data} contains not enough octets to decode
   * @throws IllegalArgumentException if {@code data} has invalid input, or contains more than
   *     {@value TlsExtension#SUPREMUM_EXTENSION_LENGTH} bytes
   */
  SupportedVersionsClient(final byte[] data) {
    // Each item is mapped by EafiProtocolVersion.getInstance while the one-octet length vector is
    // read.
    super(
        EafiExtensionType.SUPPORTED_VERSIONS,
        data,
        OctetString.read1(LOGGER, ByteBuffer.wrap(data), EafiProtocolVersion::getInstance));
  }
}
