/*
 * Opens a window with a read-only, scrolling text area, titled with the given path and placed
 * relative to the parent frame. init creates textArea, so it must run before callers set text, as
 * the jar browser does.
 */
package com.sap.ims.debug.plugins.jarbrowser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class TextViewerFrame extends JFrame{

    public JTextArea textArea;

    protected void init(JFrame parentFrame, String filePath) {

        // The size is set before placement so setLocationRelativeTo centers a window of this size.
        setSize(new Dimension(800, 800));
        setLocationRelativeTo(parentFrame);
        setTitle("Viewer - " + filePath);

        // set main panel
        JPanel jarPanel = new JPanel();
        jarPanel.setOpaque(false);
        jarPanel.setLayout(new BorderLayout());
        jarPanel.setBorder(BorderFactory.createMatteBorder(2, 2, 2, 2, Color.gray));
        textArea = new JTextArea();
        textArea.setEditable(false);

        final JScrollPane textScrollPane = new JScrollPane(textArea);

        jarPanel.add(textScrollPane, BorderLayout.CENTER);

        getContentPane().add(jarPanel);

    }

}
