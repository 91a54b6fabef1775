package de.dranovia.smartcards.net.tls.extensions;

import de.dranovia.smartcards.net.idp.EafiSignatureScheme;

/** List of algorithms for server certificate signing that the client supports. */
public final class SignatureAlgorithmsCert extends SignatureSchemeList {
  /** The type of the extension. */
  private static final EafiExtensionType TYPE = EafiExtensionType.SIGNATURE_ALGORITHMS_CERT;

  /**
   * Creator.
   *
   * <p>Instances must be created by {@link #SignatureAlgorithmsCert(byte[]) received data}, or by
   * factory-method.
   *
   * @param signatureSchemeList the algorithms that can be used
   * @throws IllegalArgumentException if no signature schemes are given or they are too long
   * @throws NullPointerException if any of the input parameter is {@code null}
   */
  public SignatureAlgorithmsCert(final EafiSignatureScheme... signatureSchemeList) {
    // Duplicates are dropped, and SignatureSchemeList rejects an empty list with
    // IllegalArgumentException.
    super(TYPE, signatureSchemeList);
  }

  /**
   * Creator.
   *
   * <p>Instances must be created by {@link
   * #SignatureAlgorithmsCert(EafiSignatureScheme...) own information}, or by {@link
   * #SignatureAlgorithmsCert(EafiSignatureScheme...) factory-method}.
   *
   * @param data the <b>received</b> encoded data represents the field {@code extension_data} of the
   *     structure {@link TlsExtension}
   * @throws BufferUnderflowException if {@code data} contains not enough octets to decode
   * @throws IllegalArgumentException if {@code data} has invalid input, or contains more than
   *     {@value TlsExtension#SUPREMUM_EXTENSION_LENGTH} bytes
   */
  SignatureAlgorithmsCert(final byte[] data) {
    // Unlike in SignatureAlgorithms, this constructor for received data is package-private.
    super(TYPE, data);
  }
}
