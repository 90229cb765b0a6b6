package com.lanbefen.clienttools.arcutils.api.jobs;

import com.lanbefen.clienttools.arcutils.model.ArcSetMetadataFile;
import com.lanbefen.clienttools.arcutils.profile.AbstractProfileBase;
import com.lanbefen.clienttools.arcutils.utils.database.DatabaseException;

import java.io.File;
import java.util.List;

/**
 * Applies the job's ingestion metadata to existing objects of one profile; it has no target.
 */
public class SetMetadataJob extends ManagedJobWithMetadata<ArcSetMetadataFile> {

    public SetMetadataJob(AbstractProfileBase profile, File listFile) {
        super(profile, null, listFile);
    }

    public SetMetadataJob(AbstractProfileBase profile, List<ArcSetMetadataFile> files) throws DatabaseException {
        super(profile, null, files);
    }

    public SetMetadataJob() {
        super();
    }

    /**
     * The metadata is held once by the job, not per file.
     */
    @Override
    public void initFilesForDBCreate() {
    }

    @Override
    public ManagedJob.Type getJobType() {
        return ManagedJob.Type.SET_METADATA;
    }
}
