/*
 * Adapts a local file-system profile to the browser panel. Listings go through ArcMoverFactory,
 * the home directory is the user's home, and open returns the file's own path because it is
 * already local. Open, rename and properties are enabled only for a single non-null selection, and
 * delete for any non-null one. Refresh and mkdir are enabled only when no file is passed.
 * Set-metadata and versioning are always off.
 */
package com.lanbefen.clienttools.arcmover.gui.profileadapter;

import com.lanbefen.clienttools.arcmover.gui.HCPDataMigrator;
import com.lanbefen.clienttools.arcmover.gui.properties.FilePropertiesDialog;
import com.lanbefen.clienttools.arcutils.api.ArcMoverFactory;
import com.lanbefen.clienttools.arcutils.model.ArcMoverDirectory;
import com.lanbefen.clienttools.arcutils.model.ArcMoverFile;
import com.lanbefen.clienttools.arcutils.profile.FileSystemProfile;
import com.lanbefen.clienttools.arcutils.utils.database.DatabaseException;
import com.lanbefen.clienttools.arcutils.utils.net.SSLCertChain;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FileSystemProfilePanelAdapter implements ProfilePanelAdapter {

    public static final String NEWLINE = System.getProperty("line.separator");

    private FileSystemProfile profile;

    /**
     * The column headers are filled once in the constructor as Name, Size and Modified Time. The
     * same list object is returned to every caller.
     */
    private List<String> fileListCols = new ArrayList<String>();


    public FileSystemProfilePanelAdapter(FileSystemProfile profile) {
        this.profile = profile;
        fileListCols.add("Name");
        fileListCols.add("Size");
        fileListCols.add("Modified Time");
    }

    public ArcMoverDirectory getHomeDirectory() throws Exception {
        // The listing starts at the JVM's user.home directory.
        return getDirectory(System.getProperty("user.home"));
    }

    public ArcMoverDirectory getDirectory(String path) throws Exception {
        return ArcMoverFactory.getInstance().getDirectoryListing(profile, path, false);
    }

    /**
     * The dialog is filled from the file object alone, titled with the file name and placed
     * relative to the main window.
     */
    public void displayObjectProperties(ArcMoverFile file) {
        FilePropertiesDialog d = new FilePropertiesDialog();
        d.populate(file);
        d.setTitle(file.getFileName() + " Properties");
        d.setLocationRelativeTo(HCPDataMigrator.getInstance());
        d.setVisible(true);
    }

    public boolean supportsOpenAction(ArcMoverFile file, boolean single) {
        return single && file != null && !file.isDirectory();
    }

    public boolean supportsDeleteAction(ArcMoverFile file, boolean single) {
        return file != null;
    }

    public boolean supportsSetMetadataAction(ArcMoverFile file, boolean single) {
        return false;
    }

    public boolean supportsRenameAction(ArcMoverFile file, boolean single) {
        return single && file != null;
    }

    public boolean supportsRefreshAction(ArcMoverFile file, boolean single) {
        // A null file, which the other checks treat as no selection, is the only case that enables
        // refresh and mkdir.
        return file == null;
    }

    public boolean supportsMkdirAction(ArcMoverFile file, boolean single) {
        return file == null;
    }

    public boolean supportsPropertiesAction(ArcMoverFile file, boolean single) {
        return single && file != null;
    }

    public boolean supportsVersioning() throws Exception {
        return false;
    }

    public ArcMoverDirectory getVersions(String path) throws Exception {
        return null;
    }

    /**
     * No copy is made; the local path is handed back unchanged.
     */
    public String getFileForOpen(ArcMoverFile selectedFile) throws IOException, DatabaseException {
        return selectedFile.getPath();
    }

    /**
     * Local storage has no certificate chain, so this is always null.
     */
    public SSLCertChain getSSLCertChain() {
        return null;
    }

    public List<String> getFileListColumns() {
        return fileListCols;
    }
}
