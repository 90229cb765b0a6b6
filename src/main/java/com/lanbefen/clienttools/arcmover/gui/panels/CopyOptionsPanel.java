/*
 * Shows a single ignore-conflicts checkbox, taken from the CopyJob, with a greyed explanation
 * indented beneath it. Every toggle is reported to the job dialog, and getIgnoreConflicts reads
 * back the current choice.
 */
package com.lanbefen.clienttools.arcmover.gui.panels;

import com.lanbefen.clienttools.arcmover.gui.JobDialog;
import com.lanbefen.clienttools.arcutils.api.jobs.CopyJob;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Copy job options tab.
 */
public class CopyOptionsPanel extends JPanel {

    private JCheckBox ignoreConflictsCheckbox = new JCheckBox("Ignore conflicts");

    private JLabel ignoreConflictsLabel =
            new JLabel("Objects that already exist at the destination are counted as copied instead of failed.");

    private JobDialog jobDialog;

    public CopyOptionsPanel(JobDialog jobDialog, CopyJob copyJob) {
        this.jobDialog = jobDialog;
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(new EmptyBorder(25, 25, 25, 25));
        add(createRow(ignoreConflictsCheckbox, 0));
        // The label is disabled only so it renders as grey help text; enablePanel never changes
        // it.
        ignoreConflictsLabel.setEnabled(false);
        add(createRow(ignoreConflictsLabel, 25));
        add(Box.createVerticalGlue());

        ignoreConflictsCheckbox.setSelected(copyJob.ignoreConflicts());
        ignoreConflictsCheckbox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                fieldChanged();
            }
        });
    }

    /**
     * The indent is a fixed strut before the component (0 for the checkbox, 25 for the label), and
     * the trailing glue keeps the component at the left.
     */
    private static JPanel createRow(JComponent c, int indent) {
        JPanel row = new FixedHeightPanel();
        row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
        row.add(Box.createHorizontalStrut(indent));
        row.add(c);
        row.add(Box.createHorizontalGlue());
        return row;
    }

    private void fieldChanged() {
        // The job dialog may be null, in which case changes are simply not reported.
        if (jobDialog != null) {
            jobDialog.fieldChanged();
        }
    }

    public boolean getIgnoreConflicts() {
        return ignoreConflictsCheckbox.isSelected();
    }

    /**
     * Only the checkbox is switched; the explanatory label stays disabled either way.
     */
    public void enablePanel(boolean enabled) {
        ignoreConflictsCheckbox.setEnabled(enabled);
    }
}
