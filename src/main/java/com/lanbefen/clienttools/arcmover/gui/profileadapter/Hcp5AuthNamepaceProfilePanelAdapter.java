/*
 * Extends the authenticated-namespace adapter by appending ACL, Owner and Domain, in that order,
 * to the end of both the standard and version column lists after the parent constructor has filled
 * them.
 */
package com.lanbefen.clienttools.arcmover.gui.profileadapter;

import com.lanbefen.clienttools.arcutils.profile.Hcp3AuthNamespaceProfile;

public class Hcp5AuthNamepaceProfilePanelAdapter extends Hcp3AuthNamepaceProfilePanelAdapter {

    public Hcp5AuthNamepaceProfilePanelAdapter(Hcp3AuthNamespaceProfile profile) {
        super(profile);
        standardFileListCols.add("ACL");
        versionFileListCols.add("ACL");
        standardFileListCols.add("Owner");
        versionFileListCols.add("Owner");
        standardFileListCols.add("Domain");
        versionFileListCols.add("Domain");
    }
}
