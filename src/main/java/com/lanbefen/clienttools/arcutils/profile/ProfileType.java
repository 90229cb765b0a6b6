/*
 * Lists the profile kinds, each with a display label and an API version number, and answers which
 * kinds are authenticated namespaces and which allow anonymous access.
 */
package com.lanbefen.clienttools.arcutils.profile;

/** Identifies the type of Profile. */
public enum ProfileType {
	FILESYSTEM("Local File System", 100),
	HCAP2("HCAP 2.x Archive", 200),
	HCP_DEFAULT("HCP Default Namespace", 250),
	HCP("HCP 3.0 Namespace", 300),
	HCP50("HCP 5.0 Namespace", 500),
	HCP60("HCP 6.0 Namespace", 600);
	
	private String displayString;
	private int apiVersion;
	
	private ProfileType(String displayString, int apiVersion) {
		this.displayString = displayString;
		this.apiVersion = apiVersion;
	}
	
	public String getDisplayString() {
		return displayString;
	}

	public int getApiVersion() {
		return apiVersion;
	}
	
	public boolean isAuthNamespace() {
		return this.equals(HCP) || this.equals(HCP50) || this.equals(HCP60);
	}

	public boolean supportsAnonymousAccess() {
		return this.equals(HCP50) || this.equals(HCP60);
	}
	
	/**
	 * True when tgt has the lower API version, e.g. HCP60.isLesserApiVersion(HCP) compares 300 <
	 * 600 and gives true.
	 */
	public boolean isLesserApiVersion(ProfileType tgt) {
		return tgt.getApiVersion() < getApiVersion();
	}
}
