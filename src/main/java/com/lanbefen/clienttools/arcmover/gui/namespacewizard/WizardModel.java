/*
 * Holds the values typed into a namespace profile wizard, checks them, and turns them into a saved
 * profile. The constructors register the wizard steps in a fixed order. The authentication step is
 * added with a condition, so it appears only when the chosen profile type is an authenticated
 * namespace. The forms call the setters and validate methods while the user works. When the wizard
 * finishes, wizardComplete builds a new profile, saves it, renames saved jobs if needed, removes
 * the old profile and refreshes the parent dialog. The nested Overview panel lists every step and
 * follows the active step by listening for changes to the model's activeStep property.
 */
package com.lanbefen.clienttools.arcmover.gui.namespacewizard;

import com.lanbefen.clienttools.arcmover.gui.util.GUIHelper;
import com.lanbefen.clienttools.arcutils.profile.AbstractProfileBase;
import com.lanbefen.clienttools.arcutils.profile.HCAPProfile;
import com.lanbefen.clienttools.arcutils.profile.Hcp3AuthNamespaceProfile;
import com.lanbefen.clienttools.arcutils.profile.Hcp5AuthNamespaceProfile;
import com.lanbefen.clienttools.arcutils.profile.ProfileManager;
import com.lanbefen.clienttools.arcutils.profile.ProfileType;
import com.lanbefen.clienttools.arcutils.utils.DomainValidator;
import com.lanbefen.clienttools.arcutils.utils.database.ManagedJobsSchema;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.pietschy.wizard.OverviewProvider;
import org.pietschy.wizard.WizardStep;
import org.pietschy.wizard.models.Condition;
import org.pietschy.wizard.models.DynamicModel;

public class WizardModel extends DynamicModel implements OverviewProvider {
    private static final Logger LOG = Logger.getLogger(WizardModel.class.getName());

    public static final String NEWLINE = System.getProperty("line.separator");

    private Overview overview = null;
    /**
     * Holds only the steps that were added with a condition other than TRUE_CONDITION. Overview
     * re-evaluates these on each step change to enable or grey out their labels.
     */
    private Map<WizardStep, Condition> conditionMap = new HashMap<WizardStep, Condition>();

    ProfileName profileNameForm = null;
    NamespaceType namespaceTypeForm = null;
    ConnectionSettings connectionSettingsForm = null;
    AuthNamespaceSettings authNamespaceSettingsForm = null;
    Summary summaryForm = null;

    //Copy of Profile to edit
    AbstractProfileBase profile = null;
    NamespaceProfileMgrDialog parent = null;

    /**
     * True for a new profile and false when editing. setProfileType reads it to decide whether to
     * reset the SSL default.
     */
    private boolean isCreateProfileAction;

    //All of these items are from the wizard screens
    private String profileName = "";
    private String hostname = "";
    private Integer port = null;
    private List<String> ipAddressList = new ArrayList<String>();
    private boolean isSSLRequired = false;
    private String tenant = "";
    private String namespace = "";
    private String username = "";
    private String password = "";
    private ProfileType profileType = null;
    private boolean connectByDns = true;
    private boolean isAnonymousAccess = false;
    private boolean showAnonAccess = false;
    private boolean isValidateCustomMetadata = true;

    /**
     * Stays null unless a save, rename or delete in wizardComplete fails. In that case it holds
     * the text to show the user.
     */
    private String finalErrorMessage = null;

    public WizardModel(NamespaceProfileMgrDialog parent) {
        this.parent = parent;
        // The editing constructor calls this one first and then sets this flag back to false.
        isCreateProfileAction = true;

        profileNameForm = new ProfileName();
        namespaceTypeForm = new NamespaceType();
        connectionSettingsForm = new ConnectionSettings();
        authNamespaceSettingsForm = new AuthNamespaceSettings();
        summaryForm = new Summary();

        //Add forms to model (e.g. wizard flow)
        add(profileNameForm);
        add(namespaceTypeForm);
        add(connectionSettingsForm);
        //if user selects authnamespace profile, display
        add(authNamespaceSettingsForm, new Condition() {
            public boolean evaluate(org.pietschy.wizard.WizardModel wm) {
                return getProfileType() != null && getProfileType().isAuthNamespace();
            }
        });
        add(summaryForm);
    }

    public WizardModel(AbstractProfileBase profile, NamespaceProfileMgrDialog parent) {
        this(parent);
        this.profile = profile;
        // The flag is cleared before setProfileType below runs, so loading an existing type does
        // not overwrite its SSL setting with the new-profile default.
        isCreateProfileAction = false;

        //This model is for editing an existing profile
        //Assign within model values that exist within current profile
        setProfileName(profile.getName());
        setProfileType(profile.getType());
        if (profile instanceof HCAPProfile) {
            HCAPProfile hcapProfile = (HCAPProfile) profile;
            setConnectByDns(hcapProfile.isConnectByDns());
            setHostname(hcapProfile.getHostname());
            setIpAddressList(hcapProfile.getIpAddressList());
            setSSLRequired(hcapProfile.isSSLRequired());
            setPort(hcapProfile.getPort());
            setValidateCustomMetadata(hcapProfile.isValidateCustomMetadata());
        }
        // The auth fields are written straight into the fields. showAnonAccess is not loaded here,
        // so isAnonymousAccess() stays false until a form calls setShowAnonymousOption(true).
        if (profile instanceof Hcp3AuthNamespaceProfile) {
            Hcp3AuthNamespaceProfile authProfile = (Hcp3AuthNamespaceProfile) profile;
            this.tenant = authProfile.getTenant();
            this.namespace = authProfile.getNamespace();
            this.username = authProfile.getUsername();
            this.password = authProfile.getPassword();
            this.isAnonymousAccess = authProfile.isAnonymousAccess();
        }
    }

    //***Accessor/Callback Code***
    public String getProfileName() {
        return profileName;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    //This is a callback here to validate a given name and return an error message
    public String validateProfileName(String newValue) {
        // Blank input and whitespace-only input are rejected before trimming. A null return means
        // the name is accepted.
        if (newValue == null || newValue.trim().length() < 1) {
            return "Profile name must have a value";
        }

        String errorMsg = null;

        newValue = newValue.trim();
        String currentProfileName = null;
        if (getProfile() != null) {
            currentProfileName = getProfile().getName();
        }

        // check this profile doesnt already exist
        if (doesProfileNameExist(newValue) && !newValue.equalsIgnoreCase(currentProfileName)) {
            errorMsg = "Profile already exists with name: " + newValue;
        } else if (newValue.length() > 100) {
            errorMsg = "Profile name must be no longer than 100 characters";
        }

        return errorMsg;
    }

    private boolean doesProfileNameExist(String profileName) {
        return ProfileManager.doesProfileNameExist(profileName);
    }


    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String validateHostname(String newValue) {
        // Host names are checked only when connecting by DNS or for auth namespaces. Otherwise
        // null is returned whatever was typed.
        newValue = newValue == null ? "" : newValue.trim();
        String errorMsg = null;
        if (isConnectByDns() || isAuthNamespace()) {
            if (newValue.isEmpty()) {
                // Data entry - you have to enter something
                errorMsg = "Domain name must have a value";
            } else if (validateIpString(newValue) == null) {
                // Data entry - must not be IP address
                errorMsg = "Domain name must not be an IP address";
            } else {
                errorMsg = DomainValidator.validate(newValue);
            }
        }

        return errorMsg;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public String validatePort(Integer newValue) {
        // A null port and zero both pass. Only negative numbers are rejected, and there is no
        // upper limit.
        if (newValue != null && newValue < 0) {
            return "Port must not be negative";
        }

        return null;
    }

    public String validateIpList(List<String> ipList) {
        String errorMsg = null;
        if (ipList.size() < 1) {
            return "IP address must have a value";
        }
        //loop through and determine if they are of right format
        for (String hostIP : ipList) {
            if (!hostIP.matches("\\b(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\b")) {
                //invalid!
                return "Invalid IP Address: " + hostIP;
            }
        }

        return errorMsg;
    }

    public String validateIpString(String newValue) {
        if (newValue == null || newValue.trim().length() < 1) {
            return "IP address must have a value";
        }

        List<String> ipList = new ArrayList<String>();

        StringTokenizer st = new StringTokenizer(newValue, ",");
        while (st.hasMoreTokens()) {
            ipList.add(st.nextToken().trim());
        }
        String errorMsg = validateIpList(ipList);
        // The model's list is replaced only when every entry is valid. A failed check leaves the
        // previous list in place.
        if (errorMsg == null) {
            ipAddressList = ipList;
        }
        return errorMsg;
    }

    public List<String> getIpAddressList() {
        return ipAddressList;
    }

    public void setIpAddressList(List<String> ipAddressList) {
        this.ipAddressList = ipAddressList;
    }

    public String getTenant() {
        return tenant;
    }

    public void setTenant(String tenant) {
        this.tenant = tenant;
    }


    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }


    public boolean isAuthNamespace() {
        return profileType != null && profileType.isAuthNamespace();
    }


    public ProfileType getProfileType() {
        return profileType;
    }

    public void setProfileType(ProfileType profileType) {
        //if radio button is toggled and is new profile, start with sslRequired reasonably based on profileType
        if (isCreateProfileAction() && profileType != this.profileType) {
            if (profileType.isAuthNamespace()) {
                setSSLRequired(true);
            } else {
                setSSLRequired(false);
            }
        }
        this.profileType = profileType;
    }

    public boolean isSSLRequired() {
        return isSSLRequired;
    }

    public void setSSLRequired(boolean SSLRequired) {
        isSSLRequired = SSLRequired;
    }


    public boolean isConnectByDns() {
        return connectByDns;
    }

    public void setConnectByDns(boolean connectByDns) {
        this.connectByDns = connectByDns;
    }

    public boolean isCreateProfileAction() {
        return isCreateProfileAction;
    }


    public boolean isAnonymousAccess() {
        // Reports true only when anonymous access was chosen and the option is currently shown. A
        // leftover choice from a hidden option is therefore ignored.
        return isAnonymousAccess && showAnonAccess;
    }

    public void setAnonymousAccess(boolean anonymousAccess) {
        isAnonymousAccess = anonymousAccess;
    }

    public boolean showAnonymousOption() {
        return showAnonAccess;
    }

    public void setShowAnonymousOption(boolean showAnonymousOption) {
        this.showAnonAccess = showAnonymousOption;
    }

    public boolean isValidateCustomMetadata() {
        return isValidateCustomMetadata;
    }

    public void setValidateCustomMetadata(boolean validateCustomMetadata) {
        isValidateCustomMetadata = validateCustomMetadata;
    }


    public void wizardComplete() {
        AbstractProfileBase newProfile = null;
        try {
            // Nothing is built or saved while any step is incomplete, and the parent dialog is not
            // refreshed.
            if (!allStepsComplete()) {
                return;
            }

            //Build the profile from the values entered in the wizard
            newProfile = createProfileFromModel();

            //create and save the profile
            try {
                // The order matters: the new profile is saved first, so a failure here leaves the
                // old profile and saved jobs untouched. Each failure sets finalErrorMessage and
                // returns before parent.refresh().
                ProfileManager.saveProfile(newProfile);
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Error updating/saving profile '" + newProfile + "'", e);
                finalErrorMessage = "An unexpected error occurred saving the profile.";
                return;
            }
            //update saved jobs if the profile name changed
            try {
                // Saved jobs are renamed only when editing and the name differs. Case counts here,
                // so "prod" to "Prod" also triggers a rename.
                if (profile != null && !profile.getName().equals(newProfile.getName())) {
                    ManagedJobsSchema.getInstance().changeProfileName(profile.getName(), newProfile.getName());
                }
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Error changing profile name in saved jobs", e);
                finalErrorMessage = "An unexpected error occurred updating the profile name in saved jobs";
                return;
            }
            //delete old Profile if it exists
            try {
                if (profile != null) {
                    // The old profile is deleted only after the new one is saved. If the delete
                    // fails, profile keeps pointing at the old object, but unlike the steps above
                    // the method still reaches the refresh.
                    ProfileManager.deleteProfile(profile, false);
                }
                profile = newProfile;
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Error deleting old Profile: " + profile, e);
                finalErrorMessage = "An unexpected error occurred deleting the old version of the profile.";
            }
        } catch (RuntimeException e) {
            // Runtime failures, including any from createProfileFromModel, are logged with
            // whatever was built so far and then rethrown to the caller.
            LOG.log(Level.WARNING, "Error updating/saving new Profile: " + newProfile, e);
            throw e;
        }

        parent.refresh();
    }

    public AbstractProfileBase createProfileFromModel() {
        // The cast requires the type factory to return an HCAPProfile or a subclass. The auth and
        // anonymous sections below cast further, depending on the type's flags.
        HCAPProfile newProfile = (HCAPProfile) ProfileManager.getInstance().createProfile(getProfileType());
        newProfile.setName(getProfileName());
        newProfile.setHostname(getHostname());
        newProfile.setConnectByDns(isConnectByDns());
        // The IP list is copied only when connecting by address. A DNS profile keeps the list that
        // the factory gave it.
        if (!isConnectByDns()) {
            newProfile.setIpAddressList(getIpAddressList());
        }
        newProfile.setSSLRequired(isSSLRequired());
        newProfile.setPort(getPort());
        newProfile.setValidateCustomMetadata(isValidateCustomMetadata());

        if (getProfileType().isAuthNamespace()) {
            Hcp3AuthNamespaceProfile authProfile = (Hcp3AuthNamespaceProfile) newProfile;
            authProfile.setTenant(getTenant());
            authProfile.setNamespace(getNamespace());
            authProfile.setUsername(getUsername());
            authProfile.setPassword(getPassword());
        }

        if (getProfileType().supportsAnonymousAccess()) {
            Hcp5AuthNamespaceProfile hcp5Profile = (Hcp5AuthNamespaceProfile) newProfile;
            hcp5Profile.setAnonymousAccess(isAnonymousAccess());
        }

        return newProfile;
    }


    public AbstractProfileBase getProfile() {
        return profile;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        // The password is not included in this text.
        sb.append("StaticProfileModel");
        sb.append("{profile=").append(profile);
        sb.append(", profileType=").append(profileType);
        sb.append(", profileName='").append(profileName).append('\'');

        sb.append(", hostname='").append(hostname).append('\'');
        sb.append(", port='").append(port).append('\'');
        sb.append(", ipAddressList=").append(ipAddressList);
        sb.append(", isValidateCustomMetadata=").append(isValidateCustomMetadata);
        sb.append(", isSSLRequired=").append(isSSLRequired);

        sb.append(", tenant='").append(tenant).append('\'');
        sb.append(", namespace='").append(namespace).append('\'');
        sb.append(", username='").append(username).append('\'');
        sb.append('}');
        return sb.toString();
    }

    public JComponent getOverviewComponent() {
        // The panel is created on the first request, and later calls return the same instance, so
        // its listener is registered only once.
        if (overview == null) {
            overview = new Overview(this);
        }
        return overview;
    }

    @Override
    public void add(WizardStep step, Condition condition) {
        super.add(step, condition);
        // Unconditional steps are left out of conditionMap because their labels never need to be
        // re-enabled or greyed out.
        if (condition != TRUE_CONDITION) {
            conditionMap.put(step, condition);
        }
    }

    private static Color BACKGROUND_GREY = new Color(240, 240, 240);

    /**
     * Shows a numbered label for each step. It greys out conditional steps whose condition is
     * false and highlights the active step with a light grey background.
     */
    private class Overview extends JPanel {
        private WizardModel model;
        private HashMap<WizardStep, JLabel> labels = new HashMap<WizardStep, JLabel>();

        private void update(JLabel oldLabel, JLabel newLabel) {
            // Every conditional step is re-evaluated against the current model values before the
            // highlight moves, so a type change on an earlier step is reflected when the user
            // moves on.
            for (WizardStep step : model.conditionMap.keySet()) {
                Condition condition = model.conditionMap.get(step);
                JLabel label = labels.get(step);
                label.setEnabled(condition.evaluate(model));
            }
            if (oldLabel != null) {
                oldLabel.setBackground(Color.WHITE);
            }
            if (newLabel != null) {
                newLabel.setBackground(BACKGROUND_GREY);
            }
        }

        private Runnable getUpdateRunner(final JLabel oldLabel, final JLabel newLabel) {
            return new Runnable() {
                public void run() {
                    update(oldLabel, newLabel);
                }
            };
        }

        public Overview(WizardModel wizardModel) {
            model = wizardModel;
            model.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(final PropertyChangeEvent evt) {
                    if ("activeStep".equals(evt.getPropertyName())) {
                        final JLabel oldLabel;
                        // Only NamespaceWizardStep values are looked up. Any other old or new
                        // value becomes null, and update then skips that side of the highlight
                        // change.
                        if (evt.getOldValue() instanceof NamespaceWizardStep) {
                            oldLabel = labels.get(evt.getOldValue());
                        } else {
                            oldLabel = null;
                        }
                        final JLabel newLabel;
                        if (evt.getNewValue() instanceof NamespaceWizardStep) {
                            newLabel = labels.get(evt.getNewValue());
                        } else {
                            newLabel = null;
                        }
                        // Swing components are changed only on the event dispatch thread. Events
                        // from other threads wait for the update to run there.
                        if (SwingUtilities.isEventDispatchThread()) {
                            update(oldLabel, newLabel);
                        } else {
                            GUIHelper.invokeAndWait(getUpdateRunner(oldLabel, newLabel), "update profile overview");
                        }
                    }
                }
            });

            setBackground(Color.WHITE);
            setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
            setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
            final JLabel title = new JLabel("<html><b>Overview</b></html>");
            title.setBorder(BorderFactory.createEmptyBorder(0, 4, 4, 4));
            add(title);

            // Labels are numbered from 1 in the model's step order, conditional steps included.
            // For example, the summary step is labelled "5. ...".
            int i = 1;
            Iterator stepIterator = model.stepIterator();
            while (stepIterator.hasNext()) {
                WizardStep step = (WizardStep) stepIterator.next();

                final JLabel label = new JLabel(String.format("%d. %s", i++, step.getName()));
                label.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
                label.setBackground(Color.WHITE);
                // The labels must be opaque, or the background colours set in update would not be
                // drawn.
                label.setOpaque(true);

                add(label);
                labels.put(step, label);
            }
            add(Box.createGlue());
        }
    }

    public String getFinalErrorMessage() {
        return finalErrorMessage;
    }
}
