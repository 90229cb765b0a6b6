/*
 * Copies one entry from a source storage adapter to a target adapter as a single job step,
 * retrying attempts that fail with a StorageAdapterRetryException. processFile merges job
 * ingestion metadata over the source metadata. It may then create missing target parent
 * directories with source permissions, and makes a directory, a symlink, or streams file content
 * followed by custom metadata, ACLs and retention hold. Content, custom metadata and ACL streams
 * are wrapped so bytes read are added to the job's transferred-byte count. A static map shared by
 * all instances lets concurrent copies reuse one queued action per missing parent directory.
 */
package com.lanbefen.clienttools.arcutils.impl.jobs;

import com.lanbefen.clienttools.arcutils.api.JobException;
import com.lanbefen.clienttools.arcutils.api.jobs.CopyJob;
import com.lanbefen.clienttools.arcutils.api.jobs.DeleteJob;
import com.lanbefen.clienttools.arcutils.config.ConfigurationHelper;
import com.lanbefen.clienttools.arcutils.config.HCPMoverProperties;
import com.lanbefen.clienttools.arcutils.impl.adapter.FileSystemAdapter;
import com.lanbefen.clienttools.arcutils.impl.adapter.Hcap2Adapter;
import com.lanbefen.clienttools.arcutils.impl.adapter.StorageAdapter;
import com.lanbefen.clienttools.arcutils.impl.adapter.StorageAdapterException;
import com.lanbefen.clienttools.arcutils.impl.adapter.StorageAdapterLiteralException;
import com.lanbefen.clienttools.arcutils.impl.adapter.StorageAdapterMgr;
import com.lanbefen.clienttools.arcutils.impl.adapter.StorageAdapterRetryException;
import com.lanbefen.clienttools.arcutils.model.ACLMetadata;
import com.lanbefen.clienttools.arcutils.model.ArcMoverFile;
import com.lanbefen.clienttools.arcutils.model.FileMetadata;
import com.lanbefen.clienttools.arcutils.model.FileType;
import com.lanbefen.clienttools.arcutils.utils.FileUtil;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Single-process copy file action.
 * Handles all necessary read and write operations to perform the copy.
 */
public class CopySingleFileAction extends ManagedJobFileAction {

	public static Logger LOG = Logger.getLogger(CopySingleFileAction.class.getName());
	
	/**
	 * Receives transferred-byte counts; stays null when the one-argument constructor is used, and
	 * ProgressInputStream then skips counting.
	 */
	private CopyJobImpl jobImpl;
	final CopyJob mySpec;
	
	/**
	 * Used for every step of processFile, which closes both adapters between retry attempts and
	 * again in its finally block.
	 */
	private StorageAdapter sourceAdapter = null;
	private StorageAdapter targetAdapter = null;
	
	/**
	 * Pass-through stream that adds each byte read to the job's transferred-byte counter.
	 * FilterInputStream.read(byte[]) delegates to read(b, 0, b.length), so bulk reads through that
	 * overload are counted too; skip is not overridden and is not counted.
	 */
	static class ProgressInputStream extends FilterInputStream {
		private ManagedJobImpl managedJobImpl;
		
		public ProgressInputStream(InputStream in, ManagedJobImpl managedJobImpl) {
			super(in);
			this.managedJobImpl = managedJobImpl;
		}
		
		@Override
		public int read() throws IOException {
			// End of stream returns -1, which the check below keeps out of the count.
			int ret = super.read();
			if (ret >= 0)
				incrementByteCnt(1);
			return ret;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			// A read of 4096 bytes followed by a read at end of stream adds 4096 and then nothing,
			// because -1 is returned unchanged without being counted.
			return incrementByteCnt(super.read(b, off, len));
		}
		
		/**
		 * Zero is accepted and adds nothing; negative results and a null job are ignored, and the
		 * value is always returned as given.
		 */
		private int incrementByteCnt(int cnt) {
			if (cnt >= 0 && managedJobImpl != null)
				managedJobImpl.incrementBytesTransferred(cnt);
			return cnt;
		}
	}
	
	/**
	 * Used when progress should be reported to the job; the adapters are supplied by the caller.
	 */
	public CopySingleFileAction(CopyJobImpl jobImpl, CopyJob mySpec, StorageAdapter sourceAdapter, StorageAdapter targetAdapter) {
		this.jobImpl = jobImpl;
		this.mySpec = mySpec;
		
		this.sourceAdapter = sourceAdapter;
		this.targetAdapter = targetAdapter;
	}
	
	/**
	 * Looks up both adapters from the spec's profiles; jobImpl stays null, so no bytes are
	 * counted.
	 */
	public CopySingleFileAction(CopyJob mySpec) {
		this.mySpec = mySpec;	
		
		this.sourceAdapter = StorageAdapterMgr.getStorageAdapter( mySpec.getSourceProfile());
		this.targetAdapter = StorageAdapterMgr.getStorageAdapter( mySpec.getTargetProfile());
	}


	@Override
	public void processFile(FileStats objToCopy) throws JobException {
		
		// Counts calls on the FileStats, separately from the inner loop's per-attempt counter
		// below.
		objToCopy.setRetries( objToCopy.getRetries() + 1); // counted before the attempt is made
		
		LOG.log( Level.FINE, "About to copy: {0}", objToCopy.toDetailString());
		String sourcePath;
		String sourceQueryString = null;
		boolean isVersion = false;
		final ArcMoverFile origFile = objToCopy.getArcProcssFile().getSourceFile();
		// A version, or an entry listed under a version list, is read by its path plus its version
		// string as a query; isVersion is passed on to getMetadata.
		if (origFile.isVersion() || origFile.getParent().isVersionList()) {
			sourcePath = origFile.getPath();
			sourceQueryString = origFile.getVersionString();
			isVersion = true;
		} else {
			sourcePath = objToCopy.getSourcePath();
		}
		// Capability flags are read once, before any attempt, and reused for the parent-directory
		// and retention-hold decisions.
		final boolean targetCopyDirMetadataWhenMigrating = targetAdapter.copyDirMetadataWhenMigrating();
		final boolean sourceCopyDirMetadataWhenMigrating = sourceAdapter.copyDirMetadataWhenMigrating();
		
		final String targetPath = objToCopy.getTargetPath();

        if (sourceAdapter instanceof FileSystemAdapter && targetAdapter instanceof FileSystemAdapter) {
            // A local copy whose source and destination are the same file is rejected up front.
            try {
                // Comparing canonical files catches different spellings of one file, such as
                // "/data/./a.txt" and "/data/a.txt".
                File sourceCanonicalFile = new File(sourcePath).getCanonicalFile();
                File targetCanonicalFile = new File(targetPath).getCanonicalFile();
                if (sourceCanonicalFile.equals(targetCanonicalFile)) {
                    throw new JobException("For a copy within the local file system, the source and destination paths cannot identify the same file.");
                }
            } catch (IOException ignored) {
                // if we can't get the canonical representation the check is skipped; any real
                // problem will surface as a later exception.
            } 
        }

		// With the default of 3, attempts 1 and 2 sleep and retry on a
		// StorageAdapterRetryException, while a failure on attempt 3 is wrapped in a JobException.
		int maxRetries = ConfigurationHelper.getIntegerProperty("managedJob.maxRetries", 3);
		
		InputStream sourceStream = null;
		FileMetadata resolvedMetadata = null;
		
		try {
			boolean done = false;
			int retries = 0;
			while (retries < maxRetries && !done) {
				++retries;
				try {
					// Symlinks keep the metadata already held on the file and fail early if the
					// source profile cannot read links; other entries re-read metadata from the
					// source on every attempt.
					FileMetadata sourceMD = origFile.getMetadata();
					if (!origFile.isSymlink()) {						
						sourceMD = sourceAdapter.getMetadata(sourcePath, sourceQueryString, origFile.getFileType(), isVersion);
					} else if (!sourceAdapter.getProfile().supportSymlinkRead()){
						throw new StorageAdapterLiteralException("Migration of symbolic links is not supported on the source");
					}
					// The destination metadata is only logged by resolveMetadata; job values win
					// over source values.
					resolvedMetadata = resolveMetadata(objToCopy.getTargetMetadata(), mySpec.getIngestionMetadata(), sourceMD);
					final boolean transferDirMetadata = HCPMoverProperties.TRANSFER_DIR_METADATA.getAsBoolean();
					// Parent directories are created only when both adapters and the
					// transfer-dir-metadata property all allow it.
					if (sourceCopyDirMetadataWhenMigrating && targetCopyDirMetadataWhenMigrating && transferDirMetadata) {
						handleHCPDefaultDirPerms(sourcePath, targetPath, sourceAdapter, targetAdapter, resolvedMetadata);
					}
				
					// Directories and symlinks return before any content stream is opened, so no
					// custom metadata, ACL or retention hold is applied to them; the finally block
					// still closes both adapters.
					if (origFile.isDirectory()) {
						createEmptyDir(targetPath, targetAdapter, resolvedMetadata);
						LOG.log(Level.FINE, "CopySingleFileAction done processing directory: " + targetPath);
						return; // Returns immediately
					} else if (origFile.isSymlink()) {
						// The link target comes from the source metadata, because resolveMetadata
						// always copies it from the source.
						targetAdapter.mkSymlink(targetPath, resolvedMetadata.getSymlinkTarget());
						return;
					}
					sourceStream = sourceAdapter.getInputStream(sourcePath, sourceQueryString);
					// A missing stream is reported as a literal failure with the path decoded
					// through the source profile, instead of being retried here.
					if (sourceStream == null) {
						LOG.warning("Input stream returned for: " + sourcePath + " is null");
						throw new StorageAdapterLiteralException("Input stream returned for: " + sourceAdapter.getProfile().decode(sourcePath) + " is null");
					}
					// Wrapping happens after the null check so the counter never wraps a null
					// stream.
					sourceStream = new ProgressInputStream(sourceStream, jobImpl);
					
					targetAdapter.writeObjectFromStream(targetPath, sourceStream, resolvedMetadata);
					try {
						// Closing here, before the stream is nulled, keeps the retry handler and
						// the finally block from closing it a second time.
						sourceStream.close();
					} catch (IOException ioe) {/*Ignored*/}
					sourceStream = null; // already closed, skip it in the finally block
					
					// Close the source adapter before handling the metadata.
					sourceAdapter.close();
					try {
						// Without annotation support, custom metadata is written once, unnamed,
						// only when there are no annotations and its string form is not empty, or
						// when a "default" annotation exists. With annotation support, each
						// annotation is written under its own name; without annotations it is
						// written once, unnamed.
						if (resolvedMetadata != null && resolvedMetadata.hasCustomMetadata()) {
							if (!targetAdapter.getProfile().supportsAnnotations() && 
									((!resolvedMetadata.hasAnnotations() && !resolvedMetadata.getCustomMetadata().isEmptyStringForm()) || 
								      ( resolvedMetadata.hasAnnotations() && resolvedMetadata.getAnnotationList().containsKey("default")))) {
					    		handleCustomMetadata(resolvedMetadata, targetPath, sourceAdapter, targetAdapter, jobImpl);
					    	} else if (targetAdapter.getProfile().supportsAnnotations()){
						       	if (resolvedMetadata.hasAnnotations()) {
						       		for (String annotation: resolvedMetadata.getAnnotationList().keySet()) {
						    			handleCustomMetadata(resolvedMetadata, targetPath, sourceAdapter, targetAdapter, jobImpl, annotation);
						       		}
						       	} else {
						    		handleCustomMetadata(resolvedMetadata, targetPath, sourceAdapter, targetAdapter, jobImpl);
					    	    }
					    	}
						}
						// ACLs are sent only to targets that support them, and only when the
						// resolved ACL is present and not empty in string form.
						if (targetAdapter.getProfile().supportsACLs()) {
							if (resolvedMetadata != null &&
								resolvedMetadata.hasACL() && 
					      		!resolvedMetadata.getACL().isEmptyStringForm() ) {
					    		handleACL(resolvedMetadata.getACL(), targetPath, sourceAdapter, targetAdapter, jobImpl);
					    	}
						}
						/*
						 * Set retention hold to true on the target
						 */
						if (targetCopyDirMetadataWhenMigrating && resolvedMetadata != null && 
								resolvedMetadata.hasRetentionHold() && resolvedMetadata.isRetentionHold()) {
							((Hcap2Adapter)targetAdapter).setRetentionHoldToTrue(targetPath, resolvedMetadata.getFileType());
						}
					} catch (StorageAdapterException sae) {
						// The content is already written, so it is deleted through a fresh target
						// adapter to let a later attempt write it again. A retry-type delete
						// failure fails the object outright; other delete failures are only
						// logged. Rethrowing sae lets the loop's retry handler retry it if it is a
						// StorageAdapterRetryException.
						LOG.log(Level.INFO, "Unexpected error writing custom metadata or setting retention hold", sae);
						try {
							boolean isDirectory = objToCopy.getArcProcssFile().isDirectory();
							// A separate adapter is used for the delete and is closed in its own
							// finally block.
							StorageAdapter tempAdapter = StorageAdapterMgr.getStorageAdapter( mySpec.getTargetProfile());
							try {
								tempAdapter.delete(targetPath, isDirectory, DeleteJob.Operation.DELETE, null);
							} finally {
								tempAdapter.close();
							}
						} catch (StorageAdapterRetryException sare) {
					    	LOG.log(Level.INFO, "Failed to delete already copied object when preparing for retry.", sare);
					    	throw new StorageAdapterLiteralException("Object failed adding custom metadata or setting retention hold.  " + 
																		"Deleting the object while preparing for retry failed due to: " +
																		sare.getMessage() + ".  Failing object because subsequent writes will fail.");
						} catch (StorageAdapterException sae2) {
					    	LOG.log(Level.INFO, "Failed to delete already copied object", sae2);
						}
						throw sae;
					}
					
					done = true; // Note that we're done.
				} catch (final StorageAdapterRetryException e) {
					// On the last attempt the error is wrapped in a JobException that keeps it as
					// the cause.
					if (retries >= maxRetries) {
						throw new JobException(null, "Failed to read object after " + maxRetries + " retries.  Last retry failed due to: " + 
								   e.getMessage(), e);
					}
					
					LOG.log( Level.INFO, String.format("Error processing file %s, sleeping before retrying.  Msg: %s", sourcePath, e.getMessage()), e);
					// The stream and both adapters are closed before waiting, so the next attempt
					// starts without any state left open from the failed one.
					if (sourceStream != null) {
						try {
							sourceStream.close();
						} catch (IOException ignore) {
							;
						}
						sourceStream = null;
					}
					sourceAdapter.close();
					targetAdapter.close();
					
					waitForRetry( e.getRetryTime());
				}
				LOG.log( Level.FINE, "finished copying: {0}", objToCopy);
				
			}	
		} catch (StorageAdapterException e) {
			// Any other adapter failure, including literal ones, leaves the loop as a JobException
			// carrying the adapter's status code.
			JobException jobException = new JobException(null, e.getMessage(), e, e.getStatusCode());
			throw jobException;
		} finally {
			// Runs on the early returns for directories and symlinks as well as on success and
			// failure.
			sourceAdapter.close();
			if (sourceStream != null) {
				try {
					sourceStream.close();
				} catch (IOException ignore) {
					;
				}
			}
			targetAdapter.close();
		}
	}

	/**
	 * Writes custom metadata with no annotation name by delegating with a null annotation.
	 */
	protected static void handleCustomMetadata(	FileMetadata resolvedMetadata, 
												String targetPath,
												StorageAdapter sourceAdapter, 
												StorageAdapter targetAdapter,
												ManagedJobImpl jobImpl) throws StorageAdapterException,
																			   JobException {
		handleCustomMetadata(resolvedMetadata, targetPath, sourceAdapter, targetAdapter, jobImpl, null);
	}


	/**
	 * Opens the custom-metadata stream for the given annotation from the metadata object using the
	 * source profile and adapter, either of which may be null. It wraps the stream for byte
	 * counting, writes it to the target, then closes the stream and the source adapter.
	 */
	protected static void handleCustomMetadata(	FileMetadata resolvedMetadata, 
												String targetPath,
												StorageAdapter sourceAdapter, 
												StorageAdapter targetAdapter,
												ManagedJobImpl jobImpl, 
												String annotation) throws StorageAdapterException, 
																		  JobException {
		InputStream sourceStream = null;
	
		try {
	    	sourceStream = resolvedMetadata.getCustomMetadata(annotation).getStream( 
	    			(sourceAdapter == null ? null : sourceAdapter.getProfile()), 
	    			sourceAdapter );
		} catch (JobException je) {
			
			// A JobException that wraps a StorageAdapterException is unwrapped so processFile's
			// retry handling can act on it.
			Throwable rootCause = je.getCause();
			
			// if the source adapter could not open the input stream due to some
			// symptom that should have caused a retry then throw the
			// StorageAdapterException hidden inside the JobException
			if (rootCause instanceof StorageAdapterException) {
				throw (StorageAdapterException) rootCause;
			} else {
				throw je;
			}
		}
		
	    // A null stream fails as a literal exception, so this step is not retried.
	    if(sourceStream == null){
	    	throw new StorageAdapterLiteralException("Could not get custom metadata from source");
	    }  		
		
	    sourceStream = new ProgressInputStream(sourceStream, jobImpl);
	    
    	try {
    		// The stream is closed in the finally block even when the target write throws.
    		targetAdapter.setCustomMetadataStream( targetPath, sourceStream, annotation);
    	} finally {
    		try {
    			sourceStream.close();
    		} catch (IOException ioe) {/*Ignored*/}
    	}
    	sourceStream = null;
    	// The source adapter is closed after every call, so in the per-annotation loop of
    	// processFile it is closed once per annotation.
    	if (sourceAdapter != null) {
    		sourceAdapter.close();
    	}
	}
	

	/**
	 * Mirrors handleCustomMetadata for ACLs: it obtains the ACL stream, unwraps adapter failures,
	 * counts bytes, writes to the target and closes the stream and the source adapter.
	 */
	protected static void handleACL(ACLMetadata acl, 
					                String targetPath,
					                StorageAdapter sourceAdapter, 
					                StorageAdapter targetAdapter,
					                ManagedJobImpl jobImpl) throws StorageAdapterException, JobException {
				
		InputStream sourceStream = null;
		
		try {
	    	sourceStream = acl.getStream( 
	    			(sourceAdapter == null ? null : sourceAdapter.getProfile()), 
	    			sourceAdapter );
		} catch (JobException je) {
			
			Throwable rootCause = je.getCause();
			
			// if the source adapter could not open the input stream due to some
			// symptom that should have caused a retry then throw the
			// StorageAdapterException hidden inside the JobException
			if (rootCause instanceof StorageAdapterException) {
				throw (StorageAdapterException) rootCause;
			} else {
				throw je;
			}
		}
		
	    if(sourceStream == null){
	    	throw new StorageAdapterLiteralException("Could not get aclA. from source");
	    }  		
	   
	    sourceStream = new ProgressInputStream(sourceStream, jobImpl);		    
    	try {
    		targetAdapter.setACLFromStream( targetPath, sourceStream);
    	} finally {
    		try {
    			sourceStream.close();
    		} catch (IOException ioe) {/*Ignored*/}
    	}
    	sourceStream = null;
    	if (sourceAdapter != null) {
    		sourceAdapter.close();
    	}
	}	

	
	/**
	 * Builds new metadata field by field, taking the job value when present and otherwise the
	 * source value. Example: the job sets uid 500 and the source has uid 0 and gid 100, which
	 * gives uid 500 and gid 100. Null inputs become empty metadata so the checks need no null
	 * guards; the destination metadata is only logged.
	 */
	private FileMetadata resolveMetadata(FileMetadata targetMD, FileMetadata jobMD, FileMetadata sourceMD) {
		if (targetMD == null) {
			targetMD = new FileMetadata();
			LOG.finest("No destination metadata.");
		}
		if (jobMD == null) {
			jobMD = new FileMetadata();			
			LOG.finest("No job metadata.");
		}
		if (sourceMD == null) {
			sourceMD = new FileMetadata();
			LOG.finest("No source metadata.");
		}
		
		// Take it, in this order: job, source
		FileMetadata resolvedMD = new FileMetadata(sourceMD.getFileType());
		if (jobMD.hasFileMode()) {
			resolvedMD.setFileMode(jobMD.getFileMode());
		} else if (sourceMD.hasFileMode()) {
			resolvedMD.setFileMode(sourceMD.getFileMode());
		}
		if (jobMD.hasDirMode()) {
			resolvedMD.setDirMode(jobMD.getDirMode());
		} else if (sourceMD.hasDirMode()) {
			resolvedMD.setDirMode(sourceMD.getDirMode());
		}
		if (jobMD.hasUid()) {
			resolvedMD.setUid(jobMD.getUid());
		} else if (sourceMD.hasUid()) {
			resolvedMD.setUid(sourceMD.getUid());
		}
		if (jobMD.hasGid()) {
			resolvedMD.setGid(jobMD.getGid());
		} else if (sourceMD.hasGid()) {
			resolvedMD.setGid(sourceMD.getGid());
		}
		if (jobMD.hasNonDefaultRetention()) {
			resolvedMD.setRetention(jobMD.getRetention());
		} else if (sourceMD.hasNonDefaultRetention()) {
			resolvedMD.setRetention(sourceMD.getRetention());
		}
		if (jobMD.hasShred()) {
			resolvedMD.setShred(jobMD.isShred());
		} else if (sourceMD.hasShred()) {
			resolvedMD.setShred(sourceMD.isShred());
		}
		if (jobMD.hasSearchIndex()) {
			resolvedMD.setSearchIndex(jobMD.isSearchIndex());
		} else if (sourceMD.hasSearchIndex()) {
			resolvedMD.setSearchIndex(sourceMD.isSearchIndex());
		}
		if (jobMD.hasRetentionHold()) {
			resolvedMD.setRetentionHold(jobMD.isRetentionHold());
		} else if (sourceMD.hasRetentionHold()) {
			resolvedMD.setRetentionHold(sourceMD.isRetentionHold());
		}		
		if (jobMD.hasCustomMetadata()) {
			resolvedMD.setCustomMetadata(jobMD.getCustomMetadata());
		} else if (sourceMD.hasCustomMetadata()) {
			resolvedMD.setCustomMetadata(sourceMD.getCustomMetadata());
		}	
		if (jobMD.hasAnnotations()) {
			resolvedMD.setAnnotationList(jobMD.getAnnotationList());
		} else if (sourceMD.hasAnnotations()) {
			resolvedMD.setAnnotationList(sourceMD.getAnnotationList());
		}	
		if (jobMD.hasOwner()) {
			resolvedMD.setOwner(jobMD.getOwner());
		} else if (sourceMD.hasOwner()) {
			resolvedMD.setOwner(sourceMD.getOwner());
		}

		if (jobMD.hasACL()) {
			resolvedMD.setACL(jobMD.getACL());
		} else if (sourceMD.hasACL()) {
			resolvedMD.setACL(sourceMD.getACL());
		}
		
		// The symlink target always comes from the source, whatever the job metadata holds.
		resolvedMD.setSymlinkTarget(sourceMD.getSymlinkTarget());
		
		// Guarded so the four strings are only built when FINEST logging is enabled.
		if (LOG.isLoggable(Level.FINEST)) {
			LOG.log(Level.FINEST, "Destination Metadata          ="+ targetMD);
			LOG.log(Level.FINEST, "Job Metadata          ="+ jobMD);
			LOG.log(Level.FINEST, "Source File Metadata  ="+ sourceMD);
			LOG.log(Level.FINEST, "Resolved File Metadata="+ resolvedMD);
		}
		return resolvedMD;
	}


	/**
	 * When both source and target copy directory metadata, creates the missing parent
	 * directories of the target path with the permissions of the matching source directories.
	 */
	private void handleHCPDefaultDirPerms(String sourcePath, 
			                              String targetPath, 
			                              StorageAdapter sourceAdapter, 
			                              StorageAdapter targetAdapter, 
			                              FileMetadata metadata) throws StorageAdapterException {
		
		// Does nothing when either adapter is missing.
		if ((sourceAdapter == null) || (targetAdapter == null)) return;
		if (!sourceAdapter.copyDirMetadataWhenMigrating() || !targetAdapter.copyDirMetadataWhenMigrating())
			throw new RuntimeException("Call to CopySingleFileAction handleHCPDefaultDirPerms is not support adapter type: " + sourceAdapter.getClass());
		if (!targetAdapter.copyDirMetadataWhenMigrating())
			throw new RuntimeException("Call to CopySingleFileAction handleHCPDefaultDirPerms is not support adapter type: " + targetAdapter.getClass());
		
		// The job's root target directory is where the upward walk stops, and it must be set.
		String rootTargetDir = mySpec.getTargetPath();
		
		if ((rootTargetDir == null) || (rootTargetDir.equals(""))) {
			throw new RuntimeException("Call to CopySingleFileAction handleHCPDefaultDirPerms is expecting a target directory to be set in the CopyJobSpec");
		}
		
		// A directory mode already present in the resolved metadata means no parent directories
		// are created here.
		if (metadata.hasDirMode()) {
			// we have dir perms already
			return;
		}
		
		// Otherwise walk up the parent dirs and collect the ones that still need to be created
		
		if (!"/".equals(rootTargetDir)) {
			// Normalized so it can be compared with parent paths made by cutting at the last
			// slash; "/" itself is left unchanged.
			rootTargetDir = FileUtil.trimTrailingSlash(rootTargetDir);			
		}
		
		// Both paths must contain a slash; otherwise lastIndexOf returns -1 and the substring
		// calls below throw.
		int lastTargetIndex = targetPath.lastIndexOf("/");
		int lastSourceIndex = sourcePath.lastIndexOf("/");
		
		String currentTargetDirPath = targetPath.substring(0, lastTargetIndex);
		String currentSourceDirPath = sourcePath.substring(0, lastSourceIndex);
		boolean done = false;
		List<CreateDirWithCorrectPermsAction> actions = new ArrayList<CreateDirWithCorrectPermsAction>();
		// With root "/dest" and target "/dest/a/b/f", the walk checks "/dest/a/b" and then
		// "/dest/a", stopping at "/dest", while the source path is shortened in step.
		while (!done && !currentTargetDirPath.equals(rootTargetDir)) {
			
			// check to see if another copy is already creating this directory.
			CreateDirWithCorrectPermsAction action = null;
			// A directory already queued by another copy is reused rather than queued again.
			synchronized(createDirActionMap) {
				action = createDirActionMap.get(currentTargetDirPath);				
			}
			
			// Checked again under the lock so only one action is registered per missing directory;
			// concurrent copies that need it get the same action object.
			if ( action == null && !targetAdapter.exists(currentTargetDirPath)) {
				// we did not find it so we have to make it; check again under the lock
				synchronized(createDirActionMap) {
					action = createDirActionMap.get(currentTargetDirPath);
					if (action == null && !targetAdapter.exists(currentTargetDirPath)) {
						action = new CreateDirWithCorrectPermsAction(currentTargetDirPath, currentSourceDirPath);
						createDirActionMap.put(currentTargetDirPath, action);
					}
				}
			}
			
			// The walk stops at the first directory that exists and is not queued, and its
			// ancestors are not checked.
			if (action == null) {
				done = true;
				continue;
			}
			actions.add(action);
			
			lastTargetIndex = currentTargetDirPath.lastIndexOf("/");
			lastSourceIndex = currentSourceDirPath.lastIndexOf("/");
			
			// If we are at the root we build that one and exit.
			if ( lastTargetIndex == 0) {
				done = true;
				if (!rootTargetDir.equals("/")) {
					// should have triggered before now
					throw new RuntimeException("Root target dir not /, unexpected case." );
				}
			}
			// At "/a" the index is 0, so the path is not shortened, and the done flag ends the
			// loop instead.
			if (lastTargetIndex > 0) {
				currentTargetDirPath = currentTargetDirPath.substring(0, lastTargetIndex);
			} 
			if (lastSourceIndex > 0) {
				currentSourceDirPath = currentSourceDirPath.substring(0, lastSourceIndex);
			} 
		}
		// The list is replayed from its end so parents are made before children, for example
		// "/dest/a" before "/dest/a/b". Each entry is removed from the shared map once it has been
		// performed.
		for (int i=actions.size()-1; i>=0; --i) {
			actions.get(i).performAction(targetAdapter, sourceAdapter);
			synchronized(createDirActionMap) {
				createDirActionMap.remove(actions.get(i).getDestPath());
			}
		}
	}
	
	/**
	 * Creates the directory only if it is missing. It clears the file mode on the passed metadata
	 * object, so the target picks the mode.
	 */
	private void createEmptyDir(String targetPath, StorageAdapter targetAdapter, FileMetadata metadata) throws StorageAdapterException {
		if ( targetAdapter == null) {
			return;
		}
		LOG.log( Level.FINE, "CopySingleFileAction processing empty dir: " + targetPath);
		if (!targetAdapter.exists(targetPath)) {			
			metadata.setFileMode(null);// leave the mode to the target
			targetAdapter.mkdir(targetPath, metadata);				
		}
	}
	
	
	/**
	 * This static map is used to prevent double create processing during copy
	 */
	final protected static Map<String, CreateDirWithCorrectPermsAction> createDirActionMap = new HashMap<String, CreateDirWithCorrectPermsAction>();
	
	/**
	 * Creates one target directory using the metadata of the matching source directory.
	 * performAction is synchronized and checks the performed flag, so threads sharing the action
	 * create the directory at most once. The flag is set only after mkdir succeeds, so a failed
	 * creation can be attempted again by a later caller.
	 */
	protected class CreateDirWithCorrectPermsAction {
		private String destPath;
		private String sourcePath;
		private boolean performed = false;
		
		public CreateDirWithCorrectPermsAction(String destPath, String sourcePath) {
			this.destPath = destPath;
			this.sourcePath = sourcePath;
		}
		
		public synchronized void performAction(StorageAdapter targetAdapter, StorageAdapter sourceAdapter) throws StorageAdapterException {
			if (!performed) {
				FileMetadata sourceMetadata = sourceAdapter.getMetadata(sourcePath, null, FileType.DIRECTORY, false);
				try {
					targetAdapter.mkdir(destPath, sourceMetadata);
					performed = true;
				} catch (StorageAdapterException e) {
					throw e;
				}
				
			}
		}

		public String getDestPath() {
			return destPath;
		}
		
	}
}
