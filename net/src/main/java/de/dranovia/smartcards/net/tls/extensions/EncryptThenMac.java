package de.dranovia.smartcards.net.tls.extensions;

import de.dranovia.smartcards.utils.AfiUtils;

/**
 * The EncryptThenMac extension.
 *
 * <p>The extension carries no data.
 */
public final class EncryptThenMac extends TlsExtension {
  /** The singleton. */
  public static final EncryptThenMac ENCRYPT_THEN_MAC = new EncryptThenMac();

  /**
   * Creator.
   *
   * <p>Instances must be created by factory-method {@link EncryptThenMac#ENCRYPT_THEN_MAC}
   */
  private EncryptThenMac() {
    // extension_data is empty, and every user shares this single instance.
    super(EafiExtensionType.ENCRYPT_THEN_MAC, AfiUtils.EMPTY_OS);
  }

  @Override
  public String toString() {
    // Gives "encrypt_then_mac (22)".
    return EafiExtensionType.ENCRYPT_THEN_MAC.toString();
  }
}
