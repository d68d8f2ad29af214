/*
 * Keeps a history of search strings with the most recent first: adding a string moves an equal
 * existing entry to index 0, or inserts it there if new, and then selects it.
 */
package com.sap.ims.debug.gui.find;

import javax.swing.DefaultComboBoxModel;

public class FindCriteriaComboboxModel extends DefaultComboBoxModel {
	
	private static final int FIRT_POSITION = 0;
		
	public void addNewFindCriteria(String findCriteria) {
		boolean isFounded = false;
		int findedWordIndex = 0;
		for (findedWordIndex = 0; findedWordIndex < this.getSize(); findedWordIndex++) {
			String strFWord = (String) this.getElementAt(findedWordIndex);
			if ( strFWord.equals(findCriteria) ) {
				isFounded = true;
				break;
			}
		}
		
		if (isFounded == false) {
			this.insertElementAt(findCriteria, FIRT_POSITION);
		}
		else {
				// After the loop's break, findedWordIndex still holds the matching index, so
				// exactly that duplicate is removed.
				this.removeElementAt(findedWordIndex);
				this.insertElementAt(findCriteria, FIRT_POSITION);
		}
			
		this.setSelectedItem(findCriteria);
	}

}
