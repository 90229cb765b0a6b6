/*
 * Singleton engine that creates, loads, lists, removes and starts managed jobs against the local
 * job database, and passes directory, metadata and connection calls to a storage adapter for a
 * profile. createManagedJob, getAllManagedJobs, loadManagedJob and removeManagedJob first call
 * openDatabase. Started jobs go into runningJobs, keyed by id, and a daemon thread runs each one
 * and removes it again when start() returns or throws; loadManagedJob and removeManagedJob check
 * that map first. Adapter calls close their adapter afterwards, except the directory and version
 * listings.
 */
package com.lanbefen.clienttools.arcutils.impl;

import com.lanbefen.clienttools.arcutils.api.ArcMoverEngine;
import com.lanbefen.clienttools.arcutils.api.JobException;
import com.lanbefen.clienttools.arcutils.api.JobId;
import com.lanbefen.clienttools.arcutils.api.JobNotFoundException;
import com.lanbefen.clienttools.arcutils.api.JobStatus;
import com.lanbefen.clienttools.arcutils.api.ManagedJobStats;
import com.lanbefen.clienttools.arcutils.api.jobs.CopyJob;
import com.lanbefen.clienttools.arcutils.api.jobs.DeleteJob;
import com.lanbefen.clienttools.arcutils.api.jobs.ManagedJob;
import com.lanbefen.clienttools.arcutils.api.jobs.ManagedJobSummary;
import com.lanbefen.clienttools.arcutils.api.jobs.SetMetadataJob;
import com.lanbefen.clienttools.arcutils.config.HCPMoverProperties;
import com.lanbefen.clienttools.arcutils.impl.adapter.ConnectionTestException;
import com.lanbefen.clienttools.arcutils.impl.adapter.StorageAdapter;
import com.lanbefen.clienttools.arcutils.impl.adapter.StorageAdapterException;
import com.lanbefen.clienttools.arcutils.impl.adapter.StorageAdapterMgr;
import com.lanbefen.clienttools.arcutils.impl.jobs.CopyJobImpl;
import com.lanbefen.clienttools.arcutils.impl.jobs.DeleteJobImpl;
import com.lanbefen.clienttools.arcutils.impl.jobs.ManagedJobImpl;
import com.lanbefen.clienttools.arcutils.impl.jobs.SetMetadataJobImpl;
import com.lanbefen.clienttools.arcutils.model.ArcMoverDirectory;
import com.lanbefen.clienttools.arcutils.model.FileMetadata;
import com.lanbefen.clienttools.arcutils.model.FileType;
import com.lanbefen.clienttools.arcutils.profile.AbstractProfileBase;
import com.lanbefen.clienttools.arcutils.utils.database.DBUtils;
import com.lanbefen.clienttools.arcutils.utils.database.DatabaseException;
import com.lanbefen.clienttools.arcutils.utils.database.DatabaseResourceManager;
import com.lanbefen.clienttools.arcutils.utils.database.ManagedJobSchema;
import com.lanbefen.clienttools.arcutils.utils.database.ManagedJobsSchema;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Engine running every job inside this JVM. Jobs run on their own threads; the ones running are
 * kept so that loading or removing them reaches the live instance.
 */
public class LocalJvmArcMoverEngine implements ArcMoverEngine {

    private static final Logger LOG = Logger.getLogger(LocalJvmArcMoverEngine.class.getName());

    private static final LocalJvmArcMoverEngine INSTANCE = new LocalJvmArcMoverEngine();

    /**
     * Guarded by synchronizing on the map itself, since HashMap is not thread-safe and runner
     * threads remove entries while other threads read and add them.
     */
    private final Map<JobId, ManagedJobImpl> runningJobs = new HashMap<JobId, ManagedJobImpl>();

    /**
     * Set only after openDatabase finishes without error; if creating the database throws, it
     * stays false and the next call tries again.
     */
    private boolean databaseChecked = false;

    private LocalJvmArcMoverEngine() {
    }

    public static LocalJvmArcMoverEngine getInstance() {
        return INSTANCE;
    }

    /**
     * The program's start (ConfigurationHelper.validateLaunchOK, HCPDataMigrator.upgrade) opens,
     * creates and upgrades the database before any job is touched. Only an entry point that skipped
     * that, and finds no database, creates it here; this runs on the first database use, never at
     * construction.
     */
    private synchronized void openDatabase() throws DatabaseException {
        if (databaseChecked) {
            return;
        }
        if (!new File(DatabaseResourceManager.DB_DIR).exists()) {
            try {
                DatabaseResourceManager.openOrCreateDatabase();
            } catch (SQLException e) {
                throw new DatabaseException(DBUtils.getErrorMessage("An error occurred creating the database", e), e);
            }
        }
        databaseChecked = true;
    }

    @Override
    public ManagedJobImpl createManagedJob(ManagedJob job) throws DatabaseException, JobException {
        openDatabase();
        // Files must get the job-level settings before createJob saves them; swapping these two
        // calls would store the files without those settings.
        job.initFilesForDBCreate();
        // From here on the job record exists, so every failure below has to delete it again
        // through discardJob.
        JobId id = ManagedJobsSchema.getInstance().createJob(job);
        ManagedJobImpl jobImpl;
        try {
            jobImpl = newJobImpl(id, job);
            if (job.getListFile() != null) {
                jobImpl.parseListFile();
            }
            jobImpl.validateJob();
        } catch (IOException e) {
            // IOException can only come from parseListFile, since the other calls in the try do
            // not declare it. It is wrapped in a JobException that carries the new id.
            discardJob(id, job.getJobType());
            throw new JobException(id, "Could not read list file " + job.getListFile() + ": " + e.getMessage(), e);
        } catch (DatabaseException e) {
            // a job that cannot be built is not kept, so the same name can be used again
            discardJob(id, job.getJobType());
            throw e;
        } catch (JobException e) {
            discardJob(id, job.getJobType());
            throw e;
        } catch (RuntimeException e) {
            // Unchecked errors are caught as well, so no half-built job stays in the database;
            // each branch rethrows the exception it caught.
            discardJob(id, job.getJobType());
            throw e;
        }
        // Recorded only after a successful build, so a failed create does not replace the job that
        // --rerun or --resume would find.
        recordLastJobRun(id, job.getJobType());
        return jobImpl;
    }

    /**
     * Errors during cleanup are logged and swallowed, so the exception that caused the discard is
     * the one that reaches the caller.
     */
    private void discardJob(JobId id, ManagedJob.Type type) {
        try {
            ManagedJobsSchema.getInstance().deleteJob(id, type);
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Could not remove job " + id + " after a failed create", e);
        }
    }

    private ManagedJobImpl newJobImpl(JobId id, ManagedJob job) throws DatabaseException, JobException {
        ManagedJobSchema schema = ManagedJobsSchema.getJobSchema(id.getId(), job.getJobType());
        schema.setSourceProfile(job.getSourceProfile());
        schema.load(ManagedJobsSchema.getInstance().getMaxRecordId(id));
        // Serves both new and reloaded jobs; each cast relies on getJobType matching the spec's
        // class, e.g. a CopyJob must report COPY.
        switch (job.getJobType()) {
            case COPY:
                return new CopyJobImpl(id, (CopyJob) job, schema);
            case DELETE:
                return new DeleteJobImpl(id, (DeleteJob) job, schema);
            // Any type other than COPY and DELETE lands here; among the three Type constants that
            // is SET_METADATA only.
            default:
                return new SetMetadataJobImpl(id, (SetMetadataJob) job, schema);
        }
    }

    /**
     * Lets --rerun and --resume without a job name find this job.
     */
    private void recordLastJobRun(JobId id, ManagedJob.Type type) {
        // Each type keeps its own last-run property, so starting a copy job does not change which
        // delete job is found.
        switch (type) {
            case COPY:
                HCPMoverProperties.LAST_COPY_JOB_RUN.set(id.toString());
                break;
            case DELETE:
                HCPMoverProperties.LAST_DELETE_JOB_RUN.set(id.toString());
                break;
            default:
                HCPMoverProperties.LAST_METADATA_JOB_RUN.set(id.toString());
        }
        HCPMoverProperties.persist();
    }

    @Override
    public List<ManagedJobSummary> getAllManagedJobs() throws DatabaseException {
        openDatabase();
        Connection conn = null;
        try {
            // A connection is opened for each call and closed in finally, on success and on
            // failure; if createConnection itself throws, closeConnection receives null.
            conn = DatabaseResourceManager.createConnection();
            return ManagedJobsSchema.getInstance().getAllJobs(conn);
        } catch (SQLException e) {
            throw new DatabaseException(DBUtils.getErrorMessage("An error occurred reading the saved jobs", e), e);
        } finally {
            DBUtils.closeConnection(conn);
        }
    }

    @Override
    public ManagedJobImpl loadManagedJob(JobId id, ManagedJob.Type type) throws DatabaseException, JobException {
        openDatabase();
        synchronized (runningJobs) {
            // Returning the live instance gives the caller the same object the runner thread
            // updates, rather than a second copy built from stored state.
            ManagedJobImpl running = runningJobs.get(id);
            if (running != null) {
                return running;
            }
        }
        ManagedJobsSchema jobsSchema = ManagedJobsSchema.getInstance();
        ManagedJob job = jobsSchema.loadJob(id, type);
        // A null from loadJob means there is no saved job with this id and type.
        if (job == null) {
            throw new JobNotFoundException(id);
        }
        ManagedJobImpl jobImpl = newJobImpl(id, job);

        ManagedJobStats stats = jobsSchema.loadManagedJobStats(id.getId());
        JobStatus status = stats.getStatus();
        // Not running in this process, so a stored RUNNING is a job whose process ended; one that
        // ended while preparing to restart must restart again, as stopJob does when paused then.
        if (status == JobStatus.RUNNING) {
            status = JobStatus.PAUSED;
        } else if (status == JobStatus.PREPARING_FOR_RESTART) {
            status = JobStatus.FAILED;
        }
        // A null stored status leaves the job at its initial NEW.
        if (status != null) {
            jobImpl.setStatus(status, false);
        }
        jobImpl.loadManagedJobStats(true);
        jobImpl.setFindFilesComplete(stats.isFindFinished(), false);
        return jobImpl;
    }

    @Override
    public void removeManagedJob(JobId id, ManagedJob.Type type) throws DatabaseException, JobException {
        openDatabase();
        ManagedJobImpl running;
        synchronized (runningJobs) {
            running = runningJobs.get(id);
        }
        // Only an unfinished job is cancelled; a finished one still in the map, waiting for its
        // runner to remove it, is left alone.
        if (running != null && !running.getStatus().isFinished()) {
            running.cancel();
        }
        ManagedJobsSchema jobsSchema = ManagedJobsSchema.getInstance();
        // A null status from the database is taken to mean that no job with this id exists.
        if (jobsSchema.getJobStatus(id) == null) {
            throw new JobNotFoundException(id);
        }
        jobsSchema.deleteJob(id, type);
    }

    @Override
    public void startManagedJob(final ManagedJobImpl job) throws JobException {
        final JobId id = job.getJobId();
        // The check and the put happen under one lock, so two concurrent starts of the same id
        // cannot both pass; the second one gets a JobException.
        synchronized (runningJobs) {
            if (runningJobs.containsKey(id)) {
                throw new JobException(id, "Job " + job.getJob().getJobName() + " is already running");
            }
            runningJobs.put(id, job);
        }
        // Recorded before the thread starts, so a resumed or rerun job becomes the last run of its
        // type even if it then fails.
        recordLastJobRun(id, job.getJob().getJobType());

        Thread runner = new Thread("ManagedJobRunner_" + id) {
            @Override
            public void run() {
                try {
                    job.start();
                } catch (Throwable t) {
                    // start() has already marked the job FAILED; keep the reason for the job summary
                    LOG.log(Level.SEVERE, "Job " + id + " failed: " + t.getMessage(), t);
                    // An exception the job stored itself is kept; the thrown one is stored only
                    // when none was set.
                    if (job.getJobException() == null) {
                        job.setJobException(t);
                    }
                } finally {
                    // Removal runs on every exit path, so a job that failed can be started again,
                    // and loadManagedJob no longer returns the old instance.
                    synchronized (runningJobs) {
                        runningJobs.remove(id);
                    }
                }
            }
        };
        // A daemon thread does not keep the JVM alive once all non-daemon threads have ended.
        runner.setDaemon(true);
        runner.start();
    }

    @Override
    public ManagedJobStats getManagedJobStats(ManagedJobImpl job) {
        // The cast assumes that every ManagedJobImpl returns a ManagedJobStats from getStats.
        return (ManagedJobStats) job.getStats();
    }

    @Override
    public ManagedJobImpl.JobDetails getManagedJobDetails(ManagedJobImpl job, boolean includeLists) {
        return job.getDetails(includeLists);
    }

    /**
     * The listing keeps the adapter to read its entries, so it is not closed here.
     */
    @Override
    public ArcMoverDirectory getDirectoryListing(AbstractProfileBase profile, String path, boolean includeMetadata)
            throws JobException {
        try {
            // A StorageAdapterException from getting the adapter or from the listing is wrapped in
            // a JobException with the same message.
            return getDirectoryListing(StorageAdapterMgr.getStorageAdapter(profile), path, includeMetadata);
        } catch (StorageAdapterException e) {
            throw new JobException(e.getMessage(), e);
        }
    }

    @Override
    public ArcMoverDirectory getDirectoryListing(StorageAdapter adapter, String path, boolean includeMetadata)
            throws JobException, StorageAdapterException {
        return adapter.getDirectory(path, includeMetadata);
    }

    @Override
    public ArcMoverDirectory getVersionListing(AbstractProfileBase profile, String path) throws JobException {
        try {
            // As with the directory listing, the adapter is not closed here.
            return StorageAdapterMgr.getStorageAdapter(profile).getVersions(path);
        } catch (StorageAdapterException e) {
            throw new JobException(e.getMessage(), e);
        }
    }

    @Override
    public FileMetadata getMetadata(AbstractProfileBase profile, String path, FileType fileType) throws JobException {
        // Obtained outside the try, so finally only closes an adapter that was actually obtained.
        StorageAdapter adapter = StorageAdapterMgr.getStorageAdapter(profile);
        try {
            return adapter.getMetadata(path, null, fileType, false);
        } catch (StorageAdapterException e) {
            throw new JobException(e.getMessage(), e);
        } finally {
            adapter.close();
        }
    }

    @Override
    public boolean isVersioningEnabled(AbstractProfileBase profile) throws StorageAdapterException {
        StorageAdapter adapter = StorageAdapterMgr.getStorageAdapter(profile);
        try {
            return adapter.isVersioningEnabled();
        } finally {
            adapter.close();
        }
    }

    @Override
    public boolean testConnection(AbstractProfileBase profile) throws ConnectionTestException {
        StorageAdapter adapter = StorageAdapterMgr.getStorageAdapter(profile);
        try {
            return adapter.testConnection();
        } finally {
            adapter.close();
        }
    }

    @Override
    public boolean mkdir(AbstractProfileBase profile, String path) throws StorageAdapterException {
        StorageAdapter adapter = StorageAdapterMgr.getStorageAdapter(profile);
        try {
            adapter.mkdir(path, null);
            // Failure is reported only by throwing, so true comes back whenever adapter.mkdir
            // returns normally.
            return true;
        } finally {
            adapter.close();
        }
    }

    @Override
    public boolean renameTo(AbstractProfileBase profile, String parentDir, String oldName, String newName)
            throws StorageAdapterException {
        StorageAdapter adapter = StorageAdapterMgr.getStorageAdapter(profile);
        try {
            adapter.rename(parentDir, oldName, newName);
            // As with mkdir, true means only that rename returned without throwing.
            return true;
        } finally {
            adapter.close();
        }
    }
}
