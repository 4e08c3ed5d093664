package com.tallarix.keys.core.model;

import com.tallarix.keys.core.RKConsts;
import com.tallarix.keys.core.RKException;

/**
 * The answer of every call: a level (1 OK, 2 no license, 4 error), a code,
 * the arguments of its message, and the exception of an error.
 */
public class RKResponse implements Comparable<RKResponse>
{

  private int level;
  private int code;
  private Object[] args;
  private RKException exception;

  /**
   * @param level 1 OK, 2 no license, 4 error.
   * @param code the code whose message is rkresponse.&lt;code&gt;.
   */
  public RKResponse(int level, int code) {
    this(level, code, null);
  }

  /**
   * @param level 1 OK, 2 no license, 4 error.
   * @param code the code whose message is rkresponse.&lt;code&gt;.
   * @param args the arguments of the message.
   */
  public RKResponse(int level, int code, Object[] args) {
    this.level = level;
    this.code = code;
    this.args = args;
  }

  /**
   * @param e the error this response reports.
   */
  public RKResponse(RKException e) {
    // Every exception response has level 4 and code 19; getMessage then returns the exception's
    // message instead of the code's.
    this(4, 19);
    exception = e;
  }

  /**
   * @return OK.
   */
  public static RKResponse getDefaultOK() {
    return new RKResponse(1, 10);
  }

  /**
   * @return no license.
   */
  public static RKResponse getDefaultNoLicense() {
    return new RKResponse(2, 14);
  }

  /**
   * @return not implemented.
   */
  public static RKResponse getNotImplemented() {
    return new RKResponse(4, 16);
  }

  /**
   * @return true when the level is OK.
   */
  public boolean booleanValue() {
    // Only level 1 is true; no license and error are both false.
    return level == 1;
  }

  /**
   * Orders by level, then code: the graver is the greater.
   */
  public int compareTo(RKResponse other) {
    // Example: any error (4) is greater than any no license (2), whatever their codes.
    if (level != other.level)
      return Integer.compare(level, other.level);
    return Integer.compare(code, other.code);
  }

  /**
   * @return the exception of an error, else null.
   */
  public RKException getException() {
    return exception;
  }

  /**
   * @return the exception's message, else the code's message.
   */
  public String getMessage() {
    if (exception != null)
      return exception.getMessage();
    // With null args, MessageFormat leaves the placeholders as {0}, {1} and so on.
    return RKConsts.getFormattedMessage("rkresponse." + code, args);
  }
}
