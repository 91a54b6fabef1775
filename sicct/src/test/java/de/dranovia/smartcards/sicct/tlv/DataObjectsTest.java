package de.dranovia.smartcards.sicct.tlv;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranovia.smartcards.sicct.tlv.SicctMessageToBeDisplayed.EafiCharacterSet;
import de.dranovia.smartcards.tlv.BerTlv;
import de.dranovia.smartcards.tlv.ConstructedBerTlv;
import de.dranovia.smartcards.tlv.DerOctetString;
import de.dranovia.smartcards.tlv.PrimitiveBerTlv;
import de.dranovia.smartcards.utils.AfiUtils;
import de.dranovia.smartcards.utils.Hex;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * SICCT data objects.
 */
class DataObjectsTest {

  /** Umlauts and sharp s take the octets of brackets and braces; unmapped characters become a space. */
  @Test
  void applicationLabel() {
    final var label = new ApplicationLabel("Grüße [Öl]é");
    // ü, ß and Ö become 7d, 7e and 5c, while [, ] and é, having no mapping, each become 20.
    assertArrayEquals(Hex.toByteArray("500b 47727d7e6520 205c6c20 20"), label.getEncoded());
    // Decoding maps 7d, 7e and 5c back to umlauts, so brackets and é return as spaces.
    assertEquals("Grüße  Öl  ", label.getDecoded());
  }

  /** Ranges of WaitingTime and SicctInteger; an oversized octet string clamps to 65535 and says so. */
  @Test
  void ranges() {
    // Tag '80' with one octet, so 255 is the largest value.
    assertArrayEquals(Hex.toByteArray("8001ff"), new WaitingTime(255).getEncoded());
    assertThrows(IllegalArgumentException.class, () -> new WaitingTime(256));
    assertThrows(IllegalArgumentException.class, () -> new WaitingTime(-1));
    // Tag '04' with two octets, so 65535 is the largest value.
    assertArrayEquals(Hex.toByteArray("0402ffff"), new SicctInteger(65535).getEncoded());
    assertThrows(IllegalArgumentException.class, () -> new SicctInteger(65536));
    assertThrows(IllegalArgumentException.class, () -> new SicctInteger(-1));

    // 010000 is 65536, one above the range; the value is clamped and the comment names the
    // original number.
    final var oversized = new SicctInteger(new DerOctetString(Hex.toByteArray("010000")));
    assertEquals(65535, oversized.getDecoded());
    assertTrue(oversized.getComment().contains("65536"), oversized.getComment());
    // Leading zero octets are accepted when the value fits, and then no comment is added.
    final var fitting = new SicctInteger(new DerOctetString(Hex.toByteArray("0000ffff")));
    assertEquals(65535, fitting.getDecoded());
    assertEquals("", fitting.getComment());
  }

  /** The four flags are bits 0 to 3; higher bits are dropped from the decoded value. */
  @Test
  void finalisationCondition() {
    final var condition = new FinalisationCondition(true, false, true, false);
    // The first and third flags set bits 0 and 2, giving 05.
    assertArrayEquals(Hex.toByteArray("040105"), condition.getEncoded());
    // fa is 1111 1010; keeping bits 0 to 3 leaves 0a, so bits 1 and 3 are set.
    final var parsed = new FinalisationCondition(new DerOctetString(Hex.toByteArray("fa")));
    assertEquals((byte) 0x0a, parsed.getDecoded());
    assertTrue(parsed.isSicctResetCtNeeded() && parsed.isManualAssistanceNeeded());
    // An empty value field counts as regular operating.
    assertTrue(new FinalisationCondition(new DerOctetString(new byte[0])).isRegularOperating());
  }

  /** DownloadParameter and DownloadTermination survive toTlv and back; another tag is refused. */
  @Test
  void download() {
    final var parameter = new DownloadParameter(300, 1000).toTlv();
    // Inside '73' are two '04' integers: 300 is 012c and 1000 is 03e8.
    assertArrayEquals(Hex.toByteArray("7308 0402012c 040203e8"), parameter.getEncoded());
    final var parameterBack = new DownloadParameter(parameter);
    assertEquals(300, parameterBack.getTimeout());
    assertEquals(1000, parameterBack.getMaximumLength());

    // The second and fourth flags encode as 0a, the same as the parsed fa above.
    final var termination = new DownloadTermination(new DownloadTermination(5,
        new FinalisationCondition(false, true, false, true)).toTlv());
    assertEquals(5, termination.getTimeout());
    assertEquals((byte) 0x0a, termination.getFinalisationCondition().getDecoded());

    // 'a0' is a constructed tag that neither class expects.
    final var other = (ConstructedBerTlv) BerTlv.getInstance(0xa0L, "");
    assertThrows(IllegalArgumentException.class, () -> new DownloadParameter(other));
    assertThrows(IllegalArgumentException.class, () -> new DownloadTermination(other));
  }

  /** CTM with discretionary data D7 (a later DO is ignored) and without. */
  @Test
  void cardTerminalManufacturer() {
    // Country code, manufacturer acronym, then the CTT and CTSV digits.
    final var fixed = "DEXYZ0102 03045".getBytes(StandardCharsets.US_ASCII);
    // Version fields are three characters wide, so "  1  2 10" decodes as 1.2.10.
    final var discretionary = BerTlv.getInstance(0xd7L, AfiUtils.concatenate(
        "  1  2 10AB  3  4  5MODEL-1   6  7  8  9 10 11GROUP".getBytes(StandardCharsets.US_ASCII),
        Hex.toByteArray("cafe"))).getEncoded();
    // The 8001ff after D7 is a later DO and must not appear in the map.
    final var withDd = new CardTerminalManufacturer((PrimitiveBerTlv) BerTlv.getInstance(0x46L,
        AfiUtils.concatenate(fixed, discretionary, Hex.toByteArray("8001ff"))));
    // Octets after the fixed discretionary layout, here 'cafe', are returned as quoted hex under
    // DD.VEN.
    assertEquals(Map.ofEntries(Map.entry("CountryCode", "DE"), Map.entry("ManufacturerAcronym", "XYZ"),
        Map.entry("CTT", "1.2"), Map.entry("CTSV", "3.4.5"), Map.entry("DD.VER", "1.2.10"),
        Map.entry("DD.PT", "AB"), Map.entry("DD.PTV", "3.4.5"), Map.entry("DD.MODN", "MODEL-1"),
        Map.entry("DD.FWV", "6.7.8"), Map.entry("DD.HWV", "9.10.11"), Map.entry("DD.FWG", "GROUP"),
        Map.entry("DD.VEN", "'cafe'")), withDd.getDecoded());

    // Without D7 only the four fixed entries are present.
    final var withoutDd = new CardTerminalManufacturer((PrimitiveBerTlv) BerTlv.getInstance(0x46L, fixed));
    assertEquals(Map.of("CountryCode", "DE", "ManufacturerAcronym", "XYZ", "CTT", "1.2", "CTSV", "3.4.5"),
        withoutDd.getDecoded());

    // discretionary data shorter than its fixed layout is ignored from where it ends
    final var shortDd = new CardTerminalManufacturer((PrimitiveBerTlv) BerTlv.getInstance(0x46L,
        AfiUtils.concatenate(fixed, BerTlv.getInstance(0xd7L, "  1  2 10AB".getBytes(StandardCharsets.US_ASCII))
            .getEncoded())));
    assertEquals("AB", shortDd.getDecoded().get("DD.PT"));
  }

  /** SicctMessageToBeDisplayed survives toTlv and back. */
  @Test
  void messageToBeDisplayed() {
    final var tlv = new SicctMessageToBeDisplayed(EafiCharacterSet.UTF8, "Grüße").toTlv();
    // 85 01 carries the character set; 0407 carries "Grüße" as seven UTF-8 octets, since ü and ß
    // take two each.
    assertArrayEquals(Hex.toByteArray("a00c 850120 0407 4772c3bcc39f65"), tlv.getEncoded());
    final var back = new SicctMessageToBeDisplayed((ConstructedBerTlv) BerTlv.getInstance(tlv.getEncoded()));
    assertEquals("Grüße", back.getText());
    assertEquals(EafiCharacterSet.UTF8, back.getCharacterSet());
  }
}
