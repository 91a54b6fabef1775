package de.dranovia.smartcards.sicct;

import de.dranovia.smartcards.tlv.BerTlv;
import de.dranovia.smartcards.tlv.ConstructedBerTlv;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.math.BigInteger;
import java.util.List;
import java.util.stream.Collectors;

/**
 * This class provides SICCT event messages (message type {@code 0x50}).
 * <p>
 * An instance contains one constructed BER-TLV object with tag {@code 'fa'}.
 * <ul>
 * <li>{@link #getAddress()} equals 0x0000.</li>
 * <li>{@link #getSequenceNumber()} lies between {@code [0xfd00, 0xffff]}</li>
 * <li>{@link #getType()} equals {@value #MESSAGE_TYPE}</li>
 * <li>the message body is the value field of that BER-TLV object.</li>
 * </ul>
 */
public final class SicctEvent extends SicctMessage {


  /**
   * SICCT message type for event messages.
   */
  public static final int MESSAGE_TYPE = 0x50;


  /**
   * This attribute stores a constructed BER-TLV object with tag {@code 'fa'}.
   *
   * @see #getTemplate()
   */
  private final ConstructedBerTlv insTemplate;


  /**
   * This constructor creates a new event message.
   * The octets in {@code dataObjects} are interpreted as value field of a template with tag {@code 'fa'}.
   *
   * @param sequenceNumber the sequence number
   * @param dataObjects BER-TLV objects of the message
   * @throws IllegalArgumentException if {@link SicctEvent#getSequenceNumber()} is less than
   *            {@link SicctMessage#SEQUENCE_NUMBER_EVENT_INFIMUM 0xfd00}
   */
  public SicctEvent(final int sequenceNumber, final byte[] dataObjects) {
    // The address is fixed at 0x0000, which is the only address an event accepts.
    this(SicctMessage.ADDRESS_KT, sequenceNumber, 0, dataObjects);
  }


  /**
   * This constructor creates a new event message.
   * The octets in {@code dataObjects} are interpreted as value field of a template with tag {@code 'fa'}.
   *
   * @param address the receiver address: 0x0000
   * @param sequenceNumber the sequence number
   * @param dataObjects BER-TLV objects of the message
   * @throws IllegalArgumentException if {@link SicctEvent#getAddress()} does not equal 0x0000,
   *            or {@link SicctEvent#getSequenceNumber()} is less than
   *            {@link SicctMessage#SEQUENCE_NUMBER_EVENT_INFIMUM 0xfd00}
   * @deprecated the address of an event always equals zero, use {@link #SicctEvent(int, byte[])} instead
   */
  @Deprecated(forRemoval = true)
  public SicctEvent(final int address, final int sequenceNumber, final byte[] dataObjects) {
    this(address, sequenceNumber, 0, dataObjects);
  }


  /**
   * This package-private internal constructor creates a new event message and is used by
   * {@link SicctMessage#getInstance(int, int, int, int, byte[])}.
   * <p>
   * The octets in {@code dataObjects} are interpreted as value field of a template with tag {@code 'fa'}.
   *
   * @param address the receiver address: 0x0000
   * @param sequenceNumber the sequence number
   * @param rfu the RFU octet
   * @param dataObjects BER-TLV objects of the message
   * @throws IllegalArgumentException if {@link SicctEvent#getAddress()} does not equal 0x0000,
   *            or {@link SicctEvent#getSequenceNumber()} is less than
   *            {@link SicctMessage#SEQUENCE_NUMBER_EVENT_INFIMUM 0xfd00}
   */
  SicctEvent(final int address, final int sequenceNumber, final int rfu, final byte[] dataObjects) {
    super(SicctEvent.MESSAGE_TYPE, address, sequenceNumber, rfu);
    // Events always come from the terminal, so any nonzero address is rejected.
    if (SicctMessage.ADDRESS_KT != getAddress()) {
      throw new IllegalArgumentException(String.format("address out of range: '%04x'", getAddress()));
    }
    // No upper check is needed, because the sequence number is masked to 16 bits and so is at most
    // 0xffff.
    if (getSequenceNumber() < SicctMessage.SEQUENCE_NUMBER_EVENT_INFIMUM) {
      throw new IllegalArgumentException(String.format("sequence number out of range: '%04x'", getSequenceNumber()));
    }
    // Tag 'fa' is constructed, so the cast holds; a malformed body makes getInstance throw, which
    // getInstance(int…) turns into SicctBullshit.
    this.insTemplate = (ConstructedBerTlv) BerTlv.getInstance(0xfaL, dataObjects);
  }


  /**
   * This function returns the event message as byte[], i.e., as value-field of {@link #insTemplate}.
   *
   * @return the event message as byte[]
   */
  @Override
  byte[] getMessage() {
    return insTemplate.getValueField();
  }


  /**
   * This accessor function returns the template of the event pertaining to this message.
   * These objects correspond to the value field of {@link #insTemplate}.
   *
   * @return the BER-TLV objects that form the message
   */
  public List<BerTlv> getTemplate() {
    return insTemplate.getTemplate();
  }


  /* inherit JavaDoc */
  @Override
  public boolean equals(final @CheckForNull Object obj) {
    if (!super.equals(obj)) {
      return false;
    }

    final var other = (SicctEvent) obj; // indeed super.equals CHECKS object is a SicctEvent!
    return this.insTemplate.equals(other.insTemplate);
  }


  /* inherit JavaDoc */
  @Override
  public int hashCode() {
    var result = this.insHashCode;
    if (0 == result) {
      result = super.hashCode();
      result = 31 * result + this.insTemplate.hashCode();
      this.insHashCode = result;
    }
    return result;
  }


  /* inherit JavaDoc */
  @Override
  public String type() {
    return "Event";
  }


  /**
   * This function returns the message pertaining to the embedded event(s) as a {@link String}.
   * The message, i.e., the list {@link #insTemplate} is serialized as concatenation of
   * {@link BerTlv#toString()} invocations.
   * <p>
   * Additionally, but only if {@link #insTemplate} contains at least one element,
   * an expression of the form <code>"&#32; #&#32; <em>e_1</em> &#32;||&#32; <em>e_n</em>"</code>
   * where {@code n} is the size of {@link #insTemplate}
   * and {@code e_i} is an explanation of the i-th object of {@link #insTemplate}
   * is concatenated to the {@link BerTlv#toString()} invocations.
   *
   * @return the message pertaining to the embedded event(s)
   */
  @Override
  public String message() {
    final var dataObjects = getTemplate();
    final var result = new StringBuilder(dataObjects.stream().map(BerTlv::toString)
        .collect(Collectors.joining(" || ", "'", "'")));

    if (!dataObjects.isEmpty()) {
      final var separator = "  ||  ";
      result.append(" #  ")
          .append(dataObjects.stream().map(tlv -> {
            final var tag = tlv.getTag();
            // The value field is read as an unsigned big-endian number, e.g. '0102' gives 258.
            final var fuNumber = new BigInteger(1, tlv.getValueField());
            final String explanation;
            if (0x80L == tag) {
              explanation = String.format("KeepAlive(%s)", fuNumber);
            } else if (0x81L == tag) {
              explanation = String.format("TerminalSignOff(%s)", fuNumber);
            } else if (0x86L == tag) {
              explanation = String.format("ProtocolError(%s)", SicctEvent.explainProtocolError(fuNumber));
            } else if (0x82L == tag) {
              explanation = String.format("AddFU(%s)", fuNumber);
            } else if (0x83L == tag) {
              explanation = String.format("RemoveFU(%s)", fuNumber);
            } else if (0x84L == tag) {
              explanation = String.format("AddICC(%s)", fuNumber);
            } else if (0x85L == tag) {
              explanation = String.format("RemoveICC(%s)", fuNumber);
            } else if (0x87L == tag) {
              // The high octets give the FU and the last octet gives the key: 0x0105 gives FU=1,
              // key=5.
              explanation = String.format("KeyboardEvent(FU=%s, key=%d)", fuNumber.shiftRight(8), fuNumber
                  .byteValue() & 0xff);
            } else {
              explanation = "no explanation implemented for " + tlv.toString("-");
            }
            return explanation;
          }).collect(Collectors.joining(separator)));
    }

    return result.toString();
  }


  /**
   * This private auxiliary function provides a short explanation for the given number.
   *
   * @param errorCode the number pertaining to a ProtocolError event
   * @return a short explanation for the given number
   */
  private static String explainProtocolError(final BigInteger errorCode) {
    try {
      // Values that do not fit in an int throw ArithmeticException and get the generic text.
      final var number = errorCode.intValueExact();
      final String explanation;
      switch (number) {
        case 0x00:
          explanation = "Timeout while reading Envelope";
          break;

        case 0x01:
          explanation = "Timeout while reading data-bytes announced in the last Envelope";
          break;

        case 0x10:
          explanation = "unsupported SICCT Envelope type";
          break;

        case 0x11:
          explanation = "target address from envelope (FU) is absent";
          break;

        case 0x12:
          explanation = "wrong/unexpected sequence number";
          break;

        default:
          explanation = "no explanation for this error";
          break;
      }
      return explanation;
    } catch (final ArithmeticException exp) {
      return "no explanation for this error";
    }
  }


}
