/*
 * Fetches a file for a stored item on a background thread, then hands it to the desktop's default
 * application. doInBackground refuses deleted versions and otherwise asks the ProfilePanelAdapter
 * for a path. On failure it shows a modal dialog on the event thread and returns null. done runs
 * on the event thread, opens any non-null result and reports launch errors.
 */
package com.lanbefen.clienttools.arcmover.gui.panels;

import com.lanbefen.clienttools.arcmover.gui.HCPDataMigrator;
import com.lanbefen.clienttools.arcmover.gui.profileadapter.ProfilePanelAdapter;
import com.lanbefen.clienttools.arcmover.gui.util.GUIHelper;
import com.lanbefen.clienttools.arcutils.model.ArcMoverFile;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

/**
 * Background worker for opening a file.
 */
public class OpenFileThread extends SwingWorker<File, Object> {
    private static final Logger LOG = Logger.getLogger(OpenFileThread.class.getName());
    private ArcMoverFile file;
    private ProfilePanelAdapter adapter;

    public OpenFileThread(ArcMoverFile file, ProfilePanelAdapter adapter) {
        this.file = file;
        this.adapter = adapter;
    }

    /**
     * Returns null when the version is deleted, when adapter is null, or when fetching failed, so
     * done opens nothing in those cases. invokeAndWait blocks this worker until the user closes
     * the error dialog.
     */
    protected File doInBackground() throws Exception {
        File tmpFile = null;

        try {
            if (file != null && file.isDeleted()) {
                GUIHelper.invokeAndWait(new Runnable() {
                    public void run() {
                        JOptionPane.showMessageDialog(HCPDataMigrator.getInstance(),
                                "Error opening file: Cannot open deleted version.", "Error Opening File",
                                JOptionPane.ERROR_MESSAGE);
                    }
                }, "show error message");
            } else if (adapter != null) {
                tmpFile = new File(adapter.getFileForOpen(file));
            }
        } catch (Exception e) {
            final String errMsg = "Error opening file: " + file.getDisplayFileName();
            LOG.log(Level.WARNING, errMsg, e);
            GUIHelper.invokeAndWait(new Runnable() {
                public void run() {
                    JOptionPane.showMessageDialog(HCPDataMigrator.getInstance(),
                            errMsg, "Error Opening File", JOptionPane.ERROR_MESSAGE);
                }
            }, "show error message");
        }

        return tmpFile;
    }

    /**
     * get() does not block here because done runs after doInBackground finishes. Errors split two
     * ways: an exception from get, or from getDesktop on a platform without desktop support, lands
     * in the generic catch. An IOException from open gets the message about no program being able
     * to handle the file.
     */
    protected void done() {
        try {
            Desktop dt = Desktop.getDesktop();
            File f = get();

            if (f != null) {
                dt.open(f);
            }
        } catch (IOException e) {
            String errMsg = "An error occurred opening the file.  Either no program could be\n"
                    + "found for this file type or the program failed to open the file.";
            LOG.log(Level.WARNING, errMsg, e);
            JOptionPane.showMessageDialog(HCPDataMigrator.getInstance(), errMsg,
                    "Error Opening File", JOptionPane.ERROR_MESSAGE);
        } catch (Exception e) {
            String errMsg = "An unexpected error opening the file.";
            LOG.log(Level.SEVERE, errMsg, e);
            JOptionPane.showMessageDialog(HCPDataMigrator.getInstance(), errMsg,
                    "Error Opening File", JOptionPane.ERROR_MESSAGE);
        }
    }
}
