package com.sap.ims.debug.gui.hightlight;

import com.sap.ims.debug.gui.TabContent;

import java.awt.Color;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;

/**
 * Used to navigate and to highlight find results in the sorce code area of the TabContent.java class. The current
 * result is highlighted in another color than the other results.
 */
public class HightLightWords implements Runnable {

    private TabContent tabContent;

    /**
     * Used to check whether the search criteria was changed and the need of "hightlightFindResult" method rerun is
     * prepared.
     */
    private String oldSearchWord = "";

    private String currentSearchWord;

    /**
     * All the words, that are found and separately created hightlighting objects are kept in this map.
     */
    private Map hmHightlighters = new HashMap();

    private final Color COLOR_CURRENT_SELECTED_WORD = new Color(54, 151, 252,230);

    private final Color COLOR_ALL_OTHER_SELECTED_WORD = new Color(209, 209, 210);

    /**
     * Start position of the word that was marked as current during the last navigation, -1 if none.
     */
    private int previousMarkedWordStatrPos = -1;

    private boolean isMatchCase;

    /**
     * Used to check whether the search criteria was changed and the need of "hightlightFindResult" method rerun is
     * prepared. isMatchCaseOld = true means that the search is case sensitive. isMatchCaseOld = false, the search is
     * without case sensitivity.
     */
    private boolean isMatchCaseOld;

    private boolean isNavigateToCurrentWord;

    public HightLightWords(TabContent tabContent, String currentSearchWord) {
        super();
        this.tabContent = tabContent;
        this.currentSearchWord = currentSearchWord;

    }

    public void run() {
        try {
            hightlightFindResult();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Highlights all occurrences of the search word and, if requested, moves to the next one.
     */
    public void hightlightFindResult() throws Exception {

        // oldSearchWord starts as "" and is only ever set from a non-blank currentSearchWord.
        if (oldSearchWord == null) {
            throw new Exception("Old SerchWord is null!");
        }

        // Only an empty string or a single space is rejected; other whitespace, such as two
        // spaces, is searched for.
        if (currentSearchWord == null || "".equals(currentSearchWord) || " ".equals(currentSearchWord)) {
            throw new Exception(" Current Serch Word is null or it is empti string. It's value is : "
                    + currentSearchWord);
        }

        Highlighter sourceHighlighter = tabContent.source.getHighlighter();

        boolean isSearchCriteriaChaged = isSearchCriteriaChanged();

        // Without a change, the existing highlights are kept, and navigation recolors just the
        // previous and the new current word.
        if (isSearchCriteriaChaged) {
            // It will come here if the search parameters are changed (the whole source text match case is changed or the
            // searching word is changed).
            hightLightAllFoundWords(sourceHighlighter);
        }

        if (isNavigateToCurrentWord) {
            navigateToCurrentWord(sourceHighlighter);
        }

        // Recorded only after a pass without an exception, so a failed pass forces a full rebuild
        // next time.
        oldSearchWord = currentSearchWord;
        isMatchCaseOld = isMatchCase;
    }

    public void setCurrentSearchWord(String currentSearchWord) {
        this.currentSearchWord = currentSearchWord;
    }

    private void hightLightAllFoundWords(Highlighter sourceHighlighter) throws Exception {

        if (tabContent == null) {
            throw new Exception("tabContent is null.");
        }
        removeAllHightLights();

        SearchData searchData = getSearchData();

        int startPos = 0;
        int endPos = 0;

        // Matches never overlap because the search restarts at the end of each one, e.g. "aa" in
        // "aaa" is found once, at 0.
        while ((startPos = searchData.getText().indexOf(searchData.getSearchWord(),
                startPos)) != -1) {

            endPos = startPos + searchData.getSearchWord().length();

            if (endPos > searchData.getText().length()) {
                throw new Exception(
                        "End position can't be begger that the whole text lenght.  end position value is:  " + endPos
                                + " text length is : " + searchData.getText().length());
            }

            hightLightWord(startPos, endPos, COLOR_ALL_OTHER_SELECTED_WORD,
                    sourceHighlighter);

            startPos = endPos;
        }

        // After a rebuild every match has the plain color, so no word counts as current.
        previousMarkedWordStatrPos = -1;
    }

    /**
     * Set the cursor in the middle of the screen according to the currently selected word.
     */
    private void navigateToCurrentWord(Highlighter sourceHighlighter) throws Exception {

        if (tabContent == null) {
            throw new Exception("tabContent is null.");
        }

        SearchData searchData = getSearchData();

        // The search starts at the caret, so moving the caret by hand changes which match comes
        // next.
        int currentCaretPosition = tabContent.source.getCaretPosition();

        if (currentCaretPosition == tabContent.source.getDocument().getLength()) {
            /*
             * We are at the end of the document, so we must start again from the beginning.
             */
            currentCaretPosition = 0;
        }

        int startPos = searchData.getText().indexOf(searchData.getSearchWord(),
                currentCaretPosition);
        if (startPos == -1) {
            /* it will happen if there is no found word after the currentCaretPosition. */
            startPos = searchData.getText().indexOf(searchData.getSearchWord(), 0);
        }

        if (startPos == -1) {
            /* there is no found word at all. */
            return;
        }
        int endPos = startPos + searchData.getSearchWord().length();

        /* The caret is on the already marked word, so move on to the next one. */
        if (startPos == currentCaretPosition && previousMarkedWordStatrPos != -1) {
            startPos = searchData.getText().indexOf(searchData.getSearchWord(),
                    endPos);
            endPos = startPos + searchData.getSearchWord().length();
        }
        /* No further word after the marked one, so start again from the beginning. */
        if (startPos == -1 && previousMarkedWordStatrPos != -1) {
            startPos = searchData.getText().indexOf(searchData.getSearchWord(), 0);
            endPos = startPos + searchData.getSearchWord().length();
        }
        if (startPos == -1) {
            /* no word to mark */
            return;
        }

        if (endPos > searchData.getText().length()) {
            throw new Exception(
                    "End position can't be bigger than the whole text lenght.  end position value is:  " + endPos
                            + " text length is : " + searchData.getText().length());
        }

        /* Hightlight current found word. */
        removeHightLightWord(startPos, sourceHighlighter);
        // The map entry for startPos is replaced here, so its old highlight must have been removed
        // from the highlighter just before.
        hightLightWord(startPos, endPos, COLOR_CURRENT_SELECTED_WORD,
                sourceHighlighter);
        // The caret is left on the marked word, so the next call finds it at the caret and moves
        // on to the following match.
        tabContent.source.setCaretPosition(startPos);
        /* Set the marked word in the middle of the screen. */
        tabContent.positionedOffsetInMiddleOfScreen(startPos);

        if (previousMarkedWordStatrPos != -1 && previousMarkedWordStatrPos != startPos) {

            /*
             * Differ the previous marked word. No need to do it if we have only one found result(in this case
             * previousMarkedWordStatrPos was initialized with startPos during the last call of this method and in the
             * current invocation the previousMarkedWordStatrPos is startPos too)
             */
            int previousMarkedWordEndPos = previousMarkedWordStatrPos
                    + searchData.getSearchWord().length();

            if (previousMarkedWordEndPos > searchData.getText().length()) {
                throw new Exception(
                        "End position of the previouse selected word can't be bigger than the whole text lenght.  end position value is:  "
                                + endPos + " text length is : " + searchData.getText().length());
            }

            removeHightLightWord(previousMarkedWordStatrPos, sourceHighlighter);

            hightLightWord(previousMarkedWordStatrPos, previousMarkedWordEndPos,
                    COLOR_ALL_OTHER_SELECTED_WORD, sourceHighlighter);
        }

        previousMarkedWordStatrPos = startPos;
    }

    private void hightLightWord(int startPos, int endPos, Color color,
            Highlighter sourceHighlighter) throws Exception {
        Object hightLighter = sourceHighlighter.addHighlight(startPos, endPos,
                new DefaultHighlighter.DefaultHighlightPainter(color));
        // Keyed by start position: a second highlight at the same start replaces the entry, and
        // the earlier one can then no longer be removed through the map.
        hmHightlighters.put(new Integer(startPos), hightLighter);
    }

    private void removeHightLightWord(int startPos, Highlighter sourceHighlighter) throws Exception {
        Object hightLighter = hmHightlighters.get(new Integer(startPos));
        if (hightLighter != null) {
            sourceHighlighter.removeHighlight(hightLighter);
        }
    }

    /**
     * Removes all find result highlights.
     */
    public void removeAllHightLights() {

        Highlighter sourceHighlighter = tabContent.source.getHighlighter();
        if (hmHightlighters == null || hmHightlighters.isEmpty()) {
            return;
        }

        Object hightLighter = null;
        Iterator itHightlighterKeys = hmHightlighters.keySet().iterator();

        while (itHightlighterKeys.hasNext()) {
            /* remove all "Find all result" hightlights */
            hightLighter = hmHightlighters.get(itHightlighterKeys.next());
            if (hightLighter != null) {
                sourceHighlighter.removeHighlight(hightLighter);
            }
        }

        // Cleared here; isSearchCriteriaChanged treats an empty map as changed, so the next run
        // highlights everything again.
        hmHightlighters.clear();
    }

    public void setMatchCase(boolean isMatchCase) {
        this.isMatchCase = isMatchCase;
    }

    public void setNavigateToCurrentWord(boolean isNavigateToCurrentWord) {
        this.isNavigateToCurrentWord = isNavigateToCurrentWord;
    }

    public boolean isSearchCriteriaChanged() {
        Highlighter sourceHighlighter = tabContent.source.getHighlighter();
        // A rebuild is also forced when the highlighter holds no highlights or nothing is tracked,
        // even if the word and case are unchanged.
        return
                (
                !currentSearchWord.equals(oldSearchWord) || sourceHighlighter.getHighlights().length == 0 || hmHightlighters.isEmpty()) || (isMatchCase != isMatchCaseOld);

    }

    private SearchData getSearchData() throws Exception {
        String text = tabContent.source.getText();
        if (text == null) {
            throw new Exception("text is null.");
        }

        String searchWord = currentSearchWord;
        // Case-insensitive search lowercases both the text and the word; positions are then taken
        // from the lowercased text.
        if (!isMatchCase) {
            text = text.toLowerCase();
            searchWord = currentSearchWord.toLowerCase();
        }

        return new SearchData(text, searchWord);
    }

    /**
     * Hold the data used jor finding a words in a source code.
     */
    private class SearchData {
        private String text;

        private String searchWord;

        public SearchData(String text, String searchWord) {
            super();
            this.text = text;
            this.searchWord = searchWord;
        }

        public String getSearchWord() {
            return searchWord;
        }

        public String getText() {
            return text;
        }

    }
}
