/*
 * Runs VideoTest end to end the way the host drives it: create builds the test from a server port
 * and options, runTest or runLogged executes it, and the assertions read its state, error code,
 * results and detail results. Two kinds of server answer it: the VideoServer started once for the
 * whole class, and a scripted server per test whose Script picks each RTSP reply while recording
 * the methods it sees. The field test is shared by create, runLogged and the scripts, so a script
 * running on the server's thread can call stopTest or poll progress on the test that is currently
 * running.
 */
package weltavia.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import myspeedserver.rta.AgentTest;
import myspeedserver.rta.ErrorCode;
import videoserver.VideoServer;

/**
 * VideoTest as the host runs it, against the video service's stand-in or a scripted server.
 */
public class VideoTestTest {
  /**
   * A 200 reply with session 7 and a body "m=video 0" that announces video on channel 0;
   * Content-Length 9 is exactly that body's length, so nothing past it is read as part of the
   * reply.
   */
  private static final String OK = "RTSP/1.0 200 OK\r\nSession: 7\r\nContent-Length: 9\r\n\r\nm=video 0";
  /**
   * Port of the VideoServer that startStandIn starts, shared by every test method.
   */
  private static int standIn;
  private VideoTest test;
  /**
   * The scripted server's thread appends here while the test thread reads it after runTest, so a
   * synchronized list is used.
   */
  private List<String> methods = new Vector<String>();

  /** The scripted server's answer to one request; false closes the connection unanswered. */
  private interface Script {
    /**
     * Returning false breaks the serving loop, and the try-with-resources then closes both the
     * connection and the server socket.
     */
    boolean answer(String method, DataOutputStream out) throws Exception;
  }

  @BeforeClass
  public static void startStandIn() throws IOException {
    // Port 0 takes any free port; the daemon thread keeps accepting for the whole run without
    // keeping the JVM alive at the end.
    VideoServer server = new VideoServer(0);
    standIn = server.getPort();
    Thread thread = new Thread(server);
    thread.setDaemon(true);
    thread.start();
  }

  /** A test as the host creates it: the server gives port (none when -1), options name=value. */
  private VideoTest create(int port, String... options) {
    // With port -1, video.port is left out, which connectionErrors expects to give error 5.
    Hashtable mssOptions = new Hashtable();
    if(port != -1)
      mssOptions.put("video.port", "" + port);
    Hashtable table = new Hashtable();
    // Each option is split at every '='; only the text between the first and a second '=' is kept
    // as the value.
    for(String option : options)
      table.put(option.split("=")[0], option.split("=")[1]);
    test = new VideoTest(table, new AgentTest("localhost", mssOptions));
    return test;
  }

  /** Serves one connection, recording each request's method in methods; returns its port. */
  private int scripted(Script script) throws IOException {
    ServerSocket server = new ServerSocket(0);
    Thread thread = new Thread(() -> {
      // Only one connection is accepted; both sockets close when it ends.
      try(server; Socket socket = server.accept()) {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        // A request is its first line followed by header lines up to the blank one; the test's
        // requests carry no body, so nothing else is skipped.
        for(String request = in.readLine(); request != null; request = in.readLine()) {
          while(!in.readLine().isEmpty());
          String method = request.split(" ")[0];
          methods.add(method);
          if(!script.answer(method, out))
            break;
        }
      }
      catch(Exception x) {
        x.printStackTrace();
      }
    });
    thread.setDaemon(true);
    thread.start();
    // The socket is bound and listening before accept runs, so a client that connects first waits
    // in the backlog.
    return server.getLocalPort();
  }

  /** Runs the test on a thread of its own, as the host does, and returns its log. */
  private String runLogged(List<int[]> progress) throws InterruptedException {
    PrintStream out = System.out;
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    // System.out is global, so while it is swapped every line the test prints through OUT lands in
    // log; the finally puts it back even if join is interrupted.
    System.setOut(new PrintStream(log, true));
    try {
      Thread run = new Thread(test::runTest);
      run.start();
      while(run.isAlive()) {
        // Progress and elapsed time are sampled about every 50 ms for as long as the run lasts.
        progress.add(new int[] {test.getPercentComplete(), test.getElapsedMs()});
        run.join(50);
      }
    }
    finally {
      System.setOut(out);
    }
    return log.toString();
  }

  private static String detail(String details, String name) {
    // Returns the value after "&detail.NAME=" up to the next '&': for "x&detail.vby=14,14&y" and
    // vby it returns "14,14".
    return details.split("&detail." + name + "=")[1].split("&")[0];
  }

  @Test
  public void connectionErrors() throws IOException {
    create(-1).runTest();
    assertEquals(VideoTest.STATE_FINISHED, test.getState());
    assertEquals(5, test.getErrorCode().code);
    assertEquals("Video testing is currently disabled by the server", test.getErrorCode().message);
    assertNull(test.getResults());

    int port;
    // Closing the socket frees the port, so nothing listens there and the connection is refused,
    // giving error 1 with the port in its message.
    try(ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    create(port).runTest();
    assertEquals(1, test.getErrorCode().code);
    assertTrue(test.getErrorCode().message.contains("port " + port + "?"));
  }

  @Test
  public void wholeRunWithAudioAndVideo() throws Exception {
    create(standIn, "numsecs=2");
    List<int[]> progress = new ArrayList<int[]>();
    String log = runLogged(progress);

    assertTrue(log.contains("audiochannel=1, videochannel=0"));
    assertTrue(log.contains("Packet times:"));
    assertEquals(VideoTest.STATE_FINISHED, test.getState());
    assertNull(test.getErrorCode());
    // At least one sample must lie strictly between 0 and 100, showing that progress moves during
    // the run rather than jumping straight to the end.
    boolean between = false;
    for(int i=1; i<progress.size(); i++) {
      assertTrue(progress.get(i)[0] >= progress.get(i-1)[0] && progress.get(i)[1] >= progress.get(i-1)[1]);
      between |= progress.get(i)[0] > 0 && progress.get(i)[0] < 100;
    }
    assertTrue(between);
    // 1900 leaves 100 ms of slack on the two-second run.
    assertTrue(test.getElapsedMs() >= 1900);
    assertEquals(100, test.getPercentComplete());

    String results = test.getResults();
    for(String field : "ajitter vjitter asjitter vsjitter adiscards vdiscards maxdelay rtt setuptime describetime playtime".split(" "))
      assertTrue(field, results.contains("&video." + field + "="));
    assertTrue(results.contains("&video.aloss=0&video.vloss=0&"));
    // 20 packets a second for 2 seconds, in each stream.
    for(String name : new String[] {"adel", "aby", "vdel", "vby"})
      assertEquals(name, 40, detail(test.getDetailResults(), name).split(",").length);
  }

  @Test
  public void videoOnly() throws Exception {
    create(standIn, "numsecs=1", "audiopps=0");
    String log = runLogged(new ArrayList<int[]>());
    // audiopps=0 leaves no audio stream, so no audio channel is assigned (-1).
    assertTrue(log.contains("audiochannel=-1, videochannel=0"));
    assertNull(test.getErrorCode());
    assertFalse(test.getDetailResults().contains("detail.adel"));
    assertEquals(20, detail(test.getDetailResults(), "vdel").split(",").length);
  }

  private void assertRefused(int code, String message, int port, String... options) {
    create(port, options).runTest();
    ErrorCode error = test.getErrorCode();
    assertEquals(code, error.code);
    assertTrue(error.message, error.message.startsWith(message));
    assertNull(test.getResults());
  }

  @Test
  public void refusals() throws IOException {
    String setup = "Unable to set up the RTSP connection";
    // Three ways setup fails: a 454 status, a 200 with no Session header, and a connection closed
    // with no reply.
    assertRefused(2, setup, scripted((method, out) -> {
      out.writeBytes("RTSP/1.0 454 Session Not Found\r\nSession: 7\r\n\r\n");
      return true;
    }));
    assertRefused(2, setup, scripted((method, out) -> {
      out.writeBytes("RTSP/1.0 200 OK\r\n\r\n");
      return true;
    }));
    // Closed with no reply: the reply's reading stops at the end of the stream.
    assertRefused(2, setup, scripted((method, out) -> false));
    // With both rates 0, DESCRIBE's body announces no stream, giving error 3.
    assertRefused(3, "Unable to obtain an audio or video channel", standIn, "videopps=0", "audiopps=0");
    assertRefused(4, "Unable to action the PLAY request", scripted((method, out) -> {
      // Every request gets OK except PLAY, whose 503 gives error 4.
      out.writeBytes(method.equals("PLAY") ? "RTSP/1.0 503 Service Unavailable\r\n\r\n" : OK);
      return true;
    }));
  }

  @Test
  public void rtspReplyIsReadUpToWhatFollowsIt() throws IOException {
    try(Socket socket = new Socket("localhost", scripted((method, out) -> {
      // The '$' sent after the reply plays the first byte of an interleaved frame; it must still
      // be unread on the socket once execute returns.
      out.writeBytes(OK + "$");
      return true;
    }))) {
      // A read that gets no data fails after five seconds instead of hanging the test.
      socket.setSoTimeout(5000);
      RTSPConnection connection = new RTSPConnection(socket, "PLAY", "rtsp://v", 3, "7");
      connection.execute();
      assertEquals(200, connection.getStatus());
      assertEquals("7", connection.getHeader("session"));
      assertEquals("m=video 0", new String(connection.getBody()));
      assertEquals('$', socket.getInputStream().read());
    }
  }

  @Test
  public void stopDuringSetupSendsOnlyTeardown() throws IOException {
    create(scripted((method, out) -> {
      // stopTest runs on the server's thread before the SETUP reply is written, so the next
      // request the test sends is TEARDOWN.
      if(method.equals("SETUP"))
        test.stopTest();
      out.writeBytes(OK);
      return true;
    })).runTest();
    assertEquals(Arrays.asList("SETUP", "TEARDOWN"), methods);
    assertEquals(VideoTest.STATE_FINISHED, test.getState());
  }

  @Test
  public void lossAndDiscards() throws IOException {
    create(scripted((method, out) -> {
      out.writeBytes(OK);
      if(method.equals("PLAY")) {
        // After the test's start, so that no packet is omitted.
        Thread.sleep(100);
        for(int seq=0; seq<10; seq++)
          if(seq != 5)
            VideoServer.packet(out, 0, 14, seq, seq == 7 ? -1000 : 0, seq);
        // Sequence number -1 ends the stream.
        VideoServer.packet(out, 0, 14, -1, 0, 0);
      }
      return true;
    }), "numsecs=1", "videopps=10", "audiopps=0", "videobpp=14").runTest();

    String results = test.getResults();
    // Packet 5 is missing: 1 of 10 expected.
    assertTrue(results, results.contains("&video.vloss=10&"));
    // Packet 7 was sent 1000 ms before the others, past the 100 ms cdt: 1 of 9 received.
    assertTrue(results, results.contains("&video.vdiscards=" + 100.0 / 9 + "&"));
    // The missing packet 5 shows as -1, while the discarded packet 7 still records its 14 bytes.
    assertEquals("14,14,14,14,14,-1,14,14,14,14", detail(test.getDetailResults(), "vby"));
    // The tags 0-4 and 6-9 average 40/9, and lie 220/9 from it in all.
    assertEquals(220.0 / 81, test.getVideoSJitter(), 1e-9);
  }

  @Test
  public void streamEndsWhenStoppedOrTheConnectionIsLost() throws IOException {
    // The server closes the connection after 5 of 10 packets: the run ends then, and keeps them.
    long start = System.currentTimeMillis();
    create(scripted((method, out) -> {
      out.writeBytes(OK);
      for(int seq=0; method.equals("PLAY") && seq<5; seq++)
        VideoServer.packet(out, 0, 14, seq, 0, 0);
      return !method.equals("PLAY");
    }), "numsecs=1", "videopps=10", "audiopps=0", "videobpp=14").runTest();
    assertTrue(System.currentTimeMillis() - start < 2000);
    // Slots 5 to 9 were never sent, so each reads -1.
    assertEquals("14,14,14,14,14,-1,-1,-1,-1,-1", detail(test.getDetailResults(), "vby"));

    // stopTest after 6 of 30 packets: the run ends at the next packet, not at the stream's end.
    create(scripted((method, out) -> {
      out.writeBytes(OK);
      for(int seq=0; method.equals("PLAY") && seq<=30; seq++) {
        if(seq == 6) {
          // Once the test has taken a packet from the stream.
          while(test.getPercentComplete() == 0)
            Thread.sleep(10);
          test.stopTest();
        }
        // Slot 30 sends the end marker -1 in place of a sequence number.
        VideoServer.packet(out, 0, 14, seq < 30 ? seq : -1, 0, 0);
      }
      return true;
    }), "numsecs=3", "videopps=10", "audiopps=0", "videobpp=14").runTest();
    // The last slot reads -1, so the run ended before all 30 packets were taken.
    assertTrue(detail(test.getDetailResults(), "vby").endsWith(",-1"));
  }
}
