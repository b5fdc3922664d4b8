// A plain stand-in for the host agent's test, under which a plug-in runs; the host cannot be had
// here. Its main does the host's part for one video test:
//   java -cp target/classes myspeedserver.rta.AgentTest HOST [PORT [name=value ...]]
package myspeedserver.rta;

import java.util.Hashtable;

import weltavia.video.VideoTest;

public class AgentTest {
  String host;
  Hashtable mssOptions;

  /**
   * host is the server's host name, mssOptions the options the server gave.
   */
  public AgentTest(String host, Hashtable mssOptions) {
    this.host = host;
    this.mssOptions = mssOptions;
  }

  public static void main(String[] args) throws InterruptedException {
    Hashtable mssOptions = new Hashtable();
    if(args.length > 1)
      mssOptions.put("video.port", args[1]);
    Hashtable options = new Hashtable();
    for(int i=2; i<args.length; i++) {
      String[] pair = args[i].split("=", 2);
      options.put(pair[0], pair[1]);
    }
    RTAPluginTest test = new VideoTest(options, new AgentTest(args[0], mssOptions));
    Thread run = new Thread(test::runTest);
    run.start();
    long end = Util.time() + 1000L * test.getTestTimeout();
    while(run.isAlive() && Util.time() < end) {
      System.out.println("Progress: " + test.getPercentComplete() + "%");
      run.join(1000);
    }
    test.stopTest();
    run.join();
    ErrorCode error = test.getErrorCode();
    if(error != null) {
      System.out.println("Error " + error.code + ": " + error.message);
      if(error.detail != null)
        System.out.println("Detail: " + error.detail);
    }
    else {
      System.out.println(test.getResults());
      System.out.println(test.getDetailResults());
    }
  }
}
