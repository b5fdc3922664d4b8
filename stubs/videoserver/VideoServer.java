// A plain stand-in for the server's video service, which cannot be had here. It serves RTSP over
// TCP, one thread per connection, streaming what the request's URL asks for:
//   java -cp target/classes videoserver.VideoServer PORT
package videoserver;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public class VideoServer implements Runnable {
  private static final String[] STREAMS = {"video", "audio"};
  private static final AtomicInteger sessions = new AtomicInteger();
  private ServerSocket server;

  public VideoServer(int port) throws IOException {
    server = new ServerSocket(port);
  }

  public int getPort() {
    return server.getLocalPort();
  }

  public void run() {
    try {
      while(true) {
        Socket socket = server.accept();
        new Thread(() -> serve(socket)).start();
      }
    }
    catch(IOException x) {
      x.printStackTrace();
    }
  }

  public static void main(String[] args) throws IOException {
    VideoServer server = new VideoServer(Integer.parseInt(args[0]));
    System.out.println("Video service stand-in listening on port " + server.getPort());
    server.run();
  }

  /**
   * Answers each request with 200 OK until TEARDOWN or the end of the connection.
   */
  private static void serve(Socket socket) {
    try(socket) {
      // Each packet leaves when it is due, not held back behind the last one.
      socket.setTcpNoDelay(true);
      BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
      DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
      for(String request = in.readLine(); request != null; request = in.readLine()) {
        String cseq = "";
        for(String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine())
          if(line.toLowerCase().startsWith("cseq:"))
            cseq = line.substring(5).trim();
        String[] words = request.split(" ");
        String method = words[0];
        // rtsp://v.PPS.BPP.SDT.a.PPS.BPP.SDT.t.MS, video first, then audio.
        String[] url = words[1].substring("rtsp://".length()).split("\\.");
        int[] pps = {Integer.parseInt(url[1]), Integer.parseInt(url[5])};
        int[] bpp = {Integer.parseInt(url[2]), Integer.parseInt(url[6])};
        int[] sdt = {Integer.parseInt(url[3]), Integer.parseInt(url[7])};
        int ms = Integer.parseInt(url[9]);

        String headers = "";
        String body = "";
        if(method.equals("SETUP"))
          headers = "Session: " + sessions.incrementAndGet() + "\r\n";
        if(method.equals("DESCRIBE")) {
          // Stream k is announced on interleaved channel k.
          for(int k=0; k<STREAMS.length; k++)
            if(pps[k] > 0)
              body += "m=" + STREAMS[k] + " " + k + "\r\n";
          headers = "Content-Length: " + body.length() + "\r\n";
        }
        out.writeBytes("RTSP/1.0 200 OK\r\nCSeq: " + cseq + "\r\n" + headers + "\r\n" + body);
        out.flush();
        if(method.equals("PLAY"))
          stream(out, pps, bpp, sdt, ms);
        if(method.equals("TEARDOWN"))
          return;
      }
    }
    catch(IOException | InterruptedException x) {
      x.printStackTrace();
    }
  }

  /**
   * Sends each stream's PPS * MS / 1000 packets, packet i due i * 1000 / PPS ms from now, both
   * streams in time order. A packet more than SDT ms behind is dropped. Each stream ends with a
   * packet whose sequence number is -1.
   */
  private static void stream(DataOutputStream out, int[] pps, int[] bpp, int[] sdt, int ms) throws IOException, InterruptedException {
    long start = System.currentTimeMillis();
    int[] next = new int[STREAMS.length];
    int time = 0;
    while(true) {
      int k = -1;
      for(int s=0; s<STREAMS.length; s++)
        if(next[s] < pps[s] * ms / 1000 && (k == -1 || next[s] * 1000L / pps[s] < next[k] * 1000L / pps[k]))
          k = s;
      if(k == -1)
        break;
      long due = next[k] * 1000L / pps[k];
      Thread.sleep(Math.max(0, start + due - System.currentTimeMillis()));
      time = (int) (System.currentTimeMillis() - start);
      if(time - due <= sdt[k])
        packet(out, k, bpp[k], next[k], time, (int) (time - due));
      next[k]++;
    }
    for(int k=0; k<STREAMS.length; k++)
      if(pps[k] > 0)
        packet(out, k, bpp[k], -1, time, 0);
  }

  /**
   * One interleaved frame: '$', the channel, the payload length, then a payload of bpp bytes (at
   * least 14): sequence number, send time, marker 0x12345678 and tag, the rest zeros.
   */
  public static void packet(DataOutputStream out, int channel, int bpp, int seq, int time, int tag) throws IOException {
    int length = Math.max(bpp, 14);
    out.writeByte('$');
    out.writeByte(channel);
    out.writeShort(length);
    out.writeInt(seq);
    out.writeInt(time);
    out.writeInt(0x12345678);
    out.writeShort(tag);
    out.write(new byte[length - 14]);
    out.flush();
  }
}
