/*
 * Configures a copy job in the shared job dialog by answering the metadata-dialog capability
 * questions from the copy job's target profile and adding an Options tab for conflict handling.
 * Either constructor sets the copy job, and addJobSpecificTabs replaces it with the job it
 * receives, so every later capability check reads that job's profiles. The ignore-conflicts choice
 * is written into the job before the parent updates the rest of the spec.
 */
package com.lanbefen.clienttools.arcmover.gui;

import com.lanbefen.clienttools.arcmover.gui.panels.CopyOptionsPanel;
import com.lanbefen.clienttools.arcutils.api.JobException;
import com.lanbefen.clienttools.arcutils.api.jobs.CopyJob;
import com.lanbefen.clienttools.arcutils.api.jobs.ManagedJob;
import com.lanbefen.clienttools.arcutils.impl.jobs.CopyJobImpl;
import com.lanbefen.clienttools.arcutils.profile.AbstractProfileBase;
import com.lanbefen.clienttools.arcutils.profile.FileSystemProfile;
import com.lanbefen.clienttools.arcutils.utils.database.DatabaseException;

import java.io.File;
import java.util.logging.Logger;

import javax.swing.JTabbedPane;

public class CopyJobDialog extends MetadataJobDialog {
    public static Logger LOG = Logger.getLogger(CopyJobDialog.class.getName());

    public static final String OPTIONS_TAB_TITLE = "Options";

    private CopyOptionsPanel optionsPanel;

    private CopyJob copyJob;

    /**
     * Takes the copy job out of the implementation wrapper, after the parent constructor has
     * already run.
     */
    protected CopyJobDialog(CopyJobImpl jobImpl) throws DatabaseException, JobException{
        super(jobImpl);
        copyJob = jobImpl.getCopyJob();
    }

    protected CopyJobDialog(CopyJob job) throws DatabaseException, JobException  {
        super(job);
        this.copyJob = job;
    }

    protected boolean includeMetadataPanels() {
        AbstractProfileBase srcProfile = copyJob.getSourceProfile();
        AbstractProfileBase targetProfile = copyJob.getTargetProfile();
        // Metadata panels appear only for a file-system source copied to a non-file-system target;
        // file system to file system gives false, as does any non-file-system source.
        return srcProfile instanceof FileSystemProfile  && !(targetProfile instanceof FileSystemProfile);
    }

    protected boolean supportsOwner() {
        AbstractProfileBase profile = copyJob.getTargetProfile();
        // Owner settings also require non-anonymous access, so an anonymous target that supports
        // owners still returns false.
        return profile.supportsOwner() && !profile.isAnonymousAccess();
    }

    protected boolean supportsPosixSettings() {
        return copyJob.getTargetProfile().supportsPosixSettings();
    }

    protected boolean indexSettingsEnabled() {
        return copyJob.getTargetProfile().supportsIndexingSettings();
    }

    protected boolean supportsRetentionClasses() {
        return copyJob.getTargetProfile().supportsRetentionClasses();
    }

    protected boolean supportsACLs() {
        return copyJob.getTargetProfile().supportsACLs();
    }

    protected boolean validateCustomMetadata() {
        return copyJob.getTargetProfile().isValidateCustomMetadata();
    }

    protected boolean isIngestJob() {
        return true;
    }

    protected void addJobSpecificTabs(JTabbedPane tabbedPane, ManagedJob managedJob) throws DatabaseException, JobException {
        this.copyJob = (CopyJob) managedJob;
        optionsPanel = new CopyOptionsPanel(this, copyJob);
        // Adding this tab before delegating puts Options ahead of any tabs the parent adds.
        tabbedPane.addTab(OPTIONS_TAB_TITLE, optionsPanel);
        super.addJobSpecificTabs(tabbedPane, managedJob);
    }

    protected String getTitlePrefix() {
        return "Copy";
    }

    protected void updateJobSpecificTabsState(boolean neverRun) {
        if (optionsPanel != null) {
            optionsPanel.enablePanel(neverRun);
        }
        super.updateJobSpecificTabsState(neverRun);
    }

    protected void updateJobSpecForSpecificJob() throws DatabaseException, JobException {
        if (optionsPanel != null) {
            // The panel exists only once addJobSpecificTabs has run; before that, the
            // ignore-conflicts setting is left untouched.
            copyJob.setIgnoreConflicts(optionsPanel.getIgnoreConflicts());
        }
        super.updateJobSpecForSpecificJob();
    }

    protected boolean hasTargetProfile() {
        return true;
    }

    /**
     * Opens the dialog for a new copy job built with null profiles and no file, so the dialog can
     * be run on its own.
     */
    public static void main(String[] args) {
        CopyJob job = new CopyJob(null, null, (File) null);
        try {
            JobDialog.openNewJob(job);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
