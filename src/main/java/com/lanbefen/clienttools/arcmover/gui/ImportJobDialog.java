/*
 * Shows a modal dialog that collects what is needed to import a job from a text file. It asks for
 * a source profile and path, a destination profile and path when the job type has a target, and
 * the input file picked in an embedded file chooser. The constructor builds the layout, wires OK
 * and Cancel, then packs and centres the dialog. onOk checks the inputs in a fixed order and only
 * on success sets okClicked and hides the dialog. The caller then reads okClicked() and the
 * getters. Subclasses fix the job type and can override getProfiles to limit which profiles the
 * combos offer.
 */
package com.lanbefen.clienttools.arcmover.gui;

import com.lanbefen.clienttools.arcmover.gui.panels.FixedHeightPanel;
import com.lanbefen.clienttools.arcmover.gui.util.FixedWidthButton;
import com.lanbefen.clienttools.arcmover.gui.util.FixedWidthGroup;
import com.lanbefen.clienttools.arcmover.gui.util.GUIHelper;
import com.lanbefen.clienttools.arcutils.api.jobs.ManagedJob;
import com.lanbefen.clienttools.arcutils.config.HCPMoverProperties;
import com.lanbefen.clienttools.arcutils.profile.AbstractProfileBase;
import com.lanbefen.clienttools.arcutils.profile.FileSystemProfile;
import com.lanbefen.clienttools.arcutils.profile.ProfileManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileFilter;

public class ImportJobDialog extends JDialog {
    private static final String SOURCE_PROFILE_LABEL = "Source Profile";
    private static final String TARGET_PROFILE_LABEL = "Destination Profile";

    private static final String SOURCE_PATH_LABEL = "Source Path";
    private static final String TARGET_PATH_LABEL = "Destination Path";

    private static final String FILE_CHOOSER_LABEL = "File to Import";

    /**
     * The target combo and target path field stay null when the job type has no target, so
     * getTargetProfile and getTargetPath then throw NullPointerException.
     */
    private JComboBox sourceProfileSelectionCombo;
    private JComboBox targetProfileSelectionCombo;

    private JTextField sourcePathField;
    private JTextField targetPathField;

    private JFileChooser fileChooser;

    private JButton okButton = new FixedWidthButton("OK", 100);

    private JButton cancelButton = new FixedWidthButton("Cancel", 100);

    private ManagedJob.Type jobType;

    /**
     * Set to true only by a successful onOk and never reset, so false means the dialog was closed
     * by Cancel, Esc or the window itself.
     */
    private boolean okClicked;

    /**
     * Because the dialog is modal, setVisible(true) blocks the caller until the dialog is hidden
     * or disposed. The buttons exist from the field initializers, so layoutGuiComponents can place
     * them before their listeners are attached.
     */
    protected ImportJobDialog(ManagedJob.Type jobType) {
        super(HCPDataMigrator.getInstance());
        this.jobType = jobType;
        this.setModal(true);
        this.setTitle(("Import " + jobType.getUiName() + " Job from File"));
        layoutGuiComponents(jobType.hasTarget());

        // go ahead and add the event listeners
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onOk();
            }
        });

        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
            }
        });

        // pack runs after every component has been added so the size fits them. A null argument
        // centres the dialog on the screen.
        pack();
        setLocationRelativeTo(null);
    }

    /**
     * The first failed check shows an error and leaves the dialog open with okClicked unchanged.
     * The file check comes last, so an empty destination is reported before a missing file.
     */
    private void onOk() {
        if (sourceProfileSelectionCombo.getSelectedItem() == null) {
            displayError("Please select a source profile");
        }
        else if (jobType.hasTarget() && targetProfileSelectionCombo.getSelectedItem() == null) {
            displayError("Please select a destination profile");
        }
        else if (targetPathField != null && targetPathField.getText().equals("")) {
            displayError("Please enter a destination directory");
        }
        else if (fileChooser.getSelectedFile() == null) {
            displayError("Please choose an input file");
        }
        else {
            // if source profile is a local file system we need to ensure that they
            // entered a source path, but only when the path separator is a backslash
            // (Windows)
            AbstractProfileBase profile = getSourceProfile();
            // A source path is required only for the profile named "Local File System" whose
            // separator is a backslash. Every other source profile may leave it empty.
            if (profile.getName().equals("Local File System") && profile.getPathSeparator().equals("\\")
                    && sourcePathField.getText().equals("")) {
                displayError("Please enter a source path");
            }
            else {
                okClicked = true;
                setVisible(false);
            }
        }
    }

    private void displayError(String errMsg) {
        GUIHelper.showMessageDialog(this, errMsg, "Error", JOptionPane.ERROR_MESSAGE);
    }

    public ManagedJob.Type getJobType() {
        return jobType;
    }

    public boolean okClicked() {
        return okClicked;
    }

    /**
     * Throws NullPointerException if no file is selected. After okClicked() is true this cannot
     * happen, because onOk checked the selection.
     */
    public String getImportFilePath() {
        return fileChooser.getSelectedFile().getAbsolutePath();
    }

    public AbstractProfileBase getSourceProfile() {
        return (AbstractProfileBase) sourceProfileSelectionCombo.getSelectedItem();
    }

    public AbstractProfileBase getTargetProfile() {
        return (AbstractProfileBase) targetProfileSelectionCombo.getSelectedItem();
    }

    /**
     * The text is trimmed here, but onOk tests the untrimmed text, so a path of only spaces passes
     * validation and this method then returns "".
     */
    public String getSourcePath() {
        return sourcePathField.getText().trim();
    }

    public String getTargetPath() {
        return targetPathField.getText().trim();
    }

    /**
     * Keeps directories so the user can still move through folders, and matches ".txt" without
     * regard to case, so "JOBS.TXT" is shown.
     */
    class DMFileFilter extends FileFilter {
        public boolean accept(File f) {
            return f.isDirectory() || f.getName().toLowerCase().endsWith(".txt");
        }

        public String getDescription() {
            return ".txt files";
        }
    }

    private void layoutGuiComponents(boolean jobHasTarget) {
        // Each JComboBox builds its own model from this array, so the source and destination
        // selections are independent.
        Object[] allProfiles = getProfiles();
        sourceProfileSelectionCombo = new JComboBox(allProfiles);
        sourceProfileSelectionCombo.setToolTipText("Select a namespace profile");
        // Sizing the combos from a one-character prototype stops long profile names from widening
        // the dialog.
        sourceProfileSelectionCombo.setPrototypeDisplayValue("#");

        sourcePathField = new JTextField();
        sourcePathField.setToolTipText("All files/directories in the selected file are relative to this directory");

        if (jobHasTarget) {
            targetProfileSelectionCombo = new JComboBox(allProfiles);
            targetProfileSelectionCombo.setToolTipText("Select a namespace profile");
            targetProfileSelectionCombo.setPrototypeDisplayValue("#");

            targetPathField = new JTextField();
            targetPathField.setToolTipText("All files/directories to be copied will be placed under this directory");
        }

        FixedWidthGroup labelGroup = new FixedWidthGroup();

        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setBorder(new EmptyBorder(12, 12, 12, 12));

        p.add(GUIHelper.createNameValuePairPanel(SOURCE_PROFILE_LABEL, sourceProfileSelectionCombo, labelGroup, false));
        p.add(Box.createVerticalStrut(5));
        p.add(GUIHelper.createNameValuePairPanel(SOURCE_PATH_LABEL, sourcePathField, labelGroup, false));

        if (jobHasTarget) {
            p.add(Box.createVerticalStrut(5));
            p.add(GUIHelper.createNameValuePairPanel(TARGET_PROFILE_LABEL, targetProfileSelectionCombo, labelGroup, false));
            p.add(Box.createVerticalStrut(5));
            p.add(GUIHelper.createNameValuePairPanel(TARGET_PATH_LABEL, targetPathField, labelGroup, false));
        }

        p.add(Box.createVerticalStrut(17));

        JPanel fileChooserPanel = new FixedHeightPanel();
        fileChooserPanel.setBorder(new TitledBorder(FILE_CHOOSER_LABEL));

        // An empty value means no directory was remembered, and the chooser opens in its default
        // directory. Both branches install the same .txt filter.
        String path = HCPMoverProperties.IMPORT_JOB_LAST_DIRECTORY.get();
        if ("".equals(path)) {
            fileChooser = new JFileChooser();
            fileChooser.setFileFilter(new DMFileFilter());
        }
        else {
            fileChooser = new JFileChooser(path);
            fileChooser.setFileFilter(new DMFileFilter());
        }

        // hide the file chooser's own buttons; the dialog provides OK and Cancel
        fileChooser.setControlButtonsAreShown(false);

        fileChooserPanel.add(fileChooser);
        p.add(fileChooserPanel);

        p.add(Box.createVerticalStrut(25));
        p.add(Box.createVerticalGlue());

        JPanel buttonPanel = new FixedHeightPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(okButton);
        buttonPanel.add(Box.createHorizontalStrut(12));
        buttonPanel.add(cancelButton);

        p.add(buttonPanel);

        this.getContentPane().add(p);

        // add ESC as a listener
        fileChooser.registerKeyboardAction(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        p.registerKeyboardAction(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }

    /**
     * The local file system profile is placed at index 0, so it is the first entry and the initial
     * selection in both combos.
     */
    protected Object[] getProfiles() {
        // populate the dropdowns and other controls
        List<AbstractProfileBase> profiles = ProfileManager.getProfiles();

        // add the local file system profile
        profiles.add(0, FileSystemProfile.LOCAL_FILESYSTEM_PROFILE);
        return profiles.toArray();
    }
}
