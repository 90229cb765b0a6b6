/*
 * The contract a browser panel uses to work with one storage profile. It covers listing the home
 * directory, a path or its versions, and showing properties. It also decides which actions a
 * selection enables and supplies a local path to open, the SSL chain and column headers. In the
 * shown implementations a null file stands for no selection and single for exactly one selected
 * item.
 */
package com.lanbefen.clienttools.arcmover.gui.profileadapter;

import com.lanbefen.clienttools.arcutils.model.ArcMoverDirectory;
import com.lanbefen.clienttools.arcutils.model.ArcMoverFile;
import com.lanbefen.clienttools.arcutils.utils.database.DatabaseException;
import com.lanbefen.clienttools.arcutils.utils.net.SSLCertChain;

import java.io.IOException;
import java.util.List;

public interface ProfilePanelAdapter {

    public ArcMoverDirectory getHomeDirectory() throws Exception;

    public ArcMoverDirectory getDirectory(String path) throws Exception;

    ArcMoverDirectory getVersions(String path) throws Exception;

    public void displayObjectProperties(ArcMoverFile file);

    boolean supportsOpenAction(ArcMoverFile file, boolean single);

    boolean supportsDeleteAction(ArcMoverFile file, boolean single);

    boolean supportsSetMetadataAction(ArcMoverFile file, boolean single);

    boolean supportsRenameAction(ArcMoverFile file, boolean single);

    boolean supportsRefreshAction(ArcMoverFile file, boolean single);

    boolean supportsMkdirAction(ArcMoverFile file, boolean single);

    boolean supportsPropertiesAction(ArcMoverFile file, boolean single);

    SSLCertChain getSSLCertChain();

    /**
     * The shown implementations return either the file's own local path or the path of a temp
     * copy.
     */
    String getFileForOpen(ArcMoverFile selectedFile) throws IOException, DatabaseException;

    List<String> getFileListColumns();
}
