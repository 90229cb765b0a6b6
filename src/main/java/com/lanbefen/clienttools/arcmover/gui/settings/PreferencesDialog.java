/*
 * Edits the stored defaults in HCPMoverProperties and LoadSchedule across five tabs. The
 * constructor reads each current value into its panel. onOk reads all the panels back, sets every
 * property and then calls persist once. Cancel, Escape and closing the window discard the edits,
 * because nothing is written until OK succeeds.
 */
package com.lanbefen.clienttools.arcmover.gui.settings;

import com.lanbefen.clienttools.arcmover.gui.HCPDataMigrator;
import com.lanbefen.clienttools.arcmover.gui.panels.FixedHeightPanel;
import com.lanbefen.clienttools.arcmover.gui.panels.LoadSchedulePanel;
import com.lanbefen.clienttools.arcmover.gui.panels.LoggingSettingsPanel;
import com.lanbefen.clienttools.arcmover.gui.panels.OwnerPanel;
import com.lanbefen.clienttools.arcmover.gui.panels.PoliciesPanel;
import com.lanbefen.clienttools.arcmover.gui.util.FixedWidthButton;
import com.lanbefen.clienttools.arcmover.gui.util.GUIHelper;
import com.lanbefen.clienttools.arcutils.config.HCPMoverProperties;
import com.lanbefen.clienttools.arcutils.model.LoadSchedule;
import com.lanbefen.clienttools.arcutils.model.Owner;
import com.lanbefen.clienttools.arcutils.model.Retention;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

/**
 * Modal dialog for the defaults that new copy jobs from a file system start with, the default load
 * schedule and progress logging. OK saves them to the user properties.
 */
public class PreferencesDialog extends JDialog {

    private PoliciesPanel policiesPanel;

    private OwnerPanel ownerPanel;

    private DefaultNamespaceSettingsForm posixForm;

    private LoadSchedulePanel loadSchedulePanel;

    private LoggingSettingsPanel loggingPanel;

    private JButton okButton = new FixedWidthButton("OK", 100);

    private JButton cancelButton = new FixedWidthButton("Cancel", 100);

    public PreferencesDialog() {
        super(HCPDataMigrator.getInstance());
        setTitle("Preferences");
        setModal(true);

        // The retention shown is rebuilt from three stored properties: the type, looked up by its
        // UI name, the user's input text and the HCAP value. onOk writes all three back from the
        // panel's Retention.
        policiesPanel = new PoliciesPanel(true,
                HCPMoverProperties.INDEX_MODE.getAsTriState().toBoolean(),
                HCPMoverProperties.SHRED_MODE.getAsTriState().toBoolean(),
                HCPMoverProperties.RETENTION_HOLD_MODE.getAsTriState().toBoolean(),
                Retention.fromProperties(Retention.Type.fromUIName(HCPMoverProperties.RETENTION_TYPE.get()),
                        HCPMoverProperties.RETENTION_USER_INPUT.get(), HCPMoverProperties.RETENTION_HCAP_VALUE.get()),
                true);
        // When the stored string gives no owner, the tab starts with a PROFILE-type owner instead
        // of null.
        Owner owner = Owner.createFromStringRepresentation(HCPMoverProperties.OWNER.get());
        ownerPanel = new OwnerPanel(owner == null ? new Owner(Owner.OwnerType.PROFILE) : owner);
        // UID and GID are passed as the stored strings. The modes are read as ints with -1 as the
        // default.
        posixForm = new DefaultNamespaceSettingsForm(null,
                HCPMoverProperties.PERMISSIONS_UID.get(),
                HCPMoverProperties.PERMISSIONS_GID.get(),
                HCPMoverProperties.PERMISSIONS_FILE_MODE.getAsInt(-1),
                HCPMoverProperties.PERMISSIONS_DIR_MODE.getAsInt(-1));
        // The schedule comes from LoadSchedule's own stored default, not from HCPMoverProperties,
        // and onOk saves it back the same way.
        loadSchedulePanel = new LoadSchedulePanel(null, LoadSchedule.getDefaultLoadSchedule(), false);
        // Both logging periods default to 60 when read.
        loggingPanel = new LoggingSettingsPanel(
                HCPMoverProperties.LOGGING_SUCCESS_MODE.getAsTriState(),
                HCPMoverProperties.LOGGING_SUCCESS_PERIOD.getAsInt(60),
                HCPMoverProperties.LOGGING_FAILURE_MODE.getAsTriState(),
                HCPMoverProperties.LOGGING_FAILURE_PERIOD.getAsInt(60));

        layoutGuiComponents();

        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onOk();
            }
        });
        ActionListener cancelListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        };
        cancelButton.addActionListener(cancelListener);
        // Registered on the root pane with WHEN_IN_FOCUSED_WINDOW, so Escape cancels whichever tab
        // holds the focus.
        getRootPane().registerKeyboardAction(cancelListener, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        // Enter triggers OK, which validates and saves.
        getRootPane().setDefaultButton(okButton);
        pack();
    }

    /**
     * Tabs are added in the order the settings are listed, so Policies is the tab selected when
     * the dialog opens.
     */
    private void layoutGuiComponents() {
        JTabbedPane tabbedPane = new JTabbedPane();
        tabbedPane.addTab("Policies", policiesPanel);
        tabbedPane.addTab("Owner", ownerPanel);
        tabbedPane.addTab("POSIX Metadata", posixForm);
        tabbedPane.addTab("Load Schedule", loadSchedulePanel);
        tabbedPane.addTab("Logging", loggingPanel);

        JPanel buttonPanel = new FixedHeightPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(okButton);
        buttonPanel.add(Box.createHorizontalStrut(12));
        buttonPanel.add(cancelButton);

        JPanel p = new JPanel(new BorderLayout(0, 12));
        p.setBorder(new EmptyBorder(12, 12, 12, 12));
        p.add(tabbedPane, BorderLayout.CENTER);
        p.add(buttonPanel, BorderLayout.SOUTH);
        getContentPane().add(p);
    }

    /**
     * Every value is read and checked before any is saved, so an invalid entry changes nothing.
     */
    private void onOk() {
        try {
            // An unset field is stored as an empty string. A set one is stored as its number's
            // text.
            String uid = posixForm.hasUid() ? posixForm.getUid().toString() : "";
            String gid = posixForm.hasGid() ? posixForm.getGid().toString() : "";
            String fileMode = posixForm.hasFileMode() ? Integer.toString(posixForm.getFileMode()) : "";
            String dirMode = posixForm.hasDirMode() ? Integer.toString(posixForm.getDirMode()) : "";
            Retention retention = policiesPanel.getRetention();
            Owner owner = ownerPanel.getOwner();
            LoadSchedule schedule = loadSchedulePanel.getLoadSchedule();
            // Checked before the first set call below, so a rejected schedule leaves all stored
            // values unchanged.
            schedule.validate();

            HCPMoverProperties.PERMISSIONS_UID.set(uid);
            HCPMoverProperties.PERMISSIONS_GID.set(gid);
            HCPMoverProperties.PERMISSIONS_FILE_MODE.set(fileMode);
            HCPMoverProperties.PERMISSIONS_DIR_MODE.set(dirMode);
            HCPMoverProperties.INDEX_MODE.set(policiesPanel.getIndex());
            HCPMoverProperties.SHRED_MODE.set(policiesPanel.getShred());
            HCPMoverProperties.RETENTION_HOLD_MODE.set(policiesPanel.getHold());
            HCPMoverProperties.RETENTION_TYPE.set(retention.getType().uiName());
            HCPMoverProperties.RETENTION_USER_INPUT.set(retention.getUIValue());
            HCPMoverProperties.RETENTION_HCAP_VALUE.set(retention.getHCAPValue());
            HCPMoverProperties.OWNER.set(owner.createStringRepresentation());
            // The schedule is saved through LoadSchedule rather than through its own property key.
            LoadSchedule.setDefaultLoadSchedule(schedule);
            HCPMoverProperties.LOGGING_SUCCESS_MODE.set(loggingPanel.getSuccessLoggingMode());
            HCPMoverProperties.LOGGING_SUCCESS_PERIOD.set(loggingPanel.getSuccessPeriod());
            HCPMoverProperties.LOGGING_FAILURE_MODE.set(loggingPanel.getFailureLoggingMode());
            HCPMoverProperties.LOGGING_FAILURE_PERIOD.set(loggingPanel.getFailurePeriod());
            // Everything is written in one persist after all values are set. dispose follows only
            // on success, so after an error the dialog stays open with the user's entries intact.
            HCPMoverProperties.persist();
            dispose();
        } catch (IllegalArgumentException e) {
            // NumberFormatException is an IllegalArgumentException.
            GUIHelper.showMessageDialog(this, e.getMessage(), "Invalid Preference", JOptionPane.ERROR_MESSAGE);
        }
    }
}
