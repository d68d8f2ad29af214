/*
 * Runnable that turns the highlight of one line in a tab on or off by passing the line number and
 * flag to TabContent.makeHighLight.
 */
package com.sap.ims.debug.gui.hightlight;

import com.sap.ims.debug.gui.TabContent;

/**
 * Highlights or unhighlights a breakpoint line in the given tab.
 */
public class HightLightBreakPointLine implements Runnable {
	
	private TabContent tabContent;
	private String breakPointLine;
	private boolean makeHighlight;


	public HightLightBreakPointLine(TabContent tabContent, String breakPointLine, boolean makeHighlight) {
		this.tabContent = tabContent;
		this.breakPointLine = breakPointLine;
		this.makeHighlight = makeHighlight;
	}
	
	public HightLightBreakPointLine(TabContent tabContent, int breakPointLine, boolean makeHighlight) {
		this(tabContent, Integer.toString(breakPointLine), makeHighlight);
	}

	public void run() {
		try {
			// A non-numeric string fails here and, like any failure in makeHighLight, is only
			// printed. The int constructor always supplies a parsable string.
			int lineNumber = Integer.parseInt(breakPointLine);
			tabContent.makeHighLight(lineNumber, makeHighlight);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
