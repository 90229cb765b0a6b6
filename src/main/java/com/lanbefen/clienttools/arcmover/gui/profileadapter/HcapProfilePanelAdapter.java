/*
 * Adapts a namespace profile on remote storage to the browser panel, with listings rooted at "/"
 * and fetched through ArcMoverFactory. Before the properties dialog opens for HCAP2 and
 * HCP_DEFAULT profile types, metadata is fetched into the file; if that fails, an error is logged
 * and shown and the dialog is skipped. Opening a file copies it into a local temp file through a
 * one-entry CopyJob and returns the temp path. The main window shows a wait cursor during the copy
 * and is restored in finally. Rename and set-metadata are off here; subclasses change columns,
 * versions and set-metadata.
 */
package com.lanbefen.clienttools.arcmover.gui.profileadapter;

import com.lanbefen.clienttools.arcmover.gui.HCPDataMigrator;
import com.lanbefen.clienttools.arcmover.gui.properties.ObjectPropertiesDialog;
import com.lanbefen.clienttools.arcutils.api.ArcMoverFactory;
import com.lanbefen.clienttools.arcutils.api.JobException;
import com.lanbefen.clienttools.arcutils.api.jobs.CopyJob;
import com.lanbefen.clienttools.arcutils.impl.adapter.StorageAdapter;
import com.lanbefen.clienttools.arcutils.impl.adapter.StorageAdapterException;
import com.lanbefen.clienttools.arcutils.impl.adapter.StorageAdapterMgr;
import com.lanbefen.clienttools.arcutils.impl.jobs.CopySingleFileAction;
import com.lanbefen.clienttools.arcutils.impl.jobs.FileStats;
import com.lanbefen.clienttools.arcutils.model.ArcCopyFile;
import com.lanbefen.clienttools.arcutils.model.ArcMoverDirectory;
import com.lanbefen.clienttools.arcutils.model.ArcMoverFile;
import com.lanbefen.clienttools.arcutils.profile.FileSystemProfile;
import com.lanbefen.clienttools.arcutils.profile.HCAPProfile;
import com.lanbefen.clienttools.arcutils.profile.ProfileType;
import com.lanbefen.clienttools.arcutils.utils.database.DatabaseException;
import com.lanbefen.clienttools.arcutils.utils.net.SSLCertChain;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLException;
import javax.swing.JOptionPane;

public class HcapProfilePanelAdapter implements ProfilePanelAdapter {

    public static final String NEWLINE = System.getProperty("line.separator");

    private static final Logger LOG = Logger.getLogger(HcapProfilePanelAdapter.class.getName());

    /**
     * This is protected so that subclasses can cast it to their narrower profile type.
     */
    protected HCAPProfile profile;

    /**
     * There are six headers in the order Name, Size, Ingested, Mode, UID, GID.
     */
    private List<String> fileListCols = new ArrayList<String>();


    public HcapProfilePanelAdapter(HCAPProfile profile) {
        this.profile = profile;
        fileListCols.add("Name");
        fileListCols.add("Size");
        fileListCols.add("Ingested");
        fileListCols.add("Mode");
        fileListCols.add("UID");
        fileListCols.add("GID");
    }

    public ArcMoverDirectory getHomeDirectory() throws Exception {
        return getDirectory("/");
    }

    public ArcMoverDirectory getDirectory(String path) throws Exception {
        return ArcMoverFactory.getInstance().getDirectoryListing(profile, path, false);
    }

    public void displayObjectProperties(ArcMoverFile file) {
        // Only HCAP2 and HCP_DEFAULT get the metadata fetch. The switch has no default, so every
        // other type goes straight to the dialog.
        ProfileType profileType = profile.getType();

        // First handle anything specific
        switch (profileType) {
            case HCAP2:
            case HCP_DEFAULT:
                // Get metadata for HCAP2 and HCP Default Namespace profiles
                String path = file.getPath();

                try {
                    // Symlinks skip the metadata fetch but still reach the dialog.
                    if (!file.isSymlink()) {

                        file.setMetadata(ArcMoverFactory.getInstance().getMetadata(profile, path,
                                file.getFileType()));
                    }
                } catch (JobException e) {

                    // The decoded path is used only in the messages built below.
                    path = profile.decode(path);

                    Throwable rootCause;

                    // drill down to the cause or the root cause.
                    for (rootCause = e; rootCause.getCause() != null; rootCause = rootCause.getCause());

                    String uiErrorMsg;
                    String logErrorMsg;

                    // The root cause is checked for StorageAdapterException and
                    // UnknownHostException. The FileNotFoundException test looks only at the
                    // immediate cause. The first match picks the message pair, and anything else
                    // gets the generic text.
                    if (rootCause instanceof StorageAdapterException) {
                        uiErrorMsg = rootCause.getMessage();
                        logErrorMsg = rootCause.getMessage();

                    } else if (e.getCause() instanceof FileNotFoundException) {
                        uiErrorMsg = path + NEWLINE + "Could not get Metadata: Directory does not exist.";
                        logErrorMsg = path + ": Could not get Metadata: Directory does not exist.";

                    } else if (rootCause instanceof UnknownHostException) {
                        uiErrorMsg = path + NEWLINE + "Could not get Metadata: Host " + rootCause.getMessage()
                                + " is not accessable";
                        logErrorMsg = path + ": Could not get Metadata:  Host " + rootCause.getMessage()
                                + " is not accessable";

                    } else {
                        uiErrorMsg = path + NEWLINE + "Could not get Metadata";
                        logErrorMsg = path + "Could not get Metadata";
                    }

                    // This runs after the chain, so an immediate SSLException cause replaces
                    // whichever messages were chosen above.
                    if (e.getCause() instanceof SSLException) {
                        uiErrorMsg = path + NEWLINE + " Could not get Metadata: SSL certificate is not trusted.";
                        logErrorMsg = path + ": Could not get Metadata: SSL certificate is not trusted.";
                    }

                    LOG.log(Level.WARNING, logErrorMsg, e);
                    JOptionPane.showMessageDialog(HCPDataMigrator.getInstance(), uiErrorMsg, "Error Getting Properties",
                            JOptionPane.ERROR_MESSAGE);
                    // We failed so return
                    return;
                }

                // On a successful fetch, or for a symlink, control falls through to the dialog.
                break;
        }

        // If we made it this far just display the object properties dialog
        try {
            // Any exception from building or showing the dialog is logged and reported in a
            // dialog, not rethrown.
            ObjectPropertiesDialog d = new ObjectPropertiesDialog(profile, file, ArcMoverFactory.getInstance());
            d.setLocationRelativeTo(HCPDataMigrator.getInstance());
            d.setVisible(true);
        } catch (Exception e) {
            String errMsg = "Unexpected Exception Populating Object Properties Dialog for: "
                    + file.getDisplayFileName();
            LOG.log(Level.WARNING, errMsg, e);
            JOptionPane.showMessageDialog(HCPDataMigrator.getInstance(), errMsg, "Error Getting Properties",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    public boolean supportsOpenAction(ArcMoverFile file, boolean single) {
        // Files marked deleted cannot be opened, unlike in the file-system adapter.
        return single && file != null && !file.isDirectory() && !file.isDeleted();
    }

    public boolean supportsDeleteAction(ArcMoverFile file, boolean single) {
        // Version entries are excluded from delete.
        return file != null && !file.isVersion();
    }

    public boolean supportsSetMetadataAction(ArcMoverFile file, boolean single) {
        return false;
    }

    public boolean supportsRenameAction(ArcMoverFile file, boolean single) {
        return false;
    }

    public boolean supportsRefreshAction(ArcMoverFile file, boolean single) {
        return file == null;
    }

    public boolean supportsMkdirAction(ArcMoverFile file, boolean single) {
        return file == null;
    }

    public boolean supportsPropertiesAction(ArcMoverFile file, boolean single) {
        // A single file or symlink always qualifies. Any other entry type, such as a directory,
        // qualifies only when the profile type is not an authenticated namespace.
        return single && file != null && (file.isFile() || file.isSymlink() || !profile.getType().isAuthNamespace());
    }

    /**
     * There is no version listing here, so this is null. Hcp3AuthNamepaceProfilePanelAdapter
     * overrides it.
     */
    public ArcMoverDirectory getVersions(String path) throws Exception {
        return null;
    }

    public String getFileForOpen(ArcMoverFile selectedFile) throws IOException {
        // For non FS Profiles, copy from destination to a temp location.
        List<ArcCopyFile> copyFileList = new ArrayList<ArcCopyFile>();
        // This starting value is replaced by the temp file path before any normal return. The
        // caught exceptions all throw instead, so a successful call returns the temp file path.
        String targetPath = System.getProperty("java.io.tmpdir");

        HCPDataMigrator.getInstance().setCursor(HCPDataMigrator.waitCursor);
        try {
            String filePath = selectedFile.getPath();
            String suffix = "";
            // The suffix is taken from the last dot only if that dot falls after the last slash
            // and not at index 0. For example, "/docs/report.pdf" gives ".pdf", while
            // "/my.dir/file" gives "" because its dot lies before the final slash.
            int start = filePath.lastIndexOf('.');
            int end = filePath.length();
            if ((start > 0) && (start < end) && (start > filePath.lastIndexOf('/'))) {
                suffix = filePath.substring(start, end);
            }
            // The temp file keeps the source's extension and is removed when the JVM exits.
            File tmpFile = File.createTempFile("hcp", suffix);
            tmpFile.deleteOnExit();
            targetPath = tmpFile.getPath();
            // The single copy entry targets the local file-system profile at the temp path. The
            // job and action wrap just this one entry.
            ArcCopyFile copyFile = new ArcCopyFile(selectedFile, FileSystemProfile.LOCAL_FILESYSTEM_PROFILE,
                    targetPath);
            copyFileList.add(copyFile);
            CopyJob job = new CopyJob(profile, FileSystemProfile.LOCAL_FILESYSTEM_PROFILE, copyFileList);
            CopySingleFileAction copyFileAction = new CopySingleFileAction(job);
            StorageAdapter sourceAdapter = StorageAdapterMgr.getStorageAdapter(profile, null);
            // The size comes from a separate call on the source storage adapter before processFile
            // runs.
            long size = sourceAdapter.getFileSize(selectedFile);
            copyFile.getSourceFile().setSize(size); // stash the file size
            // so progress can work.
            FileStats stats = new FileStats(copyFile);
            copyFileAction.processFile(stats);

        } catch (IOException e) {
            String errorMsg = "IOException creating temporary file for display.";
            LOG.log(Level.WARNING, errorMsg, e);
            throw new IOException(errorMsg);
        } catch (DatabaseException e) {
            String errorMsg = "Error getting the file from the destination.";
            LOG.log(Level.WARNING, errorMsg, e);
            throw new IOException(errorMsg);
        } catch (StorageAdapterException e) {
            String errorMsg = "Error getting the file from the destination.";
            LOG.log(Level.WARNING, errorMsg, e);
            throw new IOException(errorMsg);
        } catch (JobException e) {
            String errorMsg = "Error getting the file from the destination.";
            LOG.log(Level.WARNING, errorMsg, e);
            throw new IOException(errorMsg);
        } finally {
            // This runs whether the copy succeeds or throws, so the cursor never stays in wait
            // mode.
            HCPDataMigrator.getInstance().setCursor(HCPDataMigrator.normalCursor);
        }
        return targetPath;
    }

    public SSLCertChain getSSLCertChain() {
        return profile.getSSLCertChain();
    }

    public List<String> getFileListColumns() {
        return fileListCols;
    }
}
