/*
 * Offers four mutually exclusive delete operations, matched by position to DeleteJob.Operation,
 * plus a reason field, all initialised from the DeleteJob. Each radio click and each edit of the
 * reason is reported to the job dialog. Radio clicks also rerun enablePanel, so the reason field
 * follows whether the selected operation is privileged. getOperation maps the selected radio back
 * by index, so the array order in getRadios must match the enum order.
 */
package com.lanbefen.clienttools.arcmover.gui.panels;

import com.lanbefen.clienttools.arcmover.gui.JobDialog;
import com.lanbefen.clienttools.arcutils.api.jobs.DeleteJob;
import com.lanbefen.clienttools.arcutils.api.jobs.DeleteJob.Operation;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Delete job options tab: the kind of delete, and the reason that privileged operations require.
 */
public class DeleteOptionsPanel extends JPanel {

    private JRadioButton deleteRadio = new JRadioButton("Delete");

    private JRadioButton purgeRadio = new JRadioButton("Purge (delete all versions)");

    private JRadioButton privilegedDeleteRadio = new JRadioButton("Privileged delete (delete objects under retention)");

    private JRadioButton privilegedPurgeRadio =
            new JRadioButton("Privileged purge (delete all versions of objects under retention)");

    private JLabel reasonLabel = new JLabel("Reason");

    private JTextField reasonField = new JTextField(40);

    private JobDialog jobDialog;

    public DeleteOptionsPanel(JobDialog jobDialog, DeleteJob deleteJob) {
        this.jobDialog = jobDialog;
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(new EmptyBorder(25, 25, 25, 25));

        // The ButtonGroup keeps at most one radio selected, which getOperation relies on when it
        // returns the first selected index.
        ButtonGroup group = new ButtonGroup();
        for (JRadioButton radio : getRadios()) {
            group.add(radio);
            add(createRow(radio));
        }
        add(Box.createVerticalStrut(12));
        JPanel reasonRow = createRow(reasonLabel);
        reasonRow.add(Box.createHorizontalStrut(12));
        reasonRow.add(reasonField);
        add(reasonRow);
        add(Box.createVerticalGlue());

        // The operation's ordinal indexes the radio array, so it must be below 4; a null reason
        // shows as an empty field.
        getRadios()[deleteJob.getOperation().ordinal()].setSelected(true);
        reasonField.setText(deleteJob.getReason() == null ? "" : deleteJob.getReason());

        ActionListener radioListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The radios' current enabled state is reused rather than forcing true, so a
                // disabled panel stays disabled and only the reason field is recomputed for the
                // new selection.
                enablePanel(deleteRadio.isEnabled());
                fieldChanged();
            }
        };
        for (JRadioButton radio : getRadios()) {
            radio.addActionListener(radioListener);
        }
        // All three document callbacks forward the change, so typing, deleting and attribute
        // changes are all reported.
        reasonField.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                fieldChanged();
            }

            public void removeUpdate(DocumentEvent e) {
                fieldChanged();
            }

            public void changedUpdate(DocumentEvent e) {
                fieldChanged();
            }
        });
        // Sets the reason field's initial state, enabled only if the job's starting operation is
        // privileged.
        enablePanel(true);
    }

    /**
     * In the order of DeleteJob.Operation.
     */
    private JRadioButton[] getRadios() {
        // A new array on each call, ordered by position: index 0 is DELETE-like delete, 1 purge, 2
        // privileged delete, 3 privileged purge.
        return new JRadioButton[] {deleteRadio, purgeRadio, privilegedDeleteRadio, privilegedPurgeRadio};
    }

    private static JPanel createRow(JComponent c) {
        JPanel row = new FixedHeightPanel();
        row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
        row.add(c);
        row.add(Box.createHorizontalGlue());
        return row;
    }

    private void fieldChanged() {
        if (jobDialog != null) {
            jobDialog.fieldChanged();
        }
    }

    public Operation getOperation() {
        JRadioButton[] radios = getRadios();
        for (int i = 0; i < radios.length; i++) {
            if (radios[i].isSelected()) {
                // Position maps straight to the enum, e.g. privilegedDeleteRadio at index 2
                // returns Operation.values()[2].
                return Operation.values()[i];
            }
        }
        // When no radio is selected, plain DELETE is returned.
        return Operation.DELETE;
    }

    public String getReason() {
        // Trimmed, so a reason of only spaces comes back empty.
        return reasonField.getText().trim();
    }

    /**
     * The reason is editable only for privileged operations.
     */
    public void enablePanel(boolean enabled) {
        for (JRadioButton radio : getRadios()) {
            radio.setEnabled(enabled);
        }
        // The reason stays disabled, even on an enabled panel, unless the selected operation
        // reports itself privileged.
        boolean reasonEnabled = enabled && getOperation().isPrivilegedOperation();
        reasonLabel.setEnabled(reasonEnabled);
        reasonField.setEnabled(reasonEnabled);
    }
}
