// A plain stand-in for the host agent's utilities, which cannot be had here.
package myspeedserver.rta;

public class Util {
  /**
   * The current time in milliseconds.
   */
  public static long time() {
    return System.currentTimeMillis();
  }
}
