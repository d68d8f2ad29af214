/*
 * Shows a window for opening a loaded class by name. It reuses the panel of a BreakpointDialog set
 * to loaded-classes mode for choosing the class. The Open Class button shows the class's source in
 * the main window and places a metadata panel from MetaDataInfo into a card layout. A static
 * counter goes up in each constructor and down when a window is closed by the user.
 */
package com.sap.ims.debug.gui;

import com.sap.ims.debug.jpda.ClassManager;
import com.sap.ims.debug.jpda.VMConnection;
import com.sap.ims.debug.utils.Utility;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class ClassFrame extends JFrame {

  final static char PATH_SEPARATOR = File.separatorChar;

  MainFrame rootFrame;
  LightDebugger main;
  ClassManager cm;
  VMConnection connection;

  /**
   * Number of windows opened and not yet closed via windowClosing; it is read through
   * getFrameCount.
   */
  static int frames = 0;

  JPanel emptyPanel;

  BreakpointDialog dialog;

  /**
   * Builds and shows the window immediately. Its cm comes from the given connection, so the
   * connection must already hold a ClassManager.
   */
  public ClassFrame(final VMConnection vmConnection,MainFrame rFrame, final LightDebugger main) {

    frames++;

    addWindowListener(
      new WindowAdapter() {
        public void windowClosing(WindowEvent we) {
          frames--;
          dispose();
        }
      });

    this.main = main;
    this.rootFrame = rFrame;

    this.cm = vmConnection.cm;
    this.connection = vmConnection;

    JPanel mainPanel = new JPanel(new BorderLayout());

    dialog = new BreakpointDialog(main,"","",false);

    dialog.breakpointPanel.setBorder(BorderFactory.createEtchedBorder());

    dialog.loadedButton.setSelected(true);
    // Sends the dialog its own loaded-mode action command, so the panel is configured as if the
    // user had clicked the loaded option.
    dialog.actionPerformed(new ActionEvent(this,0,dialog.loadedMessage));

    mainPanel.add(dialog.breakpointPanel,BorderLayout.NORTH);

    // The "empty" card stays at index 0 and any class panel sits at index 1. This lets a new class
    // replace the old one without growing the card stack.
    emptyPanel = new JPanel(new CardLayout());
    emptyPanel.setBorder(BorderFactory.createEtchedBorder());

    JPanel card1 = new JPanel();

    emptyPanel.add(card1,"empty");
    mainPanel.add(emptyPanel,BorderLayout.CENTER);

    JButton infoButton = new JButton("Open Class");
    infoButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {

           String className = dialog.getClassName().trim();
           // Blank or whitespace-only names do nothing.
           if(className.length()>0) {

             main.refreshSourceTab(className,0,false);

             TextInfoDialog textInfoDialog = new MetaDataInfo(main).getMetaDataInfoPanel(className,false);
             JComponent content = null;
             if(textInfoDialog!=null)
                content = textInfoDialog.createPanel();

             if(content!=null) {
               // Each opening replaces the last class card, after the "empty" one, and shows it.
               if (emptyPanel.getComponentCount() > 1) {
                 emptyPanel.remove(1);
               }
               emptyPanel.add(content,"class");
               CardLayout cl = (CardLayout)emptyPanel.getLayout();
               cl.show(emptyPanel,"class");
             }else {
                Utility.showMessageDialog(dialog,
                  "\""+className+"\"\n"+
                  "This class is not loaded in debuggee, cound not give details!","Open Class",JOptionPane.WARNING_MESSAGE);
             }
           }
      }
    });

    JPanel infoPanel = new JPanel(new FlowLayout());
    infoPanel.add(infoButton);
    mainPanel.add(infoPanel,BorderLayout.SOUTH);

    this.setTitle("Open Class");

    mainPanel.repaint();
    this.setSize(LightDebugger.getFrameDimensionH1());

    // Centered on the main frame.
    this.setLocationRelativeTo(com.sap.ims.debug.gui.MainFrame.frame);
    this.getContentPane().add(mainPanel,BorderLayout.CENTER);

    this.setResizable(true);
    this.setVisible(true);
  }


  public static int getFrameCount() {
    return frames;
  }

}
