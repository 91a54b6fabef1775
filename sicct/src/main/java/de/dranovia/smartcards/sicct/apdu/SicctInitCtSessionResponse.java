package de.dranovia.smartcards.sicct.apdu;

import de.dranovia.smartcards.sdcom.apdu.ResponseApdu;
import de.dranovia.smartcards.tlv.BerTlv;
import de.dranovia.smartcards.tlv.ConstructedBerTlv;

import java.nio.charset.StandardCharsets;
import java.util.NoSuchElementException;

/**
 * This class provides the response to SICCT INIT CT SESSION. Its data field holds the constructed DO '69' with
 * three PrintableString DOs '13': user name, password and session id.
 */
public final class SicctInitCtSessionResponse extends ResponseApdu {

  /**
   * Tag of the DO holding the session data.
   */
  private static final long TAG_SESSION = 0x69L;

  /**
   * Tag of a PrintableString DO.
   */
  private static final long TAG_PRINTABLE_STRING = 0x13L;


  /**
   * This constructor takes the octets of the given response; the data field is read only by
   * {@link #getSessionId()}.
   *
   * @param rsp the response to SICCT INIT CT SESSION
   */
  public SicctInitCtSessionResponse(final ResponseApdu rsp) {
    // The whole response is copied, trailer included, so getData() and the status word stay
    // available.
    super(rsp.getBytes());
  }


  /**
   * This function returns the session id, the third PrintableString '13' in DO '69' of the data field.
   *
   * @return the session id
   * @throws NoSuchElementException if the data field holds no such DO or is malformed
   */
  public String getSessionId() {
    final BerTlv tlv;
    try {
      // Only the first DO of the data field is decoded. Decoding errors become
      // NoSuchElementException, so callers handle a single exception type.
      tlv = BerTlv.getInstance(getData());
    } catch (final IllegalArgumentException e) {
      throw new NoSuchElementException("malformed response data", e);
    }
    // A primitive DO, or a constructed one with a tag other than '69', is rejected.
    if (!(tlv instanceof final ConstructedBerTlv session) || TAG_SESSION != tlv.getTag()) {
      throw new NoSuchElementException("no DO '69'");
    }
    // Only '13' objects are counted, in order, and others are skipped. For example, with 13 user,
    // 04 x, 13 pw, 13 id the session id is "id".
    final var strings = session.getTemplate().stream().filter(i -> TAG_PRINTABLE_STRING == i.getTag()).toList();
    if (strings.size() < 3) {
      throw new NoSuchElementException("no session id in DO '69'");
    }
    // Any '13' objects after the third are ignored.
    return new String(strings.get(2).getValueField(), StandardCharsets.US_ASCII);
  }
}
