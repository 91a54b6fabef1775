package de.dranovia.smartcards.net.tls.extensions;

import de.dranovia.smartcards.net.tls.OctetString;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** List of groups for the client supports for ECDH or DHE key share. */
public final class SupportedGroups extends ListEx<EafiSupportedGroups> {
  /** Logger. */
  private static final Logger LOGGER = LoggerFactory.getLogger(SupportedGroups.class);

  /**
   * Creator.
   *
   * <p>Instances must be created by {@link #SupportedGroups(byte[]) received data}, or by
   * factory-method.
   *
   * @param supportedGroups the groups for ECDH or DHE holding their corresponding infos
   * @throws IllegalArgumentException if no supported groups are given or they are too long
   * @throws NullPointerException if any of the input parameter is {@code null}
   */
  public SupportedGroups(final EafiSupportedGroups... supportedGroups) {
    // The groups are encoded as a vector with a two-octet length indicator, after duplicates are
    // removed.
    this(encode2(supportedGroups));

    // Checked after this(...) because Java requires that call to come first.
    if (getItems().isEmpty()) {
      throw new IllegalArgumentException("no supported groups given");
    }
  }

  /**
   * Creator.
   *
   * <p>Instances must be created by {@link #SupportedGroups(EafiSupportedGroups...) own
   * information}, or by {@link #SupportedGroups(EafiSupportedGroups...) factory-method}.
   *
   * @param data the <b>received</b> encoded data represents the field {@code extension_data} of the
   *     structure {@link TlsExtension}
   * @throws BufferUnderflowException if {@code data} contains not enough octets to decode
   * @throws IllegalArgumentException if {@code data} has invalid input, or contains more than
   *     {@value TlsExtension#SUPREMUM_EXTENSION_LENGTH} bytes
   */
  SupportedGroups(final byte[] data) {
    // Each two-octet group code is mapped by EafiSupportedGroups.getInstance, and an unknown code
    // throws.
    super(
        EafiExtensionType.SUPPORTED_GROUPS,
        data,
        OctetString.read2(LOGGER, ByteBuffer.wrap(data), EafiSupportedGroups::getInstance));
  }
}
