/*
 * Lets the user pick a directory and a file-name prefix and choose which of a job's result lists
 * to export, then runs the export on a background SwingWorker while a please-wait dialog is shown.
 * The constructor lays out the rows, seeds the directory from the last-used directory property and
 * wires the listeners. The Export button validates the directory, builds a File for each checked
 * list and passes null for each unchecked one. The conflicts row is shown and exported only when
 * the job supports conflict reports, and when the worker finishes a success or error message is
 * shown and this dialog is disposed.
 */
package com.lanbefen.clienttools.arcmover.gui;

import com.lanbefen.clienttools.arcmover.gui.panels.FixedHeightPanel;
import com.lanbefen.clienttools.arcmover.gui.util.FixedWidthButton;
import com.lanbefen.clienttools.arcmover.gui.util.FixedWidthGroup;
import com.lanbefen.clienttools.arcmover.gui.util.FixedWidthPanel;
import com.lanbefen.clienttools.arcmover.gui.util.GUIHelper;
import com.lanbefen.clienttools.arcutils.config.HCPMoverProperties;
import com.lanbefen.clienttools.arcutils.impl.jobs.ManagedJobImpl;
import com.lanbefen.clienttools.arcutils.utils.database.DBUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

public class ExportResultsDialog extends JDialog {
    private static final Logger LOG = Logger.getLogger(ExportResultsDialog.class.getName());

    /**
     * Typed text is read at export time, so the directory need not come from the Browse button.
     */
    private JTextField dirField = new JTextField(40);

    private JButton browseButton = new FixedWidthButton("Browse", 100);

    private JTextField filePrefixField = new JTextField(30);

    /**
     * All four list checkboxes start selected, so the Export button starts enabled.
     */
    private JCheckBox copyListCheckbox = new JCheckBox("Export job list", true);

    /**
     * The file-name fields are made read-only and are rewritten from the prefix, and their text is
     * the only source of the exported file names.
     */
    private JTextField copyListFileField = new JTextField("JobList.txt");

    private JCheckBox failuresCheckbox = new JCheckBox("Export failed job list", true);

    private JTextField failuresFileField = new JTextField("Failures.txt");

    private JCheckBox successesCheckbox = new JCheckBox("Export succeeded job list", true);

    private JTextField successesFileField = new JTextField("Successes.txt");

    private JCheckBox conflictsCheckbox = new JCheckBox("Export conflicts job list", true);

    private JTextField conflictsFileField = new JTextField("Conflicts.txt");

    private JButton exportButton = new FixedWidthButton("Export", 100);

    private JButton cancelButton = new FixedWidthButton("Cancel", 100);

    /**
     * Decides whether the conflicts row exists and performs the actual export.
     */
    private ManagedJobImpl jobImpl;

    public ExportResultsDialog(ManagedJobImpl jobImpl) {
        this.jobImpl = jobImpl;
        setTitle("Export Results");
        setModal(true);
        layoutGuiComponents();

        // A blank last-used directory leaves the field empty; surrounding spaces are trimmed
        // before the value is used.
        String dirStr = HCPMoverProperties.CM_LOAD_LAST_DIRECTORY.get().trim();
        if (dirStr.length() > 0) {
            dirField.setText(dirStr);            
        }
        
        copyListFileField.setEditable(false);
        failuresFileField.setEditable(false);
        successesFileField.setEditable(false);
        conflictsFileField.setEditable(false);

        setupListeners();
        pack();
    }

    private void layoutGuiComponents() {
        FixedWidthGroup group = new FixedWidthGroup();
        JPanel dirPanel = new FixedHeightPanel();
        dirPanel.setLayout(new BoxLayout(dirPanel, BoxLayout.X_AXIS));
        dirPanel.add(new FixedWidthPanel(group, new JLabel("Export to Directory")));
        dirPanel.add(Box.createHorizontalStrut(12));
        dirPanel.add(dirField);
        dirPanel.add(Box.createHorizontalStrut(12));
        dirPanel.add(browseButton);

        JPanel filePrefixPanel = new FixedHeightPanel();
        filePrefixPanel.setLayout(new BoxLayout(filePrefixPanel, BoxLayout.X_AXIS));
        filePrefixPanel.add(new FixedWidthPanel(group, new JLabel("File Prefix")));
        filePrefixPanel.add(Box.createHorizontalStrut(12));
        filePrefixPanel.add(filePrefixField);

        FixedWidthGroup exportGroup = new FixedWidthGroup();
        JPanel exportPanel = new FixedHeightPanel();
        exportPanel.setLayout(new BoxLayout(exportPanel, BoxLayout.Y_AXIS));
        exportPanel.add(createCheckboxPanel(exportGroup, copyListCheckbox, copyListFileField));
        exportPanel.add(Box.createVerticalStrut(5));
        exportPanel.add(createCheckboxPanel(exportGroup, failuresCheckbox, failuresFileField));
        exportPanel.add(Box.createVerticalStrut(5));
        exportPanel.add(createCheckboxPanel(exportGroup, successesCheckbox, successesFileField));
        // Without conflict support the conflicts row is never added, though its checkbox and field
        // still exist and still get listeners.
        if (jobImpl.supportsConflictReports()) {
            exportPanel.add(Box.createVerticalStrut(5));
            exportPanel.add(createCheckboxPanel(exportGroup, conflictsCheckbox, conflictsFileField));
        }

        JPanel buttonPanel = new FixedHeightPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(exportButton);
        buttonPanel.add(Box.createHorizontalStrut(12));
        buttonPanel.add(cancelButton);

        JPanel p = new JPanel();
        p.setBorder(new EmptyBorder(25, 25, 25, 25));
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.add(dirPanel);
        p.add(Box.createVerticalStrut(5));
        p.add(filePrefixPanel);
        p.add(Box.createVerticalStrut(25));
        p.add(exportPanel);
        p.add(Box.createVerticalStrut(25));
        p.add(Box.createVerticalGlue());
        p.add(buttonPanel);
        getContentPane().add(p);
    }

    /**
     * Builds one row from the checkbox, a "to:" label and the file-name field that checkbox
     * controls.
     */
    private JPanel createCheckboxPanel(FixedWidthGroup group, JCheckBox checkbox, JTextField fileNameField) {
        JPanel p = new FixedHeightPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
        p.add(new FixedWidthPanel(group, checkbox));
        p.add(Box.createHorizontalStrut(5));
        p.add(new JLabel("to:"));
        p.add(Box.createHorizontalStrut(12));
        p.add(fileNameField);
        return p;
    }

    private void setupListeners() {
        ActionListener checkboxListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Export stays enabled while at least one shown list is selected; the conflicts
                // checkbox counts only when the job supports conflict reports, since otherwise it
                // is hidden but still selected by default. Each file-name field is enabled to
                // match its checkbox.
                exportButton.setEnabled(copyListCheckbox.isSelected() ||
                                        failuresCheckbox.isSelected() ||
                                        successesCheckbox.isSelected() ||
                                        (jobImpl.supportsConflictReports() && conflictsCheckbox.isSelected()));
                copyListFileField.setEnabled(copyListCheckbox.isSelected());
                failuresFileField.setEnabled(failuresCheckbox.isSelected());
                successesFileField.setEnabled(successesCheckbox.isSelected());
                conflictsFileField.setEnabled(conflictsCheckbox.isSelected());
            }
        };
        copyListCheckbox.addActionListener(checkboxListener);
        failuresCheckbox.addActionListener(checkboxListener);
        successesCheckbox.addActionListener(checkboxListener);
        conflictsCheckbox.addActionListener(checkboxListener);

        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        exportButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                exportResults();
            }
        });
        browseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                pickDirectory();
            }
        });
        // The names are rebuilt on every key release from the trimmed prefix; for example the
        // prefix " run1_ " gives run1_JobList.txt, run1_Failures.txt, run1_Successes.txt and
        // run1_Conflicts.txt.
        filePrefixField.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent e) {
                String prefix = filePrefixField.getText().trim();
                copyListFileField.setText(prefix + "JobList.txt");
                failuresFileField.setText(prefix + "Failures.txt");
                successesFileField.setText(prefix + "Successes.txt");
                conflictsFileField.setText(prefix + "Conflicts.txt");
            }
        });
    }

    private void pickDirectory() {
        // The chooser starts in the typed directory, or in the last-used directory when the field
        // is blank.
        String loadPath = dirField.getText().trim();
        if (loadPath.length() == 0) {
            loadPath = HCPMoverProperties.CM_LOAD_LAST_DIRECTORY.get();
        }
        // let the user choose the export directory
        JFileChooser chooser = new JFileChooser(loadPath);
        // Only directories can be chosen, so the selected file is the export directory itself.
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        int retVal = chooser.showOpenDialog(this);
        if (retVal == JFileChooser.APPROVE_OPTION) {
            try {
                File f = chooser.getSelectedFile();
                dirField.setText(f.getPath());
            } catch (Exception e) {
                String msg = DBUtils.getErrorMessage("An error occurred selecting a directory", e);
                LOG.warning(msg);
                GUIHelper.showMessageDialog(this, msg, "Error Selecting Directory", JOptionPane.ERROR_MESSAGE);
            }
            // The choice is stored as the last-used directory, which the constructor reads to seed
            // the field next time.
            HCPMoverProperties.CM_LOAD_LAST_DIRECTORY.set(chooser.getSelectedFile().getPath());
        }
    }

    private void exportResults() {
        // Each validation error returns early and keeps the dialog open so the user can correct
        // the directory.
        String dirPath = dirField.getText().trim();
        if (dirPath.length() == 0) {
            JOptionPane.showMessageDialog(this, "You must specify a directory", "", JOptionPane.ERROR_MESSAGE);
            return;
        }

        File dir = new File(dirPath);
        // A path that exists but names a plain file is rejected the same way as a missing one.
        if (!dir.exists() || !dir.isDirectory()) {
            JOptionPane.showMessageDialog(this, "The specified directory does not exist", "", JOptionPane.ERROR_MESSAGE);            
            return;
        }

        // Each list not selected is passed as null; the conflicts file also stays null when the
        // job lacks conflict reports, even if its hidden checkbox is selected.
        File copyListFile = null;
        File failuresFile = null;
        File successesFile = null;
        File conflictsFile = null;
        if (copyListCheckbox.isSelected()) {
            copyListFile = new File(dir, copyListFileField.getText());
        }
        if (failuresCheckbox.isSelected()) {
            failuresFile = new File(dir, failuresFileField.getText());
        }
        if (successesCheckbox.isSelected()) {
            successesFile = new File(dir, successesFileField.getText());
        }
        if (jobImpl.supportsConflictReports()) {
            if (conflictsCheckbox.isSelected()) {
                conflictsFile = new File(dir, conflictsFileField.getText());
            }
        }
        // The overload takes successes before failures, unlike the field order, so the argument
        // order here matters.
        exportResults(copyListFile, successesFile, failuresFile, conflictsFile);
        // The worker's done method also disposes this dialog once the export finishes.
        dispose();
    }

    private void exportResults(final File copyListFile, final File successesFile,
                               final File failuresFile, final File conflictsFile) {
        // Controls are disabled and a wait cursor is shown so that no second export and no cancel
        // can start while the worker runs.
        getContentPane().setCursor(HCPDataMigrator.waitCursor);
        browseButton.setEnabled(false);
        exportButton.setEnabled(false);
        cancelButton.setEnabled(false);

        final NoUserControlMessageDialog pleaseWaitDialog =
            new NoUserControlMessageDialog(this, "Exporting Results", "Exporting results, please wait.");
        SwingWorker sw = new SwingWorker() {
            private String finishMsg = "Completed exporting results";
            private boolean isError = false;
            // Runs off the event thread; any exception is caught and turned into the finish
            // message and error flag instead of being thrown, so done needs no get call to learn
            // of failures.
            protected Object doInBackground() throws Exception {
                try {
                    try {
                        // Waits one second before exporting; an interruption is ignored and the
                        // export still runs.
                        Thread.sleep(1000);
                    } catch (Exception e) {
                    }
                    jobImpl.exportResults(copyListFile, successesFile, failuresFile, conflictsFile);
                } catch (Exception e) {
                    finishMsg = DBUtils.getErrorMessage("An error occurred exporting results", e);
                    isError = true;
                }
                return null;
            }

            // Runs on the event thread after doInBackground: it hides and disposes the please-wait
            // dialog, reports the outcome as an information or error message, and closes this
            // dialog.
            protected void done() {
                pleaseWaitDialog.setVisible(false);
                pleaseWaitDialog.dispose();
                GUIHelper.showMessageDialog(ExportResultsDialog.this, finishMsg, "Export Results Complete",
                                            isError ? JOptionPane.ERROR_MESSAGE : JOptionPane.INFORMATION_MESSAGE);
                dispose();
            }
        };
        // The worker is started before the please-wait dialog is shown, so the export begins even
        // if showing that dialog blocks.
        sw.execute();
        pleaseWaitDialog.setVisible(true);
    }
}
