package com.sap.ims.debug.plugins.httpheaders;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Proxy Server implementation to trace Http headers
 */

public class ProxyServer {

   /**
    * Shared by all runs; closing it in stopServer makes accept() throw and frees the port.
    */
   public static ServerSocket acceptSocket = null;


   /**
    * Cleared by stopServer before the socket is closed, so the accept loop ends after the
    * closed socket's one IOException is printed.
    */
   public static volatile boolean serverStarted = true;


   public ProxyServer() {
   }

   static synchronized public void stopServer() {
       // Both forwarding threads of every connection are in this list; each one's socket is
       // closed first, as Thread.stop alone leaves the sockets open.
       for (int i = 0; i < list.size(); i++) {
           Thread t = (Thread) list.get(i);
           Socket socket = t instanceof ClientThread ? ((ClientThread) t).socket : ((ServerThread) t).socket;
           try {
             socket.close();
           }
           catch (IOException e) {}
           if (t.isAlive()) {
               t.stop();
           }

       }
       serverStarted = false;
       if (acceptSocket != null) {
         try {
           acceptSocket.close();
         }
         catch (IOException e) {}
       }
   }

   public static ArrayList list = new ArrayList();

   static synchronized private void registerThread(Thread t) {
       list.add(t);
   }

  static synchronized private void unRegisterThread(Thread t) {
       // Removing while the index keeps increasing skips the next element, but each thread is
       // registered only once, so only one entry ever matches.
       for (int i = 0; i < list.size(); i++) {
           Thread next = (Thread) list.get(i);
           if (next == t) {
               list.remove(i);
           }
       }
   }


  public static void runServer(String host, int remoteport,
                               int localport) throws IOException {


    // Create a ServerSocket to listen for connections on the local port
    try {
	    // If binding fails, the error is shown in the client area and rethrown so ThreadRunner
	    // resets the GUI.
	    acceptSocket = new ServerSocket(localport);
    } catch (IOException e) {
 	String message = "Proxy server cannot open local port " + localport + "\n" +
 		e + "\n\n";
 	append(message, HttpHeadersFrame.httpClientArea);
     throw e;
 	}


    // Reset on each run in case an earlier run cleared the flag.
    serverStarted = true; //makes possible to run many times the server

    while(serverStarted)
    {
      Socket sourceSocket;
      Socket endSocket;
      try {
        // Wait for a connection on the local port
         sourceSocket = acceptSocket.accept();
        // Streams to and from the client
        final InputStream streamFromClient = sourceSocket.getInputStream();
        final OutputStream streamToClient = sourceSocket.getOutputStream();

        // Make a connection to the real server
        // If we cannot connect to the server, log the error, disconnect the client, and continue waiting for connections.
		try {
				// One upstream socket per accepted client; a failed connect closes only that
				// client and keeps listening.
				endSocket = new Socket(host, remoteport);
		} catch (IOException e) {
		 	String message = "Proxy server cannot connect to " + host + ":" + remoteport + ":\n" +
				e + "\n\n";
		 	append(message, HttpHeadersFrame.httpServerArea);
			sourceSocket.close();
			continue;
		}

       System.out.println("client received from " + sourceSocket.getInetAddress().getHostAddress() + ":" + sourceSocket.getPort());

       final InputStream streamFromServer = endSocket.getInputStream();
       final OutputStream streamToServer = endSocket.getOutputStream();

        // a thread to read the client's requests and pass them to the server
       Thread serverThread =  new ServerThread(endSocket, streamFromClient, streamToClient,
                                                streamFromServer, streamToServer);
       serverThread.start();

       Thread clientThread =  new ClientThread(sourceSocket, streamFromClient, streamToClient,
                                           streamFromServer, streamToServer);
       clientThread.start();

      } catch (IOException e) { System.err.println(e); }
    }
  }


  /**
   * This class is a thread that reads bytes from server to the client and records them.
   */
  static class ClientThread extends Thread {
    Socket socket;
    InputStream streamFromClient;
    OutputStream streamToClient;
    InputStream streamFromServer;
    OutputStream streamToServer;

    public ClientThread(Socket socket, InputStream streamFromClient, OutputStream streamToClient,
                     InputStream streamFromServer, OutputStream streamToServer) {
       this.socket = socket;
       this.streamFromClient = streamFromClient;
       this.streamToClient = streamToClient;
       this.streamFromServer = streamFromServer;
       this.streamToServer = streamToServer;

       //Register these threads
       registerThread(this);
    }

    public void run() {
	  try {

      int byteRead;
      byte[] array = new byte[1024];

      try {
          // Bytes are forwarded before they are displayed so the client is not delayed by the GUI.
          while ((byteRead = streamFromServer.read(array)) != -1) {
            streamToClient.write(array, 0, byteRead);

   		    // Decoded with the platform charset; a multi-byte character split across 1024-byte
   		    // reads may show garbled, though the forwarded bytes are unchanged.
   		    String temp = new String(array, 0, byteRead);

   		    append(temp, HttpHeadersFrame.httpServerArea);

            streamToClient.flush();
          }
      }
	catch (IOException e) {}

      // The server closed its connection to us, so we close our
      // connection to our client.
      try {
		// Closing the client side when the server ends lets the other direction's read fail and
		// end its thread.
		streamToClient.close();
 	      	socket.close();
		} catch(IOException e) { }

   } finally
     {
   	unRegisterThread(this);
     }

    }
  }

  /**
   * This class is a thread that reads bytes from client to the server and records them.
   */
  static class ServerThread extends Thread {
    Socket socket;
    InputStream streamFromClient;
    OutputStream streamToClient;
    InputStream streamFromServer;
    OutputStream streamToServer;

    public ServerThread(Socket socket, InputStream streamFromClient, OutputStream streamToClient,
                     InputStream streamFromServer, OutputStream streamToServer) {
       this.socket = socket;
       this.streamFromClient = streamFromClient;
       this.streamToClient = streamToClient;
       this.streamFromServer = streamFromServer;
       this.streamToServer = streamToServer;

       //Register these threads
       registerThread(this);
    }

    public void run() {
	  try {

      int byteRead;
      byte[] array = new byte[1024];

      try {
          // A read of -1 means the client half-closed; the server socket is then closed, which
          // also ends the reply direction.
          while ((byteRead = streamFromClient.read(array)) != -1) {
            streamToServer.write(array, 0, byteRead);
            streamToServer.flush();

   		    String temp = new String(array, 0, byteRead);
   		    append(temp, HttpHeadersFrame.httpClientArea);
          }
      }
	catch (IOException e) {}

      // The client closed its connection to us, so we close our
      // connection to the server.
      try {
		streamToServer.close();
 	    socket.close();
			} catch(IOException e) {}

   } finally
     {
   	unRegisterThread(this);
     }

    }
  }

 /**
  * Append given text to the specified text area
  * @param text text to be added.
  * @param area the text area for which given text is applied
  */
 private static void append(final String text, final JTextArea  area)
 {
	 // Text areas may only be changed on the Swing event thread. Each call copies the whole text,
	 // so its cost grows with the total traffic shown.
	 SwingUtilities.invokeLater(new Runnable() {
		 public void run() {

			String textareaText = area.getText();
	  	 	area.setText(textareaText + text);
	 	 }
	 });
}


}
