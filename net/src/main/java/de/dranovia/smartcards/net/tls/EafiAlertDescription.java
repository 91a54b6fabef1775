package de.dranovia.smartcards.net.tls;

import java.util.Arrays;
import java.util.Locale;

/** Alert descriptions of RFC 5246 section 7.2, each with the level it is sent at. */
public enum EafiAlertDescription {
  /** close_notify, sent at level warning. */
  CLOSE_NOTIFY(0, EafiAlertLevel.WARNING),
  /** unexpected_message. */
  UNEXPECTED_MESSAGE(10, EafiAlertLevel.FATAL),
  /** bad_record_mac. */
  BAD_RECORD_MAC(20, EafiAlertLevel.FATAL),
  /** decryption_failed_RESERVED. */
  DECRYPTION_FAILED_RESERVED(21, EafiAlertLevel.FATAL),
  /** record_overflow. */
  RECORD_OVERFLOW(22, EafiAlertLevel.FATAL),
  /** decompression_failure. */
  DECOMPRESSION_FAILURE(30, EafiAlertLevel.FATAL),
  /** handshake_failure. */
  HANDSHAKE_FAILURE(40, EafiAlertLevel.FATAL),
  /** no_certificate_RESERVED. */
  NO_CERTIFICATE_RESERVED(41, EafiAlertLevel.FATAL),
  /** bad_certificate. */
  BAD_CERTIFICATE(42, EafiAlertLevel.FATAL),
  /** unsupported_certificate. */
  UNSUPPORTED_CERTIFICATE(43, EafiAlertLevel.FATAL),
  /** certificate_revoked. */
  CERTIFICATE_REVOKED(44, EafiAlertLevel.FATAL),
  /** certificate_expired. */
  CERTIFICATE_EXPIRED(45, EafiAlertLevel.FATAL),
  /** certificate_unknown. */
  CERTIFICATE_UNKNOWN(46, EafiAlertLevel.FATAL),
  /** illegal_parameter. */
  ILLEGAL_PARAMETER(47, EafiAlertLevel.FATAL),
  /** unknown_ca. */
  UNKNOWN_CA(48, EafiAlertLevel.FATAL),
  /** access_denied. */
  ACCESS_DENIED(49, EafiAlertLevel.FATAL),
  /** decode_error. */
  DECODE_ERROR(50, EafiAlertLevel.FATAL),
  /** decrypt_error. */
  DECRYPT_ERROR(51, EafiAlertLevel.FATAL),
  /** export_restriction_RESERVED. */
  EXPORT_RESTRICTION_RESERVED(60, EafiAlertLevel.FATAL),
  /** protocol_version. */
  PROTOCOL_VERSION(70, EafiAlertLevel.FATAL),
  /** insufficient_security. */
  INSUFFICIENT_SECURITY(71, EafiAlertLevel.FATAL),
  /** internal_error. */
  INTERNAL_ERROR(80, EafiAlertLevel.FATAL),
  /** user_canceled. */
  USER_CANCELED(90, EafiAlertLevel.WARNING),
  /** no_renegotiation. */
  NO_RENEGOTIATION(100, EafiAlertLevel.WARNING),
  /** unsupported_extension. */
  UNSUPPORTED_EXTENSION(110, EafiAlertLevel.FATAL);

  /**
   * The numeric value of the description. getInstance returns the first constant with a matching
   * code, so codes must stay distinct.
   */
  private final int insCode;

  /**
   * Fixed per constant. Only close_notify, user_canceled and no_renegotiation are warnings, and
   * all others are fatal.
   */
  private final EafiAlertLevel insLevel;

  EafiAlertDescription(final int code, final EafiAlertLevel level) {
    insCode = code;
    insLevel = level;
  }

  /**
   * Returns the alert description with the given code.
   *
   * @param code numeric value of an alert description
   * @return the alert description with that code
   * @throws java.util.NoSuchElementException if the code is unknown
   */
  static EafiAlertDescription getInstance(final int code) {
    // An unknown code, for example 5 or 255, makes orElseThrow throw NoSuchElementException
    // instead of returning null.
    return Arrays.stream(values()).filter(i -> code == i.getCode()).findFirst().orElseThrow();
  }

  /**
   * Returns the numeric value.
   *
   * @return code of this alert description.
   */
  int getCode() {
    return insCode;
  }

  /**
   * Returns the level this alert is sent at.
   *
   * @return level of this alert description.
   */
  EafiAlertLevel getLevel() {
    return insLevel;
  }

  /**
   * Returns the name and the numeric value, e.g. "close_notify (0)".
   *
   * @return name and code of this alert description.
   */
  @Override
  public String toString() {
    // Example: USER_CANCELED is printed as "user_canceled (90)". Locale.ENGLISH keeps the
    // lower-casing independent of the default locale.
    return String.format("%s (%d)", name().toLowerCase(Locale.ENGLISH), insCode);
  }
}
