package de.dranovia.smartcards.net.tls;

/**
 * Thrown to indicate that some TLS protocol related failure occurred.
 */
public final class TlsException
extends
  Exception {

  /**
   * Fixed so the serialized form stays compatible as long as the fields do not change.
   */
  private static final long serialVersionUID = 1202142472448411226L;

  /**
   * Constructs a new instance with {@code argMsg} as its detail message.
   *<p>
   * @param argMsg the detail message describing this {@code TlsException}
   */
  public TlsException(String argMsg) {
    super(argMsg);
  }

  /**
   * Constructs a new instance with {@code argMsg} as its detail message and the specified cause.
   *<p>
   * @param argMsg the detail message describing this {@code TlsException}
   * @param argCause the cause; if {@code null} this {@code TlsException} has no cause
   */
  public TlsException(String argMsg,
        Exception argCause) {
    // The cause is typed as Exception, so errors cannot be attached as causes.
    super(argMsg, argCause);
  }
}
