package de.dranovia.smartcards.net.tls.extensions;

import de.dranovia.smartcards.net.idp.EafiSignatureScheme;
import de.dranovia.smartcards.net.tls.OctetString;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The algorithms used for signing.
 *
 * <p>The structure looks as follows:
 *
 * <pre>
 * uint16_t SignatureScheme;
 *
 * struct {
 *     SignatureScheme supported_signature_algorithms&lt;2..2^16-2&gt;;
 * } SignatureSchemeList;
 * </pre>
 */
public class SignatureSchemeList extends ListEx<EafiSignatureScheme> {
  /** Logger. */
  private static final Logger LOGGER = LoggerFactory.getLogger(SignatureSchemeList.class);

  /**
   * Creator.
   *
   * <p>Instances must be created by {@link #SignatureSchemeList(EafiExtensionType, byte[])
   * received data}, or by {@link
   * #SignatureSchemeList(EafiExtensionType, EafiSignatureScheme...) own information}.
   *
   * @param type the extension type
   * @param signatureSchemeList the listed signature schemes
   * @throws IllegalArgumentException if no signature schemes are given
   * @throws NullPointerException if any of the input parameter is {@code null}
   */
  SignatureSchemeList(final EafiExtensionType type, final EafiSignatureScheme... signatureSchemeList) {
    // The schemes are encoded and then parsed back through the other constructor. Because
    // this(...) must come first, an empty input is rejected only afterwards.
    this(type, encode2(signatureSchemeList));

    // The constructor for received data has no such check of its own.
    if (getItems().isEmpty()) {
      throw new IllegalArgumentException("no signature scheme given");
    }
  }

  /**
   * Creator.
   *
   * <p>Instances must be created by {@link
   * #SignatureSchemeList(EafiExtensionType, EafiSignatureScheme...) own information}.
   *
   * @param type the extension type
   * @param data the <b>received</b> encoded data represents the field {@code extension_data} of the
   *     structure {@link TlsExtension}
   * @throws BufferUnderflowException if {@code data} contains not enough octets to decode
   * @throws IllegalArgumentException if {@code data} has invalid input, or contains more than
   *     {@value TlsExtension#SUPREMUM_EXTENSION_LENGTH} bytes
   */
  SignatureSchemeList(final EafiExtensionType type, final byte[] data) {
    // Each two-octet item of the vector, whose length indicator also takes two octets, is mapped
    // by EafiSignatureScheme.getInstance.
    super(type, data, OctetString.read2(LOGGER, ByteBuffer.wrap(data), EafiSignatureScheme::getInstance));
  }

  /**
   * The finalizer is final and empty, so no subclass can add one that would see an instance whose
   * constructor threw.
   */
  @Override
  @SuppressWarnings({"java:S1182", "findbugs:FI_NULLIFY_SUPER"})
  @Deprecated(forRemoval = true)
  protected final void finalize() {
    // intentionally empty
  }
}
