/*
 * Keeps one in-memory set of connection profiles keyed by numeric ID and mirrors them to user
 * configuration properties named profile.<id>.<key>. initialize must run before any other call,
 * because every static method reaches the map through getInstance, which returns null until then.
 * Construction reads IDs 1 to profile.highestId from configuration. createProfile picks a free ID,
 * saveProfile puts a profile into the map and rewrites every profile's properties, and
 * deleteProfile removes one profile's properties, map entry and history. Static methods lock on
 * the class, while createProfile, loadProfiles and loadProfile lock on the instance, so these are
 * two distinct locks.
 */
package com.lanbefen.clienttools.arcutils.profile;

import com.lanbefen.clienttools.arcmover.gui.HistoryManager;
import com.lanbefen.clienttools.arcutils.config.ConfigurationException;
import com.lanbefen.clienttools.arcutils.config.ConfigurationHelper;
import com.lanbefen.clienttools.arcutils.utils.EncryptionUtils;
import com.lanbefen.clienttools.arcutils.utils.database.DatabaseException;
import com.lanbefen.clienttools.arcutils.utils.database.ManagedJobsSchema;
import com.lanbefen.clienttools.arcutils.utils.net.NetUtils;
import com.lanbefen.clienttools.arcutils.utils.net.SSLCertificateCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provides management of the profiles.
 */
@SuppressWarnings("PMD.AvoidAccessibilityAlteration")
public class ProfileManager {
	
	/** Reference to this package's Logger. */
	public static Logger LOG = Logger.getLogger(ProfileManager.class.getPackage().getName());
	
	public static final String EMPTYSTR = "";
	/**
	 * Reserved ID that loadProfile maps straight to the shared local file system profile without
	 * reading configuration.
	 */
	public static final int LOCAL_FILESYSTEM_PROFILE_ID = -1;

	/**
	 * Set only by initialize; each call replaces the previous manager and reloads everything from
	 * configuration.
	 */
	private static ProfileManager instance = null;
	
	/**
	 * Passed to setSSLExceptionCallback of every profile loaded or created here, so certificate
	 * problems go to one handler.
	 */
	private SSLCertificateCallback sslCallback;
	/**
	 * Loaded profiles enter in ascending ID order and later saves of new IDs are appended;
	 * re-saving an existing ID keeps its place.
	 */
	private Map<Integer, AbstractProfileBase> profiles;
	/**
	 * Upper bound for the ID search in createProfile; it starts from profile.highestId and only
	 * grows here, while saveProfiles writes the actual highest map key instead.
	 */
	private int maxProfileID;

	private ProfileManager(SSLCertificateCallback callback) {
		maxProfileID = 0;
		profiles = new LinkedHashMap<Integer, AbstractProfileBase>();
		sslCallback = callback;
		// Loading runs last, so the map and callback it fills and uses are already set.
		loadProfiles();
	}

	public static synchronized void initialize(SSLCertificateCallback callback) {
		instance = new ProfileManager(callback);
	}
	
	public static synchronized ProfileManager getInstance() {
		return instance;
	}
	
	/**
	 * Determines if a profile with the specified <code>profileID</code> exists.
	 * 
	 * @param profileID The profile ID
	 * @return <code>true</code> if such a profile exists, <code>false</code>
	 * 		otherwise.
	 */
	private static synchronized boolean exists(int profileID) {
		// Only profiles in the map count, so one returned by createProfile but not yet saved does
		// not.
		return getInstance().getProfileMap().get(profileID) != null;
	}
	
	/**
	 * Returns a new, unsaved profile of the given type with the lowest free ID; it is not put into
	 * the map, so its ID still counts as free to later calls until saveProfile is called.
	 */
	public synchronized AbstractProfileBase createProfile(ProfileType profileType) {
		
		if (profileType == null) {
			throw new IllegalArgumentException("Creating profiles of type NULL is not valid.");
		}
		
		if (ProfileType.FILESYSTEM == profileType) {
			throw new IllegalArgumentException("Creating FILESYSTEM type profiles is not supported.");
		}
		
		AbstractProfileBase newProfile = null;
		
		try {
			// Scans IDs 1 to maxProfileID+1, stopping at the first free one, and re-reads the
			// bound on each pass. Example: with IDs 1, 2 and 4 stored and the maximum at 4, ID 3
			// is taken and the maximum stays 4; with IDs 1 and 2 and the maximum at 2, ID 3 is
			// taken and the maximum becomes 3.
			for (int newProfileID=1; newProfile == null && newProfileID <= getInstance().getMaxProfileID()+1; newProfileID++) {
				if (!exists(newProfileID)) {
					// Raises the maximum only when the free ID lies beyond it.
					getInstance().setMaxProfileID(Math.max(getInstance().getMaxProfileID(), newProfileID));
					switch (profileType) {
						case HCAP2:
							newProfile = new Hcap2Profile(newProfileID);
							break;
						case HCP_DEFAULT:
							newProfile = new Hcp3DefaultNamespaceProfile(newProfileID);
							break;
						case HCP:
							newProfile = new Hcp3AuthNamespaceProfile(newProfileID);
							break;
						case HCP50:
							newProfile = new Hcp5AuthNamespaceProfile(newProfileID);
							break;
						case HCP60:
							newProfile = new Hcp6AuthNamespaceProfile(newProfileID);
							break;
						default:
							// no... profile remains null
					}
				}
			}
		} catch (RuntimeException e) {
			LOG.log(Level.WARNING,"Unexpected Exception",e);
			throw e;
		}
		
		if (newProfile != null) {
			// New profiles get the same certificate callback as loaded ones.
			newProfile.setSSLExceptionCallback(sslCallback);
			LOG.log(Level.FINE,"Created Profile: "+newProfile.toDetailString());
			return newProfile;
		} else {
			throw new RuntimeException("Couldn't get next profile_id required to create Namespace Profile.  Max ID="+getInstance().getMaxProfileID());
		}
	}

	private int getMaxProfileID() {
		return maxProfileID;
	}
	
	private void setMaxProfileID(int maxProfileID) {
		this.maxProfileID = maxProfileID;
	}
	
	private Map<Integer, AbstractProfileBase> getProfileMap() {
		return profiles;
	}
	
	public static synchronized List<AbstractProfileBase> getProfiles() {
		// Returns a sorted copy, so reordering or changing the list leaves the map untouched.
		ArrayList<AbstractProfileBase> profiles = new ArrayList<AbstractProfileBase>(getInstance().getProfileMap().values());
		Collections.sort(profiles,PROFILE_NAME_COMPARATOR);
		return profiles;
	}
	
	/**
	 * Attempts to find the profile with the given <code>name</code> and returns it.
	 * 
	 * @param profileName the name of the profile (case-insensitive)
	 * @return the profile if it exists, <code>null</code> otherwise.
	 */
	public static synchronized AbstractProfileBase getProfileByName(String profileName) {
		try {
			// Null, empty or blank names match nothing.
			if (profileName == null || profileName.trim().length() < 1) {
				return null;
			}
			profileName = profileName.trim();
			// The local file system profile is checked first, so a stored profile with the same
			// name is never returned here.
			if (profileName.equalsIgnoreCase(FileSystemProfile.LOCAL_FILESYSTEM_PROFILE.getName())) {
				return FileSystemProfile.LOCAL_FILESYSTEM_PROFILE;
			} else {
				// If two stored names differ only in case, the first in map order wins.
				for (AbstractProfileBase profile : getInstance().getProfileMap().values()) {
					if (profileName.equalsIgnoreCase(profile.getName())) {
						return profile;
					}
				}
			}
			return null;
		} catch (RuntimeException e) {
			LOG.log(Level.WARNING,"Unexpected Exception",e);
			throw e;
		}
	}
	
	public static synchronized boolean doesProfileNameExist(String profileName) {
		return (getProfileByName(profileName) != null);
	}
	
	/**
	 * IDs whose configuration has no valid type make loadProfile return null and are skipped,
	 * leaving gaps that createProfile can reuse. Without profile.highestId, only ID 1 is tried.
	 */
	protected synchronized void loadProfiles() {
		try {
			setMaxProfileID(ConfigurationHelper.getIntegerProperty("profile.highestId", 1));
			for (int id=1; id <= maxProfileID; id++) {
				AbstractProfileBase profile = loadProfile(id);
				if (profile != null) {
					profile.setSSLExceptionCallback(sslCallback);
					profiles.put(profile.getId(), profile);
					LOG.log(Level.FINE,"Loaded Profile: "+profile.toDetailString());
				}
			}
		} catch (RuntimeException e) {
			LOG.log(Level.WARNING,"Unexpected Exception",e);
			throw e;
		}
	}

	/**
	 * Builds one profile from its profile.<id>.* properties, or returns null when the stored type
	 * is absent or not an enum constant name; any runtime exception is logged and rethrown.
	 */
	protected synchronized AbstractProfileBase loadProfile(int id) {
		try {
			if (LOCAL_FILESYSTEM_PROFILE_ID == id) {
				return FileSystemProfile.LOCAL_FILESYSTEM_PROFILE;
			}
			
			AbstractProfileBase profile = null;
			
			ProfileType profileType = null;
			try {
				// An absent type reads as the empty string, which valueOf rejects, so the ID is
				// treated as unused.
				final String profileTypeString = ConfigurationHelper.getStringProperty("profile."+id+".type", EMPTYSTR);
				profileType = ProfileType.valueOf(profileTypeString);
			} catch (IllegalArgumentException iae) {
				// Benign
			}
			if (profileType == null) {
				return null;
			}
			
			String profileName = ConfigurationHelper.getStringProperty("profile."+id+".name", EMPTYSTR);
			String hostname = ConfigurationHelper.getStringProperty("profile."+id+".hostname", EMPTYSTR);
			// Defaults: path "/", custom metadata validation on, SSL and DNS connection off, and
			// port -1 so the profile keeps its own port.
			String path = ConfigurationHelper.getStringProperty("profile."+id+".path", "/");
			boolean isValidateCustomMetadata = ConfigurationHelper.getBooleanProperty("profile."+id+".isValidateCustomMetadata", Boolean.TRUE);
			boolean isSSLRequired = ConfigurationHelper.getBooleanProperty("profile."+id+".isSSLRequired", Boolean.FALSE);
			boolean isConnectByDNS = ConfigurationHelper.getBooleanProperty("profile."+id+".isConnectByDns", Boolean.FALSE);
			String ipAddressCsv = ConfigurationHelper.getStringProperty("profile."+id+".ipAddressList", EMPTYSTR);
			int port = ConfigurationHelper.getIntegerProperty("profile."+id+".port", -1);
			
			switch (profileType) {
				case HCAP2:
					profile = new Hcap2Profile(id, profileName, hostname, isValidateCustomMetadata, isSSLRequired, isConnectByDNS, NetUtils.parseIpCsv(ipAddressCsv));
					break;
				case HCP_DEFAULT:
					profile = new Hcp3DefaultNamespaceProfile(id, profileName, hostname, isValidateCustomMetadata, isSSLRequired, isConnectByDNS, NetUtils.parseIpCsv(ipAddressCsv));
					break;
				case HCP:
				case HCP50:
				case HCP60:
					// Tenant, namespace and credentials are read for all three authenticated
					// types, even when anonymous access later drops the credentials.
					String tenant = ConfigurationHelper.getStringProperty("profile."+id+".tenant", EMPTYSTR);
					String namespace = ConfigurationHelper.getStringProperty("profile."+id+".namespace", EMPTYSTR);
					String username = ConfigurationHelper.getStringProperty("profile."+id+".username", EMPTYSTR);
					String password = ConfigurationHelper.getStringProperty("profile."+id+".password", EMPTYSTR);
					
					EncryptionUtils eUtils = new EncryptionUtils();
					// The stored password stays encrypted in configuration; profiles receive the
					// decrypted value.
					String decryptedPassword = eUtils.DecryptValue(password);
		
					if (profileType.equals(ProfileType.HCP)) {
						profile = new Hcp3AuthNamespaceProfile(id, profileName, hostname, isValidateCustomMetadata, isSSLRequired, isConnectByDNS, NetUtils.parseIpCsv(ipAddressCsv), tenant, namespace, username, decryptedPassword);
					} else { // HCP50, HCP60
						// Anonymous HCP50 and HCP60 profiles use the constructor without username
						// and password.
						boolean isAnonymousAccess = ConfigurationHelper.getBooleanProperty("profile."+id+".isAnonymousAccess", Boolean.FALSE);
						if (profileType.equals(ProfileType.HCP50)) {
							if (isAnonymousAccess) {
								profile = new Hcp5AuthNamespaceProfile(id, profileName, hostname, isValidateCustomMetadata, isSSLRequired, isConnectByDNS, NetUtils.parseIpCsv(ipAddressCsv), tenant, namespace);
							} else {
								profile = new Hcp5AuthNamespaceProfile(id, profileName, hostname, isValidateCustomMetadata, isSSLRequired, isConnectByDNS, NetUtils.parseIpCsv(ipAddressCsv), tenant, namespace, username, decryptedPassword);
							}
						} else { // HCP60
							if (isAnonymousAccess) {
								profile = new Hcp6AuthNamespaceProfile(id, profileName, hostname, isValidateCustomMetadata, isSSLRequired, isConnectByDNS, NetUtils.parseIpCsv(ipAddressCsv), tenant, namespace);
							} else {
								profile = new Hcp6AuthNamespaceProfile(id, profileName, hostname, isValidateCustomMetadata, isSSLRequired, isConnectByDNS, NetUtils.parseIpCsv(ipAddressCsv), tenant, namespace, username, decryptedPassword);
							} 
						} 
					} 
					break;
			}
			
			profile.setDisplayPath(path);
			// The port is applied only when positive and only to HCAP profiles: a stored 443 is
			// set, while the -1 default leaves the profile unchanged.
			if (profile instanceof HCAPProfile) {
				if (port > 0) {
					((HCAPProfile)profile).setPort(port);
				}
			}
			return profile;
		} catch (RuntimeException e) {
			LOG.log(Level.WARNING,"Unexpected Exception",e);
			throw e;
		}
	}

	/**
	 * Finds the highest profile ID the system currently has stored.
	 * 
	 * @return the highest profile ID, or zero if there are no profiles
	 */
	private int calculateMaxProfileId() {
		// Derived from the map keys rather than maxProfileID, so deleting the top ID lowers the
		// value saved next.
		int maxId = 0;
		for (int id : getInstance().getProfileMap().keySet()) {
			maxId = Math.max(maxId, id);
		}
		return maxId;
	}
	
	/**
	 * Adds or replaces the entry for the profile's ID, then rewrites the properties of all
	 * profiles; a profile from createProfile joins the map only here.
	 */
	public static synchronized void saveProfile(AbstractProfileBase profile) throws ConfigurationException {
		try {
			LOG.log(Level.FINE,"Saving Profile: "+profile.toDetailString());
			getInstance().getProfileMap().put(profile.getId(), profile);
			saveProfiles();
			LOG.log(Level.FINEST,"Finished Saving Profile: "+profile.toDetailString());
		} catch (RuntimeException e) {
			LOG.log(Level.WARNING,"Unexpected Exception",e);
			throw e;
		}
	}
	
	public static synchronized void saveProfiles() throws ConfigurationException {
		LOG.log(Level.INFO,"Saving Profiles...");
		
		try {
			Map<String, String> mapping = new LinkedHashMap<String, String>();
			// highestId is written first and is the largest key in the map, or 0 when it is empty,
			// so the next load covers exactly the stored IDs.
			mapping.put("profile.highestId", ""+getInstance().calculateMaxProfileId());
		
			for (Map.Entry<Integer, AbstractProfileBase> profileEntry : getInstance().getProfileMap().entrySet()) {
				AbstractProfileBase profile = profileEntry.getValue();
				Map<String, Object> props = profile.toPropertyMap();
				for (Map.Entry<String, Object> propEntry : props.entrySet()) {
					// Each value is stored in its string form, so a null value becomes the text
					// "null".
					mapping.put("profile."+profile.getId()+"."+propEntry.getKey(), ""+propEntry.getValue());
				}
			}
		
			// Properties of profiles no longer in the map are not part of this mapping;
			// deleteProfile removes those itself.
			ConfigurationHelper.setUserProperties(mapping);
		} catch (RuntimeException e) {
			LOG.log(Level.WARNING,"Unexpected Exception",e);
			throw e;
		}
	}	
	
	/**
	 * With failIfInUse, any job that refers to the profile by name aborts the delete with the job
	 * names before anything changes. Keys to remove are derived from the profile's current
	 * property map. profile.highestId is not rewritten here; the next saveProfiles recomputes it.
	 */
	public static synchronized void deleteProfile(AbstractProfileBase profile, boolean failIfInUse) throws DatabaseException, ConfigurationException, ProfileInUseException {
		if (failIfInUse) {
			//Abort by propagating error if any jobs use this profile.
			Set<String> jobsUsingProfile = ManagedJobsSchema.getInstance().getJobsUsingProfile(profile.getName());
			if (jobsUsingProfile != null && !jobsUsingProfile.isEmpty()) {
				throw new ProfileInUseException(jobsUsingProfile);
			}
		}
		
		LOG.log(Level.FINE,"Deleting Profile: "+profile.toDetailString());
		
		Set<String> propsToDelete = new HashSet<String>();
		Map<String, Object> props = profile.toPropertyMap();
		for (Map.Entry<String, Object> propEntry : props.entrySet()) {
			propsToDelete.add("profile."+profile.getId()+"."+propEntry.getKey());
		}
		ConfigurationHelper.removeUserProperties(propsToDelete);
		
		// The map entry is removed only after the configuration update, so if removing properties
		// throws, the profile stays listed.
		getInstance().getProfileMap().remove(profile.getId());
		HistoryManager.removeHistory(profile);
		LOG.log(Level.FINEST,"Finished Deleting Profile: "+profile.toDetailString());
	}
	
	/**
	 * Orders profiles by name, ignoring case; equals is identity, as in Object.
	 */
	public static final Comparator<AbstractProfileBase> PROFILE_NAME_COMPARATOR = new  Comparator<AbstractProfileBase>() {
		public int compare(AbstractProfileBase p1, AbstractProfileBase p2) {
			return String.CASE_INSENSITIVE_ORDER.compare(p1.getName(), p2.getName());
		}
		public boolean equals(Object obj) {
		    return obj == this;
		}
	};

}
