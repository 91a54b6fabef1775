package de.dranovia.smartcards.net.tls;

import de.dranovia.smartcards.utils.Hex;

import java.nio.ByteBuffer;

/** The 32 random octets of a ClientHello or ServerHello (RFC 5246 section 7.4.1.2). */
public final class TlsRandom implements OctetString {

  /**
   * RFC 5246 fixes this length for both hellos.
   */
  private static final int LENGTH = 32;

  private final byte[] insRandom;

  /** Creates fresh random octets (all 32 random, no gmt_unix_time). */
  TlsRandom() {
    insRandom = TlsUtils.RNG.nextBytes(LENGTH);
  }

  /**
   * Reads 32 octets from {@code buffer}.
   *
   * @param buffer source, its position advances by 32
   * @throws java.nio.BufferUnderflowException if fewer than 32 octets remain
   */
  TlsRandom(final ByteBuffer buffer) {
    insRandom = new byte[LENGTH];
    // Reads exactly 32 octets. If fewer remain, get throws and the buffer position does not move.
    buffer.get(insRandom);
  }

  /**
   * Returns the random octets.
   *
   * @return a copy of the 32 octets as on the wire.
   */
  byte[] getRandom() {
    // A copy, so callers cannot alter the octets that go into signatures and key derivation.
    return insRandom.clone();
  }

  @Override
  public int length() {
    return LENGTH;
  }

  @Override
  public void toOctet(final ByteBuffer buffer) {
    // Writes exactly length() octets, which the caller must have room for.
    buffer.put(insRandom);
  }

  @Override
  public String toString() {
    return Hex.toHexDigits(insRandom);
  }
}
