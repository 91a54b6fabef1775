package de.dranovia.smartcards.sdcom.apdu;

/**
 * This interface is a layer that transmits command APDUs to a smart card and returns its responses.
 */
public interface ApduLayer {

  /**
   * This method sends the given command APDU and returns the response APDU.
   *
   * @param command the octets of a command APDU
   * @return the octets of the response APDU
   */
  byte[] send(byte[] command);

  /**
   * This method sends the given command APDU and returns the response APDU.
   *
   * @param command a command APDU
   * @return the response APDU
   */
  ResponseApdu send(CommandApdu command);
}
