/*
 * Runs the proxy's accept loop on a background thread so the Swing event thread stays free, with
 * at most one runner held in singleton. stopThreads closes the proxy sockets before stopping the
 * thread, then clears singleton so Start can run again.
 */
package com.sap.ims.debug.plugins.httpheaders;

import java.io.IOException;

public class ThreadRunner extends Thread {
    static ThreadRunner singleton;

  private HttpHeadersFrame  frame;

  private ThreadRunner(HttpHeadersFrame frame) {

    setName("Listener on port " + Integer.parseInt(HttpHeadersFrame.localPort.getText().trim()));

    this.frame = frame;

  }

  /**
   * Tries to start the server threads. This includes the ProxyServer.
   *
   */
  static public void startThreads(HttpHeadersFrame frame) {

    // A second start without a stop in between throws here.
    if (singleton != null)
      throw new IllegalArgumentException("already started");

    singleton = new ThreadRunner(frame);

    singleton.start();
  }


  /** stop all the threads.
   *
   */
  static public void stopThreads() {
    if (singleton == null)
      return;

    if (singleton.isAlive()) {
      ProxyServer.stopServer();
      singleton.stop();
    }

    singleton = null;
  }


  public void run() {
    try {
    	String host = HttpHeadersFrame.remoteHost.getText().trim();
    	int remotePort = Integer.parseInt(HttpHeadersFrame.remotePort.getText().trim());
    	int localPort = Integer.parseInt(HttpHeadersFrame.localPort.getText().trim());

    	ProxyServer.runServer(host, remotePort, localPort);

    } catch (NumberFormatException e1)
    {
      frame.updateButtons(false);
      // On a bad port or a port that cannot be opened, singleton is cleared so a later Start is
      // allowed.
      singleton = null;
    } catch (IOException e1) {
      frame.updateButtons(false);
      singleton = null;
    }

  }

}
