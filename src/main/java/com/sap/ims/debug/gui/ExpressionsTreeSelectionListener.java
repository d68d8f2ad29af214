/*
 * Keeps the expressions tree's detail text, remove button and last selected expression in step
 * with the tree's current selection. Selecting an expression node wraps its object reference, if
 * it has one, in a VariableInfo. Selecting a variable node rebuilds its children from the
 * variable's fields and shows its full text.
 */
package com.sap.ims.debug.gui;

import com.sap.ims.debug.jpda.VariableInfo;
import com.sun.jdi.ObjectReference;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class ExpressionsTreeSelectionListener implements TreeSelectionListener
{
	LightDebugger main;
	/**
	 * The remove button starts disabled and is enabled only once an expression node is selected.
	 */
	public ExpressionsTreeSelectionListener(LightDebugger main)
	{
		this.main = main;		
		main.rootFrame.buttonExpressionsRemove.setEnabled(false);
	}
	
	public void valueChanged(TreeSelectionEvent e)
	{		
		// The selection is read from the tree rather than from the event, so the handler reflects
		// the state after the change, including a cleared selection.
		TreePath path = main.rootFrame.expressionsList.getSelectionPath();
		if ( path != null )
		{
			DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode)path.getLastPathComponent();
			Object obj = selectedNode.getUserObject();
			// Nodes whose user object is not a UserObject, such as the field nodes built below
			// that hold a VariableInfo, cannot be removed, but they still fall through and can be
			// expanded.
			if ( !(obj instanceof UserObject) ) 
			{
				main.rootFrame.buttonExpressionsRemove.setEnabled(false);
				main.rootFrame.expressionsTextArea.setText("");
			}
			else		
			{
				// Expression node values are cast to String, so any other value type throws here.
				main.rootFrame.lastSelectedExpression = (String)((UserObject)obj).value; 
				main.rootFrame.buttonExpressionsRemove.setEnabled(true);
				if ( ((UserObject)obj).secondValue instanceof ObjectReference )
				{
					ObjectReference next = (ObjectReference) ((UserObject)obj).secondValue;
					obj = new VariableInfo(next.referenceType().signature(), next.referenceType().name(),  next.toString(), next, true);
			
				}
			}

			if ( !(obj instanceof VariableInfo) ) 
			{ 
				main.rootFrame.expressionsTextArea.setText(""); 
				return;	
			}
			// Children are rebuilt from getFields on every selection, so selecting a node again
			// refreshes its fields, and complexType() decides whether each child allows children.
			selectedNode.removeAllChildren();
			VariableInfo varSelected = (VariableInfo)obj;
			VariableInfo[] subVarsSelected = varSelected.getFields();
			for ( int j = 0; j < subVarsSelected.length; j++ )
			{
				DefaultMutableTreeNode nextSubNode = new DefaultMutableTreeNode(subVarsSelected[j], subVarsSelected[j].complexType());
				selectedNode.add(nextSubNode);
			}
			((DefaultTreeModel) main.rootFrame.expressionsList.getModel()).nodeStructureChanged(selectedNode);
			main.rootFrame.expressionsTextArea.setText(varSelected.toStringFull());
		} else
		{
			main.rootFrame.buttonExpressionsRemove.setEnabled(false);
			main.rootFrame.expressionsTextArea.setText("");
		}
	}
}
