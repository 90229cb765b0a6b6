/*
 * Provides a wizard step where the user picks the kind of namespace profile from five mutually
 * exclusive radio buttons. Each click writes the chosen type straight into the shared WizardModel,
 * and each selection change is also passed to a completion listener from WizardUtils. When the
 * step is prepared, it restores the model's type, or selects HCP60 if the model has none. When the
 * step is applied, it stores the type, blanks the tenant, namespace, user name and password for
 * types that are not authenticated namespaces, and records whether the anonymous-access option
 * should be offered.
 */
package com.lanbefen.clienttools.arcmover.gui.namespacewizard;

import com.lanbefen.clienttools.arcutils.profile.ProfileType;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;

import org.pietschy.wizard.InvalidStateException;

public class NamespaceType extends NamespaceWizardStep {

    private static final Logger LOG = Logger.getLogger(NamespaceType.class.getName());
    public static final String NEWLINE = System.getProperty("line.separator");
    public static final String EMPTYSTR = "";

    /**
     * These fields are declared without initializers because setupUI assigns them from the
     * superclass constructor, which runs before this class's field initializers. An initializer
     * here would overwrite the buttons.
     */
    private JRadioButton hcap2;
    private JRadioButton hcp3Default;
    private JRadioButton hcp3Auth;
    private JRadioButton hcp5Auth;
    private JRadioButton hcp6Auth;


    public NamespaceType() {
        super("Namespace Type", "");

        // The buttons already exist at this point because the superclass constructor has called
        // setupUI.
        hcap2.addItemListener(WizardUtils.createCompletionItemListener(this));
        hcp3Default.addItemListener(WizardUtils.createCompletionItemListener(this));
        hcp3Auth.addItemListener(WizardUtils.createCompletionItemListener(this));
        hcp5Auth.addItemListener(WizardUtils.createCompletionItemListener(this));
        hcp6Auth.addItemListener(WizardUtils.createCompletionItemListener(this));

        // Pushes the new type into the model on every click, so the model follows the selection
        // immediately rather than only when the step is applied.
        ActionListener l = new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                model.setProfileType(getProfileType());
            }
        };

        hcp6Auth.addActionListener(l);
        hcp5Auth.addActionListener(l);
        hcp3Auth.addActionListener(l);
        hcp3Default.addActionListener(l);
        hcap2.addActionListener(l);
    }

    /**
     * True once any button is selected; the button group allows at most one selection.
     */
    public boolean isComplete() {
        try {
            return hcap2.isSelected() ||
                hcp3Default.isSelected() ||
                hcp3Auth.isSelected() ||
                hcp5Auth.isSelected() ||
                hcp6Auth.isSelected();
        } catch (Exception e) {
            String msg = "Unexpected Error";
            LOG.log(Level.WARNING, msg, e);
            JOptionPane.showMessageDialog(getContentPane(), msg, "Error", JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    protected void prepareFields() {
        ProfileType profileType = model.getProfileType();
        // When the model has no type yet, HCP60 is preselected; otherwise the model's type is
        // shown.
        if (profileType != null) {
            setProfileType(profileType);
        } else {
            setProfileType(ProfileType.HCP60);
        }

        // Recomputes completion after the programmatic selection, so the step's complete flag
        // matches the restored selection.
        updateComplete();
    }

    public void applyState() throws InvalidStateException {

        if (!isComplete()) {
            throw new InvalidStateException("Profile type must be selected");
        }

        model.setProfileType(getProfileType());

        // Types that are not authenticated namespaces carry no credentials, so any values left
        // from an earlier choice are blanked.
        if (!getProfileType().isAuthNamespace()) {
            // clear credentials
            model.setTenant(EMPTYSTR);
            model.setNamespace(EMPTYSTR);
            model.setUsername(EMPTYSTR);
            model.setPassword(EMPTYSTR);
        }

        model.setShowAnonymousOption(getProfileType().supportsAnonymousAccess());
    }


    /**
     * Maps the selected button to its ProfileType, or returns null when none is selected. At most
     * one check can match because of the button group.
     */
    public ProfileType getProfileType() {
        if (hcap2.isSelected()) {
            return ProfileType.HCAP2;
        }

        if (hcp3Default.isSelected()) {
            return ProfileType.HCP_DEFAULT;
        }

        if (hcp3Auth.isSelected()) {
            return ProfileType.HCP;
        }

        if (hcp5Auth.isSelected()) {
            return ProfileType.HCP50;
        }

        if (hcp6Auth.isSelected()) {
            return ProfileType.HCP60;
        }

        return null;
    }

    private void setProfileType(ProfileType profileType) {
        hcap2.setSelected(false);
        hcp3Default.setSelected(false);
        hcp3Auth.setSelected(false);
        hcp5Auth.setSelected(false);
        hcp6Auth.setSelected(false);

        // just in case
        hcp6Auth.requestFocusInWindow();

        // Focus first goes to the 6.0 button and then moves to the selected one. With a null type
        // the method stops here, leaving focus on the 6.0 button.
        if (profileType == null) {
            return;
        }

        // A type with no case below changes neither the selection nor the focus.
        switch (profileType) {
            case HCAP2:
                hcap2.setSelected(true);
                hcap2.requestFocusInWindow();
                break;

            case HCP_DEFAULT:
                hcp3Default.setSelected(true);
                hcp3Default.requestFocusInWindow();
                break;

            case HCP:
                hcp3Auth.setSelected(true);
                hcp3Auth.requestFocusInWindow();
                break;

            case HCP50:
                hcp5Auth.setSelected(true);
                hcp5Auth.requestFocusInWindow();
                break;

            case HCP60:
                hcp6Auth.setSelected(true);
                hcp6Auth.requestFocusInWindow();
                break;
        }
    }

    /**
     * Configures the UI.  Call from the constuctor(s).
     */
    @Override
    protected void setupUI() {
        // The wrapper's panel becomes the step's content, which the superclass constructor uses
        // for the Escape binding right after this method returns.
        WizardUtils.Wrapper wrapper = WizardUtils.createWrapper();
        this.content = wrapper.getPanel();
        Box center = wrapper.getBox();

        // Buttons are added top to bottom in the order 6.0, 5.0, 3.x/4.x, default namespace, then
        // HCAP 2.x.
        hcp6Auth = new JRadioButton();
        hcp6Auth.setText("HCP namespace - 6.0 or later");
        hcp6Auth.setToolTipText("HCP namespace - 6.0 or later");
        center.add(hcp6Auth);

        hcp5Auth = new JRadioButton();
        hcp5Auth.setText("HCP namespace - 5.0");
        hcp5Auth.setToolTipText("HCP namespace - 5.0");
        center.add(hcp5Auth);

        hcp3Auth = new JRadioButton();
        hcp3Auth.setText("HCP namespace - 3.x or 4.x");
        hcp3Auth.setToolTipText("HCP namespace - 3.x or 4.x");
        center.add(hcp3Auth);

        hcp3Default = new JRadioButton();
        hcp3Default.setText("Default namespace");
        hcp3Default.setToolTipText("Default namespace");
        center.add(hcp3Default);

        hcap2 = new JRadioButton();
        hcap2.setText("HCAP archive - 2.x");
        hcap2.setToolTipText("HCAP archive - 2.x");
        center.add(hcap2);

        // The group makes the five buttons mutually exclusive. The order they are added in here
        // does not affect how they are displayed.
        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(hcap2);
        buttonGroup.add(hcp3Auth);
        buttonGroup.add(hcp3Default);
        buttonGroup.add(hcp5Auth);
        buttonGroup.add(hcp6Auth);
    }
}
