// A plain stand-in for the host agent's error code, which cannot be had here.
package myspeedserver.rta;

public class ErrorCode {
  public final int code;
  public final String message;
  /** Debug text the plug-in may add. */
  public String detail;

  public ErrorCode(int code, String message) {
    this.code = code;
    this.message = message;
  }
}
