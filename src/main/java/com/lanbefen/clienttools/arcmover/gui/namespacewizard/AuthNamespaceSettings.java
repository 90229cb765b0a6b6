/*
 * Collects the tenant, namespace, username, password and custom-metadata check flag for an
 * authenticated namespace, and copies them into the shared wizard model. Focus-lost and action
 * listeners push each value into the model as soon as the user leaves a field. prepareFields
 * reloads the widgets from the model and sets their enabled state. isComplete decides whether the
 * step may advance. applyState validates the tenant and namespace, then writes every value again
 * so the model matches the form even if no focus event fired. The password is stored in the model
 * in converted form, and getPassword converts it only when the text has changed.
 */
package com.lanbefen.clienttools.arcmover.gui.namespacewizard;

import com.lanbefen.clienttools.arcutils.profile.Hcp3AuthNamespaceProfile;
import com.lanbefen.clienttools.arcutils.utils.DomainValidator;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.Box;
import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.pietschy.wizard.InvalidStateException;

/**
 * This panel requests the tenant, namespace and credentials for accessing an
 * authenticated namespace, and whether custom metadata XML is to be checked.
 */
public class AuthNamespaceSettings extends NamespaceWizardStep {
    public static final String EMPTYSTR = "";

    // GUI fields
    private JTextField tenantTextField;
    private JTextField namespaceTextField;
    private JTextField usernameTextField;
    private JPasswordField passwordField;
    private JCheckBox validateCustomMetadatCombo;

    /**
     * The widget fields used below are assigned only in setupUI, so they must already exist when
     * the superclass constructor returns, or these listener registrations would fail with a null
     * reference.
     */
    public AuthNamespaceSettings() {
        super("Namespace Access Configuration", EMPTYSTR);

        tenantTextField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                // Keeps the model current as the user tabs away, so other steps see the value
                // before applyState runs.
                model.setTenant(getTenant());
            }
        });

        namespaceTextField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                model.setNamespace(getNamespace());
            }
        });

        usernameTextField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                model.setUsername(getUsername());
            }
        });

        passwordField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                // getPassword converts the text only if it differs from the stored value, so
                // tabbing through an unchanged field leaves the model password as it was.
                model.setPassword(getPassword());
            }
        });

        validateCustomMetadatCombo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The checkbox reports through an action event rather than focus loss, so the
                // model changes on every click.
                model.setValidateCustomMetadata(isValidateCustomMetadata());
            }
        });


    }


    /*
    * (non-Javadoc)
    *
    * @see com.lanbefen.clienttools.arcmover.gui.namespacewizard.NamespaceWizardStep#getTextFields()
    */

    @Override
    public JTextField[] getTextFields() {
        // The JPasswordField fits in this array because it is a subclass of JTextField.
        JTextField[] textFields = {tenantTextField, namespaceTextField, usernameTextField, passwordField};
        return textFields;
    }

    /*
    * (non-Javadoc)
    *
    * @see com.lanbefen.clienttools.arcmover.gui.namespacewizard.NamespaceWizardStep#isComplete()
    */
    @Override
    public boolean isComplete() {
        // && binds tighter than ||, so credentials are satisfied by a non-blank username and
        // password together, or by anonymous access alone. When the profile is not an
        // authenticated namespace, the step is complete whatever the fields hold.
        return !this.model.isAuthNamespace() || (
                !trimValue(tenantTextField).isEmpty()
                        && !trimValue(namespaceTextField).isEmpty()
                        && (!trimValue(usernameTextField).isEmpty() && !trimValue(passwordField).isEmpty() || model.isAnonymousAccess())
                );
    }

    /*
    * (non-Javadoc)
    *
    * @see com.lanbefen.clienttools.arcmover.gui.namespacewizard.NamespaceWizardStep#prepareFields()
    */
    @Override
    public void prepareFields() {
        if (this.model.isAuthNamespace()) {
            // A throwaway JTextField supplies the look-and-feel's normal enabled background, which
            // restores fields that were grayed with the panel colour earlier.
            JTextField tmp = new JTextField();
            tenantTextField.setEnabled(true);
            tenantTextField.setBackground(tmp.getBackground());
            namespaceTextField.setEnabled(true);
            namespaceTextField.setBackground(tmp.getBackground());
            usernameTextField.setEnabled(true);
            usernameTextField.setBackground(tmp.getBackground());
            passwordField.setEnabled(true);
            passwordField.setBackground(tmp.getBackground());
        } else {
            tenantTextField.setEnabled(false);
            // Disabled fields take the panel background so they read as inactive.
            tenantTextField.setBackground(content.getBackground());
            namespaceTextField.setEnabled(false);
            namespaceTextField.setBackground(content.getBackground());
            usernameTextField.setEnabled(false);
            usernameTextField.setBackground(content.getBackground());
            passwordField.setEnabled(false);
            passwordField.setBackground(content.getBackground());
        }

        tenantTextField.setText(this.model.getTenant());
        namespaceTextField.setText(this.model.getNamespace());
        // This runs after the enable branch, so anonymous access overrides it: username and
        // password are blanked and disabled even for an authenticated namespace. Only the widgets
        // are cleared here, not the model values.
        if(this.model.isAnonymousAccess()){
            usernameTextField.setText(EMPTYSTR);
            usernameTextField.setEnabled(false);
            usernameTextField.setBackground(content.getBackground());
            passwordField.setText(EMPTYSTR);
            passwordField.setEnabled(false);
            passwordField.setBackground(content.getBackground());
        }else{
            usernameTextField.setText(this.model.getUsername());
            // Loading the stored (converted) password into the field is what lets getPassword
            // detect an unchanged field by comparing against the model.
            passwordField.setText(this.model.getPassword());
        }
        validateCustomMetadatCombo.setSelected(this.model.isValidateCustomMetadata());

        // Recomputes completion from the freshly loaded text, because setText does not pass
        // through the focus listeners.
        updateComplete();
        tenantTextField.requestFocusInWindow();
    }

    public void applyState() throws InvalidStateException {
        // Validation runs before any model write, so a rejected step leaves the model as the focus
        // listeners last set it.
        String errorMsg = validate();
        if (errorMsg != null)
            throw new InvalidStateException(errorMsg);

        this.model.setTenant(getTenant());
        this.model.setNamespace(getNamespace());
        this.model.setUsername(getUsername());
        this.model.setPassword(getPassword());
        this.model.setValidateCustomMetadata(isValidateCustomMetadata());
    }

    /*
    * Validates the user's input, returning an error message if invalid,
    * otherwise returning null.
    */
    private String validate() {
        String errorMsg = null;

        // Non-authenticated profiles skip validation entirely. The tenant is checked first and the
        // namespace only if the tenant passes, so at most one message is reported.
        if (this.model.isAuthNamespace()) {
            errorMsg = validateTenant();
            if (errorMsg == null) {
                errorMsg = validateNamespace();
            }
        }
        return errorMsg;
    }

    private String validateTenant() {
        String tenant = getTenant();
        String errorMsg;
        // A dot is rejected before label validation, so "t1.x" yields "Invalid tenant name, must
        // not contain \".\"". Any message from DomainValidator.validateLabel gets the same prefix.
        if (tenant.contains(".")) {
            errorMsg = "must not contain \".\"";
        } else {
            errorMsg = DomainValidator.validateLabel(tenant);
        }
        if (errorMsg != null) {
            errorMsg = "Invalid tenant name, " + errorMsg;
        }
        return errorMsg;
    }

    private String validateNamespace() {
        String namespace = getNamespace();
        String errorMsg;
        // Same rule as the tenant: a dotted name such as "ns.a" is refused before
        // DomainValidator.validateLabel is consulted.
        if (namespace.contains(".")) {
            errorMsg = "must not contain \".\"";
        } else {
            errorMsg = DomainValidator.validateLabel(namespace);
        }
        if (errorMsg != null) {
            errorMsg = "Invalid namespace name, " + errorMsg;
        }
        return errorMsg;
    }

    private String trimValue(JTextField textField) {
        String value = "";
        // Null or whitespace-only text becomes "", and other text is trimmed, so "  ns1 " gives
        // "ns1". Callers can therefore test isEmpty without null checks.
        if (textField.getText() != null
                && textField.getText().trim().length() > 0) {
            value = textField.getText().trim();
        }
        return value;
    }

    private String getTenant() {
        return trimValue(tenantTextField);
    }

    private String getNamespace() {
        return trimValue(namespaceTextField);
    }

    private String getUsername() {
        return trimValue(usernameTextField);
    }

    private String getPassword() {
        // If the field text equals the model's stored value, the user has not edited it and the
        // stored value is returned as is. Otherwise the typed characters are passed to
        // Hcp3AuthNamespaceProfile.getMD5Password.
        if(passwordField.getText()!=null && !passwordField.getText().equals(this.model.getPassword())){
            return Hcp3AuthNamespaceProfile.getMD5Password(passwordField.getPassword());
        }
        return this.model.getPassword();
    }

    private boolean isValidateCustomMetadata(){
        return validateCustomMetadatCombo.isSelected();
    }

    @Override
    protected void setupUI() {
        WizardUtils.Wrapper wrapper = WizardUtils.createWrapper();
        content = wrapper.getPanel();
        Box center = wrapper.getBox();

        JPanel form = new JPanel();
        // Builds two columns: labels in one leading-aligned parallel group, values in another,
        // placed side by side. Each row is a parallel group inside the vertical sequential group,
        // so a label and its field share a baseline row.
        GroupLayout layout = new GroupLayout(form);
        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);
        form.setLayout(layout);
        center.add(form);
        center.add(WizardUtils.createSpacer());

        GroupLayout.ParallelGroup labels = layout
                .createParallelGroup(GroupLayout.Alignment.LEADING);
        GroupLayout.ParallelGroup values = layout
                .createParallelGroup(GroupLayout.Alignment.LEADING);
        layout.setHorizontalGroup(layout.createSequentialGroup().addGroup(
                labels).addGroup(values));
        GroupLayout.SequentialGroup vGroup = layout.createSequentialGroup();
        layout.setVerticalGroup(vGroup);

        // tenant name
        Component label = new JLabel("Tenant");
        form.add(label);
        labels.addComponent(label);
        tenantTextField = new JTextField();
        tenantTextField.setToolTipText("Enter the tenant name");
        form.add(tenantTextField);
        values.addComponent(tenantTextField);
        vGroup
                .addGroup(layout.createParallelGroup().addComponent(label)
                        .addComponent(tenantTextField));

        // name space name
        label = new JLabel("Namespace");
        form.add(label);
        labels.addComponent(label);
        namespaceTextField = new JTextField();
        namespaceTextField.setToolTipText("Enter the namespace name");
        form.add(namespaceTextField);
        values.addComponent(namespaceTextField);
        vGroup
                .addGroup(layout.createParallelGroup().addComponent(label)
                        .addComponent(namespaceTextField));

        // username
        label = new JLabel("Username");
        form.add(label);
        labels.addComponent(label);
        usernameTextField = new JTextField();
        usernameTextField.setToolTipText("Enter a username");
        form.add(usernameTextField);
        values.addComponent(usernameTextField);
        vGroup
                .addGroup(layout.createParallelGroup().addComponent(label)
                        .addComponent(usernameTextField));

        // password
        label = new JLabel("Password");
        form.add(label);
        labels.addComponent(label);
        passwordField = new JPasswordField();
        passwordField.setToolTipText("Enter a password");
        form.add(passwordField);
        values.addComponent(passwordField);
        vGroup
                .addGroup(layout.createParallelGroup().addComponent(label)
                        .addComponent(passwordField));

        // validate custom metadata
        label = new JLabel("Check custom metadata XML");
        form.add(label);
        labels.addComponent(label);
        validateCustomMetadatCombo = new JCheckBox();
        // Unlike the text fields, the checkbox is not returned by getTextFields and has no effect
        // on isComplete.
        validateCustomMetadatCombo.setToolTipText("Enable/disable checking of custom metadata XML in HCP-DM");
        form.add(validateCustomMetadatCombo);
        values.addComponent(validateCustomMetadatCombo);
        vGroup.addGroup(layout.createParallelGroup().addComponent(label)
                .addComponent(validateCustomMetadatCombo));



    }
}
