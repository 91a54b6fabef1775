package de.dranovia.smartcards.net.tls;

import com.google.common.annotations.VisibleForTesting;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A TLS alert of exactly two octets: level followed by description, each held as an unsigned value
 * in [0, 255].
 */
public final class Alert implements Alertshake {

  public static final int SIZE = 2;

  private static final Logger LOGGER = LoggerFactory.getLogger(Alert.class);

  /**
   * Member variable, also used in [hashCode].
   *
   * @invariants Is unsigned and [0, 255].
   */
  private final int insLevel;

  /**
   * Member variable, also used in [hashCode].
   *
   * @invariants Is unsigned and [0, 255].
   */
  private final int insDescription;

  /**
   * Caches the hash code.
   *
   * @invariants Value is either [0] or correct.
   */
  private volatile int insHashCode;

  /**
   * The {@link EafiAlertDescription alert} sets alert level and alert description code.
   *
   * @param description
   *          desired alert description
   */
  public Alert(final EafiAlertDescription description) {
    // Level and description are both taken from the given alert description, so the resulting
    // alert is always consistent and check() reports nothing.
    this(new byte[] {(byte) description.getLevel().getCode(), (byte) description.getCode()});
  }

  /**
   * An {@link Alertshake} packet stores a single piece of information about an alert.
   *
   * @param body
   *          encoded alert
   */
  Alert(final byte[] body) {
    // Any body other than exactly two octets is rejected, including an empty one.
    if (SIZE != body.length) {
      throw new IllegalArgumentException("unexpected length: " + body.length);
    }
    insLevel = body[0] & 0xFF; // as an unsigned byte
    insDescription = body[1] & 0xFF; // as an unsigned byte

    // Unknown or inconsistent codes are still accepted; they are only logged as warnings.
    check().forEach(i -> LOGGER.atWarn().log(i));
  }

  /**
   * Returns human-readable findings; an empty list means the description is known and its level
   * matches the expected one.
   */
  @VisibleForTesting
  List<String> check() {
    List<String> result = new ArrayList<>();
    try {
      EafiAlertDescription alertDescription = EafiAlertDescription.getInstance(getDescription());
      EafiAlertLevel expLevel = alertDescription.getLevel();
      int expLevelCode = expLevel.getCode();
      if (expLevelCode != getLevel()) {
        result.add("strange alert_level, expected " + expLevel + ", but is " + getLevel());
      }
    } catch (NoSuchElementException e) {
      result.add("unknown alert_description: " + getDescription());
    }

    return result;
  }

  // [Alertshake] interface

  @Override
  public byte[] encode() {
    return new byte[] {(byte) insLevel, (byte) insDescription};
  }

  // [Object] interface

  @Override
  public boolean equals(@CheckForNull final Object obj) {
    if (this == obj) {
      return true;
    }

    if (null == obj) {
      return false;
    }

    if (getClass() != obj.getClass()) {
      return false;
    }

    Alert other = (Alert) obj;

    return (insDescription == other.insDescription //
        && insLevel == other.insLevel);
  }

  @Override
  public int hashCode() {
    int result = insHashCode;
    // Zero marks "not yet computed"; for level 0 and description 0 the hash is 0 and is recomputed
    // on every call, which stays correct.
    if (0 == result) { // calculate value
      result = insLevel;
      // Combines both octets without collision, e.g. level 2 and description 40 give 2 * 256 + 40
      // = 552.
      result = result * 256 + insDescription;
      insHashCode = result;
    }

    return result;
  }

  /**
   * Returns the level as short unsigned integer.
   *
   * @return level
   */
  public int getLevel() {
    return insLevel;
  }

  /**
   * Returns the description as short unsigned integer.
   *
   * @return description
   */
  public int getDescription() {
    return insDescription;
  }

  @Override
  public String toString() {
    String level;
    try {
      level = EafiAlertLevel.getInstance(getLevel()).toString();
    } catch (NoSuchElementException e) {
      level = String.format("unknown_alert_level (%d)", getLevel());
    }

    String result;
    try {
      EafiAlertDescription alertDescription = EafiAlertDescription.getInstance(getDescription());
      // When the level matches the one implied by the description, only the description is
      // printed, otherwise both are shown.
      if (getLevel() == alertDescription.getLevel().getCode()) {
        result = alertDescription.toString();
      } else {
        result = String.format("%s, %s", level, alertDescription);
      }
    } catch (NoSuchElementException e) {
      String description = String.format("unknown_alert_description (%d)", getDescription());
      result = String.format("%s, %s", level, description);
    }
    return result;
  }

}
