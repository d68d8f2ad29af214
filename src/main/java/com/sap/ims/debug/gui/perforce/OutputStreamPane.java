/*
 * Mirrors a byte stream into a text component and into an append-mode trace file under the
 * directory from Utility.getP4Dir. The first constructor opens that file and later instances reuse
 * it. Each write, println and clear hits the file at once and queues its pane change.
 */
package com.sap.ims.debug.gui.perforce;

import com.sap.ims.debug.utils.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.swing.SwingUtilities;
import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

/**
 * Copies everything written both into a text component and into one trace file shared by all
 * instances. The text component is changed on the event thread, in the order written, as the
 * Perforce lookups and syncs write from their own threads.
 */
public class OutputStreamPane extends OutputStream
{     
    JTextComponent text;
    
    /**
     * Autoflush is on; this stays null if opening fails, so the next constructor tries again,
     * after the failure reached the caller as NullPointerException.
     */
    static PrintStream out;
    
    public OutputStreamPane( JTextComponent text )
    {
    	this.text = text;		
		
		if( out == null )
		{
			File parent = Utility.getP4Dir();
			if( false == parent.exists() )
				parent.mkdirs();
			
			File logFile = new File( parent, "trace_"+ System.currentTimeMillis()+ ".out");			
			try
			{
				out = new PrintStream( new FileOutputStream( logFile.getCanonicalPath(), true ), true );
			}
			catch( IOException e )
			{
				e.printStackTrace();
				throw new NullPointerException();
			}
		}
	}
	
    public void write( int b ) throws IOException
    {
        // Keeps only the low byte as a char, so byte 0x41 becomes 'A' and multi-byte characters
        // arrive split; the array writes decode with the platform default charset instead.
        char c = (char) ( b & 0xFF );
        append( String.valueOf( c ) );
        out.print( c );
    }
    
    public void write( byte[] b ) throws IOException
    {
        String s = new String( b );
		
        append( s );
		out.print( s );
    }
    
    public void write( byte[] b, int off, int len ) throws IOException
    {
        String s = new String( b, off, len );
		
        append( s );
		out.print( s );
    }

    private void append( final String s )
    {
        SwingUtilities.invokeLater( new Runnable() {
            public void run() {
                // The text is read when the task runs, so queued appends stack up in order; each
                // one copies the whole text.
                text.setText( text.getText() + s );
            }
        } );
    }

    /**
     * Both delegate to OutputStream, whose methods do nothing, so the trace file stays open.
     */
    public void flush() throws IOException
    {
        super.flush();
    }

    public void close() throws IOException
    {
		super.close();
    }

    /**
     * The file gets the line at once and the pane gets it later. The newline goes before the line,
     * so after clear the pane starts with an empty row. The caret then moves to the end to keep
     * the newest line in view.
     */
    public void println( final String line )
    {
		out.println( line );
				
        SwingUtilities.invokeLater( new Runnable() {
            public void run() {
        Document doc = text.getDocument();		
        if( doc instanceof AbstractDocument )
        {
            try
            {
                ( (AbstractDocument) doc ).insertString( doc.getLength(), "\n"+line, null );
            }
            catch( BadLocationException e )
            {
                e.printStackTrace();
            }
        }
        else
            text.setText( text.getText() + "\n" + line );
        text.setCaretPosition( doc.getLength() );			
            }
        } );
    }
	
    public void clear()
    {
        SwingUtilities.invokeLater( new Runnable() {
            public void run() {
                text.setText("");  
            }
        } );
        out.println();
    }    
}
