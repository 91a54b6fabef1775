package de.dranovia.smartcards.sdcom.apdu.isoiec7816apdu;

import de.dranovia.smartcards.sdcom.apdu.CommandApdu;
import de.dranovia.smartcards.sdcom.apdu.ResponseApdu;
import de.dranovia.smartcards.utils.AfiRng;
import de.dranovia.smartcards.utils.AfiUtils;
import de.dranovia.smartcards.utils.EafiHashAlgorithm;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * This class provides IoChallenge, this project's own test command, whose correct response follows from the
 * command alone.
 * <p>
 * Encoding: CLA 'd0' (a proprietary class that SICCT does not use), INS '5c' (no ISO/IEC 7816-4 command uses
 * it), P1 = number k of delay octets (0 to 8), P2 = '00'; the data field holds the delay (k octets, unsigned
 * big-endian, none for delay zero) followed by the challenge; Le gives Ne.
 * <p>
 * The correct response holds Ne octets, the start of SHA-256(challenge || '00000000') || SHA-256(challenge ||
 * '00000001') || ..., and trailer '9000'. The delay is only carried; nothing here waits for it.
 */
public final class IoChallenge extends CommandApdu {

  /**
   * Class byte of an IoChallenge.
   */
  private static final int CLA = 0xd0;

  /**
   * Instruction byte of an IoChallenge.
   */
  private static final int INS = 0x5c;

  /**
   * Random number generator for {@link #random(long, long, int, int)}.
   */
  private static final AfiRng RNG = new AfiRng();


  /**
   * This constructor parses an IoChallenge.
   *
   * @param apdu the octets of the command
   * @throws IllegalArgumentException if {@code apdu} is not an IoChallenge
   */
  private IoChallenge(final byte[] apdu) {
    super(apdu);
    // P1 above eight cannot hold a long, and P1 above Nc would put delay octets outside the data
    // field; either makes the command foreign.
    if (CLA != getCla() || INS != getIns() || 0 != getP2() || getP1() > Long.BYTES || getP1() > getData().length) {
      throw new IllegalArgumentException("not an IoChallenge: " + this);
    }
  }


  /**
   * This factory method creates a random IoChallenge.
   *
   * @param minDelay lower bound of the delay, non-negative
   * @param maxDelay upper bound of the delay, may be {@link Long#MAX_VALUE}
   * @param maxNc upper bound of Nc, the length of the command data field, delay octets included
   * @param maxNe upper bound of Ne
   * @return a new IoChallenge
   * @throws IllegalArgumentException if a bound is negative, {@code maxDelay < minDelay}, or the delay drawn
   *           needs more than {@code maxNc} octets
   */
  public static IoChallenge random(final long minDelay, final long maxDelay, final int maxNc, final int maxNe) {
    if (minDelay < 0 || maxDelay < minDelay || maxNc < 0 || maxNe < 0) {
      throw new IllegalArgumentException("invalid bounds");
    }
    // The bound of nextLong is exclusive; shifting by one keeps maxDelay = Long.MAX_VALUE in range.
    final var delay = RNG.nextLong(minDelay - 1, maxDelay) + 1;
    // Minimal big-endian length of the delay: 0 needs no octet, 2047 needs two, 1 << 40 needs six.
    final var noDelayOctets = (Long.SIZE - Long.numberOfLeadingZeros(delay) + 7) / 8;
    // The delay octets are part of the data field, so they count against maxNc.
    if (noDelayOctets > maxNc) {
      throw new IllegalArgumentException("delay needs more than maxNc octets: " + delay);
    }
    // Keeps the trailing noDelayOctets of the eight-octet big-endian encoding, i.e. drops the
    // leading zero octets.
    final var delayOctets = Arrays.copyOfRange(ByteBuffer.allocate(Long.BYTES).putLong(delay).array(),
        Long.BYTES - noDelayOctets, Long.BYTES);
    // Nc is capped at 65535, the largest extended Lc, and the delay octets are subtracted so the
    // whole data field stays within both bounds; the check above keeps this bound non-negative.
    final var challenge = RNG.nextBytes(0, Math.min(maxNc, 0xffff) - noDelayOctets);
    // Ne is capped at 65536, the largest value Le can express.
    final var ne = RNG.nextIntClosed(0, Math.min(maxNe, 0x10000));
    return new IoChallenge(new CommandApdu(CLA, INS, noDelayOctets, 0, AfiUtils.concatenate(delayOctets, challenge),
        ne).getBytes());
  }


  /**
   * This factory method rebuilds an IoChallenge from a command APDU.
   *
   * @param command a command APDU
   * @return the IoChallenge with the octets of {@code command}
   * @throws IllegalArgumentException if {@code command} is not an IoChallenge
   */
  public static IoChallenge getInstance(final CommandApdu command) {
    return new IoChallenge(command.getBytes());
  }


  /**
   * This function returns the correct response to this command, see {@link IoChallenge}.
   *
   * @return a response with Ne data octets and trailer '9000'
   */
  public ResponseApdu response() {
    final var data = getData();
    // The first P1 octets are the delay; the constructor guarantees P1 does not exceed the data
    // length, so the challenge may be empty but the range is valid.
    final var challenge = Arrays.copyOfRange(data, getP1(), data.length);
    final var result = new byte[getMaxNr()];
    // Each step adds one 32-octet SHA-256 block; Ne = 40 takes the whole first block and the first
    // 8 octets of the second. With Ne zero the loop does not run and only '9000' remains.
    for (var offset = 0; offset < result.length; offset += 32) {
      // The counter is the block index as four big-endian octets, e.g. '00000001' for the second
      // block.
      final var counter = ByteBuffer.allocate(Integer.BYTES).putInt(offset / 32).array();
      final var block = EafiHashAlgorithm.SHA_256.digest(AfiUtils.concatenate(challenge, counter));
      System.arraycopy(block, 0, result, offset, Math.min(block.length, result.length - offset));
    }
    return new ResponseApdu(result, 0x9000);
  }
}
