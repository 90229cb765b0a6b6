package com.lanbefen.clienttools.arcutils.api;

import com.lanbefen.clienttools.arcutils.api.jobs.ManagedJob;
import com.lanbefen.clienttools.arcutils.api.jobs.ManagedJobSummary;
import com.lanbefen.clienttools.arcutils.impl.adapter.ConnectionTestException;
import com.lanbefen.clienttools.arcutils.impl.adapter.StorageAdapter;
import com.lanbefen.clienttools.arcutils.impl.adapter.StorageAdapterException;
import com.lanbefen.clienttools.arcutils.impl.jobs.ManagedJobImpl;
import com.lanbefen.clienttools.arcutils.model.ArcMoverDirectory;
import com.lanbefen.clienttools.arcutils.model.FileMetadata;
import com.lanbefen.clienttools.arcutils.model.FileType;
import com.lanbefen.clienttools.arcutils.profile.AbstractProfileBase;
import com.lanbefen.clienttools.arcutils.utils.database.DatabaseException;

import java.util.List;

/**
 * Entry point for the command line and the GUI: saved jobs and single operations on a profile.
 */
public interface ArcMoverEngine {

    /**
     * Saves the job with its initial list (and list file, if any) and returns it ready to start.
     */
    ManagedJobImpl createManagedJob(ManagedJob job) throws DatabaseException, JobException;

    List<ManagedJobSummary> getAllManagedJobs() throws DatabaseException;

    /**
     * @throws JobNotFoundException if there is no such job
     */
    ManagedJobImpl loadManagedJob(JobId id, ManagedJob.Type type) throws DatabaseException, JobException;

    /**
     * @throws JobNotFoundException if there is no such job
     */
    void removeManagedJob(JobId id, ManagedJob.Type type) throws DatabaseException, JobException;

    /**
     * Runs the job on its own thread and returns at once.
     */
    void startManagedJob(ManagedJobImpl job) throws JobException;

    ManagedJobStats getManagedJobStats(ManagedJobImpl job);

    ManagedJobImpl.JobDetails getManagedJobDetails(ManagedJobImpl job, boolean includeLists);

    ArcMoverDirectory getDirectoryListing(AbstractProfileBase profile, String path, boolean includeMetadata)
            throws JobException;

    ArcMoverDirectory getDirectoryListing(StorageAdapter adapter, String path, boolean includeMetadata)
            throws JobException, StorageAdapterException;

    ArcMoverDirectory getVersionListing(AbstractProfileBase profile, String path) throws JobException;

    FileMetadata getMetadata(AbstractProfileBase profile, String path, FileType fileType) throws JobException;

    boolean isVersioningEnabled(AbstractProfileBase profile) throws StorageAdapterException;

    boolean testConnection(AbstractProfileBase profile) throws ConnectionTestException;

    boolean mkdir(AbstractProfileBase profile, String path) throws StorageAdapterException;

    boolean renameTo(AbstractProfileBase profile, String parentDir, String oldName, String newName)
            throws StorageAdapterException;
}
