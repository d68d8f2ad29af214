/*
 * Reacts to presses on the thread tree by switching the debugger to the chosen thread and showing
 * the chosen stack frame. mousePressed only checks that the press hit a row.
 * navigateSelectedThreadSourceLine then reads the tree's selection. There, secondValue holds the
 * ThreadInfo, and value may hold a frame Location with index as its frame number.
 */
package com.sap.ims.debug.gui;

import com.sap.ims.debug.jpda.ThreadInfo;
import com.sun.jdi.Location;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class ThreadThreeMouseListener extends MouseAdapter {

	LightDebugger main;

	public ThreadThreeMouseListener(LightDebugger main){
		super();
		this.main=main;	
	}
			
	public void mousePressed(MouseEvent e) {
		int selRow = main.rootFrame.threadTree.getRowForLocation(e.getX(), e.getY());
		main.rootFrame.threadTree.getPathForLocation(e.getX(), e.getY());
		// Presses outside any row give -1 and are ignored.
		if (selRow != -1) {
			navigateSelectedThreadSourceLine();
		}
	}	

    public void navigateSelectedThreadSourceLine() {
        TreePath path = main.rootFrame.threadTree.getSelectionPath();
        if ( path != null ) {
            DefaultMutableTreeNode node = ((DefaultMutableTreeNode)path.getLastPathComponent());
            Object obj = node.getUserObject();

            if ( !(obj instanceof UserObject) )
                return;
            UserObject uo = (UserObject)obj;
            ThreadInfo selected = (ThreadInfo)uo.secondValue;
            // Switches the debugger to the selected thread only when that thread differs from the
            // current one and is suspended or at a breakpoint. ThreadInfos are rebuilt at every
            // refresh, so their thread references are compared.
            if ( selected != null && selected.inner != null && (main.currentBreakThread == null || main.currentBreakThread.inner != selected.inner) &&
                    (selected.inner.isAtBreakpoint()||selected.inner.isSuspended()) ){
                // The fields are set before refreshThreads, so the thread tree is rebuilt around
                // the newly chosen thread.
                main.currentBreakThread = selected;
                main.atBreakpoint = true;
                main.refreshThreads();
            }
			// Only frame nodes carry a Location. For them the status bar shows Class.method:line,
			// for example a.B.run:42. Variables are refreshed for that frame of the current break
			// thread, or with no thread when none is set, and the source tab opens at that line.
			if (    uo.value instanceof Location ) {
				Location loc = (Location)uo.value;
				int frameNumber = uo.index;
				String className = loc.declaringType().name();
				int row = loc.lineNumber();
				String methodName = loc.method().name();
				main.rootFrame.threadStatusBar.setText( new StringBuffer().append( className ).append(".").append(methodName).append(":").append(row).toString() );
				if ( main.currentBreakThread != null ) {
					main.refreshVariables(main.currentBreakThread.inner, frameNumber);
				} else {
					main.refreshVariables(null, frameNumber);
				}
				main.refreshSourceTab(className, row, true);

			}

        }
    }		

}
