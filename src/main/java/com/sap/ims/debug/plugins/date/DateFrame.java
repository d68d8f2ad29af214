/*
 * Opens a small window that turns a millisecond timestamp typed by the user into Date.toString
 * text. The constructor seeds the input with the current time and shows its date at once. Key
 * listeners then keep the output in step: each key release clears it and refills it only when the
 * input has as many characters as the seed. setDate parses the text as a long and leaves the
 * output empty when parsing fails, and hide disposes the frame.
 */
package com.sap.ims.debug.plugins.date;

import java.awt.BorderLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Date;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class DateFrame
{
	JFrame frame;
	
	public DateFrame(JFrame parentFrame)
	{
		long now = System.currentTimeMillis();
		// Only its length is used afterwards: a current millisecond time has 13 digits, so a date
		// appears only when exactly 13 characters are entered.
		final String pattern = now + "";
		
		frame = new JFrame();
		
		final JTextField input = new JTextField(50);
		input.setEditable(true);
		final JTextField output = new JTextField(50);
		output.setEditable(false);
		
		input.addKeyListener( new KeyAdapter()
		{
			public void keyReleased(KeyEvent e)
			{
				 output.setText("");
				 String inputString = input.getText();
				 // Shorter or longer input leaves the output blank.
				 if (inputString.length() == pattern.length())
					 setDate(output, inputString);
			}
			
			// At full length or more any key passes, so a non-digit can reach setDate, which then
			// shows no date.
			public void keyTyped(KeyEvent e)
			{
				char c = e.getKeyChar();
				// while the timestamp is shorter than the pattern only digits and editing keys are accepted
				if ((input.getText().length() < pattern.length()) && !(c >= '0' && c <= '9') && (c != KeyEvent.VK_BACK_SPACE) && (c != KeyEvent.VK_DELETE))
				{
					e.consume();
				}									
			};
		});
		input.setText(pattern);
		// Fills the output before the window appears, so it opens showing today's date.
		setDate(output, pattern);
		
		
		frame.getContentPane().setLayout(new BorderLayout());
		
		frame.getContentPane().add(input, BorderLayout.NORTH);
		frame.getContentPane().add( new JLabel("Enter a timestamp, it will be parsed to human readable date"), BorderLayout.CENTER);
		frame.getContentPane().add(output, BorderLayout.SOUTH);
		
		frame.setSize(400,120);
		// Without a parent the frame keeps its default screen position.
		if (parentFrame != null)
		{
			frame.setLocationRelativeTo(parentFrame);
		}
		frame.setVisible(true);
		
	}
	
	public void hide() throws Exception
	{
		frame.dispose();
	}

	void setDate(JTextField output, String timeString)
	{
		long time;
		try {
			time = Long.parseLong(timeString);
		} catch (NumberFormatException e) {
			// Unparsable text, such as a non-digit typed at full length, just leaves the cleared
			// output empty.
			return;
		}
		// The long is read as milliseconds since the epoch and shown in the default time zone.
		output.setText(new Date(time).toString());
	}
}
