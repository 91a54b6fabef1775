package de.dranovia.smartcards.net.tls;

/**
 * Single immutable instance; its body is the one octet 1.
 */
public final class ChangeCipherSpec extends TlsRecord {

  /**
   * Immutable constant for a ChangeCipherSpec message.
   */
  public static final ChangeCipherSpec CHANGE_CIPHER_SPEC = new ChangeCipherSpec();

  /**
   * The changeCipherSpec is signaling the switch to the ciphering, so it operates with the keys and algorithms just
   * generated.
   */
  private ChangeCipherSpec() {
    // Fixed protocol version and one-octet body, so every instance encodes identically.
    super(EafiContentType.CHANGE_CIPHER_SPEC, TlsRecordLayer.PROTOCOL_VERSION, new byte[] {1});
  }
}
