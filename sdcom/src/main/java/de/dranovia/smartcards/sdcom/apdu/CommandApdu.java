package de.dranovia.smartcards.sdcom.apdu;

import de.dranovia.smartcards.utils.Hex;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * This class provides command APDUs according to ISO/IEC 7816-4: cases 1, 2, 3 and 4, each in short and
 * extended form.
 * <p>
 * Built from fields, the extended form is used whenever Nc &gt; 255 or Ne &gt; 256, and an Ne above 65536
 * ("as many octets as there are") is taken as 65536, i.e., extended Le '0000'. Parsed from octets, the
 * octets are kept as they are.
 */
public class CommandApdu implements Apdu {

  /**
   * The largest Ne, encoded as short Le '00' in its short form and as extended Le '0000' otherwise.
   */
  private static final int NE_SUPREMUM = 0x10000;

  /**
   * This attribute stores the octets of this command.
   */
  private final byte[] insBytes;

  /**
   * This attribute stores the command data field, empty if absent.
   */
  private final byte[] insData;

  /**
   * This attribute stores Ne, the maximum number of octets expected in the response data field, 0 if Le is
   * absent.
   */
  private final int insNe;


  /**
   * This constructor parses a command APDU.
   *
   * @param apdu the octets of a command APDU in any of the cases 1, 2S, 3S, 4S, 2E, 3E and 4E
   * @throws IllegalArgumentException if there are fewer than four octets or Lc and Le do not fit the length
   */
  public CommandApdu(final byte[] apdu) {
    // Cloned so that later changes to the caller's array cannot alter this APDU.
    insBytes = apdu.clone();
    final var length = apdu.length;
    var offset = 4;
    var nc = 0;
    var ne = 0;
    if (length < 4) {
      throw new IllegalArgumentException("too few octets for a command APDU: " + length);
    } else if (5 == length) { // case 2S
      ne = decodeLe(apdu[4] & 0xff, 0x100);
    } else if (length > 5 && 0 != apdu[4]) { // case 3S or 4S
      nc = apdu[4] & 0xff;
      offset = 5;
      // Example: Lc 2 with Le gives 4 + 1 + 2 + 1 = 8 = 6 + nc; without Le the length would be 7 =
      // 5 + nc.
      if (6 + nc == length) {
        ne = decodeLe(apdu[length - 1] & 0xff, 0x100);
      } else if (5 + nc != length) {
        throw new IllegalArgumentException("Lc does not fit the length of a short command APDU");
      }
    } else if (7 == length) { // case 2E
      ne = decodeLe(decode16(apdu, 5), NE_SUPREMUM);
    } else if (length > 7) { // case 3E or 4E
      nc = decode16(apdu, 5);
      offset = 7;
      // Extended Lc must be nonzero. With Le, Lc '0100' gives 4 + 3 + 256 + 2 = 265 = 9 + nc.
      if (0 != nc && 9 + nc == length) {
        ne = decodeLe(decode16(apdu, length - 2), NE_SUPREMUM);
      } else if (0 == nc || 7 + nc != length) {
        throw new IllegalArgumentException("Lc does not fit the length of an extended command APDU");
      }
    } else if (4 != length) { // six octets with '00' after the header
      throw new IllegalArgumentException("malformed command APDU: " + Hex.toHexDigits(apdu));
    }
    // Cases 1 and 2 leave nc at 0 and offset at 4, so the data field is empty.
    insData = Arrays.copyOfRange(apdu, offset, offset + nc);
    insNe = ne;
  }


  /**
   * This constructor builds a command APDU of case 1.
   *
   * @param cla class byte
   * @param ins instruction byte
   * @param p1 parameter byte P1
   * @param p2 parameter byte P2
   * @throws IllegalArgumentException if a header byte lies outside {@code [0, 255]}
   */
  public CommandApdu(final int cla, final int ins, final int p1, final int p2) {
    this(cla, ins, p1, p2, new byte[0], 0);
  }


  /**
   * This constructor builds a command APDU of case 3, or of case 1 if {@code data} is empty.
   *
   * @param cla class byte
   * @param ins instruction byte
   * @param p1 parameter byte P1
   * @param p2 parameter byte P2
   * @param data command data field, at most 65535 octets
   * @throws IllegalArgumentException if a header byte lies outside {@code [0, 255]} or {@code data} is too long
   */
  public CommandApdu(final int cla, final int ins, final int p1, final int p2, final byte[] data) {
    this(cla, ins, p1, p2, data, 0);
  }


  /**
   * This constructor builds a command APDU of case 4, or of case 2 if {@code data} is empty, or of case 1 or 3
   * if {@code ne} is zero.
   *
   * @param cla class byte
   * @param ins instruction byte
   * @param p1 parameter byte P1
   * @param p2 parameter byte P2
   * @param data command data field, at most 65535 octets
   * @param ne maximum number of octets expected in the response data field; values above 65536 count as 65536
   * @throws IllegalArgumentException if a header byte lies outside {@code [0, 255]}, {@code data} is too long
   *           or {@code ne} is negative
   */
  public CommandApdu(final int cla, final int ins, final int p1, final int p2, final byte[] data,
      final int ne) {
    this(encode(cla, ins, p1, p2, data, ne));
  }


  /**
   * This function encodes the fields of a command APDU, see {@link #CommandApdu(int, int, int, int, byte[], int)}.
   */
  private static byte[] encode(final int cla, final int ins, final int p1, final int p2, final byte[] data,
      final int ne) {
    // ORing the four values shows any bit above the low octet, such as 0x100 or any negative
    // number.
    if (0 != ((cla | ins | p1 | p2) & ~0xff)) {
      throw new IllegalArgumentException(String.format("header byte out of range: %x %x %x %x", cla, ins, p1, p2));
    }
    if (data.length > 0xffff || ne < 0) {
      throw new IllegalArgumentException("Nc or Ne out of range: " + data.length + ", " + ne);
    }
    final var nc = data.length;
    // Le cannot express more than 65536, so any larger Ne is clamped to that.
    final var nr = Math.min(ne, NE_SUPREMUM);
    // Example: nc 10 with ne 256 stays short with Le '00'; ne 257 makes the whole APDU extended.
    final var isExtended = nc > 0xff || nr > 0x100;
    final var result = new ByteArrayOutputStream();
    result.write(cla);
    result.write(ins);
    result.write(p1);
    result.write(p2);
    if (nc > 0) {
      if (isExtended) {
        // Extended Lc is '00' followed by two octets; write keeps only the low octet of nc >> 8
        // and of nc.
        result.write(0);
        result.write(nc >> 8);
      }
      result.write(nc);
      result.writeBytes(data);
    }
    if (nr > 0) {
      // write(int) keeps the low octet, so 256 becomes '00' and 65536 becomes '0000'.
      if (isExtended) {
        // Without Lc, an extended Le needs its own leading '00'. With Lc, the '00' of the extended
        // Lc already marks the form.
        if (0 == nc) {
          result.write(0);
        }
        result.write(nr >> 8);
      }
      result.write(nr);
    }
    return result.toByteArray();
  }


  /**
   * This function returns the unsigned 16-bit number at the given offset.
   */
  private static int decode16(final byte[] apdu, final int offset) {
    return ((apdu[offset] & 0xff) << 8) | (apdu[offset + 1] & 0xff);
  }


  /**
   * This function returns Ne for the given Le, where Le zero stands for {@code supremum}.
   */
  private static int decodeLe(final int le, final int supremum) {
    return (0 == le) ? supremum : le;
  }


  /**
   * This function returns the class byte.
   *
   * @return CLA as an unsigned number
   */
  public int getCla() {
    return insBytes[0] & 0xff;
  }


  /**
   * This function returns the instruction byte.
   *
   * @return INS as an unsigned number
   */
  public int getIns() {
    return insBytes[1] & 0xff;
  }


  /**
   * This function returns the parameter byte P1.
   *
   * @return P1 as an unsigned number
   */
  public int getP1() {
    return insBytes[2] & 0xff;
  }


  /**
   * This function returns the parameter byte P2.
   *
   * @return P2 as an unsigned number
   */
  public int getP2() {
    return insBytes[3] & 0xff;
  }


  /**
   * This function returns the command data field.
   *
   * @return a copy of the command data field, empty if absent
   */
  public byte[] getData() {
    return insData.clone();
  }


  /**
   * This function returns Ne, the maximum number of octets expected in the response data field.
   *
   * @return 0 if Le is absent, 256 for short Le '00', 65536 for extended Le '0000', Le otherwise
   */
  public int getMaxNr() {
    return insNe;
  }


  /* inherit JavaDoc */
  @Override
  public byte[] getBytes() {
    return insBytes.clone();
  }


  /* inherit JavaDoc */
  @Override
  public boolean equals(final Object obj) {
    // This compares raw octets, so short and extended encodings of the same fields are not equal.
    return obj instanceof final CommandApdu other && Arrays.equals(insBytes, other.insBytes);
  }


  /* inherit JavaDoc */
  @Override
  public int hashCode() {
    return Arrays.hashCode(insBytes);
  }


  /* inherit JavaDoc */
  @Override
  public String toString() {
    return String.format("CLA='%02x' INS='%02x' P1='%02x' P2='%02x' Nc=%d data='%s' Ne=%d", getCla(), getIns(),
        getP1(), getP2(), insData.length, Hex.toHexDigits(insData), insNe);
  }
}
