/*
 * Provides a wizard step that asks for the profile's name in a single labelled text field. The
 * step counts as complete once the field holds non-blank text. On apply, the trimmed name is
 * checked by the model's validateProfileName and is either stored in the model or rejected with
 * the returned message. When the step is prepared, the field is reloaded from the model and takes
 * focus.
 */
package com.lanbefen.clienttools.arcmover.gui.namespacewizard;

import java.awt.Component;

import javax.swing.Box;
import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.pietschy.wizard.InvalidStateException;

public class ProfileName extends NamespaceWizardStep {
    private JTextField profileName;

    public ProfileName() {
        super("Profile Name", "");
    }

    /**
     * Returns the field so that the base constructor attaches a completion listener to it. This is
     * called after setupUI, so profileName is already set.
     */
    @Override
    protected JTextField[] getTextFields() {
        JTextField[] textFields = {profileName};
        return textFields;
    }

    /**
     * Example: a field holding only three spaces is incomplete, because trimming leaves an empty
     * string.
     */
    public boolean isComplete () {
        return profileName.getText() != null && !profileName.getText().trim().isEmpty();
    }

    protected void prepareFields() {
        profileName.setText(model.getProfileName());
        updateComplete();
        profileName.requestFocusInWindow();
    }

    /**
     * A non-null result is an error message, which applyState turns into an InvalidStateException;
     * null means the name is accepted.
     */
    public String validateProfileName() {
        return model.validateProfileName(getProfileName());
    }

    public void applyState() throws InvalidStateException {
        String errorMsg = validateProfileName();
        if (errorMsg != null) {
            throw new InvalidStateException(errorMsg);
        }

        model.setProfileName(getProfileName());
    }


    public String getProfileName() {
        String name = "";
        // The null check covers calls made before setupUI has created the field; they get an empty
        // name.
        if (profileName != null) {
            name = profileName.getText().trim();
        }

        return name;
    }

    protected void setupUI() {
        WizardUtils.Wrapper wrapper = WizardUtils.createWrapper();
        this.content = wrapper.getPanel();
        Box center = wrapper.getBox();

        JPanel form = new JPanel();
        GroupLayout layout = new GroupLayout(form);
        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);

        form.setLayout(layout);
        center.add(form);
        center.add(WizardUtils.createSpacer());

        // Create a sequential group for the horizontal axis
        GroupLayout.ParallelGroup labels = layout.createParallelGroup(GroupLayout.Alignment.LEADING);
        // Labels and values form two leading-aligned columns placed side by side, and each form
        // row is added to vGroup as a parallel group.
        GroupLayout.ParallelGroup values = layout.createParallelGroup(GroupLayout.Alignment.LEADING);
        layout.setHorizontalGroup(layout.createSequentialGroup().addGroup(labels).addGroup(values));

        GroupLayout.SequentialGroup vGroup = layout.createSequentialGroup();

        layout.setVerticalGroup(vGroup);

        Component label = new JLabel("Profile Name");
        form.add(label);
        labels.addComponent(label);

        profileName = new JTextField();
        profileName.setToolTipText("Enter a name for this namespace profile");
        form.add(profileName);
        values.addComponent(profileName);

        // The label and the field share one vertical row, so they sit on the same line.
        vGroup.addGroup(layout.createParallelGroup().addComponent(label).addComponent(profileName));
    }
}
