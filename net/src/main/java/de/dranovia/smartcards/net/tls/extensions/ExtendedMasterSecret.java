package de.dranovia.smartcards.net.tls.extensions;

import de.dranovia.smartcards.utils.AfiUtils;

/**
 * The ExtendedMasterSecret extension.
 *
 * <p>The extension carries no data.
 */
public final class ExtendedMasterSecret extends TlsExtension {
  /** The singleton. */
  public static final ExtendedMasterSecret EXTENDED_MASTER_SECRET = new ExtendedMasterSecret();

  /**
   * Creator.
   *
   * <p>Instances must be created by factory-method {@link #EXTENDED_MASTER_SECRET}
   */
  private ExtendedMasterSecret() {
    // extension_data is empty, and every user shares this single instance.
    super(EafiExtensionType.EXTENDED_MASTER_SECRET, AfiUtils.EMPTY_OS);
  }

  @Override
  public String toString() {
    // Gives "extended_master_secret (23)".
    return EafiExtensionType.EXTENDED_MASTER_SECRET.toString();
  }
}
