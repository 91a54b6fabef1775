package de.dranovia.smartcards.net.tls;

import de.dranovia.smartcards.utils.AfiUtils;
import de.dranovia.smartcards.utils.Hex;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements {@code SessionId}.
 */
public final class SessionId implements OctetString {

  /** maximum number of octet in a SessionID */
  public static final int MAX_SIZE = 32;
  
  private static final Logger LOGGER = LoggerFactory.getLogger(SessionId.class);

  // from [RFC5246]:
//  opaque SessionID<0..32>;
  
  /** Empty {@code SessionId}; a singleton */
  public static final SessionId EMPTY_SESSION_ID = new SessionId();

  /** Caching the hash code; similar to the pattern implemented in java.lang.String */
  private volatile int insHashCode;
  private final byte[] insSessionId;

  /** Creates an empty {@code SessionId}. */
  private SessionId() {
    // All empty IDs share one empty array, so the clone is skipped when the array is empty.
    insSessionId = AfiUtils.EMPTY_OS;
  }

  /**
   * Creates a {@code SessionId} with an Octet sequence.
   *<p>
   * @param sessionId session ID
   * @throws IllegalArgumentException if {@code sessionId.length > SessionID.MAX_SIZE}
   */
  public SessionId(byte[] sessionId) {
    if (sessionId.length > MAX_SIZE) {
      throw new IllegalArgumentException("too many octet");
    }

    insSessionId = 0 == sessionId.length
      ? AfiUtils.EMPTY_OS
      : sessionId.clone();
  }

  /**
   * Construct session id from octet sequence of encoded {@code SessionId}.
   *<p>
   * If the session ID is longer than {@link #MAX_SIZE} it is accepted anyway and a {@code WARN} is logged.
   *<p>
   * @param buffer ByteBuffer [
   *   length  : 1 octet,
   *   SessionID: 0..255 octet ]
   */
  SessionId(ByteBuffer buffer) {

    final byte[] sessionId = OctetString.getVector1(buffer);
    // Received IDs of up to 255 octets are kept, since only the 1-octet length limits them; over
    // 32 octets produces a warning, not an error.
    if (0 == sessionId.length) {
      insSessionId = AfiUtils.EMPTY_OS;
    }
    else {
      // The vector array returned by the read is stored without a copy.
      insSessionId = sessionId;

      if (sessionId.length > MAX_SIZE) {
        LOGGER.atWarn().log("received SessionID with {} octet", sessionId.length);
      }
    }
  }

  /**
   * Indicates whether some other object is "equal to" this one.
   * <p>
   * Two {@code SessionId} objects are equal if their octet sequences are equal.
   *
   * @param obj Object
   * @return true if {@code obj} is a {@code SessionId} with the same octet sequence
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(@CheckForNull Object obj) {
    if (this == obj) {
      return true;
    }
    if (null == obj) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    
    final SessionId other = (SessionId) obj;

    // Compares content only; any two empty IDs are equal, whichever object holds them.
    return Arrays.equals(insSessionId, other.insSessionId);
  }

  /**
   * Returns a hash code value for this {@code SessionId} object.
   * <p>
   * The hash code is cached as in the String class.
   *
   * @return a hash code value for this object
   * @see #equals(Object)
   */
  @Override
  public int hashCode() {
    int result = insHashCode; // reading operation
    if (0 == result) {
      result = Arrays.hashCode(insSessionId);
      insHashCode = result;
    }

    return result;
  }

  /**
   * Returns the length of the encoding of an Octet sequence ({@link #insSessionId}).
   * <p>
   * @return {@link #insSessionId}.length + 1
   */
  @Override
  public int length() {
    // The 1 counts the length octet, so the empty ID has length 1.
    return 1 + insSessionId.length;
  }

  /**
   * Writes the encoding of {@link #insSessionId}, including a 1 Octet length header, to the specified
   * {@code ByteBuffer}.
   * <p>
   * @param buffer ByteBuffer; the calling context has to ensure that the buffer has sufficient space
   */
  @Override
  public void toOctet(ByteBuffer buffer) {
    OctetString.putVector1(buffer, insSessionId);
  }

  /**
   * Returns a clone of {@link #insSessionId}.
   *<p>
   * @return {@link #insSessionId}
   */
  public byte[] getSessionId() {
    // The array is copied so that callers cannot change the stored ID.
    return 0 == insSessionId.length
      ? AfiUtils.EMPTY_OS
      : insSessionId.clone();
  }

  /**
   * Returns a human readable representation with length and hex digits.
   * <p>
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    return String
      .format("length = %s: '%s'", insSessionId.length, Hex.toHexDigits(insSessionId));
  }
}
