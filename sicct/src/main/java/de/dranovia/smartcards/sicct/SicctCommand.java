package de.dranovia.smartcards.sicct;

import de.dranovia.smartcards.sdcom.apdu.CommandApdu;

/**
 * This class provides SICCT command messages (message type {@code 0x6b}).
 * <p>
 * This class is derived from {@link SicctApdu}.
 * <ul>
 * <li>{@link #getAddress()} equals the intended receiver.</li>
 * <li>{@link #getSequenceNumber()} lies between {@code [0x0000, 0xfcff]}</li>
 * <li>{@link #getType()} equals {@value #MESSAGE_TYPE}</li>
 * <li>the message body consists of the octets of the embedded
 * {@link de.dranovia.smartcards.sdcom.apdu.CommandApdu CommandApdu}.</li>
 * </ul>
 */
public final class SicctCommand extends SicctApdu {


  /**
   * SICCT message type for command messages.
   */
  public static final int MESSAGE_TYPE = 0x6b;


  /**
   * This constructor creates a new {@link SicctCommand} instance with the given arguments.
   * <p>
   * The argument {@code sequenceNumber} is stored in {@link #getSequenceNumber()} and an error is thrown,
   * if it exceeds {@link SicctMessage#SEQUENCE_NUMBER_APDU_SUPREMUM SicctMessage.SEQUENCE_NUMBER_APDU_SUPREMUM}.
   *
   * @param address the receiver of this command
   * @param sequenceNumber the sequence number
   * @param command the command to be embedded
   * @throws IllegalArgumentException if {@code address} lies neither in {@code [0x0000, 0x00ff]} nor in
   *            {@code [0x1001, 0x10ff]}, or
   *            {@code sequenceNumber} exceeds
   *            {@link SicctMessage#SEQUENCE_NUMBER_APDU_SUPREMUM 0xfcff}.
   */
  public SicctCommand(final int address, final int sequenceNumber, final CommandApdu command) {
    // Public messages always carry RFU 0; only parsing keeps a nonzero RFU octet.
    this(address, sequenceNumber, 0, command);
  }


  /**
   * This internal constructor creates a new {@link SicctCommand} instance with the given arguments.
   * <p>
   * This constructor is used by {@link de.dranovia.smartcards.sicct.SicctMessage#getInstance(int, int, int, int,
   * byte[])}
   * and allows RFU octets not equal zero.
   * <p>
   * The argument {@code sequenceNumber} is stored in {@link #getSequenceNumber()} and an error is thrown,
   * if it exceeds {@link SicctMessage#SEQUENCE_NUMBER_APDU_SUPREMUM SicctMessage.SEQUENCE_NUMBER_APDU_SUPREMUM}.
   *
   * @param address the receiver of this command
   * @param sequenceNumber the sequence number
   * @param rfu the RFU octet
   * @param command the command to be embedded
   * @throws IllegalArgumentException if {@code address} lies neither in {@code [0x0000, 0x00ff]} nor in
   *            {@code [0x1001, 0x10ff]}, or
   *            {@code sequenceNumber} exceeds
   *            {@link SicctMessage#SEQUENCE_NUMBER_APDU_SUPREMUM 0xfcff}.
   */
  SicctCommand(final int address, final int sequenceNumber, final int rfu, final CommandApdu command) {
    // Address and sequence number are range-checked in SicctApdu, which throws
    // IllegalArgumentException.
    super(SicctCommand.MESSAGE_TYPE, address, sequenceNumber, rfu, command);
  }


  /**
   * This accessor function returns the embedded APDU as a {@link de.dranovia.smartcards.sdcom.apdu.CommandApdu
   * CommandApdu}.
   *
   * @return the command
   */
  @Override
  public CommandApdu getApdu() {
    // The cast always succeeds, because each constructor takes only a CommandApdu.
    return (CommandApdu) super.getApdu();
  }


  /* inherit JavaDoc */
  @Override
  public String type() {
    return "Command";
  }


}
