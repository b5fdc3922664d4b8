// A plain stand-in for the host agent's base class of a plug-in test, which cannot be had here.
package myspeedserver.rta;

import java.util.Hashtable;

public abstract class RTAPluginTest {
  private Hashtable options;
  private AgentTest parent;

  public RTAPluginTest(Hashtable options, AgentTest parent) {
    this.options = options;
    this.parent = parent;
  }

  /** The server's host name. */
  public String getHost() {
    return parent.host;
  }

  /** A server option, as an int. */
  public int getMssOption(String name, int defaultValue) {
    return intOption(parent.mssOptions, name, defaultValue);
  }

  /** A test option, as an int. */
  public int getTestOption(String name, int defaultValue) {
    return intOption(options, name, defaultValue);
  }

  private static int intOption(Hashtable table, String name, int defaultValue) {
    Object value = table.get(name);
    return value == null ? defaultValue : Integer.parseInt(value.toString());
  }

  /** One log line. */
  public void OUT(String line) {
    System.out.println(line);
  }

  /** The host's error code for the plug-in's own number; this stand-in keeps the number. */
  public int makeErrorCode(short numeric) {
    return numeric;
  }

  public abstract void runTest();

  public abstract void stopTest();

  public abstract int getPercentComplete();

  /** Seconds the host waits before it stops the test. */
  public abstract int getTestTimeout();

  public abstract ErrorCode getErrorCode();

  public abstract String getResults();

  public abstract String getDetailResults();
}
