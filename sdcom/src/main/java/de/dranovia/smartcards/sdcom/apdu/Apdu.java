package de.dranovia.smartcards.sdcom.apdu;

/**
 * This interface is the common type of command and response APDUs.
 * <p>
 * Implementations compare by content, i.e., {@code equals} and {@code hashCode} depend on
 * {@link #getBytes()} only.
 */
public interface Apdu {

  /**
   * This function returns the octets of this APDU.
   *
   * @return a copy of the octets of this APDU
   */
  byte[] getBytes();
}
