/*
 * Builds a read-only grid of label and value pairs from the wizard model, picking rows by
 * connection mode and namespace kind, and hands completion back to the model. setupUI places an
 * empty form panel and a spacer in the wrapper. prepareFields clears that form and refills it
 * through a fresh GroupLayout. applyState passes the finished wizard to the model's
 * wizardComplete.
 */
package com.lanbefen.clienttools.arcmover.gui.namespacewizard;

import com.lanbefen.clienttools.arcutils.utils.StringUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.pietschy.wizard.InvalidStateException;

/**
 * Last wizard step: shows the values entered in the earlier steps, read-only. Finish saves the
 * profile through the model.
 */
public class Summary extends NamespaceWizardStep {
    /**
     * No initializer: setupUI assigns this from the superclass constructor.
     */
    private JPanel form;

    public Summary() {
        super("Summary", "Click Finish to save the profile.");
    }

    protected void setupUI() {
        WizardUtils.Wrapper wrapper = WizardUtils.createWrapper();
        this.content = wrapper.getPanel();
        form = new JPanel();
        wrapper.getBox().add(form);
        wrapper.getBox().add(WizardUtils.createSpacer());
    }

    /**
     * Rebuilds the rows from the model each time the step is shown. The password is never shown.
     */
    protected void prepareFields() {
        // LinkedHashMap keeps insertion order, so rows appear top to bottom in the order they are
        // put here, and a repeated key would replace its earlier value in place.
        Map<String, String> rows = new LinkedHashMap<String, String>();
        rows.put("Profile Name", model.getProfileName());
        // A null profile type shows as an empty value instead of throwing; the port below is
        // handled the same way.
        rows.put("Namespace Type", model.getProfileType() == null ? "" : model.getProfileType().getDisplayString());
        // Only one of Domain Name or IP Addresses is shown, matching the chosen connection mode.
        if (model.isConnectByDns()) {
            rows.put("Domain Name", model.getHostname());
        } else {
            rows.put("IP Addresses", StringUtils.createCSV(model.getIpAddressList()));
        }
        rows.put("Port", model.getPort() == null ? "" : model.getPort().toString());
        rows.put("Use SSL", yesNo(model.isSSLRequired()));
        // Tenant, namespace and credential rows appear only for authenticated namespaces, and
        // anonymous access replaces the Username row with a single Yes row.
        if (model.isAuthNamespace()) {
            rows.put("Tenant", model.getTenant());
            rows.put("Namespace", model.getNamespace());
            if (model.isAnonymousAccess()) {
                rows.put("Anonymous Access", yesNo(true));
            } else {
                rows.put("Username", model.getUsername());
            }
        }
        rows.put("Validate Custom Metadata", yesNo(model.isValidateCustomMetadata()));

        // Without removeAll, the rows from an earlier pass would stay in the form next to the new
        // ones.
        form.removeAll();
        GroupLayout layout = new GroupLayout(form);
        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);
        form.setLayout(layout);
        // Two leading-aligned columns sit side by side; each row adds one parallel vertical group,
        // so eight entries give eight aligned label and value lines.
        GroupLayout.ParallelGroup labels = layout.createParallelGroup(GroupLayout.Alignment.LEADING);
        GroupLayout.ParallelGroup values = layout.createParallelGroup(GroupLayout.Alignment.LEADING);
        layout.setHorizontalGroup(layout.createSequentialGroup().addGroup(labels).addGroup(values));
        GroupLayout.SequentialGroup vGroup = layout.createSequentialGroup();
        layout.setVerticalGroup(vGroup);
        for (Map.Entry<String, String> row : rows.entrySet()) {
            JLabel label = new JLabel(row.getKey());
            JLabel value = new JLabel(row.getValue());
            labels.addComponent(label);
            values.addComponent(value);
            vGroup.addGroup(layout.createParallelGroup().addComponent(label).addComponent(value));
        }
        // The form's children changed after it may already have been laid out, so it must be
        // revalidated and repainted to show the new rows.
        form.revalidate();
        form.repaint();
        updateComplete();
    }

    private static String yesNo(boolean b) {
        return b ? "Yes" : "No";
    }

    /**
     * The summary has no input of its own, so the step always counts as complete.
     */
    public boolean isComplete() {
        return true;
    }

    public void applyState() throws InvalidStateException {
        model.wizardComplete();
    }
}
