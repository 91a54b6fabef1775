package de.dranovia.smartcards.sdcom.isoiec7816objects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranovia.smartcards.utils.Hex;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Lines of the ATR explanation according to ISO/IEC 7816-3.
 */
class AnswerToResetTest {

  /** One line per element, with T=1 and T=15 interface bytes, historical bytes and TCK. */
  @Test
  void explain() {
    // TD1 and TD2 give T=1, so TA3 and TB3 take T=1 meanings; TD3 gives T=15 for TA4. The XOR of
    // 'd3' through the last historical byte '80' is 'e3', matching TCK.
    final var atr = new AnswerToReset(Hex.toByteArray("3b d3 96 00 81 b1 fe 45 1f 03 803180 e3"));
    assertEquals(List.of(
        "TS  = '3b': direct convention",
        "T0  = 'd3': 3 historical bytes, TA1 TC1 TD1 present",
        "TA1 = '96': Fi=512 (f max 5 MHz), Di=32",
        "TC1 = '00': N=0, extra guard time",
        "TD1 = '81': T=1, TD2 present",
        "TD2 = 'b1': T=1, TA3 TB3 TD3 present",
        "TA3 = 'fe': IFSC=254",
        "TB3 = '45': BWI=4, CWI=5",
        "TD3 = '1f': T=15, TA4 present",
        "TA4 = '03': clock stop indicator X=0, class indicator U='03'",
        "T1..T3 = '803180': historical bytes, category '80': COMPACT-TLV objects",
        "TCK = 'e3': check byte correct"), atr.explain());
  }

  /** A malformed ATR is reported in a line, not thrown. */
  @ParameterizedTest
  @CsvSource({
      "'', TS  missing",
      "3c, TS  = '3c': invalid",
      "3b, T0  missing",
      "3b d3 96, TC1 missing",
      "3b 03 8031, T1..T3 missing",
      "3b d3 96 00 81 b1 fe 45 1f 03 803180, TCK missing",
      "3b d3 96 00 81 b1 fe 45 1f 03 803180 e4, TCK = 'e4': check byte wrong, expected 'e3'",
      "3b 00 9000, extra octets after the ATR: '9000'",
  })
  void malformed(final String hex, final String expected) {
    // Each case fixes only the start of one line, so the rest of the text may vary.
    final var lines = new AnswerToReset(Hex.toByteArray(hex)).explain();
    assertTrue(lines.stream().anyMatch(line -> line.startsWith(expected)), lines::toString);
  }
}
