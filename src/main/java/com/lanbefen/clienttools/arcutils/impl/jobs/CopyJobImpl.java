/*
 * Runs a copy job on top of ManagedJobImpl, supplying the copy-specific pieces: the per-file
 * action, list-file import, target path building, and validation. For each directory it works out
 * a target path under the job's target root, re-encoding the relative path when only one profile
 * uses encoded paths. Files inherit the target path and ingestion metadata of the process entry
 * they come from. validateJob checks custom metadata and ACL XML and blocks a local copy onto
 * itself. A 409 status can be counted as success.
 */
package com.lanbefen.clienttools.arcutils.impl.jobs;

import com.lanbefen.clienttools.arcutils.api.JobException;
import com.lanbefen.clienttools.arcutils.api.JobId;
import com.lanbefen.clienttools.arcutils.api.jobs.CopyJob;
import com.lanbefen.clienttools.arcutils.api.jobs.ManagedJob;
import com.lanbefen.clienttools.arcutils.impl.adapter.StorageAdapter;
import com.lanbefen.clienttools.arcutils.model.ACLMetadata;
import com.lanbefen.clienttools.arcutils.model.ArcCopyFile;
import com.lanbefen.clienttools.arcutils.model.ArcMoverFile;
import com.lanbefen.clienttools.arcutils.model.ArcProcessFile;
import com.lanbefen.clienttools.arcutils.model.CustomMetadata;
import com.lanbefen.clienttools.arcutils.profile.AbstractProfileBase;
import com.lanbefen.clienttools.arcutils.profile.ProfileType;
import com.lanbefen.clienttools.arcutils.utils.FileListParser;
import com.lanbefen.clienttools.arcutils.utils.FileUtil;
import com.lanbefen.clienttools.arcutils.utils.XMLValidator;
import com.lanbefen.clienttools.arcutils.utils.database.DatabaseException;
import com.lanbefen.clienttools.arcutils.utils.database.ManagedJobSchema;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * see: ManagedJobImpl
 */
public class CopyJobImpl extends ManagedJobImpl
{

    public CopyJobImpl(JobId jobId, CopyJob copyJob, ManagedJobSchema jobSchema)
            throws JobException
    {
        super(jobId, copyJob, jobSchema);
    }

    /**
     * Narrows the job spec given to the constructor back to a CopyJob.
     */
    public CopyJob getCopyJob()
    {
        // note - this cast will never fail, 
        // unless we have someone able to put in another job type here (like migrate) ...
        return (CopyJob) getJobSpec();
    }

    @Override
    protected ManagedJobFileAction getManagedJobFileAction(ManagedJob managedJob, StorageAdapter sourceAdapter, StorageAdapter targetAdapter)
    {
        // Each file is copied by a CopySingleFileAction that shares both adapters.
        return new CopySingleFileAction(this, (CopyJob) managedJob, sourceAdapter, targetAdapter);
    }

    @Override
    protected ManagedJobFileAction getPostProcessFileAction(ManagedJob managedJob, StorageAdapter sourceAdapter, StorageAdapter targetAdapter)
    {
        // Copy jobs turn off directory post-processing below, so no post-process action is
        // expected.
        throw new UnsupportedOperationException();
    }

    @Override
    public void parseListFile() throws DatabaseException, IOException
    {
        // Without a list file, nothing is imported and processing relies on the source path.
        File importFile = getJob().getListFile();
        if (importFile != null)
        {
            FileListParser.parseFile(importFile, getCopyJob(), db);
        }
    }

    @Override
    protected boolean includeInStats(FileStats fileStats)
    {
        // Only non-directories count toward the job statistics.
        return !fileStats.getArcProcssFile().getSourceArcMoverFile().isDirectory();
    }

    @Override
    protected boolean requiresFindFileSize()
    {
        return true;
    }

    @Override
    protected boolean requiresProcessingOfEmptyDirectories()
    {
        // Empty directories are processed, so they are created at the target as well.
        return true;
    }

    @Override
    protected boolean requiresPostProcessingOfDirectories()
    {
        return false;
    }

    @Override
    protected void doPostProcessing() throws JobException
    {
        // Not reached while requiresPostProcessingOfDirectories returns false.
        throw new RuntimeException("Unsupported Operation");

    }

    @Override
    protected ArcProcessFile createArcProcessFileForDirectory(ArcProcessFile parent, ArcMoverFile moverFile)
    {
        // The parent must be an ArcCopyFile; otherwise this cast throws ClassCastException.
        ArcCopyFile parentCopyFile = (ArcCopyFile) parent;
        AbstractProfileBase sourceProfile = parentCopyFile.getSourceProfile();
        AbstractProfileBase targetProfile = parentCopyFile.getTargetProfile();


        // Convert the relative path when source and target profiles differ in path encoding.
        String targetFilename = moverFile.getRelativePath(getJob().getSourcePath());

        // For example, if the source profile encodes paths and the target does not, the relative
        // path is decoded before it is joined to the target root. When both profiles agree, it is
        // used unchanged.
        if (sourceProfile.usesEncodedPaths() && !targetProfile.usesEncodedPaths())
        {
            // encoded => non-encoded
            targetFilename = sourceProfile.decode(targetFilename);
        }
        else if (!sourceProfile.usesEncodedPaths() && targetProfile.usesEncodedPaths())
        {
            // non-encoded => encoded
            targetFilename = targetProfile.encode(targetFilename);
        }

        // The target path is joined with the target profile's own separator, not the source's.
        String targetPath = FileUtil.resolvePath(getJob().getTargetPath(), targetFilename, targetProfile.getPathSeparator());
        ArcCopyFile ret = new ArcCopyFile(moverFile, targetProfile, targetPath, moverFile.getMetadata());
        // Links the new entry to its parent's database record so the directory tree is kept.
        ret.setParentDatabaseRecordId(parent.getDatabaseRecordId());
        return ret;
    }

    @Override
    protected ArcProcessFile createArcProcessFileForFile(ArcProcessFile processFile, ArcMoverFile moverFile, ManagedJob job)
    {
        ArcCopyFile copyFile = (ArcCopyFile) processFile;
        CopyJob copyJob = (CopyJob) job;
        // The file keeps the target path and ingestion metadata of the process entry it belongs
        // to, but takes the profile from the job.
        return new ArcCopyFile(moverFile, copyJob.getTargetProfile(), copyFile.getTargetPath(), copyFile.getIngestionMetadata());
    }

    @Override
    public boolean validateJob() throws JobException
    {
        boolean valid;
        CopyJob copyJob = getCopyJob();

        CustomMetadata customMetadata = copyJob.getCustomMetadata();

        // Starts as false so that every branch that does not set it to true ends in the exception
        // below.
        valid = false;
        // Validation is skipped when there is no custom metadata, it is empty, or the target
        // profile turns validation off.
        if (customMetadata == null || customMetadata.isEmptyStringForm() ||
                !copyJob.getTargetProfile().isValidateCustomMetadata())
        {
            // nothing to do as there is no custom metadata or we have been told not to validate it
            valid = true;
        }
        else
        {
            // If the value is null, valid stays false and the job is rejected as invalid XML.
            if (customMetadata.getValue() != null)
            {
                // Load the custom metadata and validate the contents.
                InputStream stream = customMetadata.getStream(copyJob.getSourceProfile(), null);
                if (stream == null)
                {
                    throw new JobException("Could not read custom metadata.");
                }
                // The stream is closed after validation, and close errors are ignored so they
                // cannot hide the result.
                valid = XMLValidator.isValid(stream);
                try
                {
                    stream.close();
                }
                catch (IOException e)
                {
                }
            }
        }

        if (!valid)
        {
            throw new JobException("Could not set Custom Metadata: Invalid XML.");
        }

        ACLMetadata aclMetadata = copyJob.getACL();

        // The ACL check resets the flag and follows the same rules as custom metadata, but there
        // is no profile switch to skip it.
        valid = false;
        if (aclMetadata == null || aclMetadata.isEmptyStringForm())
        {
            // nothing to do as there is no ACL
            valid = true;
        }
        else
        {
            if (aclMetadata.getValue() != null)
            {
                // Load the ACL and validate its contents
                InputStream stream = aclMetadata.getStream(copyJob.getSourceProfile(), null);
                if (stream == null)
                {
                    throw new JobException("Could not read ACL.");
                }
                valid = XMLValidator.isValid(stream);
                try
                {
                    stream.close();
                }
                catch (IOException e)
                {
                }
            }
        }

        if (!valid)
        {
            throw new JobException("Could not set ACL: Invalid XML.");
        }

        // The self-copy check applies only when both ends are local filesystems.
        if (copyJob.getSourceProfile().getType() == ProfileType.FILESYSTEM &&
                copyJob.getTargetProfile().getType() == ProfileType.FILESYSTEM)
        {
            // If copy is within local file system, then the source and target canonical paths should not be the same.
            try
            {
                // Normalize and resolve the paths before comparing them.
                File sourceCanonicalFile = new File(copyJob.getSourcePath()).getCanonicalFile();
                File targetCanonicalFile = new File(copyJob.getTargetPath()).getCanonicalFile();

                // Canonical paths make, for example, "/data/x" and "/data/y/../x" compare equal,
                // so both are rejected.
                if (sourceCanonicalFile.equals(targetCanonicalFile))
                {
                    throw new JobException("For a copy within the local file system, the source and destination paths " +
                            "cannot identify the same directory.");
                }
            }
            catch (IOException e)
            {
                // Ignore any problems with resolving paths.
            }
        }


        // Always true here, because every invalid case above has already thrown.
        return valid;
    }

    @Override
    protected boolean treatAsSuccess(Integer statusCode)
    {
        // True only for a non-null 409 when the job ignores conflicts; the null check comes first
        // so the Integer is never unboxed while null.
        return statusCode != null && statusCode == 409 && getCopyJob().ignoreConflicts();
    }

    @Override
    public boolean supportsConflictReports()
    {
        return true;
    }
}
