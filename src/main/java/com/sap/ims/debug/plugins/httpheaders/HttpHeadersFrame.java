/*
 * Builds and drives the window of a local TCP relay: the user enters a local port and a remote
 * host and port, and Start hands the frame to ThreadRunner, which reads those fields and runs
 * ProxyServer. The forwarding threads append the bytes from each side to the two text areas. The
 * fields and text areas are static, so ProxyServer and ThreadRunner reach them through the class;
 * the frame whose init ran last owns them. init must run before the frame is shown, since it
 * creates every component the handlers touch, and Stop, closing the window and the plugin's stop
 * all end in stop().
 */
package com.sap.ims.debug.plugins.httpheaders;

import com.sap.ims.debug.utils.Utility;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * This class is GUI of the Http Plugin. It extends javax.swing.JFrame
 * with specific setting for this plugin.
 */
public class HttpHeadersFrame extends JFrame implements ActionListener {

  static final char PATH_SEPARATOR = File.separatorChar;

  //  Define labels
  public JLabel  httpStatuslabel;
  /**
   * Left pane: each chunk read from the client is appended here by ProxyServer through
   * invokeLater, as is the message when the local port cannot be opened.
   */
  static JTextArea httpClientArea;
  /**
   * Right pane: each chunk read from the remote server is appended here, as is the message when
   * the remote host cannot be reached.
   */
  static JTextArea httpServerArea;

  /**
   * ThreadRunner parses this with Integer.parseInt, both for the listener thread's name and for
   * the port to open.
   */
  static JTextField localPort;
  static JTextField remoteHost;
  static JTextField remotePort;

  JButton startServer;
  JButton stopServer;
  JButton clearHeaders;



  /**
   * Set up http frame
   *
   */
  protected void init() {


    //  Set the window size
    setSize(new Dimension(900, 900));

    setTitle("Http Watch");

    //  Set up the layout
    JPanel mainPanel = new JPanel();
    mainPanel.setOpaque(false);
    mainPanel.setLayout(new BorderLayout());

   JPanel inputPanel = new JPanel();
   inputPanel.setOpaque(false);

    JLabel localPortLabel = new JLabel(" Local port:");
    inputPanel.add(localPortLabel);

    // The defaults relay local port 4444 to localhost:50000.
    localPort = new JTextField( 6 );
    localPort.setText("4444");
    inputPanel.add(localPort);

    JLabel remoteHostLabel = new JLabel(" Remote Host:");
   inputPanel.add(remoteHostLabel);

   remoteHost = new JTextField(30);
   remoteHost.setText("localhost");
   inputPanel.add(remoteHost);

    JLabel remotePortLabel = new JLabel(" Remote port:");
   inputPanel.add(remotePortLabel);

   remotePort = new JTextField( 6 );
   remotePort.setText("50000");
   inputPanel.add(remotePort);


  // Buttons panel
   JPanel buttonPanel = new JPanel();

    startServer = new JButton("Start");
	startServer.setActionCommand("start");
	startServer.addActionListener( this );
	buttonPanel.add( startServer );

	stopServer = new JButton("Stop");
    stopServer.setActionCommand("stop");
    stopServer.addActionListener( this );
	// Stop starts disabled; from then on updateButtons keeps exactly one of Start and Stop
	// enabled.
	stopServer.setEnabled(false);
	buttonPanel.add( stopServer );


	clearHeaders = new JButton("Clear");
	 clearHeaders.setActionCommand("clear");
	 clearHeaders.addActionListener( this );
	 buttonPanel.add( clearHeaders );


    //  Status panel
    JPanel httpStatusPanel = new JPanel();
	httpStatusPanel.setOpaque(false);
	httpStatusPanel.setLayout(new BorderLayout());
	httpStatuslabel = new JLabel(" ");
    httpStatusPanel.add(httpStatuslabel);


	// Zero rows with two columns lets the grid add rows as needed, so each heading sits above the
	// matching pane in the two-column grid below.
	JPanel labelPanel = new JPanel(new GridLayout(0, 2));
	labelPanel.setOpaque(false);
    JLabel label1 = new JLabel("Client requests:");
	JLabel label2 = new JLabel("Server replies:");
	labelPanel.add(label1);
	labelPanel.add(label2);

    // Clients and Server text areas
	httpClientArea = new JTextArea();
	httpServerArea = new JTextArea();


	JScrollPane httpClientHeadersView = new JScrollPane(httpClientArea);
	JScrollPane httpServerHeadersView = new JScrollPane(httpServerArea);

	//Headers panel with headers scrolled areas
	JPanel streamsPanel = new JPanel();
	streamsPanel.setOpaque(false);
    streamsPanel.setLayout(new GridLayout(0, 2));
	streamsPanel.add(httpClientHeadersView);
	streamsPanel.add(httpServerHeadersView);


	// Wrapp upper and center panels with etched border
   JPanel centerPanelWrapper = new JPanel(new BorderLayout());
   centerPanelWrapper.add(labelPanel, java.awt.BorderLayout.NORTH);
   centerPanelWrapper.add(streamsPanel, java.awt.BorderLayout.CENTER);
   centerPanelWrapper.setBorder(BorderFactory.createEtchedBorder());

  JPanel topPanelWrapper = new JPanel(new BorderLayout());
  topPanelWrapper.add(inputPanel, java.awt.BorderLayout.NORTH);
  topPanelWrapper.add(buttonPanel, java.awt.BorderLayout.SOUTH);
  topPanelWrapper.setBorder(BorderFactory.createEtchedBorder());



    // Add all panels to frame
	getContentPane().add(topPanelWrapper, java.awt.BorderLayout.NORTH);
	getContentPane().add(centerPanelWrapper, java.awt.BorderLayout.CENTER);
	getContentPane().add(httpStatusPanel, java.awt.BorderLayout.SOUTH);

	// Closing the window runs stop(), so the listener and forwarding threads end and the local
	// port is released.
	this.addWindowListener(new WindowListener() {
		public void windowActivated(WindowEvent e) {}
		public void windowClosed(WindowEvent e) {}
		public void windowClosing(WindowEvent e) { stop(); }
		public void windowDeactivated(WindowEvent e) {}
		public void windowDeiconified(WindowEvent e) {}
		public void windowIconified(WindowEvent e) {}
		public void windowOpened(WindowEvent e) {}
		});
  }

  /**
   * Shows the HTTP frame standalone
   *
   */
  public static void main(String[] args){
      // Standalone use shares the same static fields as the plugin, since no plugin object is
      // involved.
      HttpHeadersFrame jf = new HttpHeadersFrame();
      jf.init();
	  jf.setVisible(true);
  }

  /**
   * @see java.awt.event.ActionListener
   * called when the start, stop or clear button is pressed
   */
  public void actionPerformed(ActionEvent e)
 	{
	  	//Start Server button operations
	    if ("start".equals(e.getActionCommand()))
		    {
	  	 		// Check if arguments are specified
		    	if (remoteHost.getText().trim().equals("")
		    			|| remotePort.getText().trim().equals("")
		    			|| localPort.getText().trim().equals(""))
			    {
		    		// Only fields that are blank after trimming are rejected here; a non-numeric
		    		// port passes and is handled in ThreadRunner, which resets the buttons when
		    		// parsing fails.
		    		Utility.showMessageDialog(this,
		    				"Incorrect local host, remote host or remote port!");
			   }
			   else {
				// Start server thread
				   ThreadRunner.startThreads(this);
				   // The label and buttons change as soon as the thread starts, before the port is
				   // known to be open. With the defaults the label reads "Started from
				   // localhost:4444 to localhost:50000".
				   httpStatuslabel.setText(""
								 + ("Started from localhost:")
								 + localPort.getText().trim()
								 + (" to ")
								 + remoteHost.getText().trim()
								 + (":")
								 + remotePort.getText().trim());
				   updateButtons(true);
				 }
	   		}

	 		// Stop Server button operations
            else if ("stop".equals(e.getActionCommand())) {
				stop();

            }

            else if ("clear".equals(e.getActionCommand()))
			{
            	// Clearing only empties the display; open connections keep appending to both
            	// panes.
            	httpClientArea.setText("");
            	httpServerArea.setText("");

			}
	}

	/**
	 * Stops the proxy server and resets the GUI
	 */
	public void stop()
	{
	 	// The GUI is reset before the threads are stopped; when no runner exists, stopThreads
	 	// returns at once, so calling stop twice only resets the label and buttons again.
	 	httpStatuslabel.setText("Stopped");
				updateButtons(false);

				ThreadRunner.stopThreads();
	}

	  /**
	   * Updates start and stop buttons correspondingly
	   */
	  public void updateButtons(final boolean started)
	  {
        // While running, the fields are read-only, so their text keeps matching the host and ports
        // the proxy was started with.
        if (started) {
			startServer.setEnabled(false);
			stopServer.setEnabled(true);
			localPort.setEditable(false);
			remoteHost.setEditable(false);
		    remotePort.setEditable(false);
		} else {
			startServer.setEnabled(true);
			stopServer.setEnabled(false);
			localPort.setEditable(true);
			remoteHost.setEditable(true);
		    remotePort.setEditable(true);
		}
	}

}
