/*
 * Shows a modal dialog that lists saved namespace profiles from ProfileManager in a sortable
 * table, with buttons to create, edit or delete them and a Close button. Create and Edit open a
 * modal wizard over a WizardModel. When the wizard is gone, the dialog turns any final error
 * message left in the model into an error box. Delete removes each selected profile through
 * ProfileManager and then reloads the table. The Close button, the window's close box and Escape
 * all go through dialogClosing, which asks the main window to refresh its profiles and then
 * disposes the dialog.
 */
package com.lanbefen.clienttools.arcmover.gui.namespacewizard;

import com.lanbefen.clienttools.arcmover.gui.HCPDataMigrator;
import com.lanbefen.clienttools.arcmover.gui.panels.FixedHeightPanel;
import com.lanbefen.clienttools.arcmover.gui.util.FixedWidthButton;
import com.lanbefen.clienttools.arcmover.gui.util.FixedWidthPanel;
import com.lanbefen.clienttools.arcmover.gui.util.GUIHelper;
import com.lanbefen.clienttools.arcutils.profile.AbstractProfileBase;
import com.lanbefen.clienttools.arcutils.profile.HCAPProfile;
import com.lanbefen.clienttools.arcutils.profile.ProfileManager;
import com.lanbefen.clienttools.arcutils.utils.database.DBUtils;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

import org.pietschy.wizard.Wizard;
import org.pietschy.wizard.WizardEvent;
import org.pietschy.wizard.WizardListener;

public class NamespaceProfileMgrDialog extends JDialog {
    /** Logger */
    public static Logger LOG = Logger.getLogger(NamespaceProfileMgrDialog.class.getName());

    private JButton createButton = new FixedWidthButton("Create", 100);
    private JButton editButton = new FixedWidthButton("Edit", 100);
    private JButton deleteButton = new FixedWidthButton("Delete", 100);
    private JButton closeDialogButton = new FixedWidthButton("Close", 100);

    /**
     * The table reads its rows from this model. Because a row sorter is installed, a selected view
     * row must go through convertRowIndexToModel before it is used to index the model.
     */
    private ProfilesTableModel profilesTableModel = new ProfilesTableModel();
    private JTable profilesTable = new JTable(profilesTableModel);

    private static final String WIZARD_TITLE = "Namespace Profile Manager Wizard";

    private JPanel mainPanel;
    /**
     * Holds the most recent create or edit wizard. getWizard exposes it so that a wizard step's
     * Escape handler can close it.
     */
    private Wizard wizard;

    /**
     * C'tor.
     */
    public NamespaceProfileMgrDialog() {
        // The main application window is the owner, so this modal dialog blocks it and is centred
        // on it at the end of the constructor.
        super(HCPDataMigrator.getInstance());
        setModal(true);
        initGuiComponents();

        createButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                createProfile();
            }
        });

        editButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                editProfile();
            }
        });

        deleteButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                deleteProfiles();
            }
        });

        closeDialogButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dialogClosing();
            }
        });

        // The window's close box is routed to dialogClosing instead of the default action, so the
        // main window's profiles are refreshed before the dialog is disposed.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                dialogClosing();
            }
        });

        // Escape pressed anywhere inside the main panel closes the dialog the same way as the
        // Close button.
        mainPanel.registerKeyboardAction(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dialogClosing();
            }
        }, WizardUtils.getEscapeKeystroke(), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        // Every selection change re-evaluates whether Edit and Delete can be used.
        profilesTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                setButtonStates();
            }
        });

        setMinimumSize(new Dimension(450, 350));

        // The table is loaded before the first setButtonStates call, so both buttons start
        // disabled while no row is selected.
        populateProfilesList();
        setButtonStates();

        // pack sizes the dialog from the preferred sizes, including the 300 by 200 table area, but
        // not below the 450 by 350 minimum set above.
        pack();
        setLocationRelativeTo(HCPDataMigrator.getInstance());
    }

    private void initGuiComponents() {
        setTitle("Namespace Profile Manager");

        JPanel profileButtonsPanel = new FixedWidthPanel();
        profileButtonsPanel.setLayout(new BoxLayout(profileButtonsPanel, BoxLayout.Y_AXIS));
        profileButtonsPanel.add(createButton);
        profileButtonsPanel.add(Box.createVerticalStrut(12));
        profileButtonsPanel.add(editButton);
        profileButtonsPanel.add(Box.createVerticalStrut(12));
        profileButtonsPanel.add(deleteButton);
        profileButtonsPanel.add(Box.createVerticalGlue());

        profilesTable.setRowSelectionAllowed(true);
        profilesTable.setFillsViewportHeight(true);
        // The auto-created sorter lets users reorder rows by clicking the headers, which is why
        // every row lookup converts view indexes to model indexes.
        profilesTable.setAutoCreateRowSorter(true);

        JScrollPane profilesListScrollPane = new JScrollPane(profilesTable);
        profilesListScrollPane.setPreferredSize(new Dimension(300, 200));

        JPanel profilesPanel = new JPanel();
        profilesPanel.setLayout(new BoxLayout(profilesPanel, BoxLayout.X_AXIS));
        profilesPanel.add(profilesListScrollPane);
        profilesPanel.add(Box.createHorizontalStrut(12));
        profilesPanel.add(profileButtonsPanel);

        JPanel bottomButtonPanel = new FixedHeightPanel();
        bottomButtonPanel.setLayout(new BoxLayout(bottomButtonPanel, BoxLayout.X_AXIS));
        bottomButtonPanel.add(Box.createHorizontalGlue());
        bottomButtonPanel.add(closeDialogButton);

        mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.add(profilesPanel);
        mainPanel.add(Box.createVerticalStrut(25));
        mainPanel.add(bottomButtonPanel);
        mainPanel.setBorder(new EmptyBorder(12, 12 ,17, 12));


        getContentPane().add(mainPanel);
    }

    private void setButtonStates() {
        int[] selectedRows = profilesTable.getSelectedRows();

        // can't edit profile unless one is selected
        editButton.setEnabled(selectedRows.length == 1);

        // can't delete a profile unless at least one is selected
        deleteButton.setEnabled(selectedRows.length > 0);
    }

    private void populateProfilesList() {
        profilesTableModel.setProfiles(ProfileManager.getProfiles());
    }

    /**
     * Returns the profile for the first selected row. getSelectedRow gives -1 when nothing is
     * selected, so this relies on Edit being enabled only when exactly one row is selected.
     */
    private AbstractProfileBase getSelectedProfile() {
        return profilesTableModel.getProfile(
                profilesTable.convertRowIndexToModel(profilesTable.getSelectedRow()));
    }

    /**
     * Wraps the model in a wizard. When the wizard is closed or cancelled, setButtonStates runs
     * again on the dialog that the model reports as its parent.
     */
    private Wizard prepareWizard(WizardModel model) {
        Wizard wizard = new Wizard(model);
        wizard.setDefaultExitMode(2);
        final NamespaceProfileMgrDialog parent = model.parent;
        wizard.addWizardListener(new WizardListener() {
            public void wizardClosed(WizardEvent e) {
                parent.setButtonStates();
            }

            public void wizardCancelled(WizardEvent e) {
                parent.setButtonStates();
            }
        });

        return wizard;
    }

    /**
     * Opens a wizard for a new profile. showInDialog is modal, so the check that follows runs only
     * once the wizard is gone. A final error message left in the model is rethrown, so the same
     * catch block reports it along with any other failure. This method does not reload the table.
     */
    private void createProfile() {
        try {
            WizardModel model = new WizardModel(this);
            wizard = prepareWizard(model);
            wizard.showInDialog(WIZARD_TITLE, this, true);
            if (model.getFinalErrorMessage() != null) {
                throw new Exception(model.getFinalErrorMessage());
            }
        } catch (Exception e) {
            String msg = DBUtils.getErrorMessage("Unexpected error creating namespace profile", e);
            LOG.log(Level.WARNING, msg, e);
            GUIHelper.showMessageDialog(this.getContentPane(), msg, "Error Creating Namespace Profile", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Follows the same flow as createProfile, but the wizard starts from the selected profile. The
     * null check skips the wizard when no profile is found.
     */
    private void editProfile() {
        try {
            AbstractProfileBase profile = getSelectedProfile();
            if (profile != null) {
                WizardModel model = new WizardModel(profile, this);
                wizard = prepareWizard(model);
                wizard.showInDialog(WIZARD_TITLE, this, true);
                if (model.getFinalErrorMessage() != null) {
                    throw new Exception(model.getFinalErrorMessage());
                }
            }
        } catch (Exception e) {
            String msg = DBUtils.getErrorMessage("Unexpected error editing namespace profile", e);
            LOG.log(Level.WARNING, msg, e);
            GUIHelper.showMessageDialog(this.getContentPane(), msg, "Error Editing Namespace Profile", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Deletes the selected profile and refreshes the list afterwards.
     */
    private void deleteProfiles() {
        // These are view indexes; each one is converted to a model index just before it is used.
        int[] selectedProfiles = profilesTable.getSelectedRows();

        // Declared outside the try so that the error message can name the profile being processed
        // when the exception was thrown.
        AbstractProfileBase profile = null;

        try {
            if (confirmDeleteProfiles(selectedProfiles)) {
                // Profiles are deleted one at a time, and the first failure stops the loop while
                // earlier deletions stay done. Example: with three rows selected and the second
                // one failing, the first profile is gone, the second and third remain, and the
                // message names the second.
                for (int selectedProfile : selectedProfiles) {
                    profile = profilesTableModel.getProfile(profilesTable.convertRowIndexToModel(selectedProfile));
                    ProfileManager.deleteProfile(profile, true);
                }
            }
        } catch (Exception e) {
            String msg = "An error occurred deleting namespace profile";
            if (profile != null) {
                msg += " '" + profile.getName() + "'";
            }
            msg = DBUtils.getErrorMessage(msg, e);
            LOG.log(Level.SEVERE, msg, e);
            GUIHelper.showMessageDialog(this, msg, "Error Deleting Namespace Profile(s)", JOptionPane.ERROR_MESSAGE);
        } finally {
            // Reloads from ProfileManager whether or not anything failed, so the table shows what
            // remains after a partial deletion.
            populateProfilesList();
        }
    }

    /**
     * Asks the user if he or she is sure they want to delete the profiles(s).
     *
     * @param selectedProfiles the row index(s) (not model indexes) of the profile(s) to be deleted.
     * @return true if yes
     */
    private boolean confirmDeleteProfiles(int[] selectedProfiles) {
        // Returns false without asking when nothing is selected; deleteProfiles then only reloads
        // the table.
        if (selectedProfiles.length == 0) {
            return false;
        }

        String confirmMsg;
        // With one row selected, the prompt names that profile. With two or more, it asks a
        // generic question.
        if (selectedProfiles.length == 1) {
            AbstractProfileBase profile = profilesTableModel.getProfile(
                    profilesTable.convertRowIndexToModel(selectedProfiles[0]));
            confirmMsg = "Delete namespace profile " + profile.getName() + "?";
        } else {
            confirmMsg = "Delete all selected namespace profiles?";
        }

        int choice = JOptionPane.showConfirmDialog(this, confirmMsg,
                "Confirm Delete", JOptionPane.YES_NO_OPTION);

        // Only an explicit Yes confirms. No, or closing the prompt, returns false.
        return choice == JOptionPane.YES_OPTION;
    }

    /**
     * Asks the main window to refresh its profiles. dispose runs in finally, so the dialog still
     * closes when the refresh fails and its error has been shown.
     */
    private void dialogClosing() {
        try {
            HCPDataMigrator.getInstance().refreshProfiles();
        } catch (Exception e1) {
            String msg = DBUtils.getErrorMessage("Error refreshing file lists", e1);
            LOG.log(Level.WARNING, msg, e1);
            GUIHelper.showMessageDialog(this.getContentPane(), msg, "Error", JOptionPane.ERROR_MESSAGE);
        } finally {
            dispose();
        }
    }

    /**
     * Refreshes the display for this dialog.
     */
    public void refresh() {
        populateProfilesList();
    }

    /**
     * Returns the latest wizard opened by create or edit, or null before either has run.
     */
    public Wizard getWizard() {
        return wizard;
    }

    /**
     * Table model over a list of profiles. setProfiles stores the list reference it is given, and
     * this class only reads from it.
     */
    private static class ProfilesTableModel extends AbstractTableModel {
        private List<AbstractProfileBase> profiles = new ArrayList<AbstractProfileBase>();

        public ProfilesTableModel() {
        }

        /**
         * Expects a model index, not a view index.
         */
        public AbstractProfileBase getProfile(int row) {
            return profiles.get(row);
        }

        /**
         * Replaces the whole list and fires a full data change, so the table redraws every row.
         */
        public void setProfiles(List<AbstractProfileBase> profiles) {
            if (profiles == null) {
                throw new IllegalArgumentException("Null jobs");
            }

            this.profiles = profiles;

            fireTableDataChanged();
        }

        @Override
        public String getColumnName(int column) {
            // Header text covers indexes 0 to 2; any other index throws.
            switch (column) {
                case 0:
                    return "Namespace Profile";
                case 1:
                    return "Type";
                case 2:
                    return "Domain Name";
                default:
                    throw new IllegalArgumentException("Unsupported column index " + column);
            }
        }

        public int getRowCount() {
            return profiles.size();
        }

        public int getColumnCount() {
            // With a count of 1 the table displays only column 0, the profile name. Indexes 1 and
            // 2 are handled in the lookups but not displayed.
            return 1;
        }

        public Object getValueAt(int row, int column) {
            AbstractProfileBase profile = profiles.get(row);
            switch (column) {
                case 0:
                    return profile.getName();
                case 1:
                    return profile.getType().getDisplayString();
                case 2:
                    // Only HCAPProfile instances supply a host name; other profile types show an
                    // empty cell.
                    if (profile instanceof HCAPProfile) {
                        return ((HCAPProfile)profile).getHostname();
                    } else {
                        return "";
                    }
                default:
                    throw new IllegalArgumentException("Unsupported column index " + column);
            }
        }
    }
}
