package de.dranovia.smartcards.net.tls;

import java.util.Arrays;
import java.util.Locale;

public enum EafiAlertLevel {
  /** Alert level warning. */
  WARNING(0x01),

  /** Alert level fatal. */
  FATAL(0x02);

  private final int insCode;

  EafiAlertLevel(final int code) {
    insCode = code;
  }

  /**
   * Returns the instance of this class with the given numeric value.
   *
   * <p>Unknown codes cause a NoSuchElementException.
   *
   * @param code Numeric value of an alert level.
   * @return The instance of this class with that code.
   */
  static EafiAlertLevel getInstance(final int code) {
    // A code that is neither 1 nor 2 throws NoSuchElementException.
    return Arrays.stream(values()).filter(i -> code == i.getCode()).findFirst().orElseThrow();
  }

  /**
   * Returns the integer value of this class.
   *
   * @return Numeric value of this class.
   */
  int getCode() {
    return insCode;
  }

  /**
   * Returns the name and the numeric value of this instance.
   *
   * @return Number and nominal value of this class.
   */
  @Override
  public String toString() {
    // Example: FATAL is printed as "fatal (2)".
    return String.format("%s (%d)", name().toLowerCase(Locale.ENGLISH), insCode);
  }
}
