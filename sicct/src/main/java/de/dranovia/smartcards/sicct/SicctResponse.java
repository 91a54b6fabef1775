package de.dranovia.smartcards.sicct;

import de.dranovia.smartcards.sdcom.apdu.ResponseApdu;

/**
 * This class provides SICCT response messages (message type {@code 0x83}).
 * <p>
 * This class is derived from {@link SicctApdu}.
 * <ul>
 * <li>{@link #getAddress()} equals the sender of the embedded response</li>
 * <li>{@link #getSequenceNumber()} lies between {@code [0x0000, 0xfcff]}</li>
 * <li>{@link #getType()} equals {@value #MESSAGE_TYPE}</li>
 * <li>the message body consists of the octets of the embedded
 * {@link de.dranovia.smartcards.sdcom.apdu.ResponseApdu ResponseApdu}.</li>
 * </ul>
 */
public final class SicctResponse extends SicctApdu {


  /**
   * SICCT message type for response messages.
   */
  public static final int MESSAGE_TYPE = 0x83;


  /**
   * This constructor creates a new {@link SicctResponse} instance with the given arguments.
   * <p>
   * The argument {@code sequenceNumber} is stored in {@link #getSequenceNumber()} and an error is thrown,
   * if it exceeds {@link SicctMessage#SEQUENCE_NUMBER_APDU_SUPREMUM SicctMessage.SEQUENCE_NUMBER_APDU_SUPREMUM}.
   *
   * @param address the sender of this response
   * @param sequenceNumber the sequence number
   * @param response the response to be embedded
   * @throws IllegalArgumentException if {@code address} lies neither in {@code [0x0000, 0x00ff]} nor in
   *            {@code [0x1001, 0x10ff]}, or
   *            {@code sequenceNumber} exceeds
   *            {@link SicctMessage#SEQUENCE_NUMBER_APDU_SUPREMUM 0xfcff}.
   */
  public SicctResponse(final int address, final int sequenceNumber, final ResponseApdu response) {
    this(address, sequenceNumber, 0, response);
  }


  /**
   * This internal constructor creates a new {@link SicctResponse} instance with the given arguments.
   * <p>
   * This constructor is used by {@link de.dranovia.smartcards.sicct.SicctMessage#getInstance(int, int, int, int,
   * byte[])}
   * and allows RFU octets not equal zero.
   * <p>
   * The argument {@code sequenceNumber} is stored in {@link #getSequenceNumber()} and an error is thrown,
   * if it exceeds {@link SicctMessage#SEQUENCE_NUMBER_APDU_SUPREMUM SicctMessage.SEQUENCE_NUMBER_APDU_SUPREMUM}.
   *
   * @param address the sender of this response
   * @param sequenceNumber the sequence number
   * @param rfu the RFU octet
   * @param response the response to be embedded
   * @throws IllegalArgumentException if {@code address} lies neither in {@code [0x0000, 0x00ff]} nor in
   *            {@code [0x1001, 0x10ff]}, or
   *            {@code sequenceNumber} exceeds
   *            {@link SicctMessage#SEQUENCE_NUMBER_APDU_SUPREMUM 0xfcff}.
   */
  SicctResponse(final int address, final int sequenceNumber, final int rfu, final ResponseApdu response) {
    super(SicctResponse.MESSAGE_TYPE, address, sequenceNumber, rfu, response);
  }


  /**
   * This accessor function returns the embedded APDU as a {@link de.dranovia.smartcards.sdcom.apdu.ResponseApdu
   * ResponseApdu}.
   *
   * @return the response
   */
  @Override
  public ResponseApdu getApdu() {
    return (ResponseApdu) super.getApdu();
  }


  /* inherit JavaDoc */
  @Override
  public String type() {
    return "Response";
  }


}
