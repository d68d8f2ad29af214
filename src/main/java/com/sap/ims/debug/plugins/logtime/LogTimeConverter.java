/*
 * Collects trace files, chosen in a file dialog or dropped onto either text pane, into a running
 * list and shows each file name under a line naming its folder. Parse passes every listed file to
 * ParseTraceFiles and writes each returned text into the lower pane, again grouped by folder;
 * Clear empties the list and the upper pane. The combo box lists every time zone ID with its
 * whole-hour raw offset, and choosing one hands that zone to the parser. filesSelectedArr is the
 * state all these actions share, growing across opens and drops until cleared.
 */
package com.sap.ims.debug.plugins.logtime;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

public class LogTimeConverter extends JPanel implements ActionListener, DropTargetListener {
	private static final long serialVersionUID = 1L;
	private static final String newline = "\n";
	private static final String openedHeader = "opened Files:" + newline;
	private static final String parsedHeader = "parsed Files:" + newline;

	/**
	 * Header lines such as pane titles and folders use this color; file names and parse output use
	 * cText.
	 */
	Color cHeader = new Color(0, 100, 0); // dark green
	Color cText = new Color(255,255,255); // white

	JButton openButton, parseButton, clearButton;
	JComboBox timeZonesCombo;
	ColorTextPane taOpenedFiles, taParsedFiles;

	DateFormat dfm;

	/**
	 * Holds only the latest batch from the dialog or a drop, while filesSelectedArr keeps every
	 * file added since the last clear and is what Parse reads.
	 */
	File[] filesSelected;
	ArrayList filesSelectedArr = new ArrayList();
	ParseTraceFiles ptf;
	

	
	/**
	 * Starting folder for the file chooser; afterwards the parent folder of the first file of the
	 * latest batch.
	 */
	String currentPath = "c:\\";
	/**
	 * Folder last written as a header in the upper pane; a new header is written only when a batch
	 * comes from a different folder, compared ignoring case.
	 */
	String oldCurrentPath = "";
	
	DropTarget dt;

	public LogTimeConverter() {
		super(new BorderLayout());

		this.setPreferredSize(new Dimension(800, 500));

		// UI for opened files
		// message area

		taOpenedFiles = new ColorTextPane(this);
		taOpenedFiles.setMargin(new Insets(5, 5, 5, 5));
		Font currentFont = taOpenedFiles.getFont();
		currentFont.deriveFont(Font.BOLD | Font.ITALIC);
		// A bold italic font of the same name and size is set on the pane; the lower pane reuses
		// the same values.
		taOpenedFiles.setFont(new Font(currentFont.getName(),Font.BOLD | Font.ITALIC,currentFont.getSize()) );
		taOpenedFiles.setBackground(new Color(200,200,200));
		taOpenedFiles.setToolTipText("area with opened files, you can drag&drop files here");
		taOpenedFiles.append(cHeader, openedHeader);
		taOpenedFiles.setEditable(false);

		final JScrollPane logScrollPane = new JScrollPane(taOpenedFiles);
		logScrollPane.setPreferredSize(new Dimension(750, 250));
		// Both panes get a drop target bound to this panel, so files dropped on either one end up
		// in the opened list; the field keeps only the second target.
		dt = new DropTarget(taOpenedFiles,this);
		taOpenedFiles.setDropTarget(dt);

		// parsed files panel
		taParsedFiles = new ColorTextPane(this);
		taParsedFiles.setMargin(new Insets(5, 5, 5, 5));
		taParsedFiles.setFont(new Font(currentFont.getName(),Font.BOLD | Font.ITALIC,currentFont.getSize()) );
		taParsedFiles.setBackground(new Color(200,200,200));
		taParsedFiles.setToolTipText("area with parsed files");
		taParsedFiles.append(cHeader, parsedHeader);
		taParsedFiles.setEditable(false);

		final JScrollPane logScrollPane1 = new JScrollPane(taParsedFiles);
		logScrollPane1.setPreferredSize(new Dimension(750, 250));
		dt = new DropTarget(taParsedFiles,this);
		taParsedFiles.setDropTarget(dt);


		openButton = new JButton("Open Trace Files...",
        		null);
		openButton.addActionListener(this);

		parseButton = new JButton("Parse Files...",
	        		null);
		parseButton.addActionListener(this);

		clearButton = new JButton("Clear Files...",
	        		null);
		clearButton.addActionListener(this);

		
		String[] timeZoneIDs = TimeZone.getAvailableIDs();
		TimeZone tz = Calendar.getInstance().getTimeZone();
		int timeZoneIndex = 0;
		String sign = "+";
		int timeOffset = 0;
		
		// select the local time zone and append the raw offset in hours to each id
		for (int i = 0; i < timeZoneIDs.length; i++) {
			if(timeZoneIDs[i].equalsIgnoreCase(tz.getID())){
				timeZoneIndex = i;
			}
			// getRawOffset is in milliseconds and 3600000 ms is one hour; integer division
			// truncates, so 19800000 gives 5 and -18000000 gives -5.
			timeOffset = TimeZone.getTimeZone(timeZoneIDs[i]).getRawOffset() / 3600000;
			// Negative values already carry "-", and zero is shown with no sign, so an ID with
			// offset 1 becomes "ID  #  +1".
			sign = timeOffset > 0 ? "+" : "";
			timeZoneIDs[i] = timeZoneIDs[i] + "  #  " + sign + timeOffset ;
		}
		
		timeZonesCombo = new JComboBox(timeZoneIDs);
		// The listener is added after this, so selecting the local zone here sends no event; the
		// parser gets a zone only when the user picks one.
		timeZonesCombo.setSelectedIndex(timeZoneIndex);
		timeZonesCombo.addActionListener(this);


		JPanel buttonPanel = new JPanel();
		buttonPanel.add(openButton);
		buttonPanel.add(parseButton);
		buttonPanel.add(clearButton);
		buttonPanel.add(timeZonesCombo);

		JPanel textAreaPanel = new JPanel();
		textAreaPanel.add(logScrollPane);
		textAreaPanel.add(logScrollPane1);
		
		//Put everything together.
		add(buttonPanel, BorderLayout.PAGE_START);
		// A component has one parent, so adding the scroll panes here takes them out of
		// textAreaPanel.
		add(logScrollPane, BorderLayout.CENTER);
		add(logScrollPane1, BorderLayout.PAGE_END);


		ptf = new ParseTraceFiles();
	}

	public void actionPerformed(ActionEvent e) {
		//Handle open button action.
		if (e.getSource() == openButton) {
			// open a file chooser at the current dir
			JFileChooser fc = new JFileChooser(currentPath);
			// Several files can be chosen at once; TRCFileFilter limits what the dialog lists.
			fc.setMultiSelectionEnabled(true);
			fc.setFileFilter(new TRCFileFilter());
			int returnVal = fc.showOpenDialog(LogTimeConverter.this);

			if (returnVal == JFileChooser.APPROVE_OPTION) {
				filesSelected = fc.getSelectedFiles();

				// set current path to parent
				if(filesSelected.length > 0 ) currentPath = filesSelected[0].getParent();
				
				// Each batch starts on a new line, followed by its folder when it differs from the
				// last header.
				taOpenedFiles.append(cHeader, newline);

				if(!oldCurrentPath.equalsIgnoreCase(currentPath)){
					taOpenedFiles.append(cHeader, currentPath);
					oldCurrentPath = currentPath;
					taOpenedFiles.append(cHeader, newline);
				}				
				
				// Every file is added to the shared list even if already present, so it is parsed
				// once per time it was added.
				for (int i = 0; i < filesSelected.length; i++) {	
					taOpenedFiles.append(cText, filesSelected[i].getName() + newline);
					filesSelectedArr.add(filesSelected[i]);
				}

			}
		}
		//parse files
		if (e.getSource() == parseButton){
			
			taParsedFiles.append(cText,"" +newline+ "Parsing selected files... " + newline);
			
			// parse all files
			String folder = "";
			// A header is written whenever a file's parent differs from the previous file's, so a
			// folder is headed again if its files are not adjacent in the list.
			for(int i=0; i < filesSelectedArr.size(); i++){
				if(!folder.equalsIgnoreCase(((File)filesSelectedArr.get(i)).getParent())){
					taParsedFiles.append(cHeader, newline);
					folder = ((File)filesSelectedArr.get(i)).getParent();
					taParsedFiles.append(cHeader, folder + newline);
				}
				
				// parse and append
				taParsedFiles.append(cText,ptf.parseTraceFile((File)filesSelectedArr.get(i))+newline);
				
			}
		}
		// clear files
		if (e.getSource() == clearButton){
			filesSelected = null;
			filesSelectedArr.clear();
			// Resets the upper pane to its header; oldCurrentPath is kept, so a next batch from
			// the same folder gets no folder line, and the lower pane keeps its output.
			taOpenedFiles.setText("");
			
			Font currentFont = taOpenedFiles.getFont();
			currentFont.deriveFont(Font.BOLD | Font.ITALIC);
			taOpenedFiles.setFont(new Font(currentFont.getName(),Font.BOLD | Font.ITALIC,currentFont.getSize()) );
			taOpenedFiles.setBackground(new Color(200,200,200));
			taOpenedFiles.append(cHeader, openedHeader);
			taOpenedFiles.setEditable(false);
		}
		// set time zone
		if (e.getSource() == timeZonesCombo) {
			String timeZoneName = (String) timeZonesCombo.getSelectedItem();
			// Finds the "#" added when the list was built, splitting the ID from its offset.
			int index = timeZoneName.indexOf("#");
			// Item text is "id  #  offset"; the id is the text before "#" without its spaces.
			timeZoneName = timeZoneName.substring(0,index).trim();
			TimeZone tz = TimeZone.getTimeZone(timeZoneName);
			ptf.setTimeZone(tz);
		}
	}

	/** Returns an ImageIcon, or null if the path was invalid. */
	protected static ImageIcon createImageIcon(String path) {
		// Class.getResource resolves a relative path against this class's package and returns null
		// when nothing is found.
		URL imgURL = LogTimeConverter.class.getResource(path);
		if (imgURL != null) {
			return new ImageIcon(imgURL);
		} else {
			System.err.println("Couldn't find file: " + path);
			return null;
		}
	}

	/**
	 * Create the GUI and show it.  For thread safety,
	 * this method should be invoked from the
	 * event dispatch thread.
	 */
	public static JFrame createAndShowGUI() {

		//Create and set up the window.
		JFrame frame = new JFrame("Log Time Converter");
		// Closing disposes only this window, so a hosting application keeps running.
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		//Add content to the window.
		frame.getContentPane().add(new LogTimeConverter());

		//Display the window.
		frame.pack();
		frame.setVisible(true);
		return frame;
	}

	public static void main(String[] args) {
		//Schedule a job for the event dispatch thread:
		//creating and showing this application's GUI.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				//Turn off metal's use of bold fonts
				UIManager.put("swing.boldMetal", Boolean.FALSE); 
				createAndShowGUI();
			}
		});
	}

	   public void dragEnter(DropTargetDragEvent dtde) {
	    }

	    public void dragExit(DropTargetEvent dte) {
	    }

	    public void dragOver(DropTargetDragEvent dtde) {
	    }

	    public void drop(DropTargetDropEvent dtde) {
	    	// The drop is accepted before its data is read, as the drag-and-drop API requires
	    	// before getTransferData during a drop.
	    	dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
	        Transferable t = dtde.getTransferable();
	        DataFlavor [] flavors = t.getTransferDataFlavors();
	        boolean done = false;

	        // Only the file list flavor is handled; a read failure is printed and leaves done
	        // false unless another flavor succeeds.
	        for (int i = 0; i < flavors.length; i++) {
	            DataFlavor flavor = flavors[i];
	            try {
	                if (flavor.equals(DataFlavor.javaFileListFlavor)) {

	                    // The list is copied into an array so the same steps as after the file
	                    // dialog can follow.
	                    List    l = (List)t.getTransferData(DataFlavor.javaFileListFlavor);
	                    File[] files = new File[l.size()];

	                    Iterator iter = l.iterator();
	                    int k=0;
	                    while(iter.hasNext()){
	                    	files[k++] = (File)iter.next();
	                    }
	                    
	        			filesSelected = files;
	        			
	        			// set current path to parent
	        			if(filesSelected.length > 0 ) currentPath = filesSelected[0].getParent();
	        			
	        			taOpenedFiles.append(cHeader, newline);

	        			if(!oldCurrentPath.equalsIgnoreCase(currentPath)){
	        				taOpenedFiles.append(cHeader, currentPath);
	        				oldCurrentPath = currentPath;
	        				taOpenedFiles.append(cHeader, newline);
	        			}				
	        			
	        			invalidate();
	                    
	        			for (int j = 0; j < filesSelected.length; j++) {	
	       					taOpenedFiles.append(cText, filesSelected[j].getName() + newline);
	       					filesSelectedArr.add(filesSelected[j]);
	        			}
	        			done = true;

	                }
	            } catch(IOException ex) {
	                System.err.println("IOError getting data: " + ex);
	            }catch(UnsupportedFlavorException e) {
	                System.err.println("Unsupported Flavor: " + e);
	            }
	        }	    	
	        // the drag source is told whether the files were taken
	        dtde.dropComplete(done);
	    }
	    
	    public void dropActionChanged(DropTargetDragEvent dtde) {
	    }

	    
	/**
	 * Text pane that appends colored text while staying read-only to the user.
	 */
	static class ColorTextPane extends JTextPane {
		private static final long serialVersionUID = 1L;

		private final LogTimeConverter owner;
		
		ColorTextPane(LogTimeConverter owner){
			this.owner = owner;
		}

		// appends the text at the end in the given color
		public void append(Color c, String s) {
			StyleContext sc = StyleContext.getDefaultStyleContext();
			AttributeSet aset = sc.addAttribute(SimpleAttributeSet.EMPTY,
					StyleConstants.Foreground, c);

		    int len = this.getDocument().getLength();
			
			// With the caret at the end and no selection, setCharacterAttributes sets the input
			// attributes, so replaceSelection inserts the text in the given color at the end.
			setCaretPosition(len);
			setCharacterAttributes(aset, true);
			// replaceSelection does nothing on a non-editable component, so the pane is editable
			// only for this insert.
			setEditable(true);
			replaceSelection(s);
			setEditable(false);
		}
	}	    
}
