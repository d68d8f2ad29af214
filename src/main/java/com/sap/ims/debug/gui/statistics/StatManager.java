/*
 * Gathers either survey text typed into a modal dialog or a few system properties of the running
 * JVM, turns them into a byte message and hands it to a SenderThread for delivery. Both paths meet
 * in send, which writes a type code, an item count and then each object with Java serialization.
 * Survey messages are sent explicitly, so a failed connection is printed, while usage messages
 * fail silently.
 */
package com.sap.ims.debug.gui.statistics;

import com.sap.ims.debug.gui.DisposeWindowAdapter;
import com.sap.ims.debug.gui.LightDebugger;
import com.sap.ims.debug.gui.MainFrame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class StatManager {
	LightDebugger main;
	JTextArea bodyField;
	String body;
	
	public static int PORT_OFFSET = 1000;
	public static int MESSAGE_USAGE = 1;
	public static int MESSAGE_SURVEY = 2;
	
	public StatManager(LightDebugger main){
		this.main = main;
	}
	
	public void showDialog(){
		bodyField= new JTextArea();
		bodyField.setText(getSurveyPropmts());
		bodyField.setCaretPosition(0);
		JPanel panel = new JPanel();
		panel.setOpaque(false);
		panel.setLayout(new BorderLayout());
        panel.setBorder(BorderFactory.createMatteBorder(2, 2, 2, 2,Color.GRAY));
        Dimension d1 =LightDebugger.getFrameDimensionH1(); 
		panel.setMinimumSize(d1); 
        panel.setPreferredSize(d1); 
        JScrollPane scrollPaneSource=new JScrollPane(bodyField);
        scrollPaneSource.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        panel.add(scrollPaneSource,BorderLayout.CENTER);
        
        Object[] components = {
        		"You can send your feeback and requests for improvement",
        		panel,
        		"Thank you !"
        };

		JOptionPane optionPane = new JOptionPane(components,JOptionPane.PLAIN_MESSAGE,JOptionPane.OK_CANCEL_OPTION,null);
		JDialog dialog = optionPane.createDialog(MainFrame.frame, "SAP Light Debugger 1.0");
		// The dialog from createDialog is modal, so this blocks until it closes and getValue below
		// reads the chosen button; the value is null when the window is closed without pressing
		// one.
		dialog.show();
		dialog.setResizable(true);
		 dialog.addWindowListener(new DisposeWindowAdapter(dialog));	
		Object objValue = optionPane.getValue();
		if (objValue == null) {
		  return;
		}
		
		int value = ((Integer) objValue).intValue();
		
		if (value != JOptionPane.OK_OPTION) {
			return;
		}
		// Only an OK press sends the edited text, including any prompt lines the user left in
		// place.
		body = bodyField.getText();
		sendSurvey(body);
	}
	
	private String getSurveyPropmts(){
		return  "1. Your name : \n\n\n" +
				"2. Your location : \n\n\n" +
				"3. Your rating for the tool (1-biggest to 10-lowest) : \n\n\n" +
				"4. How is it useful for you : \n\n\n" +
				"5. What do you think could go better / What do you miss from the common debuggers : \n\n\n" +
				"6. Which CSN(s) did you used it with : \n\n\n" +
				"7. How often do you use it in your every day work :\n\n\n\n";
	}
	
	public static void sendSurvey(String body){
		send(new Object[]{body},MESSAGE_SURVEY,true);
	}
	
	public static void sendUsage(){
		// Items go in a fixed order, but a missing property is skipped rather than left as a gap,
		// so later items shift position when one is absent.
		ArrayList list = new ArrayList();
		list.add("SAP Light Debugger 1.0");
		Properties props = System.getProperties();
		String key = "java.vm.vendor";
		String value = props.getProperty(key);
		if(value != null)list.add(value);
		key = "os.name";
		value = props.getProperty(key);
		if(value != null)list.add(value);
		key = "user.name";
		value = props.getProperty(key);
		if(value != null)list.add(value);
		list.add(LightDebugger.WORKING_MODE);
		send(list.toArray(),MESSAGE_USAGE,false);
	}
	
	private static void send(Object[] objects, int type, boolean explicit){
		byte[] dataMessage = null;
		try{
			ByteArrayOutputStream outByte = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(outByte);
			// Message layout is int type, int count, then count serialized objects; a survey, for
			// example, gives 2, 1 and then the body string.
			out.writeInt(type);
			out.writeInt(objects.length);
			for(int i=0; i < objects.length; i++){
				Object o = objects[i];
				out.writeObject(o);
			}
			out.flush();
			dataMessage = outByte.toByteArray();
			out.close();
		}
		catch(IOException e){
			e.printStackTrace();
		}
		new Thread(new SenderThread(dataMessage,explicit)).start();
	}

}
