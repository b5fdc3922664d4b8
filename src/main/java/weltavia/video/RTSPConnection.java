package weltavia.video;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

/**
 * One RTSP request and its reply on a socket that stays open. The reply is read a byte at a time,
 * so nothing after it (the interleaved packets that follow PLAY) is taken from the socket.
 */
public class RTSPConnection {
  private Socket socket;
  private String request;
  private int status;
  private Hashtable<String, String> headers = new Hashtable<String, String>();
  private byte[] body = new byte[0];

  public RTSPConnection(Socket socket, String method, String url, int cseq, String session) {
    this.socket = socket;
    request = method + " " + url + " RTSP/1.0\r\n"
        + "CSeq: " + cseq + "\r\n"
        + (session != null ? "Session: " + session + "\r\n" : "")
        + "\r\n";
  }

  /**
   * Sends the request and reads the reply: status line, headers and a Content-Length body. At the
   * end of the stream it stops, leaving what was not read unset.
   */
  public void execute() throws IOException {
    OutputStream out = socket.getOutputStream();
    out.write(request.getBytes(StandardCharsets.ISO_8859_1));
    out.flush();

    InputStream in = socket.getInputStream();
    String line = readLine(in);
    if(line == null)
      return;
    // Example: "RTSP/1.0 200 OK" → 200.
    status = Integer.parseInt(line.split(" ")[1]);
    while((line = readLine(in)) != null && line.length() > 0) {
      int index = line.indexOf(':');
      if(index > 0)
        headers.put(line.substring(0, index).trim().toLowerCase(), line.substring(index+1).trim());
    }
    String length = getHeader("Content-Length");
    if(length != null) {
      body = new byte[Integer.parseInt(length)];
      new DataInputStream(in).readFully(body);
    }
  }

  /**
   * One line without its CR LF, or null at the end of the stream.
   */
  private static String readLine(InputStream in) throws IOException {
    StringBuilder line = new StringBuilder();
    for(int c = in.read(); c != '\n'; c = in.read()) {
      if(c == -1)
        return null;
      if(c != '\r')
        line.append((char) c);
    }
    return line.toString();
  }

  public int getStatus() {
    return status;
  }

  /**
   * The reply's header of that name, in any case, or null.
   */
  public String getHeader(String name) {
    return headers.get(name.toLowerCase());
  }

  public byte[] getBody() {
    return body;
  }
}
