/*
 * Adapter for default-namespace profiles that behaves exactly like its parent. It only keeps its
 * own column list with the same six names in the same order and returns that list from
 * getFileListColumns.
 */
package com.lanbefen.clienttools.arcmover.gui.profileadapter;

import com.lanbefen.clienttools.arcutils.profile.Hcp3DefaultNamespaceProfile;

import java.util.ArrayList;
import java.util.List;

public class Hcp3DefaultNamespaceProfilePanelAdapter extends HcapProfilePanelAdapter {

    public static final String NEWLINE = System.getProperty("line.separator");

    private List<String> fileListCols = new ArrayList<String>();

    public Hcp3DefaultNamespaceProfilePanelAdapter(Hcp3DefaultNamespaceProfile profile) {
        super(profile);

        fileListCols.add("Name");
        fileListCols.add("Size");
        fileListCols.add("Ingested");
        fileListCols.add("Mode");
        fileListCols.add("UID");
        fileListCols.add("GID");
    }

    public List<String> getFileListColumns() {
        return fileListCols;
    }


}
