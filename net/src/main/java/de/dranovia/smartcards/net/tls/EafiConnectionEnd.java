package de.dranovia.smartcards.net.tls;

import java.util.Locale;

public enum EafiConnectionEnd {
  /** Client side of a connection. */
  CLIENT,

  /** Server side of a connection. */
  SERVER;

  /**
   * Returns the name of this instance.
   *
   * @return Nominal value of this class.
   */
  @Override
  public String toString() {
    // Prints "client" or "server".
    return name().toLowerCase(Locale.ENGLISH);
  }
}
