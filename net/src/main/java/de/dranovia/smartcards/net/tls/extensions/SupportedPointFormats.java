package de.dranovia.smartcards.net.tls.extensions;

import de.dranovia.smartcards.net.tls.OctetString;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * List of compressed or uncompressed elliptic curve formats the client supports for ECDH or DHE key
 * share.
 */
public final class SupportedPointFormats extends ListEx<EafiSupportedPointFormats> {
  /** Logger. */
  private static final Logger LOGGER = LoggerFactory.getLogger(SupportedPointFormats.class);

  /**
   * Creator.
   *
   * <p>Instances must be created by {@link #SupportedPointFormats(byte[]) received data}, or by
   * factory-method.
   *
   * @param supportedPointFormats the listed point formats
   * @throws IllegalArgumentException if no supported point formats are given or they are too long
   * @throws NullPointerException if any of the input parameter is {@code null}
   */
  public SupportedPointFormats(final EafiSupportedPointFormats... supportedPointFormats) {
    // Point formats use a vector with a one-octet length indicator, unlike supported groups.
    this(encode1(supportedPointFormats));

    // Checked after this(...) because Java requires that call to come first.
    if (getItems().isEmpty()) {
      throw new IllegalArgumentException("no supported groups given");
    }
  }

  /**
   * Creator.
   *
   * <p>Instances must be created by {@link #SupportedPointFormats(EafiSupportedPointFormats...) own
   * information}, or by {@link #SupportedPointFormats(EafiSupportedPointFormats...)
   * factory-method}.
   *
   * @param data the <b>received</b> encoded data represents the field {@code extension_data} of the
   *     structure {@link TlsExtension}
   * @throws BufferUnderflowException if {@code data} contains not enough octets to decode
   * @throws IllegalArgumentException if {@code data} has invalid input, or contains more than
   *     {@value TlsExtension#SUPREMUM_EXTENSION_LENGTH} bytes
   */
  SupportedPointFormats(final byte[] data) {
    // Each one-octet code is mapped by EafiSupportedPointFormats.getInstance, and an unknown code
    // throws.
    super(
        EafiExtensionType.SUPPORTED_POINT_FORMATS,
        data,
        OctetString.read1(LOGGER, ByteBuffer.wrap(data), EafiSupportedPointFormats::getInstance));
  }
}
