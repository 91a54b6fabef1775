package de.dranovia.smartcards.sicct;

import de.dranovia.smartcards.utils.Hex;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.util.Arrays;

/**
 * This class provides <em>bullshit</em> SICCT messages.
 * These are SICCT commands, responses, and/or events that are invalid.
 */
public final class SicctBullshit extends SicctMessage {


  /**
   * This attribute stores the body of the invalid SICCT message.
   */
  private final byte[] insMessage;


  /**
   * This constructor create a local {@link de.dranovia.smartcards.sicct.SicctMessage} instance with the given arguments.
   *
   * @param type the type of the message
   * @param address the address of the sender/receiver
   * @param sequenceNumber the sequence number
   * @param rfu the RFU octet
   * @param message the body of the message
   * @throws NullPointerException if {@code message} is {@code null}
   */
  SicctBullshit(final int type, final int address, final int sequenceNumber, final int rfu, final byte[] message) {
    super(type, address, sequenceNumber, rfu);
    // The array is cloned on input and on output, so the caller cannot change this message
    // afterwards.
    insMessage = message.clone();
  }


  /* inherit JavaDoc */
  @Override
  public boolean equals(final @CheckForNull Object obj) {
    if (!super.equals(obj)) {
      return false;
    }

    final var other = (SicctBullshit) obj; // indeed super.equals CHECKS object is a SicctBullshit!
    // Arrays are compared by content; the equals of the array would only compare references.
    return Arrays.equals(this.insMessage, other.insMessage);
  }


  /* inherit JavaDoc */
  @Override
  public int hashCode() {
    var result = this.insHashCode;
    if (0 == result) {
      result = super.hashCode();
      result = 31 * result + Arrays.hashCode(this.insMessage);
      this.insHashCode = result;
    }
    return result;
  }


  /**
   * This function returns a copy of the message body.
   *
   * @return a copy of the message body
   */
  @Override
  byte[] getMessage() {
    return insMessage.clone();
  }


  /* inherit JavaDoc */
  @Override
  public String type() {
    // The raw type octet is shown because an invalid message has no known type name.
    return String.format("BSt='%02x'", getType());
  }


  /**
   * This function returns the message body of the invalid SICCT messages as a string in the format
   * <code>'<em>h_1</em><em>h_2</em>... <em>h_{n}</em>'</code> where {@code n} is the length of the envelope body
   * and {@code h_i} is the hexadecimal encoding of the {@code i}-th octet in the body.
   *
   * @return the message body of the invalid SICCT messages
   */
  @Override
  public String message() {
    return String.format("'%s'", Hex.toHexDigits(this.insMessage));
  }


}
