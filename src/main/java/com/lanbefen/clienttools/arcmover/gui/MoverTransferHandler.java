package com.lanbefen.clienttools.arcmover.gui;

import com.lanbefen.clienttools.arcmover.gui.panels.ProfilePanel;
import com.lanbefen.clienttools.arcmover.gui.util.GUIHelper;
import com.lanbefen.clienttools.arcutils.model.ArcCopyFile;
import com.lanbefen.clienttools.arcutils.model.ArcMoverFile;
import com.lanbefen.clienttools.arcutils.profile.AbstractProfileBase;
import com.lanbefen.clienttools.arcutils.profile.FileSystemProfile;
import com.lanbefen.clienttools.arcutils.utils.FileUtil;
import com.lanbefen.clienttools.arcutils.utils.database.DBUtils;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

/**
 * Drag and drop for the file list of a ProfilePanel. Dragging carries the panel itself; dropping
 * it on the other panel copies the selected files there. Files dropped from the operating system
 * are copied from the local file system into the panel's current directory.
 */
public class MoverTransferHandler extends TransferHandler {

    private static final Logger LOG = Logger.getLogger(MoverTransferHandler.class.getName());

    /** Flavor of a drag that started in a ProfilePanel of this JVM; never leaves the JVM. */
    private static final DataFlavor PROFILE_PANEL_FLAVOR;
    static {
        try {
            PROFILE_PANEL_FLAVOR = new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class="
                                                  + ProfilePanel.class.getName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private final ProfilePanel panel;
    private boolean dropEnabled = true;

    public MoverTransferHandler(ProfilePanel panel) {
        this.panel = panel;
    }

    public void setDropEnabled(boolean flag) {
        dropEnabled = flag;
    }

    @Override
    public int getSourceActions(JComponent c) {
        return COPY;
    }

    /**
     * Nothing is dragged when no file is selected.
     */
    @Override
    protected Transferable createTransferable(JComponent c) {
        if (panel.getSelectedFiles().length == 0) {
            return null;
        }
        return new PanelTransferable(panel);
    }

    /**
     * Refuses drops while drops are disabled or a job is open, drops of a panel on itself, and
     * anything that is neither a panel selection nor a list of files.
     */
    @Override
    public boolean canImport(TransferSupport support) {
        if (!dropEnabled || JobDialog.isOpen()) {
            return false;
        }
        if (support.isDrop() && (support.getSourceDropActions() & COPY) == 0) {
            return false;
        }
        if (support.isDataFlavorSupported(PROFILE_PANEL_FLAVOR)) {
            if (getSourcePanel(support) == panel) {
                return false;
            }
        } else if (!support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            return false;
        }
        if (support.isDrop()) {
            support.setDropAction(COPY);
        }
        return true;
    }

    /**
     * The copy is started after the drop has completed, because it may open the job dialog or
     * show error messages.
     */
    @Override
    public boolean importData(TransferSupport support) {
        if (!canImport(support)) {
            return false;
        }
        try {
            if (support.isDataFlavorSupported(PROFILE_PANEL_FLAVOR)) {
                final ProfilePanel sourcePanel = getSourcePanel(support);
                if (sourcePanel == null) {
                    return false;
                }
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        copyFromPanel(sourcePanel);
                    }
                });
            } else {
                @SuppressWarnings("unchecked")
                final List<File> files =
                    (List<File>) support.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        copyFromLocalFileSystem(files);
                    }
                });
            }
            return true;
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Unexpected Exception during drop", e);
            return false;
        }
    }

    private ProfilePanel getSourcePanel(TransferSupport support) {
        try {
            return (ProfilePanel) support.getTransferable().getTransferData(PROFILE_PANEL_FLAVOR);
        } catch (Exception e) {
            LOG.log(Level.FINE, "Could not read the dragged panel", e);
            return null;
        }
    }

    private void copyFromPanel(ProfilePanel sourcePanel) {
        try {
            HCPDataMigrator.getInstance().copyFiles(sourcePanel, panel);
        } catch (Exception e) {
            showError(e);
        }
    }

    /**
     * Each dropped file or directory goes into the panel's current directory under its own name.
     * Its type is left unknown, as for list files, and is resolved when the job runs.
     */
    private void copyFromLocalFileSystem(List<File> files) {
        try {
            AbstractProfileBase sourceProfile = FileSystemProfile.LOCAL_FILESYSTEM_PROFILE;
            AbstractProfileBase targetProfile = panel.getSelectedProfile();
            String targetDir = panel.getCurrentDirectory().getPath();
            List<ArcCopyFile> copyFiles = new ArrayList<ArcCopyFile>();
            for (File f : files) {
                String targetName = f.getName();
                if (!sourceProfile.usesEncodedPaths() && targetProfile.usesEncodedPaths()) {
                    targetName = targetProfile.encode(targetName);
                }
                ArcMoverFile source = ArcMoverFile.getFileInstance(sourceProfile, f.getAbsolutePath(), null);
                copyFiles.add(new ArcCopyFile(source, targetProfile,
                        FileUtil.resolvePath(targetDir, targetName, targetProfile.getPathSeparator())));
            }
            HCPDataMigrator.getInstance().copyFiles(sourceProfile, panel, copyFiles);
        } catch (Exception e) {
            showError(e);
        }
    }

    private void showError(Exception e) {
        String msg = DBUtils.getErrorMessage("An unexpected error occurred", e);
        LOG.log(Level.WARNING, msg, e);
        GUIHelper.showMessageDialog(panel, msg, "Error", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Carries the panel the drag started in; the drop reads that panel's selection.
     */
    private static class PanelTransferable implements Transferable {
        private final ProfilePanel sourcePanel;

        PanelTransferable(ProfilePanel sourcePanel) {
            this.sourcePanel = sourcePanel;
        }

        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[] { PROFILE_PANEL_FLAVOR };
        }

        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return PROFILE_PANEL_FLAVOR.equals(flavor);
        }

        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
            if (!isDataFlavorSupported(flavor)) {
                throw new UnsupportedFlavorException(flavor);
            }
            return sourcePanel;
        }
    }
}
