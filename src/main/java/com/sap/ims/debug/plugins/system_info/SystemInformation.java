/*
 * Shows a window listing each class-path archive of the connected VM. For each one it gives the
 * file-system modification time, the stored time of its META-INF/MANIFEST.MF entry, and the text
 * of MANIFEST.MF and SAP_MANIFEST.MF. The constructor stores the debugger and connection, then
 * init builds a five-column table under an export button and calls fillTable, which gathers the
 * rows inside ProgressBarPanel.execute. getZipEntryContent flattens a manifest into a single cell,
 * and actionPerformed writes the table to a comma-separated file chosen through UseFileDialog.
 */
package com.sap.ims.debug.plugins.system_info;

import com.sap.ims.debug.compile.Compile;
import com.sap.ims.debug.gui.Constants;
import com.sap.ims.debug.gui.LightDebugger;
import com.sap.ims.debug.gui.MainFrame;
import com.sap.ims.debug.gui.ProgressBarPanel;
import com.sap.ims.debug.gui.UseFileDialog;
import com.sap.ims.debug.jpda.VMConnection;
import com.sap.ims.debug.utils.Utility;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public class SystemInformation extends JFrame implements ActionListener {

    /**
     * Filled through its DefaultTableModel by fillTable and read cell by cell by actionPerformed
     * on export.
     */
    private JTable table = null;

    /**
     * Source of the class-path list and of the remote-host check in fillTable.
     */
    private VMConnection connection = null;

    private LightDebugger main = null;

    private String lastFolder = "."; //Current directory

    /**
     * The order fixes the row indices 0 to 4 used in fillTable and the header line written on
     * export.
     */
    private static final String[] columnNames = { "JAR File", "OS Last Modified", "JAR Last Modified", "MANIFEST.MF", "SAP_MANIFEST.MF" };

    /**
     * Entry paths looked up in each archive through Utility.getZipEntry.
     */
    private static final String MANIFEST = "META-INF/MANIFEST.MF";

    private static final String SAP_MANIFEST = "META-INF/SAP_MANIFEST.MF";

    private static final String FRAME_TITLE = "Save To";

    /**
     * init runs inside the constructor, so the table is built and filling has begun before the
     * caller shows the frame.
     */
    public SystemInformation(LightDebugger main, VMConnection connection) {
        this.main = main;
        this.connection = connection;
        init();

    }

    private void init() {

        // Uses a size from LightDebugger when the main frame exists, otherwise a fixed 800 by 800.
        if (MainFrame.frame != null)
            setSize(LightDebugger.getFrameDimensionH1());
        else
            setSize(800, 800);
        setTitle("System Information");
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        DefaultTableModel model = new DefaultTableModel();
        table = new JTable(model);
        table.setEnabled(true);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        table.setBorder(BorderFactory.createEtchedBorder());

        //Add columns to the table. 
        for (int i = 0; i < columnNames.length; i++) {
            String columnName = columnNames[i];
            model.addColumn(columnName);
        }

        JPanel buttonPanel = new JPanel();
        buttonPanel.setOpaque(false);
        buttonPanel.setBackground(new Color(218, 224, 241));

        //Add the Export to File... button		
        JButton exportButton = new JButton("Export to File");
        exportButton.setBorder(BorderFactory.createEtchedBorder());
        // This command string must match the one tested in actionPerformed.
        exportButton.setActionCommand("Export_To_File");
        exportButton.addActionListener(this);

        buttonPanel.add(exportButton);

        JScrollPane pane = new JScrollPane(table);
        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.add(buttonPanel, BorderLayout.NORTH);
        mainPanel.add(pane, BorderLayout.CENTER);

        getContentPane().add(mainPanel);
        // Filled last, after all columns exist, because each row is an array sized to the column
        // count.
        fillTable(model);
    }

    private void fillTable(final DefaultTableModel model) {
        try {
            ProgressBarPanel.execute(new ProgressBarPanel.Runnable() {
                public Object run() throws Exception {
                    Compile compile = new Compile();
                    List classPathJars = compile.getClassPaths(connection);

                    // For a remote VM, each reported path is mapped to a local path before the
                    // file is opened.
                    boolean remotehost = Utility.isRemoteHost(connection);
                    SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
                    for (Iterator it = classPathJars.iterator(); it.hasNext();) {
                        // Cells that are never set stay null, for example column 2 when the
                        // archive has no MANIFEST.MF.
                        String[] tableRow = new String[columnNames.length];
                        String nextJar = (String) it.next();
                        if (remotehost)
                            nextJar = Utility.getMappedPath(nextJar);
                        File file = new File(nextJar);
                        // Directories on the class path get no row.
                        if (file.isDirectory())
                            continue;
                        tableRow[0] = nextJar;
                        // File.lastModified returns 0 for a missing file, so such an entry shows
                        // the epoch start formatted in the local time zone.
                        tableRow[1] = simpleDate.format(new Date(file.lastModified()));

                        JarFile zipFile = null;
                        ZipEntry zipManifestEntry = null;
                        ZipEntry zipSapManifestEntry = null;

                        try {
                            // Opening a file that is not an archive throws IOException. It is
                            // printed, and the row still gets the name and OS time.
                            zipFile = new JarFile(file);
                            zipManifestEntry = Utility.getZipEntry(zipFile, MANIFEST);
                            zipSapManifestEntry = Utility.getZipEntry(zipFile, SAP_MANIFEST);

                            if (zipManifestEntry != null) {
                                // Taken from the timestamp stored for the entry inside the
                                // archive, not from the file system.
                                tableRow[2] = simpleDate.format(new Date(zipManifestEntry.getTime()));
                            }

                            // A missing entry gives a null cell through getZipEntryContent.
                            tableRow[3] = getZipEntryContent(zipFile, zipManifestEntry);
                            tableRow[4] = getZipEntryContent(zipFile, zipSapManifestEntry);

                        } catch (IOException e) {
                            System.out.println(e.toString());
                        } finally {
                            // each jar opened for its manifests is closed again
                            if (zipFile != null) {
                                zipFile.close();
                            }
                        }
                        // Added even when reading the archive failed, so every non-directory
                        // class-path entry gets a row.
                        model.addRow(tableRow);
                    }
                    return classPathJars;
                }
            }, main.rootFrame, 150);
        } catch (ClassCastException c) {
            // A class-path element that is not a String ends here; the rows added before it remain
            // in the table.
            c.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the entry line by line and appends "   ***   " after each line, so lines "A" and "B"
     * become "A   ***   B   ***   ". A null entry gives null.
     */
    private String getZipEntryContent(ZipFile zipFile, ZipEntry entry) {
        BufferedReader br = null;
        StringBuffer sb = null;

        if (entry != null) {
            try {
                br = new BufferedReader(new InputStreamReader(zipFile.getInputStream(entry)));

                String line;
                sb = new StringBuffer();
                while ((line = br.readLine()) != null) {
                    sb.append(line + "   ***   ");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // If reading fails at the first line, sb holds only what was read before the error; if
            // the entry can't be opened at all, there is no content.
            return sb == null ? null : sb.toString();
        }

        return null;
    }

    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
        // Only the export command is handled; any other action does nothing.
        if (e.getActionCommand().equals("Export_To_File")) {
            // save table data to file
            UseFileDialog fd = new UseFileDialog();
            String fullPath = fd.load(this, FRAME_TITLE, lastFolder, "", false, false, false);
            File file = new File(fullPath);

            // Choosing a directory cancels the export.
            if (file != null && file.isDirectory()) {
                return;
            }
            // The suffix test is case-sensitive: "report" becomes "report.csv", and "report.CSV"
            // becomes "report.CSV.csv".
            if (!fullPath.endsWith(".csv")) {
                fullPath = fullPath + ".csv";
                file = new File(fullPath);
            }

            PrintWriter pw = null;
            StringBuffer sb = new StringBuffer();
            try {
                // FileWriter replaces any existing file at this path.
                pw = new PrintWriter(new FileWriter(file));

                // Each name is followed by " , ", so the header and every row end with a trailing
                // separator.
                for (int i = 0; i < table.getColumnCount(); i++) {
                    sb.append(table.getColumnName(i) + " , ");
                }
                sb.append(Constants.LINE_SEPARATOR);

                for (int row = 0; row < table.getRowCount(); row++) {
                    for (int column = 0; column < table.getColumnCount(); column++) {
                        // The cast holds because fillTable adds only String arrays.
                        String currentColumn = (String) table.getValueAt(row, column);

                        if (currentColumn != null) {
                            // Line breaks are removed so each table row stays on one line of the
                            // file.
                            currentColumn = currentColumn.replaceAll(Constants.LINE_SEPARATOR, "");
                            currentColumn = currentColumn.replaceAll("\n", "");
                            // Commas in cells are written as \, so they don't split the cell.
                            currentColumn = currentColumn.replaceAll(",", "\\\\,");
                            sb.append(currentColumn + " , ");
                        } else {
                            // A null cell is written as an empty field, which keeps the column
                            // positions aligned.
                            sb.append(" , ");
                        }
                    }
                    sb.append(Constants.LINE_SEPARATOR);
                }
                // The whole file is built in memory and written in one call.
                pw.print(sb.toString());

            } catch (IOException io) {
                io.printStackTrace();
            } finally {
                // Closing the writer in finally flushes the text and releases the file even after
                // an error.
                if (pw != null) {
                    pw.close();
                }
            }
        }
    }
}
