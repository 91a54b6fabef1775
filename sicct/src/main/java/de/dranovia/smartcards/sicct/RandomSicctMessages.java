package de.dranovia.smartcards.sicct;

import de.dranovia.smartcards.sdcom.apdu.CommandApdu;
import de.dranovia.smartcards.sdcom.apdu.ResponseApdu;
import de.dranovia.smartcards.sdcom.apdu.isoiec7816apdu.IoChallenge;
import de.dranovia.smartcards.tlv.BerTlv;
import de.dranovia.smartcards.utils.AfiRng;
import de.dranovia.smartcards.utils.AfiUtils;
import de.dranovia.smartcards.utils.Hex;

import java.util.ArrayList;
import java.util.List;

/**
 * This class provides factory methods to create "random" {@link de.dranovia.smartcards.sicct.SicctMessage}s.
 */
public final class RandomSicctMessages {

  /**
   * Pseudo-random number generator used for all random values in this class.
   */
  private static final AfiRng RNG = new AfiRng();

  private RandomSicctMessages() { }

  /**
   * This factory method generates a valid {@link de.dranovia.smartcards.sicct.SicctMessage}
   * like {@link #randomSicctMessage(boolean) randomSicctMessage(true)}.
   *
   * @return a new SICCT message
   */
  public static SicctMessage randomSicctMessage() {
    return RandomSicctMessages.randomSicctMessage(true);
  }

  /**
   * This factory method generates a {@link de.dranovia.smartcards.sicct.SicctMessage} of a randomly chosen kind.
   *
   * @param woBullshit if {@code true} generate a valid {@link de.dranovia.smartcards.sicct.SicctMessage},
   *           otherwise generate additionally some {@link de.dranovia.smartcards.sicct.SicctBullshit}
   * @return a new SICCT message; may be invalid
   */
  public static SicctMessage randomSicctMessage(final boolean woBullshit) {
    // One draw picks the kind: valid mode gives 40 % commands, 40 % responses, 20 % events;
    // otherwise 35/35/15 and 15 % invalid messages.
    final var rnd = RandomSicctMessages.RNG.nextDouble();
    final SicctMessage result;
    if (woBullshit) {
      if (rnd < 0.40) {
        result = RandomSicctMessages.randomSicctCommand(10, 10);
      } else if (rnd < 0.80) {
        result = RandomSicctMessages.randomSicctResponse(10);
      } else {
        result = RandomSicctMessages.randomSicctEvent();
      }
    } else {
      if (rnd < 0.35) {
        result = RandomSicctMessages.randomSicctCommand(10, 10);
      } else if (rnd < 0.70) {
        result = RandomSicctMessages.randomSicctResponse(10);
      } else if (rnd < 0.85) {
        result = RandomSicctMessages.randomSicctEvent();
      } else {
        result = RandomSicctMessages.randomSicctBullshit();
      }
    }
    return result;
  }

  /**
   * This factory method generates a {@link de.dranovia.smartcards.sicct.SicctBullshit} where exactly one of
   * type, address, sequence number or message body is invalid.
   *
   * @return a new SICCT message; invalid
   */
  public static SicctBullshit randomSicctBullshit() {
    final boolean isTypeValid;
    final boolean isAddressValid;
    final boolean isSeqNoValid;
    final boolean isOctetsValid;
    // Exactly one of the four fields is made invalid, so each test case fails for a single, known
    // reason.
    switch (RandomSicctMessages.RNG.nextIntClosed(0, 3)) {
      case 0:
        isTypeValid = false;
        isAddressValid = true;
        isSeqNoValid = true;
        isOctetsValid = true;
        break;
      case 1:
        isTypeValid = true;
        isAddressValid = false;
        isSeqNoValid = true;
        isOctetsValid = true;
        break;
      case 2:
        isTypeValid = true;
        isAddressValid = true;
        isSeqNoValid = false;
        isOctetsValid = true;
        break;
      default:
        isTypeValid = true;
        isAddressValid = true;
        isSeqNoValid = true;
        isOctetsValid = false;
        break;
    }

    final var listValidTypes = List.of(SicctCommand.MESSAGE_TYPE, SicctResponse.MESSAGE_TYPE,
        SicctEvent.MESSAGE_TYPE);
    final int type;
    if (isTypeValid) {
      type = listValidTypes.get(RandomSicctMessages.RNG.nextIntClosed(0, listValidTypes.size() - 1));
    } else {
      int t;
      // Redraw until the type is none of the three known types; at most 3 of 256 values are
      // rejected.
      do {
        t = RandomSicctMessages.RNG.nextIntClosed(0x00, 0xff);
      } while (listValidTypes.contains(t));
      type = t;
    }

    final int address;
    switch (type) {
      case SicctCommand.MESSAGE_TYPE:
      case SicctResponse.MESSAGE_TYPE:
        // Valid APDU addresses lie in two windows, 0x0000..0x00ff and 0x1001..0x10ff; this picks
        // the lower or upper window.
        final var isLower = RandomSicctMessages.RNG.nextBoolean();
        if (isAddressValid) {
          address = isLower ? RandomSicctMessages.RNG.nextIntClosed(SicctMessage.ADDRESS_KT,
              SicctMessage.ADDRESS_7816_SUPREMUM) :
                    RandomSicctMessages.RNG.nextIntClosed(
                        SicctMessage.ADDRESS_ICC_CONTACTLESS + SicctMessage.ADDRESS_7816_INFIMUM,
                        SicctMessage.ADDRESS_ICC_CONTACTLESS + SicctMessage.ADDRESS_7816_SUPREMUM);
        } else {
          // Invalid addresses are taken from the gaps, 0x0100..0x1000 or 0x1100..0xffff, which the
          // SicctApdu constructor rejects.
          address = isLower ? RandomSicctMessages.RNG.nextIntClosed(SicctMessage.ADDRESS_7816_SUPREMUM + 1,
              SicctMessage.ADDRESS_ICC_CONTACTLESS) :
                    RandomSicctMessages.RNG.nextIntClosed(
                        SicctMessage.ADDRESS_ICC_CONTACTLESS + SicctMessage.ADDRESS_7816_SUPREMUM + 1, 0xffff);
        }
        break;
      case SicctEvent.MESSAGE_TYPE:
        // Events accept only address 0x0000, so any value from 0x0001 upwards is invalid.
        address = isAddressValid ? SicctMessage.ADDRESS_KT :
            RandomSicctMessages.RNG.nextIntClosed(SicctMessage.ADDRESS_7816_INFIMUM, 0xffff);
        break;

      // For an unknown type every other field is arbitrary, because the type alone already makes
      // the message invalid.
      default:
        address = RandomSicctMessages.RNG.nextIntClosed(0x0000, 0xffff);
        break;
    }

    final int sequenceNumber;
    switch (type) {
      case SicctCommand.MESSAGE_TYPE:
      case SicctResponse.MESSAGE_TYPE:
        if (isSeqNoValid) {
          sequenceNumber = RandomSicctMessages.RNG.nextIntClosed(SicctMessage.SEQUENCE_NUMBER_APDU_INFIMUM,
              SicctMessage.SEQUENCE_NUMBER_APDU_SUPREMUM);
        } else {
          // An event-range sequence number (0xfd00..0xffff) is invalid for commands and responses.
          sequenceNumber = RandomSicctMessages.RNG.nextIntClosed(SicctMessage.SEQUENCE_NUMBER_EVENT_INFIMUM,
              SicctMessage.SEQUENCE_NUMBER_EVENT_SUPREMUM);
        }
        break;
      case SicctEvent.MESSAGE_TYPE:
        if (isSeqNoValid) {
          sequenceNumber = RandomSicctMessages.RNG.nextIntClosed(SicctMessage.SEQUENCE_NUMBER_EVENT_INFIMUM,
              SicctMessage.SEQUENCE_NUMBER_EVENT_SUPREMUM);
        } else {
          // An APDU-range sequence number (0x0000..0xfcff) is invalid for events.
          sequenceNumber = RandomSicctMessages.RNG.nextIntClosed(SicctMessage.SEQUENCE_NUMBER_APDU_INFIMUM,
              SicctMessage.SEQUENCE_NUMBER_APDU_SUPREMUM);
        }
        break;

      default:
        sequenceNumber = RandomSicctMessages.RNG.nextIntClosed(0x0000, 0xffff);
        break;
    }

    final byte[] bs;
    switch (type) {
      case SicctCommand.MESSAGE_TYPE:
        if (isOctetsValid) {
          bs = IoChallenge.random(0L, Long.MAX_VALUE, 10, 10).getBytes();
        } else {
          // Zero to three octets are too short to be parsed as a command APDU.
          bs = RandomSicctMessages.RNG.nextBytes(0, 3);
        }
        break;
      case SicctResponse.MESSAGE_TYPE:
        if (isOctetsValid) {
          bs = RandomSicctMessages.RNG.nextBytes(1 + 1, 10);
        } else {
          // Zero or one octet cannot hold the two-octet trailer of a response APDU, whereas the
          // valid branch draws at least two.
          bs = RandomSicctMessages.RNG.nextBytes(0, 1);
        }
        break;
      case SicctEvent.MESSAGE_TYPE:
        if (isOctetsValid) {
          // A primitive object with tag '80' is valid content for the event template.
          bs = BerTlv.getInstance(0x80L, RandomSicctMessages.RNG.nextBytes(0, 10)).getEncoded();
        } else {
          // '80' followed by length '81ff' announces 255 value octets, but at most ten follow, so
          // parsing fails.
          bs = AfiUtils.concatenate(Hex.toByteArray("80 81ff"), RandomSicctMessages.RNG.nextBytes(0, 10));
        }
        break;

      default:
        bs = RandomSicctMessages.RNG.nextBytes(0, 10);
        break;
    }

    // The RFU octet is random in every case, so it is never the field that causes invalidity.
    final var rfu = RandomSicctMessages.RNG.nextIntClosed(0, 255);
    return new SicctBullshit(type, address, sequenceNumber, rfu, bs);
  }

  /**
   * This factory-method provides a random {@link de.dranovia.smartcards.sicct.SicctCommand}
   * with a delay between {@code 0} and {@code 2047}.
   *
   * @param maxNc maximal length of the command-data field
   * @param maxNe maximal length of the expected length field
   * @return a new SICCT-command message
   */
  public static SicctCommand randomSicctCommand(final int maxNc, final int maxNe) {
    return RandomSicctMessages.randomSicctCommand(0L, 2047L, maxNc, maxNe);
  }

  /**
   * This factory-method provides a random {@link de.dranovia.smartcards.sicct.SicctCommand}.
   *
   * @param minDelay lower bound for the random delay time
   * @param maxDelay upper bound for the random delay time
   * @param maxNc maximal length of the command-data field
   * @param maxNe maximal length of the expected length field
   * @return a new SICCT-command message
   */
  public static SicctCommand randomSicctCommand(final long minDelay, final long maxDelay, final int maxNc,
      final int maxNe) {
    final var rnd = RandomSicctMessages.RNG.nextDouble();
    // About one third addresses the terminal (0); the rest addresses a contact or contactless ICC
    // at base + 1..255, which is always inside a valid window.
    final var address = (rnd < 0.33) ? SicctMessage.ADDRESS_KT :
        (RandomSicctMessages.RNG.nextBoolean() ? SicctMessage.ADDRESS_ICC_CONTACT : SicctMessage.ADDRESS_ICC_CONTACTLESS)
            + RandomSicctMessages.RNG.nextIntClosed(SicctMessage.ADDRESS_7816_INFIMUM, SicctMessage.ADDRESS_7816_SUPREMUM);
    final var sequenceNumber = RandomSicctMessages.RNG.nextIntClosed(SicctMessage.SEQUENCE_NUMBER_APDU_INFIMUM,
        SicctMessage.SEQUENCE_NUMBER_APDU_SUPREMUM);
    final var cmd = new CommandApdu(IoChallenge.random(minDelay, maxDelay, maxNc, maxNe).getBytes());
    return new SicctCommand(address, sequenceNumber, cmd);
  }

  /**
   * This factory-method provides a random {@link de.dranovia.smartcards.sicct.SicctResponse}.
   *
   * @param maxNr upper bound for the number of octets in the response-data field
   * @return a new SICCT-response message
   */
  public static SicctResponse randomSicctResponse(final int maxNr) {
    final var rnd = RandomSicctMessages.RNG.nextDouble();
    // Same address distribution as for commands, so every generated response passes the SicctApdu
    // range check.
    final var address = (rnd < 0.33) ? SicctMessage.ADDRESS_KT :
        (RandomSicctMessages.RNG.nextBoolean() ? SicctMessage.ADDRESS_ICC_CONTACT : SicctMessage.ADDRESS_ICC_CONTACTLESS)
            + RandomSicctMessages.RNG.nextIntClosed(SicctMessage.ADDRESS_7816_INFIMUM, SicctMessage.ADDRESS_7816_SUPREMUM);
    final var sequenceNumber = RandomSicctMessages.RNG.nextIntClosed(SicctMessage.SEQUENCE_NUMBER_APDU_INFIMUM,
        SicctMessage.SEQUENCE_NUMBER_APDU_SUPREMUM);
    final var data = RandomSicctMessages.RNG.nextBytes(0, maxNr);
    // The trailer covers the full 16-bit range, so any status word is possible.
    final var trailer = RandomSicctMessages.RNG.nextIntClosed(0x0000, 0xffff);
    final var rsp = new ResponseApdu(data, trailer);
    return new SicctResponse(address, sequenceNumber, rsp);
  }

  /**
   * This factory-method provides a random {@link de.dranovia.smartcards.sicct.SicctEvent}.
   *
   * @return a new SICCT-event message
   */
  public static SicctEvent randomSicctEvent() {
    final var sequenceNumber = RandomSicctMessages.RNG.nextIntClosed(SicctMessage.SEQUENCE_NUMBER_EVENT_INFIMUM,
        SicctMessage.SEQUENCE_NUMBER_EVENT_SUPREMUM);
    // One to four objects with distinct context-specific tags '80'..'8f'; duplicates are redrawn,
    // which ends because only at most 4 of 16 tags are taken.
    final var noObjects = RandomSicctMessages.RNG.nextIntClosed(1, 4);
    final var tags = new ArrayList<Integer>();
    while (tags.size() < noObjects) {
      int tag;
      do {
        tag = RandomSicctMessages.RNG.nextIntClosed(128, 143);
      } while (tags.contains(tag));
      tags.add(tag);
    }
    final var dataObjects = tags.stream().map(tag -> BerTlv.getInstance(tag, RandomSicctMessages.RNG.nextBytes(0, 5)))
        .toList();
    // The template is built only to get its value field, which is the event body the constructor
    // expects.
    return new SicctEvent(sequenceNumber, BerTlv.getInstance(0xfaL, dataObjects)
        .getValueField());
  }

  /**
   * This factory-method provides the <em>correct</em> SICCT response for the given {@link SicctCommand}.
   * <p>
   * The command APDU of the given SICCT command shall be an {@link de.dranovia.smartcards.sdcom.apdu.isoiec7816apdu
   * .IoChallenge}.
   * Otherwise, an exception will be thrown while parsing the SICCT command for the challenge.
   *
   * @param sicctCommand the SICCT command
   * @return a SICCT response
   */
  public static SicctResponse response(final SicctCommand sicctCommand) {
    // Address and sequence number are copied from the command so that the response pairs with it;
    // a command that is not an IoChallenge throws here.
    return new SicctResponse(sicctCommand.getAddress(), sicctCommand.getSequenceNumber(),
        IoChallenge.getInstance(sicctCommand.getApdu()).response());
  }
}
