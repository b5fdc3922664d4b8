package weltavia.video;

import java.net.Socket;
import java.net.SocketException;

/**
 * Socket settings the test applies once it is connected.
 */
public class SocketUtil {
  /**
   * Sets the socket's receive and send buffers to size bytes.
   */
  public static void setBufferSize(Socket socket, int size) throws SocketException {
    socket.setReceiveBufferSize(size);
    socket.setSendBufferSize(size);
  }
}
