/*
 * Checks a port-retrying listener from outside through its m_port and m_serverSocket fields. The
 * first test holds the port briefly, frees it, then checks that two clients get separate echoes
 * and that closing the listener's server socket ends its thread. The second keeps the port held
 * for the whole run and counts the bind-failure messages written to standard error.
 */
package mellevex.taskd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.Test;

public class TaskdListenerTest {

static Socket connect(int port) throws Exception {
  // A refused connection is retried every 50 ms; the attempt with i = 101 rethrows, so giving up
  // takes 102 attempts, about five seconds.
  for (int i = 0; ; i++) {
    try {
      Socket s = new Socket("localhost", port);
      s.setSoTimeout(5000);
      return s;
    } catch (java.net.ConnectException e) {
      if (i > 100) throw e;
      Thread.sleep(50);
    }
  }
}

static String echo(Socket s, String... lines) throws Exception {
  PrintWriter out = new PrintWriter(s.getOutputStream(), true);
  for (String line : lines) out.println(line);
  BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
  String answer = in.readLine();
  for (int i = 1; i < lines.length; i++) answer += " " + in.readLine();
  return answer;
}

@Test
public void retriesBusyPortThenServesEachClientInItsOwnThread() throws Exception {
  ServerSocket holder = new ServerSocket(0, 10, InetAddress.getByName("localhost"));
  TaskdListener listener = new TaskdListener();
  listener.m_port = holder.getLocalPort();
  Thread t = new Thread(listener);
  t.setDaemon(true);
  t.start();
  // The wait lets the listener hit the held port at least once before it is freed.
  Thread.sleep(100);
  holder.close();

  try (Socket first = connect(listener.m_port); Socket second = connect(listener.m_port)) {
    assertEquals("a1", echo(first, "a1"));
    assertEquals("b1", echo(second, "b1"));
    assertEquals("a2 a3", echo(first, "a2", "a3"));
  }
  listener.m_serverSocket.close();
  t.join(5000);
  assertFalse(t.isAlive());
}

@Test
public void givesUpAfter300BindAttempts() throws Exception {
  PrintStream err = System.err;
  ByteArrayOutputStream log = new ByteArrayOutputStream();
  try (ServerSocket holder = new ServerSocket(0, 10, InetAddress.getByName("localhost"))) {
    System.setErr(new PrintStream(log, true));
    TaskdListener listener = new TaskdListener();
    listener.m_port = holder.getLocalPort();
    Thread t = new Thread(listener);
    t.start();
    while (t.isAlive()) t.interrupt();  // cut each retry sleep short
  } finally {
    System.setErr(err);
  }
  // Splitting on the marker yields one more piece than there are occurrences, so pieces minus one
  // is the message count.
  assertEquals(300, log.toString().split("Cannot bind:").length - 1);
}

}
