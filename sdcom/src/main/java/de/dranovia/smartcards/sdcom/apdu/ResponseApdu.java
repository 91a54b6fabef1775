package de.dranovia.smartcards.sdcom.apdu;

import de.dranovia.smartcards.utils.AfiUtils;
import de.dranovia.smartcards.utils.Hex;

import java.util.Arrays;

/**
 * This class provides response APDUs according to ISO/IEC 7816-4: a response data field followed by the
 * trailer SW1 SW2.
 */
public class ResponseApdu implements Apdu {

  /**
   * This attribute stores the octets of this response, data field and trailer.
   */
  private final byte[] insBytes;


  /**
   * This constructor parses a response APDU.
   *
   * @param apdu the octets of a response APDU: data field and trailer
   * @throws IllegalArgumentException if there are fewer than two octets
   */
  public ResponseApdu(final byte[] apdu) {
    // The trailer is mandatory, so two octets are the minimum; a response of only SW1 SW2 with an
    // empty data field is accepted.
    if (apdu.length < 2) {
      throw new IllegalArgumentException("too few octets for a response APDU: " + apdu.length);
    }
    // The copy keeps later changes to the caller's array from altering this response, so equals
    // and hashCode stay stable.
    insBytes = apdu.clone();
  }


  /**
   * This constructor builds a response APDU from a data field and a trailer.
   *
   * @param data response data field, may be empty
   * @param trailer SW1 SW2, any value in {@code [0x0000, 0xffff]}
   * @throws IllegalArgumentException if {@code trailer} is out of range
   */
  public ResponseApdu(final byte[] data, final int trailer) {
    // The trailer argument is encoded, and thereby checked, before concatenation, so an
    // out-of-range value throws before anything is built.
    this(AfiUtils.concatenate(data, encodeTrailer(trailer)));
  }


  /**
   * This constructor parses a response APDU given in hex digits, e.g. {@code "6a88"}.
   *
   * @param apdu hex digits of a response APDU: data field and trailer
   * @throws IllegalArgumentException if {@code apdu} is not hex or has fewer than two octets
   */
  public ResponseApdu(final String apdu) {
    this(Hex.toByteArray(apdu));
  }


  /**
   * This function returns the two octets of the given trailer.
   */
  private static byte[] encodeTrailer(final int trailer) {
    // Any bit above the low sixteen rejects the value, which covers negative numbers as well as
    // values from 0x10000 up.
    if (0 != (trailer & ~0xffff)) {
      throw new IllegalArgumentException(String.format("trailer out of range: %x", trailer));
    }
    // The casts keep the low eight bits of each half, e.g. 0x6a88 gives '6a' '88'.
    return new byte[] {(byte) (trailer >> 8), (byte) trailer};
  }


  /**
   * This function returns the trailer.
   *
   * @return SW1 SW2 as an unsigned number
   */
  public int getTrailer() {
    final var length = insBytes.length;
    // Masking with 0xff undoes the sign extension of Java bytes, so '88' counts as 0x88, not -120.
    return ((insBytes[length - 2] & 0xff) << 8) | (insBytes[length - 1] & 0xff);
  }


  /**
   * This function returns the response data field.
   *
   * @return a copy of the response data field, empty if absent
   */
  public byte[] getData() {
    // The bounds are valid because every constructor leaves at least two octets; with exactly two
    // the result is empty.
    return Arrays.copyOfRange(insBytes, 0, insBytes.length - 2);
  }


  /* inherit JavaDoc */
  @Override
  public byte[] getBytes() {
    // A copy is returned so callers cannot modify the stored octets.
    return insBytes.clone();
  }


  /* inherit JavaDoc */
  @Override
  public boolean equals(final Object obj) {
    return obj instanceof final ResponseApdu other && Arrays.equals(insBytes, other.insBytes);
  }


  /* inherit JavaDoc */
  @Override
  public int hashCode() {
    return Arrays.hashCode(insBytes);
  }


  /* inherit JavaDoc */
  @Override
  public String toString() {
    return String.format("Nr=%d data='%s' SW1SW2='%04x'", insBytes.length - 2, Hex.toHexDigits(getData()),
        getTrailer());
  }
}
