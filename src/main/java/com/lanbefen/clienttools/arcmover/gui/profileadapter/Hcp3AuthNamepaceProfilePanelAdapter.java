/*
 * Extends the remote adapter for authenticated namespaces. It adds version listings, enables
 * set-metadata for every selection, and returns its own column list with CM, Shred, Index, Hold
 * and Retention instead of Mode, UID and GID. It holds two column lists, one for normal listings
 * and one for version listings. Both are protected so the Hcp5 subclass can append to them after
 * this constructor fills them.
 */
package com.lanbefen.clienttools.arcmover.gui.profileadapter;

import com.lanbefen.clienttools.arcutils.api.ArcMoverFactory;
import com.lanbefen.clienttools.arcutils.api.JobException;
import com.lanbefen.clienttools.arcutils.model.ArcMoverDirectory;
import com.lanbefen.clienttools.arcutils.model.ArcMoverFile;
import com.lanbefen.clienttools.arcutils.profile.Hcp3AuthNamespaceProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Hcp3AuthNamepaceProfilePanelAdapter extends HcapProfilePanelAdapter {

    private static final Logger LOG = Logger.getLogger(Hcp3AuthNamepaceProfilePanelAdapter.class.getName());

    /**
     * super(profile) fills the inherited six-column list first, but this class returns its own
     * lists instead.
     */
    protected List<String> standardFileListCols = new ArrayList<String>();
    protected List<String> versionFileListCols = new ArrayList<String>();


    public Hcp3AuthNamepaceProfilePanelAdapter(Hcp3AuthNamespaceProfile profile) {
        super(profile);
        standardFileListCols.add("Name");
        standardFileListCols.add("Size");
        standardFileListCols.add("Ingested");
        standardFileListCols.add("CM");
        standardFileListCols.add("Shred");
        standardFileListCols.add("Index");
        standardFileListCols.add("Hold");
        standardFileListCols.add("Retention");

        versionFileListCols.add("Version");
        versionFileListCols.add("Ingested");
        versionFileListCols.add("Size");
        versionFileListCols.add("CM");
        versionFileListCols.add("Shred");
        versionFileListCols.add("Index");
        versionFileListCols.add("Hold");
        versionFileListCols.add("Retention");
    }

    public ArcMoverDirectory getVersions(String path) throws Exception {
        // The cast holds because the constructor accepts only Hcp3AuthNamespaceProfile.
        Hcp3AuthNamespaceProfile hcp3Profile = (Hcp3AuthNamespaceProfile) profile;
        try {
            ArcMoverDirectory dir = ArcMoverFactory.getInstance().getVersionListing(hcp3Profile, path);
            // Both the directory and its metadata are flagged as a version list before the
            // directory is returned.
            dir.setVersionList(true);
            dir.getMetadata().setIsVersionList(true);
            return dir;
        } catch (JobException e) {
            LOG.log(Level.SEVERE, e.getMessage(), e);
        }
        return null;
    }

    @Override
    public List<String> getFileListColumns() {
        return standardFileListCols;
    }

    /**
     * This is not part of ProfilePanelAdapter, so callers need this concrete type to reach it.
     */
    public List<String> getVersionListColumns() {
        return versionFileListCols;
    }

    /**
     * This returns true for any file and selection count, including a null file.
     */
    public boolean supportsSetMetadataAction(ArcMoverFile file, boolean single) {
        return true;
    }

}
