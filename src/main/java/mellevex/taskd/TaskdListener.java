package mellevex.taskd;

import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * TaskdListener Java Server Module Listener Thread
 *
 * waits for and establishes connections on the local port.
 * Retries binding while the port is in use.
 */
public class TaskdListener implements Runnable {
  int m_port;
  int m_backLog = 10;
  ServerSocket m_serverSocket = null;

public TaskdListener() {
  m_port = 5555;
  try {
    // A missing or non-numeric value leaves the default port 5555.
    m_port = Integer.parseInt( IMEnvBase.getEnv("JAVA_SERVER_PORT") );
  } catch(Throwable e) {}

  m_backLog = 10;
}

public static void main(String[] args) {
  new TaskdListener().run();
}

public void run() {
  Helper.DEBUG("Taskd Listener v1.0 started");
  Helper.DEBUG("Port: " + m_port);
  Helper.DEBUG("Max Backlog: " + m_backLog);

  Socket socket = null;

  int bindAttemptCounter = 0;
  while (m_serverSocket == null) {  // wait till you can bind socket
    try {
      // Bound to localhost, so only local clients can connect.
      m_serverSocket = new ServerSocket(m_port,m_backLog, InetAddress.getByName("localhost"));
      // Accept wakes every 150 ms with a timeout, which the outer loop catches and ignores.
      m_serverSocket.setSoTimeout(150);  // set accept session timeout
    } catch (BindException beEx) {
      System.err.println("Cannot bind:"+beEx);
      if (bindAttemptCounter++ < 10) {
        // The counter is incremented before this, so waits run 10, 20, 40 ... up to 5120 ms over
        // the first ten failures.
        int sleepMSec = (int)Math.pow(2, bindAttemptCounter)*5;
        System.err.println("Retry binding after "+sleepMSec+" msecs");

        try {
          Thread.sleep(sleepMSec);
        } catch (InterruptedException e) {
        }
      } else if (bindAttemptCounter < 300) {
        System.err.println("Retry binding after 1000 msecs");
        try {
          Thread.sleep(1000);
        } catch (InterruptedException e) {
        }
      } else {
        System.err.println("Cannot bind for "+bindAttemptCounter+" time. Exiting");
        return;
      }
    } catch (IOException e) {
      // Any non-bind failure ends the listener without retrying.
      System.err.println("Cannot create socket:"+e);
      return;
    }
  }

  while (true) {  // keep listening after accept() errors until the socket is closed
    try {
      while (true) {
        socket = m_serverSocket.accept();
        // Each connection gets its own thread so accept resumes immediately.
        new Thread(new TaskSession(socket)).start();
      }
    } catch (SocketTimeoutException e) {  // ignore accept() timeout
    } catch (IOException e) {  // log other accept() errors and pause before listening again
      Helper.defaultCatch(e);
      if (m_serverSocket.isClosed()) return;
      try {
        Thread.sleep(150);
      } catch (InterruptedException ie) {
      }
    }
  }
}

protected void finalize() {
  Helper.DEBUG("Taskd Listener has been stopped");
  if (m_serverSocket != null) {
    try {
      m_serverSocket.close();
    } catch (IOException e) {
    Helper.defaultCatch(e);
    }
  }
  System.gc();
  Helper.DEBUG("Taskd Listener shutdown (2)");
}

}
