package de.dranovia.smartcards.pcsc;

/**
 * An ICC (integrated circuit card, ISO/IEC 7816), i.e. a smart card. Only its name is used so far,
 * as the prefix of the loggers of card connections.
 */
public final class Icc {

  /**
   * Private, so no instance can exist; only the class itself is referenced.
   */
  private Icc() {
    // no instances yet
  }
}
