/*
 * Builds a window that lists the classpath entries reported for the connection and shows the two
 * manifest entries of the selected jar in tabs, with a status line below. A background thread
 * fetches the paths through Compile under a progress panel, sorts them and only then shows the
 * window. Selecting an entry maps it to a local path for a remote host and reads both manifest
 * entries from the jar. A static counter tracks how many of these frames are open.
 */
package com.sap.ims.debug.gui;

import com.sap.ims.debug.compile.Compile;
import com.sap.ims.debug.jpda.ClassManager;
import com.sap.ims.debug.jpda.VMConnection;
import com.sap.ims.debug.utils.Utility;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarFile;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Frame listing the classpath entries of the debugged VM and their manifests.
 * 
 */
public class JarsFrame extends JFrame
{
	final static char PATH_SEPARATOR = File.separatorChar;
	MainFrame rootFrame;
	LightDebugger main;
	ClassManager cm ;
	VMConnection connection;
	JList jarList ;
	DefaultListModel model;
	List loadersPath ;
	
	JTextArea manifestTextArea;
	JTextArea sapManifestTextArea;
	JTextArea statusTextArea;
	/**
	 * Counts open frames: the constructor increments it, closing the window decrements it, and
	 * getFrameCount reads it.
	 */
	static int frames = 0;
	String MANIFEST = "META-INF/MANIFEST.MF";
	String SAP_MANIFEST = "META-INF/SAP_MANIFEST.MF";
	
	
	public JarsFrame(VMConnection vmConnection, final MainFrame rFrame, final LightDebugger main )
	{
		frames++;
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent we)
			{
				frames--;
				dispose();
			}
		});
		
		this.main = main;
		rootFrame = rFrame;
		cm = vmConnection.cm ;
		connection = vmConnection;
		setSize(LightDebugger.getFrameDimensionH2());
		
		setLocationRelativeTo(MainFrame.frame);
		setTitle("Classpath Overview");
	
			model = new DefaultListModel();
			jarList = new JList( model );
			jarList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	
			 JScrollPane scrollListPane = new JScrollPane(jarList);
			JPanel jarListPanel = new JPanel();
			jarListPanel.setOpaque(false); // the panel is non-opaque
			jarListPanel.setLayout(new BorderLayout());
			jarListPanel.setBorder( BorderFactory.createEtchedBorder());
			jarListPanel.add( scrollListPane, BorderLayout.CENTER ) ;
	
		manifestTextArea = new JTextArea();
		manifestTextArea.setEditable(false);
		JScrollPane scroll1 = new JScrollPane(manifestTextArea);
		scroll1.setPreferredSize(new Dimension(100, 100));
			
		sapManifestTextArea = new JTextArea();
		sapManifestTextArea.setEditable(false);
		JScrollPane scroll2 = new JScrollPane(sapManifestTextArea);
		scroll2.setPreferredSize(new Dimension(100, 100));
		
				
		// The manifest entry names double as the tab titles.
		JTabbedPane tabbedPane = new JTabbedPane();
		tabbedPane.addTab(MANIFEST, scroll1);		
		tabbedPane.addTab(SAP_MANIFEST, scroll2);

		statusTextArea = new JTextArea();
		statusTextArea.setEditable(false);
		
		JPanel compilePanel = new JPanel( new BorderLayout() );
		compilePanel.setOpaque(false); // the panel is non-opaque
		compilePanel.setLayout(new BorderLayout());
		compilePanel.setBorder( BorderFactory.createEtchedBorder());

		JPanel bottomPanel = new JPanel( new BorderLayout() );
		bottomPanel.add( tabbedPane, BorderLayout.CENTER );
		
		compilePanel.add( jarListPanel, BorderLayout.NORTH );
		compilePanel.add( bottomPanel, BorderLayout.CENTER );
		
		
		compilePanel.add( statusTextArea, BorderLayout.SOUTH );
	
		// The model is still empty here, because entries arrive later from initLoadersPath.
		statusTextArea.setText("found " + jarList.getModel().getSize() + " classpath entries...");	
		jarList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e)
			{
				// Events fired while the selection is still adjusting are skipped, so only the
				// settled selection is handled.
				if (!e.getValueIsAdjusting() )
				{
					// A cleared selection empties both manifest views and restores the entry
					// count, which is now filled in.
					if ( jarList.getSelectedIndex() == -1 )
					{
						manifestTextArea.setText("");
						sapManifestTextArea.setText("");
						statusTextArea.setText("found " + jarList.getModel().getSize() + " classpath entries...");	
						return;
					}
					int index = jarList.getSelectedIndex();
					if ( index < 0 || jarList.getModel().getSize() == 0 ) return ;
					String value = (String)((DefaultListModel)jarList.getModel()).get(index);
					statusTextArea.setText(value);
					boolean remotehost = Utility.isRemoteHost(connection);
					// For a remote host, the reported path is translated with
					// Utility.getMappedPath before it is opened as a local file.
					if ( remotehost ) value = Utility.getMappedPath(value);
     				File f = new File(value);
     				if ( f.exists() && !f.isDirectory() )
	 				{
	 					String manifestContentString = null;
	 					String sapManifestContentString = null;
						JarFile zipFile = null;
						try
						{
						 	zipFile = new JarFile( f );
														
							manifestContentString = Utility.getEntryContent(zipFile, MANIFEST); 
							sapManifestContentString = Utility.getEntryContent(zipFile, SAP_MANIFEST); 
							zipFile.close();
	
						}catch( IOException ex ) { 
							// On a read failure, the exception text is shown in both tabs.
							manifestContentString = ex.toString(); 
							sapManifestContentString = ex.toString();
							// the jar is closed after a failed read too
							if ( zipFile != null ) {
								try {
									zipFile.close();
								} catch( IOException e2 ) {
								}
							}
						}

					    manifestTextArea.setText(manifestContentString);
					    sapManifestTextArea.setText(sapManifestContentString);
				
					} else if ( f.isDirectory() ) {
					    // Directories get a fixed message instead of manifest contents.
					    String message = "path is directory";

						manifestTextArea.setText( message );
					    sapManifestTextArea.setText( message );
						
					} else { 
						String message = "path doesn't exist"; 
						manifestTextArea.setText( message );
					    sapManifestTextArea.setText( message );
						
					}
				
				}				
			} });
	
		getContentPane().add( compilePanel, BorderLayout.CENTER );
		
		initLoadersPath();
	
	}	

	public static int getFrameCount() {
		return frames;
	}
	
	/**
	 * Loads the entries off the constructor's thread, so the constructor returns before the list
	 * is filled, and the frame becomes visible only after loading ends.
	 */
	private void initLoadersPath() {
		new Thread( new Runnable() {
			public void run()
			{
				try {
					// ProgressBarPanel.execute runs the lookup against rootFrame and returns its
					// result, which is treated as a List of path strings.
					loadersPath = (List)ProgressBarPanel.execute(
						new ProgressBarPanel.Runnable() 
						{
		  					public Object run()
		  					throws Exception
		  					{
								Compile compile = new Compile();
								return compile.getClassPaths(connection) ;
		  					}
					  	}, rootFrame, 150
					);
	
					Object[] names = new Object[ loadersPath.size()  ];
					for ( int i = 0; i < loadersPath.size(); i++ )
					{
						names[i] = loadersPath.get(i);
					}
					// Entries are sorted in natural order before insertion; string order is
					// case-sensitive, so "Z.jar" sorts before "a.jar".
					Arrays.sort(names);
	
					for ( int i = 0; i < names.length; i++ )
					{
						Object name = names[i];
						model.add( i, name );
				    }
	
					if ( model.getSize() > 0 ) jarList.setSelectedIndex(0);
				
				} catch ( Exception e  )
				{
					// After a failure the stack trace is printed, and the frame is still shown
					// below, possibly with an empty list.
					e.printStackTrace();
				}
	
				jarList.setSelectedIndex(0);
				setVisible( true );
				setResizable( true );
		
			} } ).start();
		
	}

}
