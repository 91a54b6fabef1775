package de.dranovia.smartcards.sicct;

import de.dranovia.smartcards.sdcom.apdu.Apdu;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * This class implements the common functionality of SICCT messages which contain an APDU.
 * An APDU is either a {@link de.dranovia.smartcards.sdcom.apdu.CommandApdu} or a {@link
 * de.dranovia.smartcards.sdcom.apdu.ResponseApdu}.
 */
@SuppressFBWarnings({ "CT_CONSTRUCTOR_THROW" })
public abstract class SicctApdu extends SicctMessage {


  /**
   * This attribute stores the APDU.
   */
  private final Apdu insApdu;


  /**
   * This constructor creates a new SICCT message which contains an APDU.
   *
   * @param type the message type
   * @param address the address
   * @param sequenceNumber the sequence number
   * @param rfu the RFU octet
   * @param apdu the APDU to be encapsulated
   * @throws IllegalArgumentException if the address lies neither in {@code [0x0000, 0x00ff]} nor in
   *           {@code [0x1001, 0x10ff]},
   *           or if the sequence number exceeds {@link SicctMessage#SEQUENCE_NUMBER_APDU_SUPREMUM 0xfcff}
   * @see SicctCommand SicctCommand: constructor
   * @see SicctResponse SicctResponse: constructor
   */
  SicctApdu(final int type, final int address, final int sequenceNumber, final int rfu, final Apdu apdu) {
    super(type, address, sequenceNumber, rfu);
    // Rejects addresses 0x0100..0x1000 and above 0x10ff; the constructor of SicctMessage has
    // already masked the address to 16 bits.
    if ((ADDRESS_7816_SUPREMUM < getAddress() && getAddress() < ADDRESS_ICC_CONTACTLESS + ADDRESS_7816_INFIMUM)
        || getAddress() > ADDRESS_ICC_CONTACTLESS + ADDRESS_7816_SUPREMUM) {
      throw new IllegalArgumentException(String.format("address out of range: '%04x'", getAddress()));
    }
    if (getSequenceNumber() > SicctMessage.SEQUENCE_NUMBER_APDU_SUPREMUM) {
      throw new IllegalArgumentException(String.format("sequence number out of range: '%04x'", getSequenceNumber()));
    }
    insApdu = apdu;
  }


  /**
   * This function returns the APDU.
   *
   * @return the APDU
   * @see de.dranovia.smartcards.sdcom.apdu APDUs
   */
  public Apdu getApdu() {
    return insApdu;
  }


  /* inherit JavaDoc */
  @Override
  public final boolean equals(final @CheckForNull Object obj) {
    if (!super.equals(obj)) {
      return false;
    }

    // The cast is safe because super.equals returns true only for objects of the same runtime
    // class.
    final var other = (SicctApdu) obj; // indeed super.equals CHECKS object is an SicctApdu!
    return this.getApdu().equals(other.getApdu());
  }


  /* inherit JavaDoc */
  @Override
  public final int hashCode() {
    // Zero marks "not yet computed"; if the real hash is zero it is only recomputed each time, and
    // the result stays correct.
    var result = this.insHashCode;
    if (0 == result) {
      result = super.hashCode();
      result = 31 * result + this.getApdu().hashCode();
      this.insHashCode = result;
    }
    return result;
  }


  /* inherit JavaDoc */
  @Override
  final byte[] getMessage() {
    return getApdu().getBytes();
  }


  /* inherit JavaDoc */
  @Override
  public final String message() {
    return getApdu().toString();
  }


}
