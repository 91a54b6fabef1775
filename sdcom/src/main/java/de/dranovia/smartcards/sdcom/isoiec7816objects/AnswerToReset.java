package de.dranovia.smartcards.sdcom.isoiec7816objects;

import de.dranovia.smartcards.utils.Hex;

import java.util.ArrayList;
import java.util.List;

/**
 * This class explains an Answer-to-Reset (ATR) according to ISO/IEC 7816-3.
 */
public final class AnswerToReset {

  /**
   * Clock rate conversion integer Fi for the four bits FI, 0 for RFU.
   */
  private static final int[] FI = {372, 372, 558, 744, 1116, 1488, 1860, 0, 0, 512, 768, 1024, 1536, 2048, 0, 0};

  /**
   * Maximum clock frequency in MHz for the four bits FI, empty for RFU.
   */
  private static final String[] F_MAX = {"4", "5", "6", "8", "12", "16", "20", "", "", "5", "7.5", "10", "15",
      "20", "", ""};

  /**
   * Baud rate adjustment integer Di for the four bits DI, 0 for RFU.
   */
  private static final int[] DI = {0, 1, 2, 4, 8, 16, 32, 64, 12, 20, 0, 0, 0, 0, 0, 0};

  /**
   * This attribute stores the octets of the ATR.
   */
  private final byte[] insAtr;


  /**
   * This constructor stores an ATR; it accepts any octets.
   *
   * @param atr the octets of the ATR
   */
  public AnswerToReset(final byte[] atr) {
    // Any octets are kept, including malformed ones, because explain reports defects as lines
    // instead of throwing.
    insAtr = atr.clone();
  }


  /**
   * This function explains the ATR, one line per element: TS, T0, TAi, TBi, TCi, TDi, historical bytes and
   * TCK. A malformed ATR is reported in the lines, nothing is thrown.
   *
   * @return the lines of the explanation, none with a line break
   */
  public List<String> explain() {
    final var atr = insAtr;
    final var result = new ArrayList<String>();
    // Each missing element ends the explanation at once, since the following octets could not be
    // assigned to elements.
    if (0 == atr.length) {
      result.add("TS  missing: the ATR is empty");
      return result;
    }
    final var ts = atr[0] & 0xff;
    result.add(line("TS", ts, switch (ts) {
      case 0x3b -> "direct convention";
      case 0x3f -> "inverse convention";
      default -> "invalid, neither '3b' nor '3f'";
    }));
    if (1 == atr.length) {
      result.add("T0  missing: the ATR ends early");
      return result;
    }
    final var t0 = atr[1] & 0xff;
    final var noHistoricalBytes = t0 & 0xf;
    // The high nibble of T0 announces the bytes of group 1, the low nibble the number of
    // historical bytes.
    result.add(line("T0", t0, noHistoricalBytes + " historical bytes, " + presence(t0 >> 4, 1)));

    var offset = 2;
    var indicator = t0 >> 4;
    var protocol = -1; // T of the latest TDi, none before TD1
    var isTckPresent = false;
    // Groups are read while the latest indicator is non-zero; a group that continues must contain
    // TDi, which consumes an octet, so a truncated ATR always ends via the length check.
    for (var i = 1; 0 != indicator; i++) {
      final var current = indicator;
      indicator = 0;
      // Bits 0 to 3 give TA, TB, TC, TD, which is also their order in the ATR.
      for (var bit = 0; bit < 4; bit++) {
        if (0 == (current & (1 << bit))) {
          continue;
        }
        final var name = "T" + "ABCD".charAt(bit) + i;
        if (offset >= atr.length) {
          result.add(name + " missing: the ATR ends early");
          return result;
        }
        final var value = atr[offset++] & 0xff;
        // From group three on, protocol still holds T of TD(i-1), because TDi is the last byte of
        // its group.
        result.add(line(name, value, interfaceByte(bit, i, protocol, value)));
        if (3 == bit) {
          // The high nibble of TDi announces group i + 1.
          indicator = value >> 4;
          protocol = value & 0xf;
          // TCK is absent if only T=0 is indicated.
          isTckPresent |= 0 != protocol;
        }
      }
    }

    // Historical bytes follow all interface bytes; a shortfall is reported with the number
    // actually present.
    if (offset + noHistoricalBytes > atr.length) {
      result.add(String.format("T1..T%d missing: %d historical bytes announced, %d present", noHistoricalBytes,
          noHistoricalBytes, atr.length - offset));
      return result;
    }
    if (noHistoricalBytes > 0) {
      // The category is the first historical byte, which exists because the count is positive.
      result.add(String.format("T1..T%d = '%s': historical bytes, %s", noHistoricalBytes,
          Hex.toHexDigits(atr, offset, noHistoricalBytes), category(atr[offset] & 0xff)));
      offset += noHistoricalBytes;
    }

    if (isTckPresent) {
      if (offset >= atr.length) {
        result.add("TCK missing: the ATR ends early");
        return result;
      }
      var check = 0;
      // XOR from T0 through TCK inclusive, TS excluded; a correct TCK makes the result zero.
      for (var index = 1; index <= offset; index++) {
        check ^= atr[index] & 0xff;
      }
      final var tck = atr[offset] & 0xff;
      // The XOR without TCK equals check ^ tck, which is the value TCK should have had.
      result.add(line("TCK", tck, (0 == check) ? "check byte correct" :
          String.format("check byte wrong, expected '%02x'", check ^ tck)));
      offset++;
    }
    // Octets beyond the last expected element are listed, not ignored.
    if (offset < atr.length) {
      result.add(String.format("extra octets after the ATR: '%s'", Hex.toHexDigits(atr, offset,
          atr.length - offset)));
    }
    return result;
  }


  /**
   * This function formats one line of the explanation.
   */
  private static String line(final String name, final int value, final String meaning) {
    // The name is padded to four columns so the values align, e.g. "TS  = '3b'".
    return String.format("%-4s= '%02x': %s", name, value, meaning);
  }


  /**
   * This function names the interface bytes of group {@code i} that the indicator announces.
   */
  private static String presence(final int indicator, final int i) {
    final var result = new StringBuilder();
    for (var bit = 0; bit < 4; bit++) {
      if (0 != (indicator & (1 << bit))) {
        result.append(result.isEmpty() ? "" : " ").append('T').append("ABCD".charAt(bit)).append(i);
      }
    }
    return result.isEmpty() ? "no further interface bytes" : result.append(" present").toString();
  }


  /**
   * This function explains interface byte TAi ({@code bit} 0), TBi (1), TCi (2) or TDi (3).
   */
  private static String interfaceByte(final int bit, final int i, final int protocol, final int value) {
    // The FI, F_MAX and DI tables have sixteen entries each, so any nibble indexes them.
    final var high = value >> 4;
    final var low = value & 0xf;
    // TDi reads the same in every group: its protocol and the bytes it announces for the next
    // group.
    if (3 == bit) {
      return String.format("T=%d, %s", low, presence(high, i + 1));
    }
    final String result;
    if (1 == i) {
      result = switch (bit) {
        case 0 -> String.format("Fi=%s (f max %s MHz), Di=%s", (0 == FI[high]) ? "RFU" : FI[high],
            F_MAX[high].isEmpty() ? "RFU" : F_MAX[high], (0 == DI[low]) ? "RFU" : DI[low]);
        case 1 -> "deprecated (VPP)";
        // Only TC1 reaches this branch, because bit 3 has already returned above.
        default -> String.format("N=%d, extra guard time", value);
      };
    } else if (2 == i) {
      result = switch (bit) {
        case 0 -> String.format("specific mode T=%d, change %s, %s", low,
            (0 == (value & 0x80)) ? "possible" : "impossible",
            (0 == (value & 0x10)) ? "Fi and Di from TA1" : "implicit Fi and Di");
        case 1 -> "deprecated (VPP)";
        default -> String.format("WI=%d, waiting time integer for T=0", value);
      };
    } else if (1 == protocol) {
      result = switch (bit) {
        case 0 -> String.format("IFSC=%d", value);
        case 1 -> String.format("BWI=%d, CWI=%d", high, low);
        default -> (0 == (value & 1)) ? "error detection code LRC" : "error detection code CRC";
      };
    } else if (15 == protocol) {
      result = switch (bit) {
        // X is the top two bits, U the low six bits.
        case 0 -> String.format("clock stop indicator X=%d, class indicator U='%02x'", value >> 6, value & 0x3f);
        case 1 -> "standard or proprietary use of contact C6 (SPU)";
        default -> "RFU";
      };
    } else {
      result = "specific to T=" + protocol;
    }
    return result;
  }


  /**
   * This function explains the category indicator, the first historical byte.
   */
  private static String category(final int indicator) {
    return switch (indicator) {
      case 0x00 -> "category '00': COMPACT-TLV objects, status indicator at the end";
      case 0x10 -> "category '10': DIR data reference";
      case 0x80 -> "category '80': COMPACT-TLV objects";
      // '81' to '8f' are RFU; every other value not matched above counts as proprietary.
      default -> String.format("category '%02x': %s", indicator,
          (0x80 < indicator && indicator < 0x90) ? "RFU" : "proprietary");
    };
  }
}
