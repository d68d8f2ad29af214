/*
 * Prompts for Perforce connection details and lets the user pick which depot revision of a class
 * to fetch. A static singly linked list of PerforceConfig entries is seeded from a preset server
 * list and grows as new servers are entered. That list is shared by both dialogs and by
 * getPerforceConfig, which reuses a stored login when its ping succeeds and otherwise loops on
 * getInput until the user cancels or a ping works. select shows the candidate paths and
 * changelists, can compare fetched versions against the class through the debugger's sourceCheck
 * on background threads, and returns the chosen revision. Field and button updates from those
 * threads go through setText and setEnabled on the event thread.
 */
package com.sap.ims.debug.gui.perforce;

import com.sap.ims.debug.gui.DisposeWindowAdapter;
import com.sap.ims.debug.gui.LightDebugger;
import com.sap.ims.debug.gui.MainFrame;
import com.sap.ims.debug.gui.UserObject;
import com.sap.ims.debug.utils.Utility;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintStream;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * perforce connection configuration dialog
 */
public class PerforceDialog {

  /**
   * Result codes of getInput; getPerforceConfig returns on CANCEL, accepts on OK, and shows the
   * form again on anything else, such as WRONG_INPUT.
   */
  public static final int CANCEL = 1;
  public static final int OK = 2;
  public static final int WRONG_INPUT = 3;

  /**
   * Head of the shared connection list, linked through next; the shown code only ever prepends to
   * it and never removes entries.
   */
  static PerforceConfig PERFORCE_CONFIGS;

  /**
   * Preset servers, each put into the list at class load with no user or password yet.
   */
  static String names[] = new String[]{
      "perforce3645.depot.example:3645",
      "perforce3150.depot.example:3150",
      "perforce3710.depot.example:3710",
      "perforce3300.depot.example:3300",
      "perforce3100.depot.example:3100",
      "perforce3002.depot.example:3002",
      "perforce1666.depot.example:1666",
  };

  static {
    // Prepending reverses the order: the last array entry becomes the head, so for this array the
    // list starts with the 1666 entry and ends with the 3645 one.
    for (int i = 0; i < names.length; i++) {
      String name = names[i];
      PerforceConfig saved = new PerforceConfig();
      saved.perforce = name;
      saved.next = PERFORCE_CONFIGS;
      PERFORCE_CONFIGS = saved;

    }
  }

  /**
   * Returns the connection to use, or null when the user cancels. With a known server name, a
   * stored entry that already has a user is pinged with its saved credentials and returned without
   * any dialog. Otherwise the form opens, prefilled from the best match, and repeats until a ping
   * succeeds.
   */
  static PerforceConfig getPerforceConfig(final LightDebugger main, String perforce, String changeList, String className, PrintStream perforceTraces, PerforceInterface perforceInterface) {
    String dialogTitle = "Configure perforce connection";
    PerforceConfig pointer = null;
    boolean knowsPerforce = true;
    boolean defaultConnection = false;
    // A known server also makes getInput lock the server combo and, when a changelist is given,
    // the changelist field.
    if (perforce != null) {
      pointer = PERFORCE_CONFIGS;
      while (pointer != null) {
        if (pointer.perforce.equals(perforce)) {
          try {
            // An entry without a user cannot be pinged, so the loop stops with pointer still on it
            // and the form asks for a login.
            if (pointer.user == null)
              break;
            perforceInterface.perforceProxy.ping(pointer.perforce, pointer.user, pointer.pass);
            // On success the entry takes the requested changelist and drops any branch left from
            // an earlier use.
            pointer.changeList = changeList;
            pointer.branch = null;
            return pointer;
          } catch (Exception e) {
            e.printStackTrace(perforceTraces);
            // The failure text becomes the dialog title and the stored password is blanked, so the
            // user sees why and must type it again.
            dialogTitle = e.toString();
            pointer.pass = "";
            break;
          }
        }
        pointer = pointer.next;
      }
      // pointer is null only when the whole list was walked without a match; the unknown server is
      // then prepended as a new entry.
      if (pointer == null) {
        pointer = new PerforceConfig();
        pointer.perforce = perforce;
        pointer.next = PERFORCE_CONFIGS;
        PERFORCE_CONFIGS = pointer;
      }
      pointer.changeList = changeList;
    } else {
      knowsPerforce = false;
      // Without a server name, a cached location for the class supplies the entry and its depot;
      // failing that, the entry flagged as default; failing that, the list head.
      UserObject uo = PerforceCache.getLocation(className);
      if (uo != null) {
        pointer = (PerforceConfig) uo.value;
        pointer.depot = (String) uo.secondValue;
      }
      if (pointer == null) {
        pointer = PERFORCE_CONFIGS;
        while (pointer != null) {
          if (pointer.defaultConnection) {
            defaultConnection = true;
            break;
          }
          pointer = pointer.next;
        }
      }
      // Reached when no entry is flagged as default; the head exists because the static block
      // seeds the list.
      if (pointer == null)
        pointer = PERFORCE_CONFIGS;
    }

    // candidate is what the next form is prefilled from; it starts as the chosen entry and becomes
    // the last input after each OK.
    PerforceConfig candidate = pointer;
    while (true) {
      PerforceConfig input = new PerforceConfig();
      int inputResult = getInput(main, candidate, input, dialogTitle, knowsPerforce, defaultConnection);
      // WRONG_INPUT matches neither branch, so the loop shows the form again with the same
      // candidate and title.
      if (inputResult == CANCEL) {
        return null;
      } else if (inputResult == OK) {
        candidate = input;
        boolean hasIt = false;
        // A stored entry with the same server takes over every field of the input, so the list
        // remembers the login; an unknown server instead has the input object itself prepended.
        PerforceConfig traverse = PERFORCE_CONFIGS;
        while (traverse != null) {
          if (traverse.perforce.equals(input.perforce)) {
            traverse.changeList = input.changeList;
            traverse.user = input.user;
            traverse.pass = input.pass;
            traverse.defaultConnection = input.defaultConnection;
            traverse.branch = input.branch;
            traverse.depot = input.depot;
            hasIt = true;
            break;
          }
          traverse = traverse.next;
        }
        if (!hasIt) {
          PerforceConfig temp = PERFORCE_CONFIGS;
          PERFORCE_CONFIGS = candidate;
          PERFORCE_CONFIGS.next = temp;
        }
        // When the server was already stored, the object pinged and returned is the separate
        // input, not the list entry its fields were copied into.
        try {
          perforceInterface.perforceProxy.ping(candidate.perforce, candidate.user, candidate.pass);
          return candidate;
        } catch (Exception e) {
          e.printStackTrace(perforceTraces);
          e.printStackTrace();
          dialogTitle = "Failed to connect";
          // Only candidate's password is blanked, so the retry form keeps user and server but
          // shows an empty password; for an already stored server the list entry keeps the typed
          // password.
          candidate.pass = "";
        }
      }
    }
  }

  /**
   * Shows the modal connection form prefilled from selected and, on OK, copies the trimmed fields
   * into input; returns CANCEL, WRONG_INPUT or OK.
   */
  public static int getInput(final LightDebugger main, PerforceConfig selected, PerforceConfig input, String title, boolean knowsPerforce, boolean defaultConnection) {

    JLabel perforceLabel = new JLabel("perforce");
    final JComboBox perforceComponent = new JComboBox();
    perforceComponent.setMaximumRowCount(10);
    // A known server is shown but cannot be changed; otherwise the combo is editable so a server
    // missing from the list can be typed in.
    perforceComponent.setEditable(!knowsPerforce);
    perforceComponent.setEnabled(!knowsPerforce);

    JLabel branchLabel = new JLabel("branch (optional)");
    final JTextField branchComponent = new JTextField(10);
    branchComponent.setText(selected.branch);
    branchLabel.setLabelFor(branchComponent);

    JLabel depotLabel = new JLabel("depot (optional)");
    final JTextField depotComponent = new JTextField(10);
    depotComponent.setText(selected.depot);
    depotLabel.setLabelFor(depotComponent);

    JLabel userLabel = new JLabel("user");
    final JTextField userComponent = new JTextField(10);
    userComponent.setText(selected.user);

    JLabel passLabel = new JLabel("password");
    final JPasswordField passComponent = new JPasswordField(10);
    passComponent.setText(selected.pass);

    JLabel changeLabel = new JLabel("changelist (optional)");
    final JTextField changeComponent = new JTextField(10);
    // The changelist field is locked only when a known server comes with a changelist; with a null
    // changelist it stays editable.
    if (selected.changeList != null) {
      changeComponent.setText(selected.changeList);
      changeComponent.setEditable(!knowsPerforce);
    }

    JLabel defaultCheckLabel = new JLabel("default p4 connection");
    // The check box is not added to either panel layout below, so its value is whatever the
    // selected entry or the combo listener set.
    final JCheckBox defaultCheckBox = new JCheckBox();
    defaultCheckBox.setSelected(selected.defaultConnection);
    defaultCheckLabel.setLabelFor(defaultCheckBox);

    // Every stored entry is offered; the one with selected's server is remembered so the combo
    // selects the stored object rather than selected itself.
    PerforceConfig head = PERFORCE_CONFIGS;
    PerforceConfig currentSelection = null;
    while (head != null) {
      perforceComponent.addItem(head);
      if (head.perforce.equals(selected.perforce))
        currentSelection = head;
      head = head.next;
    }
    // Picking another server refills every field from that stored entry, replacing what was typed.
    perforceComponent.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        Object obSelectedItem = perforceComponent.getSelectedItem();
        if (obSelectedItem instanceof PerforceConfig) {
          PerforceConfig selected = (PerforceConfig) obSelectedItem;
          userComponent.setText(selected.user);
          branchComponent.setText(selected.branch);
          depotComponent.setText(selected.depot);
          passComponent.setText(selected.pass);
          changeComponent.setText(selected.changeList);
          defaultCheckBox.setSelected(selected.defaultConnection);
        }
      }
    });
    // Selecting after the listener is attached fires it, so the fields show the stored entry's
    // values; selected itself is used only when its server is not in the list.
    if (currentSelection == null)
      perforceComponent.setSelectedItem(selected);
    else
      perforceComponent.setSelectedItem(currentSelection);

    // Four rows hold server, changelist, user and password; six rows add branch and depot when the
    // server is not fixed.
    int rows = 4;
    if (!knowsPerforce) {
      rows = 6;
    }

    JPanel mainPanel = new JPanel(new GridLayout(rows, 2));
    mainPanel.add(perforceLabel);
    mainPanel.add(perforceComponent);
    if (knowsPerforce) {
      mainPanel.add(changeLabel);
      mainPanel.add(changeComponent);
      mainPanel.add(userLabel);
      mainPanel.add(userComponent);
      mainPanel.add(passLabel);
      mainPanel.add(passComponent);
    } else {
      mainPanel.add(userLabel);
      mainPanel.add(userComponent);
      mainPanel.add(passLabel);
      mainPanel.add(passComponent);
      mainPanel.add(changeLabel);
      mainPanel.add(changeComponent);
      mainPanel.add(branchLabel);
      mainPanel.add(branchComponent);
      mainPanel.add(depotLabel);
      mainPanel.add(depotComponent);
    }
    JPanel wrapper = new JPanel();
    wrapper.add(mainPanel);
    wrapper.setBorder(BorderFactory.createEtchedBorder());
    Object[] components = new Object[]{wrapper};
    JOptionPane optionPane = new JOptionPane(components, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION, null);
    // createDialog gives a modal dialog, so show blocks until it is closed and the lines after it
    // run only then.
    JDialog dialog = optionPane.createDialog(MainFrame.frame, title);
    dialog.show();
    dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    dialog.addWindowListener(new DisposeWindowAdapter(dialog));
    Object objValue = optionPane.getValue();
    dialog.setVisible(false);
    dialog.dispose();

    // A null value means the window was closed without a button; both that and Cancel give CANCEL.
    if (objValue == null)
      return CANCEL;
    int value = ((Integer) objValue).intValue();
    if (value != JOptionPane.OK_OPTION) {
      return CANCEL;
    }
    input.user = userComponent.getText().trim();
    input.pass = new String(passComponent.getPassword()).trim();
    // With an editable combo the selection may be typed text rather than a stored entry; toString
    // covers both.
    input.perforce = perforceComponent.getSelectedItem().toString();
    input.changeList = changeComponent.getText().trim();
    input.branch = branchComponent.getText().trim();
    input.depot = depotComponent.getText().trim();
    input.defaultConnection = defaultCheckBox.isSelected();

    // Clearing happens before validation and before the caller stores input, so once
    // getPerforceConfig copies the flag onto the matched entry only that entry is default; a later
    // WRONG_INPUT still leaves every flag cleared.
    if (input.defaultConnection) {
      // remove the default connection from all
      PerforceConfig p = PERFORCE_CONFIGS;
      while (p != null) {
        p.defaultConnection = false;
        p = p.next;
      }
    }

    // An empty user or server makes getPerforceConfig show the form again.
    if (input.user.length() == 0) {
      return WRONG_INPUT;
    }
    if (input.perforce.length() == 0) {
      return WRONG_INPUT;
    }
    return OK;
  }

  /**
   * Lets the user choose one path and changelist among entries and returns that version's fetched
   * file. Gives null for no entries or a failed fetch, and a PerforceFile with empty source when
   * the dialog is cancelled or closed. Every entry is taken to share the first entry's server and
   * class name.
   */
  public static PerforceFile select(final LightDebugger main, final PerforceInterface perforceInterface, final PerforceFile[] entries, final PerforceProxy perforceProxy, final String user, final String pass) {

    // Used only as the cancel result, carrying an empty source.
    PerforceFile result = new PerforceFile();

    if (entries == null || entries.length == 0) {
      return null;
    }
    final String title = "Select perforce file";

    final String perforce = entries[0].perforce;
    final String className = entries[0].className;

    JLabel perforceLabel = new JLabel("perforce");
    final JTextField perforceComponent = new JTextField(50);
    perforceComponent.setText(perforce);
    perforceComponent.setEditable(false);
    perforceLabel.setLabelFor(perforceComponent);

    JLabel classLabel = new JLabel("class name");
    final JTextField classComponent = new JTextField(50);
    classComponent.setText(className);
    classComponent.setEditable(false);
    classLabel.setLabelFor(perforceComponent);

    JLabel fileLabel = new JLabel("perforce path");
    final JComboBox fileComponent = new JComboBox();
    fileComponent.setEditable(false);
    fileLabel.setLabelFor(fileComponent);
    JLabel changeLabel = new JLabel("changelists");
    final JComboBox changeComponent = new JComboBox();
    changeComponent.setEditable(false);
    changeLabel.setLabelFor(fileComponent);
    JLabel changeDescLabel = new JLabel("changelist desciption");
    final JTextField changeDescComponent = new JTextField(50);
    changeDescComponent.setEditable(false);
    changeDescLabel.setLabelFor(fileComponent);

    final JTextField testField = new JTextField(50);
    testField.setEditable(false);
    final JButton testButton = new JButton("Check");
    final JButton findButton = new JButton("Find Match");
    JPanel testPanel = new JPanel();
    JPanel testTextPanel = new JPanel();
    testPanel.add(testButton);
    testPanel.add(findButton);
    testTextPanel.add(testField);
    testPanel.setSize(perforceComponent.getSize());
    testTextPanel.setSize(perforceComponent.getSize());

    // Find Match tries every changelist of every path in order, fetches each version and counts
    // those where sourceCheck reports zero differing lines; the first such pair is reported.
    findButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        // Runs on its own thread so the dialog stays responsive during the many source fetches;
        // the dialog's fields change on the event thread.
        findButton.setEnabled(false);
        new Thread(new Runnable() {
          public void run() {
            long start = System.currentTimeMillis();
            final JPanel consolePanel = main.rootFrame.consolePanel;
            // The log window is shown on the event thread, where the log pane is written.
            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                Utility.createDialogNonModal("SAP Light Debugger 1.0", 1, consolePanel, MainFrame.frame);
              }
            });
            try {
              int foundCount = 0;
              boolean found = false;
              String perforcePathResult = null;
              String changelistResult = null;
              for (int i = 0; i < entries.length; i++) {
                PerforceFile entry = entries[i];
                String perforcePath = entry.perforcePath;
                PerforceChangelist cls[] = entry.changelists;
                for (int j = 0; j < cls.length; j++) {
                  String changelist = cls[j].number;
                  setText(testField, "Checking CL : " + changelist + " " + perforcePath, false);
                  PerforceFile perforceFile = null;
                  try {
                    // A version that fails to fetch is logged and skipped without being counted,
                    // and the search goes on.
                    perforceFile = perforceProxy.getSource(perforce, perforcePath, new Integer(changelist), user, pass);
                  } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                  }
                  if (perforceFile == null || perforceFile.source == null) {
                    setText(testField, "Could not read that version", false);
                    continue;
                  }
                  // Each comparison is also written to outPane with its path, changelist and
                  // difference count.
                  int diffLines = main.sourceCheck(className, perforceFile.source, false, false);
                  perforceInterface.outPane.println("perforce path : " + perforcePath);
                  perforceInterface.outPane.println("perforce changelist : " + changelist);
                  perforceInterface.outPane.println("different lines : " + diffLines);
                  perforceInterface.outPane.println("");
                  if (diffLines == 0) {
                    found = true;
                    // Example: matches at path A changelist 5 and path B changelist 9 give
                    // foundCount 2, and A with 5 is reported as the first match.
                    if (foundCount == 0) {
                      perforcePathResult = perforcePath;
                      changelistResult = changelist;
                    }
                    foundCount++;
                  }
                }
              }
              if (found) {
                if (foundCount == 1) {
                  setText(testField, "Found! CL : " + changelistResult + " " + perforcePathResult, true);
                } else {
                  setText(testField, "Mutltiple versions found! First matching CL : " + changelistResult + " " + perforcePathResult, true);
                }
              } else {
                setText(testField, "Could not find it !", true);
              }
            } finally {
              // In finally, so the button comes back even when sourceCheck throws.
              setEnabled(findButton);
              long end = System.currentTimeMillis();
              perforceInterface.outPane.println("finished for : " + (end - start) + " ms");
            }
          }
        }).start();
      }
    });

    // Check compares only the currently selected path and changelist, showing the difference count
    // or the fetch error in the text field.
    testButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        // The selection is read here, on the event thread; nothing selected throws a
        // ClassCastException before the button is disabled.
        final String perforcePath = ((PerforceFile) fileComponent.getSelectedItem()).perforcePath;
        final String changelist = ((PerforceChangelist) changeComponent.getSelectedItem()).number;
        testButton.setEnabled(false);
        new Thread(new Runnable() {
          public void run() {
            long start = System.currentTimeMillis();
            try {
              setText(testField, "Checking CL : " + changelist + " file : " + perforcePath, false);
              PerforceFile perforceFile = null;
              try {
                perforceFile = perforceProxy.getSource(perforce, perforcePath, new Integer(changelist), user, pass);
              } catch (Exception e) {
                e.printStackTrace();
                setText(testField, e.toString(), false);
                return;
              }
              if (perforceFile == null || perforceFile.source == null) {
                setText(testField, "Could not read that version", false);
                return;
              }
              int diffLines = main.sourceCheck(className, perforceFile.source, false, false);
              setText(testField, "different lines : " + diffLines, false);
            } finally {
              setEnabled(testButton);
              long end = System.currentTimeMillis();
              perforceInterface.outPane.println("finished for : " + (end - start) + " ms");
            }
          }
        }).start();
      }
    });

    // Counts for the status line: one path per entry and the sum of their changelists.
    int paths = 0;
    int totalChanges = 0;
    fileComponent.setRenderer(new ComboboxListRenderer());
    for (int i = 0; i < entries.length; i++) {
      PerforceFile entry = entries[i];
      fileComponent.addItem(entry);
      paths++;
      totalChanges += entry.changelists.length;
    }
    // Choosing a path replaces the changelist choices with that path's changelists.
    fileComponent.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        Object obSelectedItem = fileComponent.getSelectedItem();
        if (obSelectedItem instanceof PerforceFile) {
          PerforceFile selected = (PerforceFile) obSelectedItem;
          changeComponent.removeAllItems();
          PerforceChangelist changelists[] = selected.changelists;
          for (int i = 0; i < changelists.length; i++) {
            PerforceChangelist changelist = changelists[i];
            changeComponent.addItem(changelist);
          }
        }
      }
    });
    // Choosing a changelist shows its description scrolled to the start.
    changeComponent.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        Object obSelectedItem = changeComponent.getSelectedItem();
        if (obSelectedItem instanceof PerforceChangelist) {
          PerforceChangelist selected = (PerforceChangelist) obSelectedItem;
          changeDescComponent.setText(selected.desc);
          changeDescComponent.setCaretPosition(0);
        }
      }
    });
    // Done after both listeners are attached, so the changelist combo is filled for the first path
    // and the first changelist's description is shown before the dialog opens.
    fileComponent.setSelectedIndex(0);

    JPanel mainPanel = new JPanel(new GridLayout(6, 2));
    mainPanel.add(perforceLabel);
    mainPanel.add(perforceComponent);
    mainPanel.add(classLabel);
    mainPanel.add(classComponent);
    mainPanel.add(fileLabel);
    mainPanel.add(fileComponent);
    mainPanel.add(changeLabel);
    mainPanel.add(changeComponent);
    mainPanel.add(changeDescLabel);
    mainPanel.add(changeDescComponent);
    mainPanel.add(testPanel);
    mainPanel.add(testTextPanel);


    JTextField status = new JTextField();
    status.setText("Found " + paths + " paths with totally " + totalChanges + " versions");
    status.setEditable(false);

    JPanel wrapper = new JPanel(new BorderLayout());
    wrapper.add(mainPanel, BorderLayout.CENTER);
    wrapper.add(status, BorderLayout.SOUTH);
    wrapper.setBorder(BorderFactory.createEtchedBorder());
    Object[] components = new Object[]{wrapper};
    JOptionPane optionPane = new JOptionPane(components, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION, null);
    // With exactly one version in total there is nothing to choose, so the dialog is skipped and
    // that version is fetched straight away.
    if (totalChanges != 1) {

      JDialog dialog = optionPane.createDialog(MainFrame.frame, title);
      dialog.repaint();
      dialog.show();
      dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
      dialog.addWindowListener(new DisposeWindowAdapter(dialog));
      Object objValue = optionPane.getValue();
      dialog.dispose();

      if (objValue == null) {
        result.source = "";
        return result;
      }
      int value = ((Integer) objValue).intValue();
      if (value != JOptionPane.OK_OPTION) {
        result.source = "";
        return result;
      }
    }
    // The selection is read after the dialog closes; a fetch error is printed and gives null.
    String perforcePath = ((PerforceFile) fileComponent.getSelectedItem()).perforcePath;
    String changelist = ((PerforceChangelist) changeComponent.getSelectedItem()).number;
    try {
      return perforceProxy.getSource(perforce, perforcePath, new Integer(changelist), user, pass);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;

  }

  /**
   * Check and Find Match work on threads of their own: their field changes go to the event thread.
   */
  static void setText(final JTextField field, final String text, final boolean fromStart) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        field.setText(text);
        if (fromStart) {
          field.setCaretPosition(0);
        }
      }
    });
  }

  /**
   * Only ever re-enables; the worker threads call it from finally so a button disabled for a run
   * comes back.
   */
  static void setEnabled(final JButton button) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        button.setEnabled(true);
      }
    });
  }

}
