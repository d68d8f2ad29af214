/*
 * Builds a console window that links two shared pipes to Swing widgets: a text field at the bottom
 * and a read-only text area above it. Each line confirmed with Enter is echoed into the area and
 * printed into the input pipe. A background thread copies every byte that arrives on the output
 * pipe into the area. The constructor writes two start-up lines before that thread runs, and they
 * wait in the pipe's buffer until it starts reading. The window ignores its close button and opens
 * minimised.
 */
package com.sap.ims.debug.shell;

import com.sap.ims.debug.gui.LightDebugger;
import com.sap.ims.debug.gui.MainFrame;
import com.sap.ims.debug.utils.Utility;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class CommandLineDialog extends JFrame implements ActionListener{
	CommandLineOutputStream commandLineOutputStream;
	CommandLineInputStream commandLineInputStream;
	LightDebugger main;
	JTextField inputField;
	JTextArea outputField;
	
	public CommandLineDialog(LightDebugger main,CommandLineInputStream commandLineInputStream,
	CommandLineOutputStream commandLineOutputStream){			
		this.main=main;		
		this.commandLineInputStream=commandLineInputStream;
		this.commandLineOutputStream=commandLineOutputStream;
		
		inputField = new JTextField();
		// Pressing Enter in the field fires actionPerformed, which is the only path from typed
		// text to the input pipe.
		inputField.addActionListener(this);
		
		outputField = new JTextArea();
		outputField.setEditable(false);
		JScrollPane scrollListPane = new JScrollPane(outputField);
		
		JPanel mainPanel=new JPanel(new BorderLayout());	
		mainPanel.add(inputField,BorderLayout.SOUTH);
		mainPanel.add(scrollListPane,BorderLayout.CENTER);		
		
		commandLineOutputStream.getOut().println("This is java webstart, start redirecting system streams ...");
		
		try {
			commandLineOutputStream.getOut().println("Full trace path : "+Utility.getLogDir().getCanonicalPath());
		} catch (IOException e) {
			e.printStackTrace();
		}
		WriteToConsole runnable=new WriteToConsole(outputField,commandLineOutputStream);
		new Thread(runnable).start();
		
		
		// The close button does not dispose the frame, so the reader thread keeps writing into a
		// live text area.
		this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		this.setTitle("Console");
		this.setSize(LightDebugger.getFrameDimensionH2());
		this.setLocationRelativeTo(MainFrame.frame);		
		Container contentPane=getContentPane();
		contentPane.add(mainPanel,BorderLayout.CENTER);
		this.setResizable(true);
		this.setVisible(true);
		// The frame is shown first and then iconified, so the console exists but starts minimised.
		this.setState(JFrame.ICONIFIED);
	}
	public void actionPerformed(ActionEvent e) {
		String inputString= inputField.getText();
		inputField.setText("");
		// Example: typing help turns the area's text T into T, a newline, ">help" and another
		// newline. The caret then moves to the end, so the view scrolls to the echo.
		String newText=outputField.getText()+"\n>"+inputString+"\n";
		outputField.setText(newText);		
		outputField.setCaretPosition(newText.length());		
		// The line goes into the input pipe, where whatever reads the pipe's other end receives
		// it.
		commandLineInputStream.getOut().println(inputString);				
	}
	
	class WriteToConsole implements Runnable{
		JTextArea outputField;
		CommandLineOutputStream commandLineOutputStream;
		public WriteToConsole(JTextArea outputField,CommandLineOutputStream commandLineOutputStream) {
			this.outputField=outputField;
			this.commandLineOutputStream=commandLineOutputStream;
		}
		public void run() {
			while(true){			
				try {
					// read() blocks until a byte arrives. Each byte becomes one char appended to
					// the area, with the caret kept at the end.
					int i=commandLineOutputStream.getIn().read();			
					String newText=outputField.getText()+(char)i;
					outputField.setText(newText);
					outputField.setCaretPosition(newText.length());
				} catch (IOException e1) {
					// The thread that wrote last has ended and the pipe is empty: wait for the
					// next writer instead of reading again at once.
					try {
						Thread.sleep(100);
					} catch (InterruptedException e2) {}
				}			
			}		
		}
	}
}
