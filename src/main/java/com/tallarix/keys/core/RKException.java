package com.tallarix.keys.core;

/**
 * The exception of the license-key library; more of them can travel with it.
 */
public class RKException extends Exception
{

  private static final long serialVersionUID = 1L;

  /**
   * @param message the message.
   */
  public RKException(String message) {
    super(message);
  }

  /**
   * @param message the message.
   * @param cause what went wrong beneath.
   */
  public RKException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * @param cause what went wrong beneath.
   */
  public RKException(Throwable cause) {
    super(cause);
  }

  /**
   * Keeps another exception with this one.
   * @param e the other exception.
   */
  public void appendAdditionalException(RKException e) {
    // The other exception is kept as a suppressed exception, so getSuppressed() returns it and a
    // stack trace prints it beneath this one.
    addSuppressed(e);
  }
}
