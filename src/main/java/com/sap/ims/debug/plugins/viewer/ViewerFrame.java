/*
 * A tabbed Swing window for viewing and editing files. The File menu creates, opens, saves, closes
 * and reloads text tabs. The Binary menu opens a file as encoded text, or writes decoded clipboard
 * text back to disk as bytes. Every menu item goes through actionPerformed, which checks the
 * selected tab's binary flag before it calls open, save or reload. Each tab is a FilePanel whose
 * first child is a JScrollPane around a JTextArea, and the code finds the text by that position.
 * Per-panel status strings are mirrored into the shared bottom field through the static frame
 * reference, and a FileMonitor thread runs from init until the window closes.
 */
package com.sap.ims.debug.plugins.viewer;

import com.sap.ims.debug.gui.Constants;
import com.sap.ims.debug.gui.LightDebugger;
import com.sap.ims.debug.gui.MainFrame;
import com.sap.ims.debug.gui.TabContent;
import com.sap.ims.debug.gui.UseFileDialog;
import com.sap.ims.debug.utils.Utility;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

@SuppressWarnings("serial")
public class ViewerFrame extends JFrame implements ActionListener { //tabs
	/**
	 * Used both as the window title and as the title of the file dialogs and error dialogs.
	 */
	private static String FRAME_TITLE = "View file";
	/**
	 * Start location for the file dialogs. After a successful open it holds the canonical path of
	 * that file, not its folder.
	 */
	private String lastFolder = ".";
	/**
	 * Static, so every ViewerFrame shares one counter for " new N" tab titles. New increments it,
	 * and closing a tab whose title starts with " new" decrements it.
	 */
	private static int counter = 1; 
	private final JTabbedPane pane = new JTabbedPane();
	private final JTextField status = new JTextField(100);
	private FileMonitor monitorThread;
	/**
	 * Each constructor overwrites this, so it points at the most recently built frame. The static
	 * setStatus and the Save, Save Binary and Reload branches reach the window through it.
	 */
	static ViewerFrame frame;

	
	public ViewerFrame(){
		frame  = this;
	}
	
	public JTabbedPane getTabbedPane(){
		return pane;
	}
	
	public FileMonitor getMonitor(){
		return monitorThread;
	}
	
	public ViewerFrame getFrame(){
		return this;
	}
	
	/**
	 * Builds the layout and starts the monitor thread, so call it once, before setVisible.
	 */
	protected void init() { 
		// Inside the debugger the size comes from LightDebugger; run standalone, the window falls
		// back to 800x800.
		if(MainFrame.frame != null){
			setSize(LightDebugger.getFrameDimensionH1());
		}else{
			setSize(800, 800);
		}
		setTitle(FRAME_TITLE);

		// DISPOSE_ON_CLOSE lets windowClosed fire, and the listener added below uses that event to
		// stop the monitor.
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        
		pane.addChangeListener(new MyChangeListener(this)); 

		JPanel menuPanel = new JPanel(new BorderLayout()); 
		menuPanel.setOpaque(false);
		menuPanel.setBorder(BorderFactory.createEtchedBorder());
		menuPanel.setBackground(Color.lightGray);
		menuPanel.add(createMenubar(), BorderLayout.WEST);
		
		JPanel statusPanel = new JPanel();
		statusPanel.setOpaque(false);
		statusPanel.setLayout(new BorderLayout());
		status.setEditable(false);
		statusPanel.add(status);
        
		JPanel mainPanel = new JPanel(new BorderLayout()); 
		mainPanel.add(menuPanel, BorderLayout.NORTH);  
		mainPanel.add(pane, BorderLayout.CENTER);
		mainPanel.add(statusPanel, BorderLayout.SOUTH);

		getContentPane().add(mainPanel);
		// Polls every 1000 ms on its own thread; the "Exit" menu and closing the window stop it.
		monitorThread = new FileMonitor(1000L, null, this);
		Thread thread = new Thread(monitorThread); 
		thread.start();
		addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent e) {
				monitorThread.stop();
			}
		});
		
	}
	
	public static void main(String[] args) throws Exception{
		ViewerFrame current = new ViewerFrame();
		current.init();
		current.setVisible(true);
	}
	
	/**
	 * Dispatches on the action command strings set in createMenubar, so the two must match
	 * exactly.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equals("New")) {
			// An empty path and zero length mean Reload ignores this tab and Save first asks for a
			// file.
			FilePanel textPanel = new FilePanel("", "", 0L, false);
			textPanel.setOpaque(false);
			textPanel.setLayout(new BorderLayout());
			textPanel.setBorder(BorderFactory.createMatteBorder(2, 2, 2, 2,Color.gray));

			JTextArea textArea = new JTextArea();
			textArea.setLocale(Locale.ENGLISH);
			textArea.setEditable(true);
			JScrollPane textScrollPane = new JScrollPane(textArea);
			textPanel.add(textScrollPane, BorderLayout.CENTER);

			// The leading space is what Close's startsWith(" new") test relies on. With counter at
			// 3 the tab is titled " new 3" and the counter becomes 4.
			pane.addTab(" new " + (counter++), textPanel);
			// The tabbed pane holds one component per tab, so this selects the tab just added.
			pane.setSelectedIndex(pane.getComponentCount() - 1);


		}else if (e.getActionCommand().equals("Open")) {
			open(false);
		}else if(e.getActionCommand().equals("Save")){
			// Text save is refused for binary tabs, and for no selected tab.
			JTabbedPane tabbedPane = frame.getTabbedPane();
			FilePanel currentPanel = (FilePanel)tabbedPane.getSelectedComponent();
			if (currentPanel != null) {
				if (currentPanel.binary) {
					return;
				}
			} else {
				return;
			}
			save(false);
		}else if (e.getActionCommand().equals("Open Binary")) {
			open(true);
		}else if(e.getActionCommand().equals("Save Binary")){
			// Binary save runs only when the selected tab was opened or saved in binary mode.
			JTabbedPane tabbedPane = frame.getTabbedPane();
			FilePanel currentPanel = (FilePanel)tabbedPane.getSelectedComponent();
			if (currentPanel != null) {
				if (currentPanel.binary) {
					save(true);
				} else {
					return;
				}
			} else {
				return;
			}
		}else if(e.getActionCommand().equals("Close")){
			// Closing " new 2" while the counter is 3 sets it back to 2, so the next New tab
			// reuses that number.
			int current = pane.getSelectedIndex();
			if (current != -1) {
				if (pane.getTitleAt(current).startsWith(" new")) {
					counter--;
				}
				pane.remove(current);
				// With no tabs left the status field is cleared.
				if (pane.getComponentCount() == 0) {
					this.setStatus(null);
				}
			} else {
				return;
			}
		}else if(e.getActionCommand().equals("Reload")){
			JTabbedPane tabbedPane = frame.getTabbedPane();
			FilePanel currentPanel = (FilePanel)tabbedPane.getSelectedComponent();
			if (currentPanel != null) {
				if (currentPanel.binary) {
					return;
				}
			} else {
				return;
			}
			
			this.reload();
		}else if(e.getActionCommand().equals("Exit")){
			// The monitor is stopped before the window goes away.
			monitorThread.stop();
			this.dispose();
		}
	}		
	
	/**
	 * Re-reads the text file shown in the selected tab.
	 */
	public void reload(){ 
		// Does nothing with no selected tab, with a binary tab, or with a tab that has no path,
		// such as one made by New.
		FilePanel filePanel = (FilePanel)pane.getSelectedComponent();
		if(filePanel == null){
			return;
		}
		
		if(filePanel.binary){
			return;
		}

		String path = filePanel.getFilePath(); 
		if(path  ==  null || path.equals("")){
			return;
		}
		
		double totalRead = 0, totalCompressed = 0;
		StringBuffer content = new StringBuffer(); 
		// Relies on the scroll pane being the panel's first child, as New and open add it.
		JScrollPane scroll = (JScrollPane)filePanel.getComponent(0);
		JTextArea textArea = (JTextArea)scroll.getViewport().getView();
		textArea.setLocale(Locale.ENGLISH);
		int fileLength = 0;//TODO
		
		try {
			BufferedReader input = new BufferedReader(new FileReader(path));
			try {
				String line = null;
				// readLine strips line terminators, so each line normally takes the last branch
				// and gets Constants.LINE_SEPARATOR appended.
				while ((line = input.readLine()) != null) {
					fileLength = fileLength + line.length();
					if (line.equals("\n") || line.endsWith(Constants.LINE_SEPARATOR)) {
						content.append(line);
					}else if (line.endsWith("\n")) {
						content.append(line.substring(0, line.length() - 1) + Constants.LINE_SEPARATOR);
					}else {
						content.append(line + Constants.LINE_SEPARATOR);
					} 
				}
				// A fresh stream's available() gives the byte count used as "size on disk",
				// separate from the character count taken below.
				FileInputStream sizeInput = new FileInputStream(path);
				try {
					totalRead = sizeInput.available();
				} finally {
					sizeInput.close();
				}
				totalCompressed = content.length();
			}finally {
				input.close();
			}

		}catch (IOException fnf) {
			// the editor keeps its text when the file can't be read
			fnf.printStackTrace();
			return;
		}
		// The editor text is replaced only after the whole file has been read without an
		// IOException.
		textArea.setText(content.toString());
		textArea.setEditable(true);
		setStatus(filePanel, path, totalRead, totalCompressed);
		filePanel.setFilePath(path);
		// The monitor reads on from the file's size in bytes.
		filePanel.setFileLength((long) totalRead);
		setStatus(filePanel.getStatus());
	}
	
	/**
	 * 
	 * @param filePanel
	 * @param path
	 * @param totalRead
	 * @param totalCompressed
	 */
	public static void setStatus(FilePanel filePanel, String path, double totalRead, double totalCompressed){
		// Sizes are divided as doubles: 1536 bytes gives "Size on Disk 1.5 KB ".
		String sizeOnDisk = "Size on Disk " + totalRead / 1024 + " KB ";
		String sizeEncoded = "Encoded Size " + totalCompressed / 1024 + " KB ";
		filePanel.setStatus(path + "  ");
		// Each size part is appended only when positive, so a zero size leaves just the path and
		// two spaces.
		if(totalRead > 0){filePanel.setStatus(filePanel.getStatus() + sizeOnDisk);}
		if(totalCompressed > 0){filePanel.setStatus(filePanel.getStatus() + sizeEncoded);}
		//TODO check the FilePanel.setStatus is needed/used
		//TODO add time for reading/saving
		//TODO use the LINE_SEPARATOR and add the time at the end of the text
		frame.setStatus(filePanel.getStatus());
	}
	
	/**
	 * Opens a file in a new tab; binary files are encoded as text in the background.
	 * @param binary
	 */
	private void open(boolean binary){//TODO add msg dialog for the file exists
		UseFileDialog fd = new UseFileDialog();
		// A null answer, such as a cancelled dialog, leaves open doing nothing.
		String fullPath = fd.load(this, FRAME_TITLE, lastFolder, "", false, false, true);
		int fileLength = 0;
		if(fullPath != null) {
			File f = new File(fullPath);
			if (f.isDirectory()) {
				return;
			}
			try {
				// The canonical path is preferred, with the absolute path as the fallback when
				// resolving it fails.
				fullPath = f.getCanonicalPath();
			}catch (IOException e1) {
				fullPath = f.getAbsolutePath();
			}
			lastFolder = fullPath;
            
			int totalRead = 0, totalCompressed = 0;
			JTextArea textArea = new JTextArea();
			// The panel records the path and the binary flag. Its length stays 0 here, and a text
			// tab gets the real value only on Reload or Save.
			FilePanel textPanel = new FilePanel(null, fullPath, fileLength, binary);
			
			if(!binary){
				long start = System.currentTimeMillis();
				String content = TabContent.readSourceFile(fullPath);
				long end = System.currentTimeMillis();
				System.out.println("reading of file finished for : " + (end - start) + " ms");
				// The limit counts characters, not bytes. A 25,000,000-character file keeps its
				// last 20,971,520 characters after a one-line notice.
				final int maxFileSize = 20*1024*1024; //20MB
				if(content.length() > maxFileSize){
					System.out.println("file size reduced from : " + content.length() / 1024 + "MB");
					content = "File too big - will show its tail:" + Constants.LINE_SEPARATOR + content.substring(content.length() - maxFileSize , content.length());
					System.out.println("file size reduced to : " + content.length() / 1024 + "MB");
				}
				textArea.setText(content);
				textArea.setEditable(true);
				// Drops the local reference once the text area holds the content.
				content = null;
			}else{
				try {
					long maxHeap = Runtime.getRuntime().maxMemory();
					FileInputStream in = new FileInputStream(f);
					final int fileSize = in.available(); 
					// For a 300 MB file the estimate is 1200 MB. If that exceeds the JVM's max
					// heap, the tab shows advice instead of loading.
					long maxPossibleMemoryAllocationSize =  fileSize * 4L;//TODO  check if this real for the encoding: =~ 2(fileSize needed for out) + fileSize(for in) + ~2 fileSize (encode)
					if(maxPossibleMemoryAllocationSize > maxHeap){
						in.close();
						textArea.setText("The current heap size is too small : " + (maxHeap / 1024 /  1024) + "MB" + Constants.LINE_SEPARATOR +
							"The file size is " + (fileSize / 1024 /  1024) + "MB" + Constants.LINE_SEPARATOR +  
							"The file encoded size needs around : " + (maxPossibleMemoryAllocationSize / 1024 /  1024) + "MB." + Constants.LINE_SEPARATOR +  
						    "You can restart the tool with more heap size (use similar property " +
							"-Xmx" + (maxPossibleMemoryAllocationSize / 1024 /  1024)  + "M)");
					}else{
						final byte[] array = new byte[fileSize];
						long startRead = System.currentTimeMillis();
						int read = in.read(array);
						in.close();
						// One read call must fill the whole array; otherwise an unchecked
						// exception leaves open before any tab is added.
						if(read != array.length) throw new IllegalArgumentException();
						long endRead = System.currentTimeMillis();
						final String readingTime = "Reading from file system " + (fileSize / 1024) + "KB is finished, it took : " + (endRead - startRead) + " ms";
						System.out.println(readingTime);
						textArea.setText(textArea.getText() + Constants.LINE_SEPARATOR + Constants.LINE_SEPARATOR + readingTime);
						
						totalRead = read;
						textArea.setText("Loading file : " + f.getCanonicalPath());
						textArea.setText(textArea.getText() +  Constants.LINE_SEPARATOR + "Please be patient (it could take up to a minute)! You can check the console for more details.");
						// The area stays disabled while the background thread encodes.
						textArea.setEnabled(false);
						final int totalReadFinal =  totalRead;
						final String fullPathFinal = fullPath;
						
						// Encoding runs off the calling thread so open can return and add the tab
						// at once. The thread captures textArea and textPanel.
						Thread t = new Thread(new Runnable (){
							public void run() {
								try {
									long start = System.currentTimeMillis();
									String stringContent = Utility.compressToText(array);
									long end = System.currentTimeMillis(); 
									String loadingTime = "Entire operation is finished, it took : " + (end - start) + " ms";
									System.out.println(loadingTime);
									textArea.setText(textArea.getText() +  Constants.LINE_SEPARATOR + Constants.LINE_SEPARATOR + loadingTime);
									
									final int totalCompressedFinal = stringContent.length(); 
									//TODO synchronize this, because if there are more then one tab, it could lead to unpredictable results
									final int maxSize = 15*1024*1024; //15MB
									// The cap is 15 MiB × 1.1 = 17,301,504 characters. Longer text
									// is neither copied to the clipboard nor displayed.
									if(stringContent.length() > (maxSize * 1.1)){
										textArea.setText("The content can not be displayed, because it is too big: " + Constants.LINE_SEPARATOR +  
												"It has " + (totalCompressedFinal / 1024) + "KB, but because of performance reason only contents up to " + (maxSize / 1024) + "KB could be displayed. You can split the file in advance.");
									}else{
										textArea.setText(textArea.getText() +  Constants.LINE_SEPARATOR + "Uploading to system clipboard " + (stringContent.length() / 1024) + "KB");
										long startClip = System.currentTimeMillis();
										// The clipboard is cleared first, so a failure below does
										// not leave an earlier value in place.
										setClipboard(null);
										try{
											setClipboard(stringContent);
											long endClip = System.currentTimeMillis();
											System.out.println("Upload to system clipboard finished for : " + (endClip - startClip) + " ms");
											
											final int textAreaMaxSize = 2048*1024; //2MB
											// Above 2 MiB × 1.1 ≈ 2,306,867 characters the text
											// goes only to the clipboard, and the area shows a
											// notice.
											if(stringContent.length() > (textAreaMaxSize * 1.1)){
												textArea.setText("The content can not be displayed, because it is too big: " + Constants.LINE_SEPARATOR +  
														"It has " + (totalCompressedFinal / 1024) + "KB, but because of performance reason only contents up to " + (textAreaMaxSize / 1024) + 
														"KB could be displayed. The content is copied in the clipboard.");
											}else{
												textArea.setText(stringContent);//TODO html is not supported //TODO checks
											}
									   }catch (Throwable e) {
										   e.printStackTrace(); //TODO FIXME optimize this
										   textArea.setText("error coping in the clipboard : " + e.toString() + " for " + (stringContent.length() / 1024) + "KB");
									   }
									}
									// Updates the status a second time, now that the encoded
									// length is known.
									setStatus(textPanel, fullPathFinal, totalReadFinal, totalCompressedFinal);
									
								}catch (Throwable e) {
									// Any failure in the background work replaces the area's text
									// with the exception's description.
									textArea.setText(e.toString());
								}
								
							}
						});
						t.start();
					}
					
				}catch (IOException e) {
					e.printStackTrace();
				}
			}

			// Runs before encoding finishes. Text tabs show only the path, and binary tabs also
			// show the bytes read.
			setStatus(textPanel, fullPath, totalRead, totalCompressed);
			textPanel.setOpaque(false);
			textPanel.setLayout(new BorderLayout());
			textPanel.setBorder(BorderFactory.createMatteBorder(2, 2, 2, 2,Color.gray));
			JScrollPane textScrollPane = new JScrollPane(textArea);
			textPanel.add(textScrollPane, BorderLayout.CENTER);
			String tittle = f.getName();
			pane.addTab(tittle, textPanel);
			pane.setSelectedIndex(pane.getComponentCount() - 1);
		
		}
	}
	
	/**
	 * Saves the selected tab; in binary mode the clipboard text is decoded and written.
	 * @param binary
	 */
	private void save(boolean binary){        
		// Returns quietly when no tab is selected.
		FilePanel currentPanel = (FilePanel)pane.getSelectedComponent();
		if (currentPanel == null) {
			return;
		}
		String path = currentPanel.getFilePath();
		// Tabs without a path (New tabs) ask for one. A cancelled dialog aborts the save.
		if(path == null || path.length() == 0){
			UseFileDialog fd = new UseFileDialog();
			path = fd.load(this, FRAME_TITLE, lastFolder, "", false, false, false);
			if(path == null){
				return;
			}
		}
		
		File f = new File(path);
		JScrollPane scroll = (JScrollPane)currentPanel.getComponent(0);
		JTextArea area = (JTextArea)scroll.getViewport().getView();
        
		byte[]  array = null;
		int totalRead = 0, totalCompressed = 0, fileLength = 0;//TODO
		long startTime = System.currentTimeMillis();
		if(binary){
			// Binary save writes what the clipboard holds, not the area's text. With no text on
			// the clipboard nothing is written.
			String clipBoard = getClipboard(); 
			if(clipBoard == null){
				System.out.println("The clipboard is empty.");
				return;
			}
			array = Utility.decompressFromText(clipBoard); 
			totalRead = array.length;
		}
		
		PrintWriter pw = null;
		FileOutputStream fw = null;
		try{
			if(!binary){
				// saveFile only prints its error and answers null
				if (Utility.saveFile(area.getText(), null, f) == null) {
					throw new IOException("could not save " + f.getAbsolutePath());
				}
				// The stored length is the saved file's size in bytes.
				fileLength = (int)f.length();
			}else{
				fw = new FileOutputStream(path);
				fw.write(array, 0, array.length);
				array = null;
				long endTime = System.currentTimeMillis();
				// The tab's text is replaced by the timing message, and the tab stays binary and
				// read-only.
				area.setText("Operation finished for : " + (endTime - startTime) + " ms");
				currentPanel.binary = true;
				area.setEditable(false);
			}
		}catch (IOException io) {
			// a failed save leaves status, path and title as they were
			io.printStackTrace();
			JOptionPane.showMessageDialog(this, io.toString(), FRAME_TITLE, JOptionPane.ERROR_MESSAGE);
			return;
		} finally{
			if(pw != null){pw.close();}
			if(fw != null){try {
				fw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			}
		}
		// Reached only after a successful write. For binary saves totalRead is the decoded byte
		// count.
		setStatus(currentPanel, path, totalRead, totalCompressed);
		currentPanel.setFilePath(path);
		currentPanel.setFileLength(fileLength);
		setStatus(currentPanel.getStatus());
        // Renaming the tab to the file name means Close no longer treats it as a " new" tab.
        pane.setTitleAt(pane.getSelectedIndex(), f.getName());
	}
	
	public String getStatus(){
		return status.getText();
	}
	
	public void setStatus(String text){
		status.setText(text);;
	}

	protected JMenuBar createMenubar() {
		JMenuBar mBar = new JMenuBar();

		JMenu menu = new JMenu("File");
		JMenuItem mi1 = new JMenuItem("New");
		mi1.setActionCommand("New");
		mi1.addActionListener(this);
		menu.add(mi1);
		JMenuItem mi2 = new JMenuItem("Open");
		mi2.setActionCommand("Open");
		mi2.addActionListener(this);
		menu.add(mi2);
		JMenuItem mi3 = new JMenuItem("Save");
		mi3.setActionCommand("Save");
		mi3.addActionListener(this);
		menu.add(mi3);
		JMenuItem mi4 = new JMenuItem("Close");
		mi4.setActionCommand("Close");
		mi4.addActionListener(this);
		menu.add(mi4);
		JMenuItem mi8 = new JMenuItem("Reload");
		mi8.setActionCommand("Reload");
		mi8.addActionListener(this);
		menu.add(mi8);
		menu.addSeparator();
		JMenuItem mi5 = new JMenuItem("Exit");
		mi5.setActionCommand("Exit");
		mi5.addActionListener(this);
		menu.add(mi5);

		JMenu menu2 = new JMenu("Binary");
		JMenuItem mi6 = new JMenuItem("Open Binary");
		mi6.setActionCommand("Open Binary");
		mi6.addActionListener(this);
		menu2.add(mi6);
		JMenuItem mi7 = new JMenuItem("Save Binary");
		mi7.setActionCommand("Save Binary");
		mi7.addActionListener(this);
		menu2.add(mi7);

		mBar.add(menu);
		mBar.add(menu2);

		return mBar;
	}
	
	/**
	 * 
	 * @return String the clipboard
	 */
	public static String getClipboard() {
		// Returns the clipboard's text, or null when it holds no text or reading it fails.
		Transferable contents = Toolkit.getDefaultToolkit()
				.getSystemClipboard().getContents(null);

		boolean hasTransferableText = (contents != null)
				&& contents.isDataFlavorSupported(DataFlavor.stringFlavor);

		if (hasTransferableText) {
			try {
				return (String) contents
						.getTransferData(DataFlavor.stringFlavor);
			}catch (UnsupportedFlavorException ex) {
				ex.printStackTrace();
				return null;
			}catch (IOException ex) {
				ex.printStackTrace();
				return null;
			}
		}else {
			return null;
		}
	}

	/**
	 * 
	 * @param text
	 */
	public static void setClipboard(String text){
		// If the system clipboard is unavailable, the IllegalStateException is printed and
		// swallowed, so callers go on.
		StringSelection ss = new StringSelection(text);
		try{
			Toolkit.getDefaultToolkit().getSystemClipboard()
				.setContents(ss, null);
		}catch (IllegalStateException e) {
			System.out.println(e);
		}
	}

}
