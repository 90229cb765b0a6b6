/*
 * Configures a delete job in the shared job dialog, adding an Options tab only when the source
 * profile is a Hcp3AuthNamespaceProfile. When that tab exists, its operation and reason are copied
 * into the job on each spec update, and a privileged operation with a blank reason is rejected;
 * without the tab both update hooks do nothing. The dialog reports that it has no target profile.
 */
package com.lanbefen.clienttools.arcmover.gui;

import com.lanbefen.clienttools.arcmover.gui.panels.DeleteOptionsPanel;
import com.lanbefen.clienttools.arcutils.api.JobException;
import com.lanbefen.clienttools.arcutils.api.jobs.DeleteJob;
import com.lanbefen.clienttools.arcutils.api.jobs.ManagedJob;
import com.lanbefen.clienttools.arcutils.impl.jobs.DeleteJobImpl;
import com.lanbefen.clienttools.arcutils.profile.AbstractProfileBase;
import com.lanbefen.clienttools.arcutils.profile.Hcp3AuthNamespaceProfile;
import com.lanbefen.clienttools.arcutils.utils.database.DatabaseException;

import java.io.File;
import java.util.logging.Logger;

import javax.swing.JTabbedPane;

public class DeleteJobDialog extends JobDialog {
    public static Logger LOG = Logger.getLogger(DeleteJobDialog.class.getName());

    public static final String OPTIONS_TAB_TITLE = "Options";

    private DeleteOptionsPanel optionsPanel;

    private DeleteJob deleteJob;

    protected DeleteJobDialog(DeleteJobImpl jobImpl) throws DatabaseException, JobException{
        super(jobImpl);
        deleteJob = jobImpl.getDeleteJob();
    }

    protected DeleteJobDialog(DeleteJob job) throws DatabaseException, JobException  {
        super(job);
        this.deleteJob = job;
    }

    protected void addJobSpecificTabs(JTabbedPane tabbedPane, ManagedJob managedJob) throws DatabaseException  {
        // This local variable shadows the field, so the field keeps the job set by the constructor
        // and is the one updateJobSpecForSpecificJob writes to.
        DeleteJob deleteJob = (DeleteJob) managedJob;
        AbstractProfileBase srcProfile = deleteJob.getSourceProfile();
        if (srcProfile instanceof Hcp3AuthNamespaceProfile) {
            optionsPanel = new DeleteOptionsPanel(this, deleteJob);
            tabbedPane.addTab(OPTIONS_TAB_TITLE, optionsPanel);
        }
    }

    protected String getTitlePrefix() {
        return "Delete";
    }

    protected void updateJobSpecificTabsState(boolean neverRun) {
        if (optionsPanel != null) {
            optionsPanel.enablePanel(neverRun);
        }
    }

    protected void updateJobSpecForSpecificJob() throws DatabaseException  {
        if (optionsPanel != null) {
            deleteJob.setOperation(optionsPanel.getOperation());
            deleteJob.setReason(optionsPanel.getReason());
            // The operation and reason are stored on the job before this check, so a rejected
            // reason still leaves them on the job. A reason of three spaces trims to length zero
            // and fails the same way as null.
            if (deleteJob.getOperation().isPrivilegedOperation()){
                String reason = deleteJob.getReason();
                if (reason==null || reason.trim().length() == 0){
                    throw new IllegalStateException("You must enter a reason for all privileged operations.");
                }
            }
        }
    }

    protected boolean hasTargetProfile() {
        return false;
    }

    /**
     * Opens the dialog for a new delete job built with null arguments, so the dialog can be run on
     * its own.
     */
    public static void main(String[] args) {
        DeleteJob job = new DeleteJob(null, (File) null);
        try {
            JobDialog.openNewJob(job);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
