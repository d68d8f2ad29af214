/*
 * Draws a two-part gutter beside source text: a left pane with blue dots on breakpoint lines and a
 * right read-only pane listing numbers 1 to N. Callers push row counts through setLineNumberInfo,
 * which rebuilds the number text only when the total changes. setFontMetrics always rebuilds it.
 * Listeners added to the panel are also put on both inner panes, and getVisibleLineNumber maps a
 * pixel y to a row.
 */
package com.sap.ims.debug.gui.linenumber;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JTextPane;

/* 
 Contains the line numbers and the break points. 
 */
public class LineNumberArea extends JPanel
{
    /**
     * Integer line numbers that get a dot. setBreakpointLines swaps in the caller's own list, so
     * the caller's later changes show on the next paint. If the list is null, painting prints a
     * stack trace and clearBreakpointLines throws.
     */
    List breakpointLines = new ArrayList();

    public JTextPane lineNumbers; 
    
    private JEditorPane breakPointsArea; 
    int firstVisibleLines = 1;
    int numberOfVisibleLines;
    private int numberOfAllLines;
    // reset line numbers only if numberOfLines changes
    private int numberOfAllLinesOld;
    
    /**
     * Gives the row height and digit width for both panes; it is stored before the panes are built
     * and read by every sizing and paint step.
     */
    FontMetrics fontMetrics;
    
    public LineNumberArea(FontMetrics fontMetrics)
    {
        // line numbers area    
        createLineNumberArea(fontMetrics);
    }
    
    /**
     * Builds the panes and adds them; called once, as changing font metrics keeps them.
     */
    private void createLineNumberArea(FontMetrics fontMetrics)
    {
        this.fontMetrics = fontMetrics;
        makeLineNumberPane();
        makeBreakPointsArea();
        setLayout (new BorderLayout()); 
        this.add (breakPointsArea, BorderLayout.WEST);       
        this.add (lineNumbers, BorderLayout.EAST);
        this.setOpaque(true);
    }

    public void setFontMetrics(FontMetrics fontMetrics)
    {
        // the same panes, with their listeners, show the numbers in the new font and size
        this.fontMetrics = fontMetrics;
        updateLineNumberInfo();
        repaint();
    }

    /**
     * Both counts are stored, but the number text is rebuilt only when the total is new: calling
     * (30, 120) twice builds 120 numbers once. The old total starts at 0, so a first call with 0
     * rows leaves the pane without text, colour or size.
     */
    public void setLineNumberInfo(int numberOfVisibleRows, int numberOfAllRows)
    {
        numberOfVisibleLines = numberOfVisibleRows;
        numberOfAllLines = numberOfAllRows;
        
        if (numberOfAllLines != numberOfAllLinesOld)
            updateLineNumberInfo();
        
        numberOfAllLinesOld = numberOfAllLines;
    }

	private void updateLineNumberInfo()
    {
        lineNumbers.setText(getLineNumbersText());
        lineNumbers.setBackground(new Color(104, 155, 204));
        setLineNumberSize();
    }        

    // ..................................Line numbers setting 
    /**
      * Size depends on number of digits in the line numbering
      */

    private void setLineNumberSize()
    {
        Insets ins = getInsets();
        // get the size of the area
        String strNumberOfAllLines = Integer.toString(numberOfAllLines);
		
        // Padding in pixels beyond the widest number and the panel insets; with 7-pixel digits and
        // no insets, 120 lines give 3 × 7 + 13 = 34.
        int additionalSpace = 13;
		
        int width = fontMetrics.stringWidth(strNumberOfAllLines) + ins.left + ins.right + additionalSpace;
		 
        lineNumbers.setSize( new Dimension(width, getHeight()) );
        lineNumbers.setFont(fontMetrics.getFont());
    }

    // ..................................Makes the pane with the line numbers
    private void makeLineNumberPane()
    {
        lineNumbers = new JTextPane();
        lineNumbers.setEditable(false);
    }

    // calculates the text of the line numbers
    private String getLineNumbersText()
    {
        // Three lines give "1\n2\n3", with no newline after the last, so the pane holds exactly
        // one row per line; zero lines give an empty string.
        StringBuffer txtLineNumbers = new StringBuffer(numberOfAllLines);
        try
        {
            for( int line = 1; line <= numberOfAllLines; line++ )
            {   
                StringBuffer strCurrRowNubmer = new StringBuffer( Integer.toString(line));
                                                         
                txtLineNumbers.append(strCurrRowNubmer);
                
                if( line < numberOfAllLines )
                    txtLineNumbers.append( "\n" );
            }            
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
        
        return txtLineNumbers.toString();
    }
    // ...............these is BreakPoints functionallity
    private void makeBreakPointsArea()
    {
        breakPointsArea = new JEditorPane()
        {
            public void paintComponent(Graphics g)
            {
                // The white fill covers whatever the editor itself painted, so only the dots drawn
                // below are seen.
                super.paintComponent( g );
                g.setColor( Color.WHITE );
                g.fillRect( 0, 0, this.getWidth(), this.getHeight() );
                Insets ins = getInsets();
                // get the size of the area
                // The dot is half a font height wide, so the width set here is the same on
                // every paint.
                int arcWidth = fontMetrics.getHeight() / 2;
                int width = arcWidth + ins.left + ins.right;
                setSize( width, getHeight() );
                try
                {
                    if( breakpointLines == null )
                       throw new Exception("breakpointLines is null");
                       
                    if(breakpointLines.size() > 0)
                    {                        
                        // the sets the color of the dots showing breakpoints
                        g.setColor( Color.BLUE );
                        
                        int arcHeight = fontMetrics.getHeight() / 2;
                        // With a 16-pixel font and no top inset, each dot is 8 by 8. The first
                        // row's dot starts at y 8 and the second's at y 24, because y grows by a
                        // full font height per row.
                        int y = arcHeight - ins.top;
                        
                        // Rows are counted from firstVisibleLines, which sits in the top row;
                        // contains() compares by value, so the list must hold Integer objects.
                        for( int line = firstVisibleLines; line <= numberOfVisibleLines; line++ )
                        {
                            if( breakpointLines.contains(new Integer(line)))
                                g.fillArc( 0, y, arcWidth, arcHeight, 0, 360 ); 
                            y += fontMetrics.getHeight();
                        }
                    }
                }
                catch( Exception e )
                {
                    e.printStackTrace();
                }
            }
        };
    }

    public void setBreakpointLines(List breakpointLines2)
    {
        breakpointLines = breakpointLines2;
    }

    // ------------
    // Removes all breakpoint lines.
    public void clearBreakpointLines()
           throws Exception
    {           
        if( breakpointLines == null )
            throw new Exception( " breakpointLines is null.");
            
        // This empties the shared list itself, so whoever passed it in sees it emptied too.
        breakpointLines.clear();
    }

    // forward most listener methods to both gutters.
    public synchronized void addMouseListener(MouseListener l)
    {
        // The listener is put on the panel and on both panes, so it may get events from any of the
        // three, with coordinates relative to whichever one sent them.
        super.addMouseListener(l);
        lineNumbers.addMouseListener(l);
        breakPointsArea.addMouseListener(l);
    }

    public synchronized void removeMouseListener(MouseListener l)
    {
        super.removeMouseListener(l);
        lineNumbers.removeMouseListener(l);
        breakPointsArea.removeMouseListener(l);
    }

    public synchronized void addMouseMotionListener(MouseMotionListener l)
    {
        super.addMouseMotionListener(l);
        lineNumbers.addMouseMotionListener(l);
        breakPointsArea.addMouseMotionListener(l);
    }

    public synchronized void removeMouseMotionListener(MouseMotionListener l)
    {
        super.removeMouseMotionListener(l);
        lineNumbers.removeMouseMotionListener(l);
        breakPointsArea.removeMouseMotionListener(l);
    }

    public synchronized void addKeyListener(KeyListener l)
    {
        super.addKeyListener(l);
        lineNumbers.addKeyListener(l);
        breakPointsArea.addKeyListener(l);
    }

    public synchronized void removeKeyListener(KeyListener l)
    {
        super.removeKeyListener(l);
        lineNumbers.removeKeyListener(l);
        breakPointsArea.removeKeyListener(l);
    }

    /**
     * Rounds up. With a 16-pixel font, y 0 gives 0, y 5 gives 1, y 16 gives 1 and y 17 gives 2, so
     * a point exactly on a row's lower edge counts as that row.
     */
    public int getVisibleLineNumber(int y) throws Exception
	{				
		//Get the line number on the visible text area
		
		int fontHeight = fontMetrics.getHeight();
		int linePosition = y / fontHeight;			

		int lineDivPosition = y % fontHeight;		
		if(lineDivPosition > 0)
			linePosition++;
				
		return linePosition;
	}		

}
