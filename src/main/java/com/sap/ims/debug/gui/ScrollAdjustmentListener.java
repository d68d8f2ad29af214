/*
 * Repaints one component on every adjustment event, deferring the repaint through
 * SwingUtilities.invokeLater so it runs on the event thread after the current event is handled.
 */
package com.sap.ims.debug.gui;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class ScrollAdjustmentListener implements AdjustmentListener {
    private JComponent component;

    public ScrollAdjustmentListener(JComponent component) {
        this.component = component;
    }

    public void adjustmentValueChanged(final AdjustmentEvent evt) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                component.repaint();
            }
        });
    }
}
