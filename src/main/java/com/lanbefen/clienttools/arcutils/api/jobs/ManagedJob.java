package com.lanbefen.clienttools.arcutils.api.jobs;

import com.lanbefen.clienttools.arcutils.model.ArcProcessFile;
import com.lanbefen.clienttools.arcutils.model.LoadSchedule;
import com.lanbefen.clienttools.arcutils.profile.AbstractProfileBase;
import com.lanbefen.clienttools.arcutils.utils.database.DatabaseException;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Spec of a job that processes a list of files from a source profile. The files come either as an
 * initial discovery list or from a list file; only copy jobs have a target.
 */
public abstract class ManagedJob extends JobSpec {

    public static final int MAXIMUM_JOB_NAME_LENGTH = 256;

    /**
     * The ordinal is stored in managed_jobs.JOB_TYPE, so the order must not change.
     */
    public enum Type {
        COPY("Copy", true), DELETE("Delete", false), SET_METADATA("Metadata", false);

        private final String uiName;
        private final boolean hasTarget;

        Type(String uiName, boolean hasTarget) {
            this.uiName = uiName;
            this.hasTarget = hasTarget;
        }

        public String getUiName() {
            return uiName;
        }

        public boolean hasTarget() {
            return hasTarget;
        }
    }

    private AbstractProfileBase sourceProfile;
    private AbstractProfileBase targetProfile;
    private String sourcePath;
    private String targetPath;
    private File listFile;
    private String jobName;
    private boolean userDefinedJobName = false;
    private LoadSchedule loadSchedule;
    private final List<ArcProcessFile> initialDiscoveryList = new ArrayList<ArcProcessFile>();

    public ManagedJob() {
    }

    public ManagedJob(AbstractProfileBase sourceProfile, AbstractProfileBase targetProfile,
                      List<? extends ArcProcessFile> initialDiscoveryList) throws DatabaseException {
        this.sourceProfile = sourceProfile;
        this.targetProfile = targetProfile;
        if (initialDiscoveryList != null) {
            this.initialDiscoveryList.addAll(initialDiscoveryList);
        }
    }

    public ManagedJob(AbstractProfileBase sourceProfile, AbstractProfileBase targetProfile, File listFile) {
        this.sourceProfile = sourceProfile;
        this.targetProfile = targetProfile;
        this.listFile = listFile;
    }

    /**
     * Pushes job-level settings down onto the files of the initial list before they are saved.
     */
    public abstract void initFilesForDBCreate();

    public abstract Type getJobType();

    /**
     * Without a user-defined name the job is named after its type and the time the name was first
     * asked for.
     */
    public String getJobName() {
        if (jobName == null) {
            jobName = getJobType().getUiName() + " " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
        }
        return jobName;
    }

    public void setUserDefinedJobName(String jobName) {
        this.jobName = jobName;
        this.userDefinedJobName = true;
    }

    /**
     * Sets a name that was not chosen by the user, e.g. a generated name read back from the database.
     */
    public void setJobName(String jobName) {
        this.jobName = jobName;
        this.userDefinedJobName = false;
    }

    public boolean isJobNameUserDefined() {
        return userDefinedJobName;
    }

    public File getListFile() {
        return listFile;
    }

    public LoadSchedule getLoadSchedule() {
        if (loadSchedule == null) {
            loadSchedule = LoadSchedule.getDefaultLoadSchedule();
        }
        return loadSchedule;
    }

    public void setLoadSchedule(LoadSchedule loadSchedule) {
        this.loadSchedule = loadSchedule;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    public String getTargetPath() {
        return targetPath;
    }

    public void setTargetPath(String targetPath) {
        this.targetPath = targetPath;
    }

    public AbstractProfileBase getSourceProfile() {
        return sourceProfile;
    }

    public AbstractProfileBase getTargetProfile() {
        return targetProfile;
    }

    public List<ArcProcessFile> getInitialDiscoveryList() {
        return initialDiscoveryList;
    }

    @Override
    public String toDetailString() {
        StringBuilder sb = new StringBuilder(getClass().getSimpleName());
        sb.append("{name=").append(getJobName());
        sb.append(", source=").append(sourceProfile == null ? null : sourceProfile.getName()).append(":").append(sourcePath);
        if (getJobType().hasTarget()) {
            sb.append(", target=").append(targetProfile == null ? null : targetProfile.getName()).append(":").append(targetPath);
        }
        sb.append(", listFile=").append(listFile);
        sb.append(", initialFiles=").append(initialDiscoveryList.size());
        sb.append('}');
        return sb.toString();
    }
}
