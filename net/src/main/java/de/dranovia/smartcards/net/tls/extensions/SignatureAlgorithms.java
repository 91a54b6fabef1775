package de.dranovia.smartcards.net.tls.extensions;

import de.dranovia.smartcards.net.idp.EafiSignatureScheme;

/** List of algorithms for server signing that the client supports. */
public final class SignatureAlgorithms extends SignatureSchemeList {
  /** The type of the extension. */
  private static final EafiExtensionType TYPE = EafiExtensionType.SIGNATURE_ALGORITHMS;

  /**
   * Creator.
   *
   * <p>Instances must be created by {@link #SignatureAlgorithms(byte[]) received data}, or by
   * factory-method.
   *
   * @param signatureSchemeList the algorithms that can be used
   * @throws IllegalArgumentException if no signature schemes are given or they are too long
   * @throws NullPointerException if any of the input parameter is {@code null}
   */
  public SignatureAlgorithms(final EafiSignatureScheme... signatureSchemeList) {
    // Duplicates are dropped, and SignatureSchemeList rejects an empty list with
    // IllegalArgumentException.
    super(TYPE, signatureSchemeList);
  }

  /**
   * Creator.
   *
   * <p>Instances must be created by {@link #SignatureAlgorithms(EafiSignatureScheme...) own
   * information}, or by {@link #SignatureAlgorithms(EafiSignatureScheme...) factory-method}.
   *
   * @param data the <b>received</b> encoded data represents the field {@code extension_data} of the
   *     structure {@link TlsExtension}
   * @throws BufferUnderflowException if {@code data} contains not enough octets to decode
   * @throws IllegalArgumentException if {@code data} has invalid input, or contains more than
   *     {@value TlsExtension#SUPREMUM_EXTENSION_LENGTH} bytes
   */
  public SignatureAlgorithms(final byte[] data) {
    // data is parsed as a vector of signature schemes with a two-octet length indicator.
    super(TYPE, data);
  }
}
