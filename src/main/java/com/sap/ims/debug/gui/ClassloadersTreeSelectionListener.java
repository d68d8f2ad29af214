/*
 * Expands a node in the class loaders tree on selection. The selected node's children are replaced
 * with one node per field of its VariableInfo, and the tree model is told the structure changed so
 * it redraws. Nodes holding anything else, and empty selections, are ignored. Selecting a node
 * again fetches its fields again.
 */
package com.sap.ims.debug.gui;

import com.sap.ims.debug.jpda.VariableInfo;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class ClassloadersTreeSelectionListener implements TreeSelectionListener {
	
	LightDebugger main;
	
	public ClassloadersTreeSelectionListener (LightDebugger main){
	 this.main = main;
	}
        
	public void valueChanged(TreeSelectionEvent e) {
             
          TreePath path = main.rootFrame.classloadersTree.getSelectionPath();
	  if(path!=null){
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
      	    Object obj = node.getUserObject();
            if(!(obj instanceof VariableInfo))
              return;
            
            // all child nodes of the selected node are rebuilt
           
            node.removeAllChildren();
            VariableInfo varSelected = (VariableInfo)obj;

            //create subnodes
            VariableInfo[] subVarsSelected = varSelected.getFields();
            for(int j=0;j<subVarsSelected.length;j++){
                // A child may have children of its own only when complexType is true, so simple
                // values show as leaves.
                DefaultMutableTreeNode nextSubNode = new DefaultMutableTreeNode(subVarsSelected[j],subVarsSelected[j].complexType());
                node.add(nextSubNode);
            }
            ((DefaultTreeModel) main.rootFrame.classloadersTree.getModel()).nodeStructureChanged(node);
	  }		
	}
}
