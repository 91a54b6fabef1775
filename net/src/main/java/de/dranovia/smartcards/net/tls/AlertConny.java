package de.dranovia.smartcards.net.tls;

/**
 * Alert carrying an arbitrary object instead of wire octets; it cannot be encoded.
 */
public final class AlertConny implements Alertshake {

  /**
   * Information carried by this alert.
   */
  private final Object insInformation;

  /**
   * Creates an alert carrying the given information.
   *
   * @param information
   *          information carried by this alert
   */
  public AlertConny(final Object information) {
    insInformation = information;
  }

  @Override
  public byte[] encode() {
    // Always throws, so instances must never reach code that serializes alerts.
    throw new IllegalStateException("not implemented");
  }

  /**
   * Returns the information carried by this alert.
   *
   * @return information
   */
  public Object getInformation() {
    return insInformation;
  }

}
