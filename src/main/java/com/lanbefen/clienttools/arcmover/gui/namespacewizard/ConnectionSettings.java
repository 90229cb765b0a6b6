/*
 * Collects how to reach the system: by domain name or by a comma-separated IP list, plus SSL,
 * anonymous access and an optional port. These values are stored in the shared wizard model. The
 * radio-button listeners call onChangeMode, which switches which text fields are editable.
 * isComplete and validate both use that editability to decide which inputs to check. Focus-lost
 * and action listeners copy values into the model as the user works. applyState validates the
 * domain name and then writes every value again. prepareFields reloads the widgets from the model
 * and forces the mode and completion state to match.
 */
package com.lanbefen.clienttools.arcmover.gui.namespacewizard;

import com.lanbefen.clienttools.arcutils.utils.DomainValidator;
import com.lanbefen.clienttools.arcutils.utils.StringUtils;
import com.lanbefen.clienttools.arcutils.utils.net.NetUtils;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.pietschy.wizard.InvalidStateException;

/**
 * This panel requests the information for connecting to the system. The user
 * specifies whether the connection will be done (1) with the domain name or (2)
 * via a list of IP addresses. For SSL connections, the appropriate checkbox
 * will be ticked to guide the connection attempt. In addition, the user can
 * connect as an "anonymous user".
 */
public class ConnectionSettings extends NamespaceWizardStep {
    /**
     * Used for FINE tracing of radio events and WARNING reports of exceptions thrown inside the
     * listeners.
     */
    private static final Logger LOG = Logger.getLogger(ConnectionSettings.class.getName());

    public static final String NEWLINE = System.getProperty("line.separator");
    public static final String EMPTYSTR = "";

    private static final String DOMAIN_NAME_TOOLTIP = "Enter the domain name for the system";
    private static final String PORT_TOOLTIP = "Enter the port for connecting to the system";

    // GUI fields
    private JRadioButton connectViaDNSNameRadioButton;
    private JRadioButton connectViaIPAddressRadioButton;
    private JTextField domainNameTextField;
    private JTextField ipAddressTextField;
    private JTextField portTextField;
    private JCheckBox isSSLRequired;
    private JCheckBox isAnonymousAccess;

    public ConnectionSettings() {
        super("Connection",
                "The connection can be made either by domain name or by IP address(es).");

        // The completion listener from WizardUtils is attached to both radio buttons so toggling
        // the mode refreshes the step's completion state.
        connectViaDNSNameRadioButton.addItemListener(WizardUtils
                .createCompletionItemListener(this));
        connectViaIPAddressRadioButton.addItemListener(WizardUtils
                .createCompletionItemListener(this));

        connectViaDNSNameRadioButton.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent event) {
                try {
                    LOG.log(Level.FINE, "connectViaDNSNameRadioButton itemStateChanged.  Event=" + event);
                    // Selecting one button in the ButtonGroup also fires DESELECTED on the other,
                    // so only the SELECTED event triggers onChangeMode. This avoids running it
                    // twice per switch.
                    if (ItemEvent.SELECTED == event.getStateChange()) {
                        onChangeMode();
                    }
                } catch (Exception e) {
                    LOG.log(Level.WARNING, "Unexpected Exception", e);
                }
            }
        });

        connectViaIPAddressRadioButton.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent event) {
                try {
                    LOG.log(Level.FINE, "connectViaIPAddressRadioButton itemStateChanged.  Event=" + event);
                    if (ItemEvent.SELECTED == event.getStateChange()) {
                        onChangeMode();
                    }
                } catch (Exception e) {
                    LOG.log(Level.WARNING, "Unexpected Exception", e);
                }
            }
        });

        isSSLRequired.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Toggling SSL blanks the port text, since a port typed for one scheme is not
                // carried over to the other. The model's port is updated only on the next focus
                // loss of the port field or in applyState.
                portTextField.setText("");
            }
        });

        // One listener instance is shared by both radio buttons, because isConnectByDns reads the
        // DNS button's state whichever button was clicked.
        ActionListener connectByDnsListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                model.setConnectByDns(isConnectByDns());
            }
        };

        connectViaDNSNameRadioButton.addActionListener(connectByDnsListener);
        connectViaIPAddressRadioButton.addActionListener(connectByDnsListener);

        domainNameTextField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                model.setHostname(getHostname());
            }
        });

        ipAddressTextField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                model.setIpAddressList(getIpAddressList());
            }
        });

        portTextField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                model.setPort(getPort());
            }
        });

        isSSLRequired.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                model.setSSLRequired(isSSLRequired());
            }
        });

        isAnonymousAccess.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                model.setAnonymousAccess(isAnonymousAccess());
            }
        });
    }


    /*
    * (non-Javadoc)
    *
    * @see com.lanbefen.clienttools.arcmover.gui.namespacewizard.NamespaceWizardStep#getTextFields()
    */

    @Override
    protected JTextField[] getTextFields() {
        JTextField[] textFields = {domainNameTextField, ipAddressTextField, portTextField};
        return textFields;
    }

    /*
    * (non-Javadoc)
    *
    * @see com.lanbefen.clienttools.arcmover.gui.namespacewizard.NamespaceWizardStep#isComplete()
    */
    @Override
    public boolean isComplete() {
        // stay disabled until completed
        boolean isComplete = true;

        // Only editable fields are checked. A non-blank domain name counts only when
        // model.validateIpString returns non-null for it, which is the opposite of the IP field
        // below, which needs a null result. In IP mode for an authenticated namespace both fields
        // are editable, so both conditions apply.
        if (domainNameTextField.isEditable()) {
            if (getHostname().isEmpty()) {
                isComplete = false;
            } else if (this.model.validateIpString(getHostname()) == null) {
                isComplete = false;
            }
        }
        if (ipAddressTextField.isEditable() && (getIpAddress().isEmpty() || this.model.validateIpString(getIpAddress()) != null)) {
            isComplete = false;
        }
        return isComplete;
    }

    /**
     * On changing the mode of connecting to the system, switch the text box
     * that is editable.
     */
    private void onChangeMode() {
        // DNS mode makes only the domain field editable. IP mode makes the IP field editable and,
        // for authenticated-namespace profiles, keeps the domain field editable as well.
        if (isConnectByDns()) {
            ipAddressTextField.setEditable(false);
            domainNameTextField.setEditable(true);
            domainNameTextField.requestFocusInWindow();
        } else {
            ipAddressTextField.setEditable(true);
            if (!this.model.getProfileType().isAuthNamespace()) {
                domainNameTextField.setEditable(false);
                ipAddressTextField.requestFocusInWindow();
            } else {
                domainNameTextField.setEditable(true);
                domainNameTextField.requestFocusInWindow();
            }
        }
        // Editability feeds isComplete and validate, so completion is recomputed after every mode
        // switch.
        updateComplete();
    }

    /*
    * (non-Javadoc)
    *
    * @see com.lanbefen.clienttools.arcmover.gui.namespacewizard.NamespaceWizardStep#prepareFields()
    */
    @Override
    public void prepareFields() {
        // The domain text is loaded first and then blanked only in IP mode for profiles that are
        // not authenticated namespaces. This matches onChangeMode, which keeps the domain field
        // editable for authenticated namespaces.
        domainNameTextField.setText(this.model.getHostname());
        if (this.model.isConnectByDns()) {
            connectViaDNSNameRadioButton.setSelected(true);
            domainNameTextField.requestFocusInWindow();
            connectViaIPAddressRadioButton.setSelected(false);
            ipAddressTextField.setText(EMPTYSTR);
        } else {
            connectViaIPAddressRadioButton.setSelected(true);
            if (this.model.isAuthNamespace()) {
                domainNameTextField.requestFocusInWindow();
            } else {
                ipAddressTextField.requestFocusInWindow();
                domainNameTextField.setText(EMPTYSTR);
            }
            connectViaDNSNameRadioButton.setSelected(false);
            // The stored address list is shown as comma-separated text, the same form
            // getIpAddressList parses back.
            ipAddressTextField.setText(StringUtils.createCSV(this.model.getIpAddressList()));
        }
        isSSLRequired.setSelected(this.model.isSSLRequired());
        // When the model hides the anonymous option, the checkbox is made invisible and its
        // selection is not reloaded.
        if (!this.model.showAnonymousOption()) {
            isAnonymousAccess.setVisible(false);
        } else {
            isAnonymousAccess.setVisible(true);
            isAnonymousAccess.setSelected(this.model.isAnonymousAccess());
        }
        Integer port = this.model.getPort();
        // A null port shows as an empty field, and any other value becomes its decimal text, so
        // 443 becomes "443".
        portTextField.setText(port == null ? EMPTYSTR : EMPTYSTR + port);
        // Called explicitly because setSelected fires no item event when the button is already in
        // that state, so the editable fields could otherwise stay out of step with the mode.
        onChangeMode();
        updateComplete();
    }

    public void applyState() throws InvalidStateException {
        String errorMsg = validate();
        if (errorMsg != null)
            throw new InvalidStateException(errorMsg);

        this.model.setConnectByDns(isConnectByDns());
        this.model.setHostname(getHostname());
        this.model.setIpAddressList(getIpAddressList());
        this.model.setSSLRequired(isSSLRequired());
        this.model.setPort(getPort());
        this.model.setAnonymousAccess(isAnonymousAccess());
    }

    /*
    * Validates the user's input, returning an error message if invalid,
    * otherwise returning null.
    */
    private String validate() {
        String errorMsg = null;
        // Only the domain name is validated here. The IP list is checked only through isComplete.
        if (domainNameTextField.isEditable()) {
            errorMsg = DomainValidator.validate(getHostname());
        }
        return errorMsg;
    }

    /**
     * Queries whether SSL is to be used for connecting to the system.
     *
     * @return true, if selected.
     */
    private boolean isSSLRequired() {
        return isSSLRequired.isSelected();
    }

    /**
     * Queries whether user is connecting to the system via domain name.
     *
     * @return true, if connecting by domain name, false if connecting by IP
     *         addresses.
     */
    private boolean isConnectByDns() {
        return connectViaDNSNameRadioButton.isSelected();
    }

    /**
     * Queries whether user is connecting to the system as "anonymous user"
     *
     * @return true, if connecting as "anonymous user"
     */
    private boolean isAnonymousAccess() {
        return isAnonymousAccess.isSelected();
    }

    private String trimValue(JTextField textField) {
        String value = EMPTYSTR;
        if (textField.getText() != null
                && textField.getText().trim().length() > 0) {
            value = textField.getText().trim();
        }
        return value;
    }

    private String getIpAddress() {
        return trimValue(ipAddressTextField);
    }

    private String getHostname() {
        return trimValue(domainNameTextField);
    }

    private Integer getPort() {
        // Blank text gives null, and text that is not an integer also gives null. No range check
        // is made, so "8443" becomes 8443, and "0" or "70000" pass through unchanged.
        String value = trimValue(portTextField);
        Integer port = null;
        if (value.length() > 0) {
            try {
                port = Integer.valueOf(value);
            } catch (NumberFormatException nfe) {
                return null;
            }
        }
        return port;
    }
    
    private List<String> getIpAddressList() {
        // The trimmed field text is handed to NetUtils.parseIpCsv, so surrounding whitespace never
        // reaches the parser.
        return NetUtils.parseIpCsv(trimValue(ipAddressTextField));
    }

    @Override
    protected void setupUI() {
        WizardUtils.Wrapper wrapper = WizardUtils.createWrapper();
        content = wrapper.getPanel();
        Box center = wrapper.getBox();

        // The radio buttons sit in a vertical box inside a horizontal box with trailing glue.
        // Together with setAlignmentX(0), this keeps them at the left edge instead of centred.
        Box buttonWrapperBox = Box.createHorizontalBox();
        Box buttonBox = Box.createVerticalBox();
        center.add(buttonWrapperBox);
        buttonWrapperBox.add(buttonBox);
        buttonWrapperBox.add(Box.createGlue());

        // The ButtonGroup ensures that at most one connection mode is selected at a time.
        ButtonGroup radioButtons = new ButtonGroup();

        connectViaDNSNameRadioButton = new JRadioButton();
        connectViaDNSNameRadioButton.setText("Connect by domain name");
        connectViaDNSNameRadioButton.setToolTipText("Connect by domain name");
        connectViaDNSNameRadioButton.setAlignmentX(0);
        radioButtons.add(connectViaDNSNameRadioButton);

        connectViaIPAddressRadioButton = new JRadioButton();
        connectViaIPAddressRadioButton.setText("Connect by IP address");
        connectViaIPAddressRadioButton.setToolTipText("Connect by IP address");
        connectViaIPAddressRadioButton.setAlignmentX(0);
        radioButtons.add(connectViaIPAddressRadioButton);

        buttonBox.add(connectViaDNSNameRadioButton);
        buttonBox.add(WizardUtils.createVerticalStrut(
                connectViaDNSNameRadioButton, connectViaIPAddressRadioButton, center));
        buttonBox.add(connectViaIPAddressRadioButton);

        JPanel form = new JPanel();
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

        // domain name
        Component label = new JLabel("Domain Name");
        form.add(label);
        labels.addComponent(label);
        domainNameTextField = new JTextField();
        domainNameTextField.setToolTipText(DOMAIN_NAME_TOOLTIP);
        form.add(domainNameTextField);
        values.addComponent(domainNameTextField);
        vGroup
                .addGroup(layout.createParallelGroup().addComponent(label)
                        .addComponent(domainNameTextField));

        label = new JLabel("Example: hcp.example.com");
        // Hint labels use an italic font two points smaller than the default label font. The same
        // font is reused for the IP-address hint.
        Font infoFont = new Font(label.getFont().getName(), Font.ITALIC, label
                .getFont().getSize() - 2);
        label.setFont(infoFont);
        form.add(label);
        // Hint and checkbox rows are added only to the value column and straight into the vertical
        // group, so they sit under the fields with an empty label cell.
        values.addComponent(label);
        vGroup.addComponent(label);

        // ip address
        label = new JLabel("IP Addresses");
        form.add(label);
        labels.addComponent(label);
        ipAddressTextField = new JTextField();
        ipAddressTextField.setText("");
        ipAddressTextField.setToolTipText("Enter a comma-separated list of IP addresses");
        form.add(ipAddressTextField);
        values.addComponent(ipAddressTextField);
        vGroup
                .addGroup(layout.createParallelGroup().addComponent(label)
                        .addComponent(ipAddressTextField));

        label = new JLabel("Comma-separated List of IP Addresses");
        label.setFont(infoFont);
        form.add(label);
        values.addComponent(label);
        vGroup.addComponent(label);

        // ssl checkbox
        isSSLRequired = new JCheckBox("Use SSL for connection");
        isSSLRequired.setToolTipText("Enable SSL to connect");
        form.add(isSSLRequired);
        values.addComponent(isSSLRequired);
        vGroup.addComponent(isSSLRequired);

        // anonymous access checkbox
        isAnonymousAccess = new JCheckBox("Connect anonymously");
        isAnonymousAccess.setToolTipText("Connect using anonymous credentials");
        form.add(isAnonymousAccess);
        values.addComponent(isAnonymousAccess);
        vGroup.addComponent(isAnonymousAccess);

        // port
        portTextField = new JTextField();
        portTextField.setText(EMPTYSTR);
        portTextField.setToolTipText(PORT_TOOLTIP);
        // Boolean.getBoolean reads the system property "portChoice", so the Port row appears only
        // when that property is "true". When hidden, getPort still returns whatever prepareFields
        // loaded from the model.
        if (Boolean.getBoolean("portChoice")) {
            label = new JLabel("Port");
            form.add(label);
            labels.addComponent(label);
            form.add(portTextField);
            values.addComponent(portTextField);
            vGroup.addGroup(layout.createParallelGroup().addComponent(label)
                    .addComponent(portTextField));
        }
    }
}
