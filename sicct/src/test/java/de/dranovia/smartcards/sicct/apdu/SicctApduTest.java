package de.dranovia.smartcards.sicct.apdu;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.dranovia.smartcards.sdcom.apdu.ResponseApdu;
import de.dranovia.smartcards.utils.Hex;

import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * INIT CT SESSION and CLOSE CT SESSION.
 */
class SicctApduTest {

  /** The octets of the two commands. */
  @Test
  void octets() {
    // Case 3 with Le 00 and no data field.
    assertArrayEquals(Hex.toByteArray("80280000 00"), new SicctInitCtSession().getBytes());
    // Lc 08 covers DO '69' holding one PrintableString '13' of four octets, "4711" in ASCII.
    assertArrayEquals(Hex.toByteArray("80290000 08 6906 1304 34373131"), new SicctCloseCtSession("4711").getBytes());
    // An empty session id gives a case 1 command with neither Lc nor data.
    assertArrayEquals(Hex.toByteArray("80290000"), new SicctCloseCtSession("").getBytes());
  }

  /** The session id is the third PrintableString in DO '69'. */
  @Test
  void sessionId() {
    // DO '69' of 17 octets holds three PrintableStrings; only the third becomes the session id.
    final var rsp = new SicctInitCtSession().specificResponse(
        new ResponseApdu("6911 130475736572 1303707764 130434373131 9000"));
    assertEquals("4711", ((SicctInitCtSessionResponse) rsp).getSessionId());
  }

  /** Without a complete DO '69' there is no session id. */
  @ParameterizedTest
  @ValueSource(strings = {"9000", "6a82", "040100 9000", "6905 130475736572 9000", "690513 9000"})
  void noSessionId(final String hex) {
    final var rsp = (SicctInitCtSessionResponse) new SicctInitCtSession().specificResponse(new ResponseApdu(hex));
    assertThrows(NoSuchElementException.class, rsp::getSessionId);
  }
}
