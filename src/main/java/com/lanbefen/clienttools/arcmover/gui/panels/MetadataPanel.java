/*
 * Builds a Swing form with three mutually exclusive choices for a metadata value: leave it alone,
 * give a file path, or type or load text into an area. Subclasses supply the remembered chooser
 * folder and turn the chosen form and value into a StructuredMetadata; getMetadata and setMetadata
 * move values between that object and the widgets. Radio clicks and text edits all end in
 * fieldChanged, which notifies the owning JobDialog. enablePanel keeps only the selected option's
 * widgets active. The constructor must build the layout before it attaches listeners, because the
 * layout step creates the widgets those listeners use.
 */
package com.lanbefen.clienttools.arcmover.gui.panels;

import com.lanbefen.clienttools.arcmover.gui.JobDialog;
import com.lanbefen.clienttools.arcmover.gui.util.FixedWidthButton;
import com.lanbefen.clienttools.arcmover.gui.util.GUIHelper;
import com.lanbefen.clienttools.arcutils.config.HCPMoverProperties;
import com.lanbefen.clienttools.arcutils.model.StructuredMetadata;
import com.lanbefen.clienttools.arcutils.utils.database.DBUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Common pieces used by metadata panels.
 */
public abstract class MetadataPanel extends JPanel {

    public static final String NEWLINE = System.getProperty("line.separator");
    private static final Logger LOG = Logger.getLogger(MetadataPanel.class.getName());
    private static final String ERROR_DIALOG_TITLE = "Error reading file";
    /**
     * Hard ceiling applied together with the configured in-memory size when computing
     * maxCmdLength.
     */
    private static final int MAX_CM_STRING_LENGTH = 32672;

    /**
     * Takes the smaller of the configured size and MAX_CM_STRING_LENGTH. A configured 100000
     * yields 32672, while a configured 10000 yields 10000. The result is used both for the size
     * checks in onLoad and in the hint labels.
     */
    private long maxCmdLength = Math.min(HCPMoverProperties.CM_MAX_IN_MEMORY_SIZE
            .getAsLong(), MAX_CM_STRING_LENGTH);
    /**
     * Field initializers run in order, so this message must follow maxCmdLength to embed the
     * computed limit rather than zero.
     */
    private String fileTooBigMsg = "The file is too big.  The file must not be larger than " + maxCmdLength + " bytes.";
    private JLabel fileLabel = new JLabel("File");
    private JTextField fileName = new JTextField();
    private JButton fileLoadButton = new JButton("Choose File");
    /**
     * Kept as a field so enableStringComponents can recolor the titled border around the text
     * area.
     */
    private TitledBorder cmdAreaTitle;
    private JTextArea cmdArea;
    private JButton loadButton;
    private JRadioButton unchangedRadio;
    private JRadioButton fromFileRadio;
    private JRadioButton fromStringRadio;

    private JobDialog jobDialog;
    private String title;
    /**
     * Lower-casing and pluralizing affect only how title appears in labels and messages.
     */
    private boolean lowerCaseTitle;
    private boolean pluralizeTitle;

    /**
     * Convenience form that lower-cases the title in labels and does not pluralize it.
     */
    public MetadataPanel(JobDialog jobDialog, String title, boolean useIngestSettings) {
        this(jobDialog, title, useIngestSettings, true, false);
    }

    public MetadataPanel(JobDialog jobDialog, String title, boolean useIngestSettings,
                         boolean lowerCaseTitle, boolean pluralizeTitle) {
        this.jobDialog = jobDialog;
        this.title = title;
        this.lowerCaseTitle = lowerCaseTitle;
        this.pluralizeTitle = pluralizeTitle;

        cmdAreaTitle = new TitledBorder(title);
        // The radio buttons are created before initGuiComponents because it places them in the
        // layout. useIngestSettings only swaps the verb between set and change.
        unchangedRadio = new JRadioButton(String.format("Do not %s %s",
                useIngestSettings ? "set" : "change", lowerCaseTitle ? title.toLowerCase() : title));
        fromFileRadio = new JRadioButton(String.format("Read %s from a file when the job runs",
                lowerCaseTitle ? title.toLowerCase() : title));
        fromStringRadio = new JRadioButton(String.format("Use %s text entered below",
                lowerCaseTitle ? title.toLowerCase() : title));
        // Creates cmdArea and loadButton, which the listener wiring below dereferences, so it must
        // run first.
        initGuiComponents(useIngestSettings);

        ButtonGroup bg = new ButtonGroup();
        bg.add(unchangedRadio);
        bg.add(fromFileRadio);
        bg.add(fromStringRadio);

        // Passing the current enabled state of a radio keeps a disabled panel disabled. On an
        // active panel it switches on only the widgets of the newly selected option.
        ActionListener radioListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                enablePanel(fromFileRadio.isEnabled());
                fieldChanged();
            }
        };

        unchangedRadio.addActionListener(radioListener);
        fromFileRadio.addActionListener(radioListener);
        fromStringRadio.addActionListener(radioListener);

        // All three callbacks notify the dialog, so typing, deleting and programmatic setText
        // calls from onLoad or setMetadata each count as a change.
        DocumentListener docListener = new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                fieldChanged();
            }

            public void removeUpdate(DocumentEvent e) {
                fieldChanged();
            }

            public void changedUpdate(DocumentEvent e) {
                fieldChanged();
            }
        };

        fileName.getDocument().addDocumentListener(docListener);
        cmdArea.getDocument().addDocumentListener(docListener);

        fileLoadButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onFileLoad();
            }
        });

        loadButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onLoad();
            }
        });

        // Selecting a radio in code fires no ActionEvent, so enablePanel is called explicitly to
        // switch off the file and text widgets for the default choice.
        unchangedRadio.setSelected(true);
        enablePanel(true);
    }

    /**
     * Lays out the panel top to bottom: each option's radio row is followed by indented hint
     * labels and then its input widgets. The deletion hint is added only when useIngestSettings is
     * false.
     */
    private void initGuiComponents(boolean useIngestSettings) {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(new EmptyBorder(12, 12, 12, 12));

        // radio button for unchanged metadata
        FixedHeightPanel p = new FixedHeightPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
        p.add(unchangedRadio);
        p.add(Box.createHorizontalGlue());
        add(p);

        add(Box.createVerticalStrut(5));

        // radio button for metadata from a file
        p = new FixedHeightPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
        p.add(fromFileRadio);
        p.add(Box.createHorizontalGlue());
        add(p);

        // label indicating that the option should be used for large files
        JPanel labelPanel = new FixedHeightPanel();
        labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.X_AXIS));
        labelPanel.add(Box.createHorizontalStrut(25));

        String displayedTitle = (lowerCaseTitle ? title.toLowerCase() : title);

        // Plain suffix with no grammar rules, so a title of Custom Metadata with both flags set
        // shows as custom metadatas.
        if (pluralizeTitle) {
            displayedTitle += "s";
        }

        JLabel label = new JLabel(String.format("This option may be used for %s larger than %d bytes",
                displayedTitle, maxCmdLength));
        label.setEnabled(false);
        labelPanel.add(label);
        labelPanel.add(Box.createHorizontalGlue());
        add(labelPanel);

        add(Box.createVerticalStrut(5));

        // text box and open button for specifying file
        JPanel filePanel = new FixedHeightPanel();
        filePanel.setLayout(new BoxLayout(filePanel, BoxLayout.X_AXIS));
        filePanel.add(Box.createHorizontalStrut(25));
        filePanel.add(fileLabel);
        filePanel.add(Box.createHorizontalStrut(12));
        filePanel.add(fileName);
        filePanel.add(Box.createHorizontalStrut(25));
        filePanel.add(Box.createHorizontalGlue());
        filePanel.add(fileLoadButton);
        add(filePanel);
        add(Box.createVerticalStrut(12));

        // radio button for string-based metadata
        p = new FixedHeightPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
        p.add(fromStringRadio);
        p.add(Box.createHorizontalGlue());
        add(p);

        // label indicating that the option should only be used for small values
        labelPanel = new FixedHeightPanel();
        labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.X_AXIS));
        labelPanel.add(Box.createHorizontalStrut(25));
        label = new JLabel(String.format("This option may only be used for %s smaller " +
                "than or equal to %d bytes", displayedTitle, maxCmdLength));
        label.setEnabled(false);
        labelPanel.add(label);
        labelPanel.add(Box.createHorizontalGlue());
        add(labelPanel);

        // label indicating what happens if no value is provided
        if (!useIngestSettings) {
            labelPanel = new FixedHeightPanel();
            labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.X_AXIS));
            labelPanel.add(Box.createHorizontalStrut(25));
            label = new JLabel(String.format("If this option is selected but no value is provided, " +
                    "then the existing %s will be deleted", displayedTitle));
            label.setEnabled(false);
            labelPanel.add(label);
            labelPanel.add(Box.createHorizontalGlue());
            add(labelPanel);
        }

        add(Box.createVerticalStrut(5));

        // text area and load button for string-based metadata
        JPanel cmdEntryPanel = new JPanel();
        cmdEntryPanel.setLayout(new BoxLayout(cmdEntryPanel, BoxLayout.Y_AXIS));
        cmdEntryPanel.setBorder(new CompoundBorder(new EmptyBorder(0, 25, 0, 0),
                new CompoundBorder(cmdAreaTitle, new EmptyBorder(12, 12, 12, 12))));
        cmdArea = new JTextArea();
        JScrollPane scrollPane = new JScrollPane(cmdArea);
        cmdEntryPanel.add(scrollPane);
        cmdEntryPanel.add(Box.createVerticalStrut(12));
        loadButton = new FixedWidthButton("Load", 100);
        JPanel buttonPanel = new FixedHeightPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(loadButton);
        cmdEntryPanel.add(buttonPanel);
        add(cmdEntryPanel);
    }

    /**
     * The dialog is optional; with a null jobDialog, changes go unreported.
     */
    private void fieldChanged() {
        if (jobDialog != null) {
            jobDialog.fieldChanged();
        }
    }

    // abstract methods for JFileChooser paths
    protected abstract String getLoadPath();

    protected abstract void setLoadPath(String loadPath);

    /**
     * Stores only the chosen file's absolute path in the text field; the content is not read or
     * size-checked here. The parent folder is saved so the next chooser opens there. Cancelling
     * leaves both unchanged.
     */
    private void onFileLoad() {
        String loadPath = getLoadPath();
        JFileChooser fd = new JFileChooser(loadPath);
        FileNameExtensionFilter filter = new FileNameExtensionFilter(".xml files", "xml");
        fd.setFileFilter(filter);
        int retVal = fd.showOpenDialog(this);

        if (retVal == JFileChooser.APPROVE_OPTION) {
            File f = fd.getSelectedFile();
            fileName.setText(f.getAbsolutePath());
            setLoadPath(f.getParent());
        }
    }

    /**
     * Reads an XML file chosen by the user into the text area, refusing files larger than
     * maxCmdLength.
     */
    private void onLoad() {
        String loadPath = getLoadPath();
        JFileChooser fd = new JFileChooser(loadPath);
        FileNameExtensionFilter filter = new FileNameExtensionFilter(".xml files", "xml");
        fd.setFileFilter(filter);
        int retVal = fd.showOpenDialog(this);


        if (retVal == JFileChooser.APPROVE_OPTION) {
            try {
                File f = fd.getSelectedFile();
                // An early check on the byte size avoids reading a file that is plainly too large.
                if (f.length() > maxCmdLength) {
                    JOptionPane.showMessageDialog(this, fileTooBigMsg,
                            ERROR_DIALOG_TITLE, JOptionPane.ERROR_MESSAGE);
                    return;
                }

                StringBuilder sb = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(new FileReader(f))) {
                    String line;

                    while (true) {
                        line = reader.readLine();
                        if (line == null) {
                            break;
                        }
                        // Every line gets NEWLINE appended, including the last one, so the text
                        // can differ in length from the file.
                        sb.append(line).append(NEWLINE);

                        // This second check counts characters, not bytes. Suppose NEWLINE is two
                        // characters and the limit is 32672. A 32000-byte file of 1000 lines with
                        // one-character breaks passes the byte check, but grows here to 33000
                        // characters and is rejected. Returning closes the reader and leaves the
                        // text area and load path untouched.
                        if (sb.length() > maxCmdLength) {
                            JOptionPane.showMessageDialog(this, fileTooBigMsg,
                                    ERROR_DIALOG_TITLE, JOptionPane.ERROR_MESSAGE);
                            return;
                        }
                    }
                }

                // Reached only when the whole file fits, so a rejected file never partly replaces
                // the existing text.
                cmdArea.setText(sb.toString());
            } catch (Exception e) {
                String msg = DBUtils.getErrorMessage("An error occurred reading the file", e);
                LOG.warning(msg);
                GUIHelper.showMessageDialog(this, msg, ERROR_DIALOG_TITLE, JOptionPane.ERROR_MESSAGE);
            }
            // Runs after a read error too, but not after either too-big return.
            setLoadPath(fd.getSelectedFile().getParent());
        }
    }

    protected abstract StructuredMetadata createMetadata(StructuredMetadata.Form form, String formValue);

    /**
     * Returns null when the unchanged option is selected. The text option passes the trimmed text
     * even if it is empty. The file option rejects a blank name with IllegalArgumentException,
     * which propagates to the caller.
     */
    protected StructuredMetadata getMetadata() {
        StructuredMetadata ret = null;

        if (fromStringRadio.isSelected()) {
            String cmString = cmdArea.getText().trim();
            ret = createMetadata(StructuredMetadata.Form.STRING, cmString);
        } else if (fromFileRadio.isSelected()) {
            String cmFile = fileName.getText().trim();
            if (cmFile.length() <= 0) {
                throw new IllegalArgumentException("No custom metadata file specified");
            }
            ret = createMetadata(StructuredMetadata.Form.FILE, cmFile);
        }

        return ret;
    }

    /**
     * A null value selects the unchanged option. For the other forms only the matching widget is
     * filled, and the other option's field keeps its old content. setSelected fires no
     * ActionEvent, so enablePanel is called at the end with the panel's current enabled state to
     * bring the widgets in line.
     */
    protected void setMetadata(StructuredMetadata cm) {
        if (cm == null) {
            unchangedRadio.setSelected(true);
        } else {
            switch (cm.getForm()) {
                case STRING:
                    fromStringRadio.setSelected(true);
                    cmdArea.setText(cm.getValue());
                    break;
                case FILE:
                    fromFileRadio.setSelected(true);
                    fileName.setText(cm.getValue());
                    break;
                default:
                    throw new IllegalArgumentException(String.format("Unsupported %s form: %s",
                            (lowerCaseTitle ? title.toLowerCase() : title), cm.getForm()));
            }
        }

        enablePanel(fromFileRadio.isEnabled());
    }

    /**
     * Besides the area and its Load button, this recolors the titled border so the frame matches
     * the enabled state.
     */
    private void enableStringComponents(boolean b) {
        cmdArea.setEnabled(b);
        cmdAreaTitle.setTitleColor(b ? GUIHelper.ENABLED_TITLE_COLOR : GUIHelper.DISABLED_TITLE_COLOR);
        loadButton.setEnabled(b);
    }

    private void enableFileComponents(boolean b) {
        fileLoadButton.setEnabled(b);
        fileName.setEnabled(b);
        fileName.setEditable(b);
        fileLabel.setEnabled(b);
    }

    /**
     * With b false, everything is switched off. With b true, the radios are enabled along with
     * only the group belonging to the selected radio, so with the unchanged option selected both
     * groups stay off.
     */
    public void enablePanel(boolean b) {
        unchangedRadio.setEnabled(b);
        fromStringRadio.setEnabled(b);
        fromFileRadio.setEnabled(b);
        enableStringComponents(b && fromStringRadio.isSelected());
        enableFileComponents(b && fromFileRadio.isSelected());
    }
}
