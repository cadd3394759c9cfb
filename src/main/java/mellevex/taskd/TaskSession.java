/*
 * Echoes every text line a connected client sends straight back on the same socket, logging each
 * with the client's port, until the client ends its stream.
 */
package mellevex.taskd;

import mellevex.util.Helper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * TaskSession serves one client connection: answers each line by writing it back.
 */
public class TaskSession implements Runnable {
  Socket m_socket;

public TaskSession(Socket socket) {
  m_socket = socket;
}

public void run() {
  try (Socket socket = m_socket) {
    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
    // Auto-flush sends each echoed line immediately; without it the reply would stay buffered and
    // the client would wait.
    PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
    String line;
    while ((line = in.readLine()) != null) {
      Helper.DEBUG("Session " + socket.getPort() + ": " + line);
      out.println(line);
    }
  } catch (IOException e) {
    Helper.defaultCatch(e);
  }
}

}
