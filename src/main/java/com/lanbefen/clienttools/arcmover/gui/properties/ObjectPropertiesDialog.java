/*
 * Shows a modal, read-only view of one namespace entry's properties. The constructor first calls
 * collectProperties to fill the shared properties list, which the inner table model reads
 * directly. Only after that does it size and build the table. For an object that has custom
 * metadata, createCustomMetadataPanel creates customMetadataArea before its first call to
 * showCustomMetadata. showCustomMetadata reads the metadata from the server on the calling thread
 * and writes the text into that area. It runs again whenever another annotation is chosen.
 */
package com.lanbefen.clienttools.arcmover.gui.properties;

import com.lanbefen.clienttools.arcmover.gui.HCPDataMigrator;
import com.lanbefen.clienttools.arcmover.gui.panels.FixedHeightPanel;
import com.lanbefen.clienttools.arcmover.gui.util.FixedWidthButton;
import com.lanbefen.clienttools.arcutils.api.ArcMoverEngine;
import com.lanbefen.clienttools.arcutils.api.jobs.GetCustomMetadataStreamJob;
import com.lanbefen.clienttools.arcutils.model.ArcMoverFile;
import com.lanbefen.clienttools.arcutils.model.FileMetadata;
import com.lanbefen.clienttools.arcutils.model.Owner;
import com.lanbefen.clienttools.arcutils.profile.HCAPProfile;
import com.lanbefen.clienttools.arcutils.utils.StringUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;

/**
 * Properties of an object or directory in an HCAP/HCP namespace: a Property/Value table of the
 * metadata the file carries and, for objects with custom metadata, the custom metadata itself
 * (one annotation at a time where the namespace supports annotations). The local file system
 * counterpart is FilePropertiesDialog.
 */
public class ObjectPropertiesDialog extends JDialog {

    private static final Logger LOG = Logger.getLogger(ObjectPropertiesDialog.class.getName());

    /**
     * Supplies the owner-name decoding, the ACL and annotation support checks, and the connection
     * details handed to each GetCustomMetadataStreamJob.
     */
    private final HCAPProfile profile;
    private final ArcMoverFile file;
    private final DecimalFormat decimalFormat = new DecimalFormat("0.00");
    /**
     * Each entry is a two-element array, name then display value, in the order collectProperties
     * added them. The list is filled once in the constructor and only read afterwards.
     */
    private final List<String[]> properties = new ArrayList<String[]>();
    /**
     * Set only when the custom metadata panel is built, which must happen before any call to
     * showCustomMetadata.
     */
    private JTextArea customMetadataArea;

    /**
     * The file's metadata must already be loaded: the directory listing carries it for
     * authenticated namespaces, and the caller fetches it for the others. The engine is not
     * needed for that; custom metadata is read through a GetCustomMetadataStreamJob.
     */
    public ObjectPropertiesDialog(HCAPProfile profile, ArcMoverFile file, ArcMoverEngine engine) {
        super(HCPDataMigrator.getInstance());
        this.profile = profile;
        this.file = file;
        setTitle(file.getDisplayFileName() + " Properties");
        setModal(true);

        FileMetadata md = file.getMetadata();
        // This must run before the table is sized, because the preferred height below depends on
        // the number of rows.
        collectProperties(md);

        JPanel centerPanel = new JPanel();
        centerPanel.setLayout(new BoxLayout(centerPanel, BoxLayout.Y_AXIS));
        JTable propertyTable = new JTable(new PropertyTableModel());
        propertyTable.setCellSelectionEnabled(true);
        propertyTable.setFillsViewportHeight(true);
        JScrollPane tableScrollPane = new JScrollPane(propertyTable);
        // Two extra row heights leave room beyond the data rows, for example for the header. With
        // 12 rows at a row height of 16, the preferred height is 16 * 14 = 224 pixels.
        tableScrollPane.setPreferredSize(new Dimension(450, propertyTable.getRowHeight() * (properties.size() + 2)));
        centerPanel.add(tableScrollPane);
        // Uses the same test as the "Custom Metadata" row in collectProperties, so the panel
        // appears exactly when that row says "Yes".
        if (!file.isDirectory() && md.hasCustomMetadata()) {
            centerPanel.add(Box.createVerticalStrut(12));
            centerPanel.add(createCustomMetadataPanel(md));
        }

        JButton closeButton = new FixedWidthButton("Close", 100);
        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        JPanel buttonPanel = new FixedHeightPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(closeButton);

        JPanel contentPane = new JPanel(new BorderLayout(0, 12));
        contentPane.setBorder(new EmptyBorder(12, 12, 12, 12));
        contentPane.add(centerPanel, BorderLayout.CENTER);
        contentPane.add(buttonPanel, BorderLayout.SOUTH);
        setContentPane(contentPane);
        // Enter closes the dialog through the Close button.
        getRootPane().setDefaultButton(closeButton);

        // close on ESCAPE
        contentPane.registerKeyboardAction(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        // Set before pack, so the packed window is never smaller than 450 by 200 even when the
        // table has few rows.
        setMinimumSize(new Dimension(450, 200));
        pack();
    }

    /**
     * One row per value the metadata has; unset values get no row.
     */
    private void collectProperties(FileMetadata md) {
        addProperty("Name", file.getDisplayFileName());
        addProperty("Path", file.getDisplayPath());
        // The directory check comes first, so a directory is never reported as a symlink or given
        // a Size row.
        if (file.isDirectory()) {
            addProperty("Type", "Directory");
        } else if (file.isSymlink()) {
            addProperty("Type", file.getFileType().getDisplay());
            addProperty("Symlink Target", file.getDisplaySymlinkTarget());
        } else {
            addProperty("Type", "Object");
            // Size is formatted with two decimals through decimalFormat, together with a unit.
            addProperty("Size", StringUtils.bytesToStringWithUnit(file.getSize(), decimalFormat));
        }
        if (md.hasVersionNumber()) {
            addProperty("Version", md.getVersionNumber());
        }
        // These two rows are not guarded by a has-check; addProperty still drops them if the value
        // is null.
        addProperty("Ingested Time", md.getCreationTime());
        addProperty("Modified Time", md.getModTime());
        if (md.hasRestState()) {
            addProperty("State", md.getRestState());
        }
        if (md.getRetention() != null) {
            addProperty("Retention", md.getRetention().getUIValue());
        }
        if (md.hasRetentionHold()) {
            addProperty("Retention Hold", md.isRetentionHold());
        }
        if (md.hasShred()) {
            addProperty("Shred", md.isShred());
        }
        if (md.hasSearchIndex()) {
            addProperty("Index", md.isSearchIndex());
        }
        Owner owner = md.getOwner();
        if (owner != null) {
            addProperty("Owner", owner.getOwnerType().getUIName());
            // Only local and external owners get a name row, and the stored name is passed through
            // the profile's decode before display. Only external owners also get a Domain row.
            if (owner.getOwnerType() == Owner.OwnerType.LOCAL || owner.getOwnerType() == Owner.OwnerType.EXTERNAL) {
                addProperty("Owner Name", profile.decode(owner.getOwnerName()));
            }
            if (owner.getOwnerType() == Owner.OwnerType.EXTERNAL) {
                addProperty("Domain", owner.getDomain());
            }
        }
        // A directory uses its directory mode and anything else uses its file mode, both for the
        // presence test and for the displayed value.
        if (file.isDirectory() ? md.hasDirMode() : md.hasFileMode()) {
            addProperty("Mode", file.isDirectory() ? md.getDirModeForUnixLsDisplay() : md.getFileModeForUnixLsDisplay());
        }
        if (md.hasUid()) {
            addProperty("UID", md.getUid());
        }
        if (md.hasGid()) {
            addProperty("GID", md.getGid());
        }
        if (!file.isDirectory()) {
            addProperty("Custom Metadata", md.hasCustomMetadata() ? "Yes" : "No");
            // The ACL row appears only when the profile supports ACLs, so its absence does not
            // mean "No".
            if (profile.supportsACLs()) {
                addProperty("ACL", md.hasACL() ? "Yes" : "No");
            }
        }
    }

    /**
     * Drops null values, so the row count equals the number of non-null values offered. Values are
     * shown through toString, so booleans appear as "true" or "false".
     */
    private void addProperty(String property, Object value) {
        if (value != null) {
            properties.add(new String[] { property, value.toString() });
        }
    }

    /**
     * A read-only view of the custom metadata. With annotations, a chooser selects which one is
     * shown; the first in name order is shown at first.
     */
    private JComponent createCustomMetadataPanel(FileMetadata md) {
        JPanel p = new JPanel(new BorderLayout(0, 6));
        p.setBorder(new TitledBorder("Custom Metadata"));
        customMetadataArea = new JTextArea(10, 50);
        customMetadataArea.setEditable(false);
        p.add(new JScrollPane(customMetadataArea), BorderLayout.CENTER);

        // A null annotation asks for the unnamed custom metadata. It stays null when the profile
        // lacks annotation support or the metadata lists no annotations.
        String annotation = null;
        if (profile.supportsAnnotations() && md.hasAnnotations()) {
            Vector<String> names = new Vector<String>(md.getAnnotationList().keySet());
            // This is natural String order, which is case-sensitive, so "B", "a", "A" sort to "A",
            // "B", "a".
            Collections.sort(names);
            final JComboBox annotationCombo = new JComboBox(names);
            annotationCombo.setToolTipText("Annotation");
            // Every selection change fetches that annotation from the server again, on the event
            // thread, before the area is updated.
            annotationCombo.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    showCustomMetadata((String) annotationCombo.getSelectedItem());
                }
            });
            p.add(annotationCombo, BorderLayout.NORTH);
            // The combo box selects its first item when created from a non-empty Vector, so the
            // text shown at first matches the initial selection.
            annotation = names.get(0);
        }
        showCustomMetadata(annotation);
        return p;
    }

    /**
     * Reads the custom metadata (the unnamed one for a null annotation) of this file, or of this
     * version of it, and shows it. A failure is shown in place of the metadata.
     */
    private void showCustomMetadata(String annotation) {
        // A version number is passed only when this entry is a specific version. Otherwise null
        // selects the current object.
        Long version = file.isVersion() ? file.getMetadata().getVersionNumber() : null;
        GetCustomMetadataStreamJob job =
            new GetCustomMetadataStreamJob(profile, file.getPath(), version, file.getFileType(), null, annotation);
        String text;
        try {
            InputStream in = job.getAdapter().getCustomMetadataStream(job.getPath(), job.getVersion(),
                                                                      job.getFileType(), job.getAnnotation());
            // A null stream is shown as an empty area rather than as an error.
            if (in == null) {
                text = "";
            } else {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                try {
                    // All the bytes are collected first and decoded once. This keeps a multi-byte
                    // UTF-8 character that straddles two 1024-byte reads from being split.
                    int bytesRead = in.read(buffer);
                    while (bytesRead >= 0) {
                        out.write(buffer, 0, bytesRead);
                        bytesRead = in.read(buffer);
                    }
                    text = new String(out.toByteArray(), StandardCharsets.UTF_8);
                } finally {
                    // Closes the stream even when reading fails; the outer catch still turns that
                    // failure into the message text.
                    in.close();
                }
            }
        } catch (Exception e) {
            // Any exception, from opening, reading or closing, is logged with the job and replaces
            // the metadata text.
            LOG.log(Level.WARNING, "Could not read custom metadata: " + job, e);
            text = "Could not read the custom metadata: " + e.getMessage();
        } finally {
            // The adapter is closed on every path, after the stream has been closed.
            job.getAdapter().close();
        }
        customMetadataArea.setText(text);
        // Moves the view back to the top after each new text, including when the annotation
        // changes.
        customMetadataArea.setCaretPosition(0);
    }

    /**
     * Its cells are not editable, because AbstractTableModel reports every cell as non-editable
     * unless overridden.
     */
    private class PropertyTableModel extends AbstractTableModel {
        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public int getRowCount() {
            return properties.size();
        }

        @Override
        public String getColumnName(int columnIndex) {
            return columnIndex == 0 ? "Property" : "Value";
        }

        @Override
        public Object getValueAt(int row, int col) {
            // Column 0 holds the property name and column 1 its value, matching the two-element
            // arrays in properties.
            return properties.get(row)[col];
        }
    }
}
