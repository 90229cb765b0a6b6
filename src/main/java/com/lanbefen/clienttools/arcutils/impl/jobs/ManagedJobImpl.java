package com.lanbefen.clienttools.arcutils.impl.jobs;

import com.lanbefen.clienttools.arcmover.gui.HCPDataMigrator;
import com.lanbefen.clienttools.arcutils.api.ArcMoverFactory;
import com.lanbefen.clienttools.arcutils.api.JobException;
import com.lanbefen.clienttools.arcutils.api.JobId;
import com.lanbefen.clienttools.arcutils.api.JobStats;
import com.lanbefen.clienttools.arcutils.api.JobStatus;
import com.lanbefen.clienttools.arcutils.api.ManagedJobStats;
import com.lanbefen.clienttools.arcutils.api.jobs.JobSpec;
import com.lanbefen.clienttools.arcutils.api.jobs.ManagedJob;
import com.lanbefen.clienttools.arcutils.config.ConfigurationHelper;
import com.lanbefen.clienttools.arcutils.config.HCPMoverProperties;
import com.lanbefen.clienttools.arcutils.impl.JobImpl;
import com.lanbefen.clienttools.arcutils.impl.adapter.BadElementException;
import com.lanbefen.clienttools.arcutils.impl.adapter.DirectoryListingXmlException;
import com.lanbefen.clienttools.arcutils.impl.adapter.HCAPAdapter;
import com.lanbefen.clienttools.arcutils.impl.adapter.StorageAdapter;
import com.lanbefen.clienttools.arcutils.impl.adapter.StorageAdapterException;
import com.lanbefen.clienttools.arcutils.impl.adapter.StorageAdapterLiteralException;
import com.lanbefen.clienttools.arcutils.impl.adapter.StorageAdapterMgr;
import com.lanbefen.clienttools.arcutils.impl.adapter.StorageAdapterRetryException;
import com.lanbefen.clienttools.arcutils.model.ArcMoverDirectory;
import com.lanbefen.clienttools.arcutils.model.ArcMoverFile;
import com.lanbefen.clienttools.arcutils.model.ArcProcessFile;
import com.lanbefen.clienttools.arcutils.model.FileMetadata;
import com.lanbefen.clienttools.arcutils.model.FileType;
import com.lanbefen.clienttools.arcutils.model.LoadSchedule;
import com.lanbefen.clienttools.arcutils.utils.database.CachedTableIterator;
import com.lanbefen.clienttools.arcutils.utils.database.DBUtils;
import com.lanbefen.clienttools.arcutils.utils.database.DatabaseException;
import com.lanbefen.clienttools.arcutils.utils.database.ManagedJobSchema;
import com.lanbefen.clienttools.arcutils.utils.database.ManagedJobsSchema;
import com.lanbefen.clienttools.arcutils.utils.database.ResetJobTableIterator;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.AbstractHttpClient;

/**
 * NOTE: ManagedJobImpl represents a Job that processes a list of files.  ManagedJobImpl calls an abstract method
 * for determining which algorithm to use when copying.
 */
public abstract class ManagedJobImpl extends JobImpl {

	public static final String COPY_LIST_SUFFIX = "JobList.txt";
	public static final String FAILURES_SUFFIX = "Failures.txt";
	public static final String SUCCESSES_SUFFIX = "Successes.txt";
	public static final String CONFLICTS_SUFFIX = "Conflicts.txt";

	protected static Logger LOG = Logger.getLogger(ManagedJobImpl.class.getName());
	protected static Logger THREADLOG = Logger.getLogger(ManagedJobImpl.class.getName() + ".threadLog");
	
	// the number of milliseconds to wait before writing a block of findable objects
	private static final long CHECKPOINT_TIME = HCPMoverProperties.CHECKPOINT_FREQUENCY_MILLIS.getAsLong();

	// the number of records to insert into the database when caching them in a collection
	private static final int CHECKPOINT_SIZE = HCPMoverProperties.CHECKPOINT_FREQUENCY_FILES.getAsInt();

	private static boolean shutdownHookObserved = false;

    /**
     * Orders by database record id, so a TreeSet built with it keeps one entry per record and
     * hands batches to markFilesProcessed in id order. Completing record ids 7, 3 and 7 leaves a
     * set of {3, 7}. The ids are compared with branches rather than by subtraction, since the
     * difference of two longs can overflow.
     */
    private static final Comparator<FileStats> FILE_STATS_DB_ID_COMPARATOR = new Comparator<FileStats>() {
        @Override
        public int compare(FileStats o1, FileStats o2) {
            long id1 = o1.getDatabaseRecordId();
            long id2 = o2.getDatabaseRecordId();
            if (id1 < id2) {
                return -1;
            } else if (id1 > id2) {
                return 1;
            }
            return 0;
        }

        @Override
        public boolean equals(Object obj) {
            return false;
        }
    };

	private final Object findLock = new Object();
	private final Object processLock = new Object();
	
	private SuccessProgressLogger successProgressLogger = SuccessProgressLogger.getInstance();
	private FailureProgressLogger failureProgressLogger = FailureProgressLogger.getInstance();
	
	private boolean findFilesComplete = false;

	// the maximum number of objects/files/directories to keep track of
	private static final int MAX_DISPLAY_LIST_SIZE = 1000;

	// objects (flat file entries) which have been processed this session
	private final List<FileStats> objectsCompleted = new LinkedList<FileStats>();

	// objects (flat file entries) which have failed processing this session
	private final List<FileStats> objectsErrored = new LinkedList<FileStats>();

	// objects (flat file entries) which are currently processing
	protected final Set<FileStats> objectsProcessing = new HashSet<FileStats>();

	// time the find-ready objects were last flushed to the database
	private long lastFilesReadyToFindFlushTime;

	// find-ready objects (flat file entries) which have yet to be written to a database due to size limitations
	private List<ArcProcessFile> filesReadyToFind = new ArrayList<ArcProcessFile>();

	// process-ready objects (flat file entries) which have yet to be written to a database due to size limitations
	private List<ArcProcessFile> filesReadyToProcess = new ArrayList<ArcProcessFile>();

	// objects that have processed and which haven't been written to the database yet.
	private Set<FileStats> objectsProcessed = new TreeSet<FileStats>(FILE_STATS_DB_ID_COMPARATOR);

	private Date findStartTime;
	private Date findEndTime;
    private int maxThreads = 1;
    private int maxFindThreads = 1;
    private int findThreadsCap = 1;
    private int maxProcessingThreads = 1;
    private volatile long lastThreadRefreshMS = -1;
    private final Object dnsRefreshLock = new Object();
    private int totalNumberOfProcessingThreads = 0;

	private int numberOfFindThreadsWaiting = 0;
	private boolean possiblyMoreToFind = true;
	boolean inLowLoadTimeWindow = false;
	AbstractHttpClient sourceHttpClient = null;
	AbstractHttpClient targetHttpClient = null;
	
	private ThreadGroup jobThreadGroup = new ThreadGroup("ManagedJob_" + getJobId());
	private final List<FindFilesThread> findWorkers = Collections.synchronizedList(new ArrayList<FindFilesThread>());
	protected final List<ProcessFileThread> fileProcessorWorkers = 
		Collections.synchronizedList(new ArrayList<ProcessFileThread>(maxThreads));
	private boolean endOfJobReached = false;
	private final Object endOfJobLock = new Object();
	protected volatile boolean killJob = false;

	// ------------------------ stats ------------------------------------
	
	protected ManagedJobSchema db;
	
	// iterator that will return files that need to be found.
	private CachedTableIterator<ArcProcessFile> findFilesIterator;
	
	// iterator that will return files that are ready to be processed.
	protected CachedTableIterator<FileStats> processFilesIterator;

	// amount of time that this job ran for prior to current run
	private long previousRunTime;

    // total number of objects to be copied, not including those already completed.
	private long totalObjCnt;

    // total size of objects to be copied, not including those already completed.
    private long totalObjSize;

    // the number of objects which have been successfully copied
    private long successObjCnt;

    // the size of all objects which have been successfully copied
    private long successObjSize;

    // the number of objects which have failed to copy
    private long failObjCnt;

    // the number of directories which have failed to be found
    private long failDirCnt;

    // the size of files that have errored on copying
    private long failObjSize;

    // count of total number of objects discovered
	private long discoveredObjCnt;
	
	protected final Object statsLock = new Object(); // lock for above statistics variables
	private LinkedList<ManagedJobStats> recentJobStats = new LinkedList<ManagedJobStats>();
	private volatile long bytesTransferred;
	
	private boolean sourceSupportsVersioning;

	protected volatile ManagedJobFileAction currentPostProcessAction = null;
	
	private Set<String> partialDirListings;
	
	// ---------------------------- end stats --------------------------------------------
	
	public ManagedJobImpl(JobId jobId, JobSpec jobSpec, ManagedJobSchema db) throws JobException {
		super(jobId, jobSpec);
		this.db = db;
		
		this.findThreadsCap = HCPMoverProperties.FIND_FILES_THREADS.getAsInt();

		try {
			findFilesIterator = db.getFindFileIterator();			
			processFilesIterator = db.getProcessFileIterator();			
		} catch (SQLException sqle) {
			throw new JobException("Could not initialize database iterators", sqle);
		}
		
	}
	
	public ManagedJobSchema getManagedJobSchema() {
		return db;
	}
	
	public ManagedJob getJob() {
		return (ManagedJob) getJobSpec();
	}

	protected boolean isFindFilesComplete() {
		synchronized (processLock) {
			return findFilesComplete;
		}
	}
	
	private Date getFindStartTime() {
		return findStartTime;
	}

	private void setFindStartTime(Date findStartTime) {
		this.findStartTime = findStartTime;
	}

	private Date getFindEndTime() {
		return findEndTime;
	}

	private void setFindEndTime(Date findEndTime) {
		this.findEndTime = findEndTime;
	}

    public long getRunTimeMs() {
    	long ret;
    	synchronized (statsLock) {
    		Date startTime = getStartTime();
    		Date endTime = getEndTime();
    		// Only while running, with a start time and no end time, is the elapsed time added. A
    		// job with 60000 ms from earlier runs, started 5000 ms ago, reports 65000.
    		if (startTime != null && endTime == null) {
                ret = previousRunTime + (System.currentTimeMillis() - getStartTime().getTime());
            } else {
                ret = previousRunTime;
    		}
    	}
        return ret;
    }

    public void setPreviousRunTime(long runTimeMs) {
    	synchronized (statsLock) {
    		this.previousRunTime = runTimeMs;
    	}
    }

    public long getTotalObjectCount() {
    	synchronized (statsLock) {
    		return this.totalObjCnt;
    	}
    }
    
    public void setTotalObjectCount(long cnt) {
    	synchronized (statsLock) {
    		this.totalObjCnt = cnt;
    	}
    }
    
    private void incrementTotalObjectCount() {
    	synchronized (statsLock) {
    		totalObjCnt++;
    	}
    }

    public long getTotalBytes() {
    	synchronized (statsLock) {
    		return this.totalObjSize;
    	}
    }
    
    public void setTotalBytes(long bytes) {
    	synchronized (statsLock) {
    		this.totalObjSize = bytes;
    	}
    }
    
    private void addToTotalBytes(long bytesToAdd) {
    	synchronized (statsLock) {
    		this.totalObjSize += bytesToAdd;
    	}
    }
    
    public long getCompletedObjectCount() {
    	synchronized (statsLock) {
    		return this.successObjCnt;
    	}
    }
    
    public void setCompletedObjectCount(long completedObjects) {
    	synchronized (statsLock) {
    		this.successObjCnt = completedObjects;
    	}
    }
    
    public void incrementCompletedObjectCount() {
    	synchronized (statsLock) {
    		successObjCnt++;
    	}
    }
    
    private long getCompletedBytes() {
    	synchronized (statsLock) {
    		return this.successObjSize;
    	}
    }

    public void setCompletedBytes(long completedBytes) {
    	synchronized (statsLock) {
    		this.successObjSize = completedBytes;
    	}
    }
    
    private void addToCompletedBytes(long completedBytes) {
    	synchronized (statsLock) {
    		this.successObjSize += completedBytes;
    	}
    }
    
    public long getFailedObjectCount() {
    	synchronized (statsLock) {
    		return this.failObjCnt;
    	}
    }
    
    public void setFailedObjectCount(long cnt) {
    	synchronized (statsLock) {
    		this.failObjCnt = cnt;
    	}
    }
    
    private void incrementFailedObjectCount() {
    	synchronized (statsLock) {
    		failObjCnt++;
    	}
    }
    
    public long getFailedDirCount() {
    	synchronized (statsLock) {
    		return this.failDirCnt;
    	}
    }
    
    public void setFailedDirCount(long cnt) {
    	synchronized (statsLock) {
    		this.failDirCnt = cnt;
    	}
    }
    
    private void incrementFailedDirCount() {
    	synchronized (statsLock) {
    		failDirCnt++;
    	}
    }
    
    private long getFailedBytes() {
    	synchronized (statsLock) {
    		return this.failObjSize;
    	}
    }
    
    public void setFailedBytes(long cnt) {
    	synchronized (statsLock) {
    		this.failObjSize = cnt;
    	}
    }
    
    private void addToFailedBytes(long cnt) {
    	synchronized (statsLock) {
    		this.failObjSize += cnt;
    	}
    }
    
    public long getDiscoveredObjectCount() {
    	synchronized (statsLock) {
    		return this.discoveredObjCnt;
    	}
    }
    
    public void setDiscoveredObjectCount(long cnt) {
    	synchronized (statsLock) {
    		this.discoveredObjCnt = cnt;
    	}
    }

    private void incrementDiscoveredObjectCount() {
    	synchronized (statsLock) {
    		this.discoveredObjCnt++;
    	}
    }
    
    /**
     * Compute the average throughput.
     * 
     * @return throuput in KB / second
     */
    private long getAverageThroughput() {
        synchronized (statsLock) {
            // get average throughput
            long time   = this.getRunTimeMs(); // ms
            long size   = this.getCompletedBytes(); // In Bytes

            if (time < 1 || size < 1) {
                return 0;    
            }

            // convert milleseconds -> seconds
            time    = Math.max(time / 1000L, 1L);

            // convert Bytes -> KB
            size    = size / 1024L;

            // Time is rounded down to whole seconds and never below 1, to avoid dividing by zero.
            // 10485760 bytes in 2500 ms gives 10240 KB / 2 s = 5120 KB/s.
            return size / time;
        }
    }
    
    private double getCurrentThroughputBytes() {
    	synchronized (statsLock) {
    		// Rate over the oldest and newest of up to 10 recent snapshots, so it needs at least
    		// two calls to generateJobStats. With 1000000 bytes at t=0 and 3000000 at t=4000, the
    		// rate is 500 bytes/ms, or 500000 B/s.
    		if (recentJobStats.size() > 1) {
    			ManagedJobStats oldest = recentJobStats.getFirst();
    			ManagedJobStats newest = recentJobStats.getLast();
    			
    			double bytesTransferred = newest.getTransferredBytes() - oldest.getTransferredBytes();
    			double elapsedTime = newest.getStatsTime() - oldest.getStatsTime();
    			
    			if (elapsedTime > 0) {
    				double bytesPerMs = bytesTransferred / elapsedTime;
    	    		return bytesPerMs * 1000; // convert to bytes per second
    			} else {
    				return 0;
    			}
    		} else {
    			return 0;
    		}
    	}
    }
    
    private double getCurrentThroughputCnt() {
    	synchronized (statsLock) {
    		if (recentJobStats.size() > 1) {
    			ManagedJobStats oldest = recentJobStats.getFirst();
    			ManagedJobStats newest = recentJobStats.getLast();
    			
    			double cntCompleted = newest.getCompletedObjectCount() - oldest.getCompletedObjectCount();
    			double elapsedTime = newest.getStatsTime() - oldest.getStatsTime();
    			
    			if (elapsedTime > 0) {
    				double objectsPerMs = cntCompleted / elapsedTime;
    	    		return objectsPerMs * 1000;
    			} else {
    				return 0;
    			}
    		} else {
    			return 0;
    		}
    	}
    }

    public void incrementBytesTransferred(int cnt) {
    	// Zero and negative counts are ignored.
    	if (0 < cnt) {
    		synchronized (statsLock) {
    			bytesTransferred += cnt;
    		}
    	}
    }
    
    protected ManagedJobStats generateJobStats() {
    	
    	// Read once so that the snapshot uses a single value of the volatile field.
    	long bytesTransferred = this.bytesTransferred;
    	JobStatus status = getStatus();
        
        ManagedJobStats stats;
        
        synchronized (statsLock) {
        	stats = new ManagedJobStats(this.getJobId(), status, getEstimatedTimeLeftMs(), 
        		getStartTime(), getEndTime(), getRunTimeMs(), getJobException(), 
        		isFindFilesComplete(), getDiscoveredObjectCount(), getTotalObjectCount(), 
        		getCompletedObjectCount(), getFailedObjectCount(), getFailedDirCount(), 
        		getTotalBytes(), getCompletedBytes(), getFailedBytes(), 
                getAverageThroughput(), getCurrentThroughputBytes(), getCurrentThroughputCnt(),
                getFindStartTime(), getFindEndTime(), bytesTransferred);
            recentJobStats.add(stats);
            // Keeps the last 10 snapshots for the current throughput. Each call to getStats adds
            // one, so the window depends on how often stats are polled.
            if (recentJobStats.size() > 10) {
            	recentJobStats.removeFirst();
            }
		}

        return stats;
    }

	public void setStatus(JobStatus status) throws JobException {
		setStatus(status, true);
	}
	
	public void setStatus(JobStatus status, boolean persistStatus) throws JobException {
		// Holds statusLock across the persist so the in-memory and stored status are changed
		// together. On a database error the in-memory status has already changed.
		synchronized (statusLock) {
			super.setStatus(status);
			
			if (persistStatus) {
			    try {
			    	ManagedJobsSchema.getInstance().updateJobStatus(getJobId(), status);
			    } catch (Exception e) {
			        throw new JobException(e.getMessage(), e);
			    }
			}
		}
	}
	    
	public JobStats getStats() {
	    return generateJobStats();
	}

	public JobDetails getDetails(boolean includeLists) {
		return new JobDetails(includeLists);
	}
	
	public void exportResults(File initialListFile, File successFile, File failFile,
			File conflictsFile) throws DatabaseException {

		// A null file skips that list.
		if (initialListFile != null) {
			db.dumpTotalList(initialListFile, getJob().getSourceProfile());
		}
        if (successFile != null) {
			db.dumpSuccessList(successFile, getJob().getSourceProfile());
		}
        if (failFile != null) {
			db.dumpFailedList(failFile, getJob().getSourceProfile());
		}
        if (conflictsFile != null) {
        	db.dumpConflictsList(conflictsFile, getJob().getSourceProfile());
        }
	}		
	
	/** 
	 * based on system resources, specify how many threads that we should run
	 * @throws JobException 
	 */
	private void calculateMaxThreads() throws JobException {
		int maxSourceThreads, maxTargetThreads = 0, maxAdapterThreads;
		
		LoadSchedule load = getJob().getLoadSchedule();
	    int maxConnCount = load.getMaxConnCount();
        int maxConnPerRoute = load.getMaxConnPerNodeCount();
        
        try {
        	StorageAdapter sourceAdapter = StorageAdapterMgr.getStorageAdapter(getJob().getSourceProfile(), sourceHttpClient);

            // Each side is limited by both the adapter's connection limit and the schedule's total
            // connection count. Without a target profile, maxTargetThreads stays 0 and only the
            // source limits the count.
            maxSourceThreads = Math.min(sourceAdapter.getMaxNumSimultaneousHttpConnections(maxConnPerRoute), maxConnCount);
            if (getJob().getTargetProfile() != null) {
                StorageAdapter targetAdapter = StorageAdapterMgr.getStorageAdapter(getJob().getTargetProfile(), targetHttpClient);
                maxTargetThreads = Math.min(targetAdapter.getMaxNumSimultaneousHttpConnections(maxConnPerRoute), maxConnCount);
            }
            maxAdapterThreads = maxSourceThreads;
            if (maxTargetThreads > 0) {
                maxAdapterThreads = Math.min(maxSourceThreads, maxTargetThreads);
            }
        } catch (StorageAdapterLiteralException e) {
            throw new JobException(e.getMessage());
        }

        // At least 2 are needed so that one finder and one processor can run.
        if (maxAdapterThreads < 2) {
			throw new JobException("There are not enough possible threads to run the job, only allowed " + maxAdapterThreads + 
                " but need at least 2.");
        } 

		// Once finding is over or the job is killed, every thread goes to processing.
		if (isFindFilesComplete() || killJob) {
			maxFindThreads = 0;
		} else {		
	        // figure out how many threads should be for finding and processing.
			// Use 1/3 for finding files, 2/3 for processing files
			maxFindThreads = maxAdapterThreads / 3;
			
			// limit the number of Find threads to the cap
			maxFindThreads = Math.min(maxFindThreads, findThreadsCap);
			
			// if we got 0, set it to 1.  Since ints round down, it wont have used all the threads for finding
			maxFindThreads = Math.max(maxFindThreads, 1);  
		}
        
        // With 10 adapter threads and a cap of 4, finders = min(10/3, 4) = 3 and processors = 7.
        // With 2, finders = max(0, 1) = 1 and processors = 1.
        maxThreads = maxAdapterThreads - maxFindThreads;
        String logMessage = "calculateMaxThreads: Using {0} of {1} thread{2}.";
        if (load.inLowLoadTimeWindow()) {
            LOG.info(MessageFormat.format(logMessage, "reduced schedule load", Integer.valueOf(maxThreads), (maxThreads != 1 ? "s" : "")));
        } else {
			LOG.info(MessageFormat.format(logMessage, "default thread count", Integer.valueOf(maxThreads), (maxThreads != 1 ? "s" : "")));
		}
        LOG.info(MessageFormat.format("maxThreads: {0}:: maxSourceThreads: {1} maxDestinationThreads: {2}",
        		maxThreads, maxSourceThreads, maxTargetThreads));

	}

	/**
	 * Add the object to the list of objects that we butld up to that we can write to the database.  When it grows large
	 * enough, write it to disk. 
	 * @param file file to append to the list of files to be copied
	 * @throws DatabaseException 
	 */
	private void addObjectToFind(ArcProcessFile file) throws DatabaseException {
        Collection<ArcProcessFile> filesToFlush = null;
		synchronized (findLock) {
            filesReadyToFind.add(file);

            long now = System.currentTimeMillis();
            // Flushes at 5000 buffered entries or after CHECKPOINT_TIME since the last flush. The
            // last flush time starts at 0, so the first entry of a job is flushed at once.
            if (filesReadyToFind.size() >= 5000 || now - lastFilesReadyToFindFlushTime > CHECKPOINT_TIME) {
                filesToFlush = filesReadyToFind;
                filesReadyToFind = new ArrayList<ArcProcessFile>();
    			lastFilesReadyToFindFlushTime = now;
            }
		}
        // The list is swapped under findLock but written outside it, so other finders are not
        // blocked during the database insert.
        flushObjectsToFind(filesToFlush);
        
        synchronized (statsLock) {
        	incrementDiscoveredObjectCount();
        }
	}

	private ArcProcessFile getFileToFind() throws SQLException {
		return findFilesIterator.next();
	}
	
	private FileStats getFileToProcess() throws SQLException {
		return processFilesIterator.next();
	}
	
	/**
	 * get the next object to process, reading a list of files from disk if necessary
	 * 
	 * @param caller thread that is trying to get a new file.
	 * @return the next file to find,  null if we should stop finding.
	 * @throws DatabaseException
	 */
	private ArcProcessFile getNextObjectToFind(FindFilesThread caller)  throws DatabaseException, SQLException {
		synchronized (findWorkers) {
			ArcProcessFile file = null;

			while (!caller.die && file == null && possiblyMoreToFind) {
				file = getFileToFind();
				if (file == null) {
					// There are no files to process
					final int totalNumberOfFindThreads = findWorkers.size();
					
					// This is the last active finder: it is the only worker, or every other worker
					// is already waiting. Nothing can queue more entries now, so finding ends for
					// everyone. With 3 workers, the third thread to come up empty, with 2 already
					// waiting, ends the phase instead of waiting itself.
					if (totalNumberOfFindThreads == 1 || numberOfFindThreadsWaiting == totalNumberOfFindThreads - 1) {
						// done processing if this is the only worker or all workers are blocked
						possiblyMoreToFind = false;
					} else if (numberOfFindThreadsWaiting < totalNumberOfFindThreads - 1) {
						try {
							numberOfFindThreadsWaiting++;
							// Woken by a flush of new entries, by a worker leaving, or by stopJob.
							// The loop then retries the iterator or rechecks die and
							// possiblyMoreToFind. Interrupts are ignored for the same reason.
							findWorkers.wait();
						} catch (InterruptedException ie) {} 
						numberOfFindThreadsWaiting--;
					}
				}
			}
			
			// Wakes waiting finders so they recheck possiblyMoreToFind and the worker count after
			// this thread's change.
			findWorkers.notifyAll(); // notify the other find threads that something happened with the findWorker count
			return file;
		}
	}
	
	/**
	 * put the object on the queue to be processed at a later time.
	 * @param file The object that is ready to be processed.
	 * @throws DatabaseException 
	 */
	private void markFileReadyToProcess(ArcProcessFile file) throws DatabaseException {
		Collection<ArcProcessFile> filesToFlush = null;
		synchronized (processLock) {
            filesReadyToProcess.add(file);

			// Entries are queued in batches of CHECKPOINT_SIZE. Smaller remainders wait for
			// flushInMemoryCaches.
			if (filesReadyToProcess.size() >= CHECKPOINT_SIZE) {
                filesToFlush = filesReadyToProcess;
                filesReadyToProcess = new ArrayList<ArcProcessFile>();
			}
		}
        flushFilesReadyToProcess(filesToFlush);
        
        // Total count and bytes grow when an entry is queued for processing, not when it is
        // discovered.
        synchronized (statsLock) {
			addToTotalBytes(file.getSize());
			incrementTotalObjectCount();
		}
	}

	/**
	 * Write any objects that we currently have cached to the database
	 * @throws DatabaseException
	 */
	protected void flushInMemoryCaches() throws DatabaseException {
		Collection<ArcProcessFile> processableObjects;
        Collection<FileStats> processedObjects;
		// Both buffers are swapped in one locked step, so concurrent callers add to the new
		// buffers and nothing is lost between swap and write.
		synchronized (processLock) {
			processableObjects = filesReadyToProcess;
			filesReadyToProcess = new ArrayList<ArcProcessFile>();
            processedObjects = objectsProcessed;
            objectsProcessed = new TreeSet<FileStats>(FILE_STATS_DB_ID_COMPARATOR);
		}
		flushFilesReadyToProcess(processableObjects);
        flushProcessedObjects(processedObjects);
	}

	/**
	 * write the objects to find to a database so that they can be processed at a later point
	 * @throws DatabaseException
	 */
	private void flushObjectsToFind() throws DatabaseException {
        Collection<ArcProcessFile> filesToFlush = null;
        synchronized (findLock) {
			if (filesReadyToFind.size() >= 0) {
                filesToFlush = filesReadyToFind;
                filesReadyToFind = new ArrayList<ArcProcessFile>();
            }
		}
        flushObjectsToFind(filesToFlush);
	}
	
	private void flushObjectsToFind(Collection<ArcProcessFile> filesToFlush) throws DatabaseException {
		if (filesToFlush != null && !filesToFlush.isEmpty()) {
			db.insertFilesToDiscover(filesToFlush);
			// The iterator must learn how many rows were added before finders are woken. Otherwise
			// a woken finder could read the table as still empty.
			findFilesIterator.tableChanged(filesToFlush.size());
            synchronized (findWorkers) {
                findWorkers.notifyAll();
            }
        }
	}
	
	private void flushFilesReadyToProcess(Collection<ArcProcessFile> filesToFlush) throws DatabaseException {
		if (filesToFlush != null && !filesToFlush.isEmpty()) {
			db.markFilesReadyToProcess(filesToFlush);
			processFilesIterator.tableChanged(filesToFlush.size());
            // Wakes processing threads waiting in getNextObjectToProcess.
            synchronized (processLock) {
                processLock.notifyAll();
			}
		}
	}
	
	private void flushProcessedObjects(Collection<FileStats> objectsProcessed) throws DatabaseException {
		if (objectsProcessed != null && !objectsProcessed.isEmpty()) {
			db.markFilesProcessed(objectsProcessed);
		}
	}

	/**
	 * get the next object to process from the process file iterator, waiting while files are still being found.
	 * @return the next object to process, return null if we have processed everything
	 * @throws DatabaseException 
	 */
	private FileStats getNextObjectToProcess(ProcessFileThread processFileThread) throws DatabaseException, SQLException {
		FileStats file = null;
			synchronized (processLock) {
				// Returns null when the thread is told to die, or when nothing is left and either
				// find is complete or the job is killed. Otherwise it waits on processLock, which
				// is notified by flushes, setFindFilesComplete and stopJob.
				while (!processFileThread.die && file == null) {
					file = getFileToProcess();
					if (file == null) {
						if (isFindFilesComplete() || killJob) {
							break;
						} else {
							try {
								processLock.wait();
							} catch (InterruptedException ie) {}
						}
					}
				}
			}
		
		if (file != null) {
			file.markStartTime();
		}
		
		return file;
	}
	
	/**
	 * Tell everyone that the object is completed.   Note that this function may be 
	 * called externally.  It also should never throw DatabaseExceptions.  If it does it means
	 * something is seriously wrong.
	 * 
	 * @param fileStats
	 * @param statusCode
	 */
	protected void completeObject(FileStats fileStats, Integer statusCode) throws DatabaseException {

		fileStats.setStatus(FileStatus.SUCCEEDED);
		fileStats.setStatusCode(statusCode);
        fileStats.markEndTime();
        fileStats.setIncludeInStats(includeInStats(fileStats));

        // mark the file complete
        Collection<FileStats> filesToFlush = null;
        synchronized (processLock) {
            // Completions are batched into the database in groups of CHECKPOINT_SIZE, written
            // outside the lock.
            objectsProcessed.add(fileStats);
            if (objectsProcessed.size() >= CHECKPOINT_SIZE) {
                filesToFlush = objectsProcessed;
                objectsProcessed = new TreeSet<FileStats>(FILE_STATS_DB_ID_COMPARATOR);
            }
        }
        flushProcessedObjects(filesToFlush);
        
        // Subclasses decide which entries count toward the statistics. Excluded entries are still
        // written to the database.
        if (fileStats.includeInStats()) {
        	addToCompletedBytes(fileStats.getSize());
            incrementCompletedObjectCount();

            synchronized (statsLock) {
                addToFixedSizeList(objectsCompleted, fileStats);
            }    
			successProgressLogger.log(fileStats.getSourcePath(), getCompletedObjectCount(), getJob().getJobType());	
        }
	}
	
    /**
     * Add an element to the list while ensuring that we do really operate with a limited amount of elements
     * 
     * @param list - the list to insert the element in
     * @param element - the element to append in the list
     */
    private static void addToFixedSizeList(List<FileStats> list, FileStats element) {
    	// Keeps only the newest MAX_DISPLAY_LIST_SIZE entries. The 1001st add drops the oldest,
    	// which is cheap on a LinkedList.
    	list.add(element);
    	if (list.size() > MAX_DISPLAY_LIST_SIZE) {
			list.remove(0);
        }
    }
	
	/**
	 * Mark the file as failed.  This may be invoked externally.  It also should never throw DatabaseExceptions.
	 * If it does it means something is seriously wrong.
	 * 
	 * @param fileStats
	 * @param t 
	 * @param statusCode 
	 * @throws DatabaseException 
	 */
	protected void failObject(FileStats fileStats, Throwable t, Integer statusCode, 
			boolean failedDuringFind, boolean addToCache) throws DatabaseException {
        
        LOG.log(Level.INFO, "Could not process file " + fileStats.getSourcePath(), t);
        
        fileStats.setException(t);
        fileStats.setStatus(FileStatus.FAILED);
        fileStats.setStatusCode(statusCode);
        fileStats.markEndTime();
        fileStats.setFailedDuringFind(failedDuringFind);
        fileStats.setIncludeInStats(includeInStats(fileStats));
        
        // Callers pass false when the failure is already written to the database some other way.
        if (addToCache) {
	        // mark the file complete
	        Collection<FileStats> filesToFlush = null;
	        synchronized (processLock) {
	            objectsProcessed.add(fileStats);
	            if (objectsProcessed.size() >= CHECKPOINT_SIZE) {
	                filesToFlush = objectsProcessed;
	                objectsProcessed = new TreeSet<FileStats>(FILE_STATS_DB_ID_COMPARATOR);
	            }
	        }
	        flushProcessedObjects(filesToFlush);
        }
        
        // Find-time failures never went through markFileReadyToProcess, so they are added to the
        // total here.
        if (failedDuringFind && fileStats.includeInStats()) {
        	incrementTotalObjectCount();
        }

        if (fileStats.includeInStats()) {
	        incrementFailedObjectCount();
	        // Bytes are added only for files that failed while processing. Find failures and
	        // directories add nothing to failed bytes.
	        if (!failedDuringFind && !fileStats.getArcProcssFile().isDirectory()) {
	        	addToFailedBytes(fileStats.getSize());
	        }
        }

        // Directories are counted as failed directories whether or not includeInStats holds.
        if (fileStats.getArcProcssFile().isDirectory()) {
        	incrementFailedDirCount();
        }
        
        synchronized (statsLock) {
            addToFixedSizeList(objectsErrored, fileStats);
        } 

		Throwable th = fileStats.getException();
		failureProgressLogger.log(fileStats.getSourcePath(), 
				(th == null ? "unknown" : th.getMessage()),
				getFailedObjectCount(), getJob().getJobType());
	}

	/**
	 * get the list of files that have been completed so far.
	 * @return a copy of the list of files that have been completed up to this point in time
	 */
	private List<FileStats> getObjectsCompleted() {
		synchronized (statsLock) {
			// Returns copies so that callers can iterate them without holding statsLock.
			return new ArrayList<FileStats>(objectsCompleted);
		}
	}
	
	/**
	 * get the list of files that have failed
	 * @return a copy of the list of files that have failed up to this point in time
	 */
	private List<FileStats> getObjectsErrored() {
        synchronized (statsLock) {
            return new ArrayList<FileStats>(objectsErrored);
        }
	}
	
	private List<FileStats> getObjectsProcessing() {
        synchronized (statsLock) {
        	List<FileStats> list = new ArrayList<FileStats>(objectsProcessing);
        	Collections.sort(list);
        	return list;
        }
	}

	/**
	 * Adjust the number of running threads, unless this was done recently.
	 * @throws JobException 
	 */
	private void refreshThreadLoad() throws JobException {
		refreshThreadLoad(false);
	}
	
    private void refreshHttpConnMgr() {
        if (sourceHttpClient != null) {
            ClientConnectionManager sourceConnMgr = sourceHttpClient.getConnectionManager();
            sourceConnMgr.closeExpiredConnections();
        }
        if (targetHttpClient != null) {
            ClientConnectionManager targetConnMgr = targetHttpClient.getConnectionManager();
            targetConnMgr.closeExpiredConnections();
        }
    }
		
	protected void refreshThreadLoad(boolean force) throws JobException {

		long defaultRefreshIntervalMS = 120000;
		long refreshIntervalMS = ConfigurationHelper.getLongProperty("managedJob.threadRefreshIntervalMS", defaultRefreshIntervalMS);

		if (killJob) {
			return;
		}
		
        // Only control thread refreshes if not forced
        if (!force) {
			// if we are not killing the job...
            // if its been awhile since we refreshed the threads...
            if (System.currentTimeMillis() <= (lastThreadRefreshMS + refreshIntervalMS)) {
                return;
            }
        }

		synchronized (dnsRefreshLock) {
			if (killJob) {
				return;
			}
			
			// A refresh also moves lastThreadRefreshMS forward, so a forced refresh postpones the
			// next unforced one by a full interval.
			if (force || System.currentTimeMillis() > lastThreadRefreshMS + refreshIntervalMS) {
				if (LOG.isLoggable(Level.FINE)) {
					LOG.log(Level.FINE, "Refreshing Thread Load");
				}
				calculateMaxThreads();
				// close expired connections
		        refreshHttpConnMgr();
				

		        if (!isFindFilesComplete()) {
					// control find files threads
					synchronized (findWorkers) {
						int numberOfCurrentFindThreads = findWorkers.size();
						// we are looking to reduce the number of running threads, let them die
						if (maxFindThreads < numberOfCurrentFindThreads) {
							// Only signals the first diff workers. They stay in the list until
							// they leave on their own, so the list shrinks only when those threads
							// exit.
							int diff = numberOfCurrentFindThreads - maxFindThreads;
							for (int i = 0; i < diff; i++) {
								FindFilesThread findFileThread = findWorkers.get(i);
								findFileThread.setStopSignal();
							}
						} else {
							// check to see if we need to start more threads
							while (findWorkers.size() < maxFindThreads) {
								// start more threads
								FindFilesThread findFileThread = new FindFilesThread(jobThreadGroup, "FindWorker_" 
										+ findWorkers.size(), getJob());
								// Daemon threads do not keep the JVM alive on their own.
								findFileThread.setDaemon(true);
								
								findWorkers.add(findFileThread);
								
								findFileThread.start();
							}
						}
					}
				}
				// control processing threads
				if (maxThreads != maxProcessingThreads) {
					LOG.log(Level.INFO, "Setting maxProcessingThreads to " + maxThreads);
				}
				maxProcessingThreads = maxThreads;
				// A synchronizedList must be locked explicitly while it is read by index and grown
				// in several steps.
				synchronized (fileProcessorWorkers) {
				
					int numberOfCurrentProcessingThreads = fileProcessorWorkers.size();
					// we are looking to reduce the number of running threads, let them die
					if (maxProcessingThreads < numberOfCurrentProcessingThreads) {
					int diff = numberOfCurrentProcessingThreads - maxProcessingThreads; 
						for (int i=0; i<diff; i++) {
							ProcessFileThread processFileThread = 
								fileProcessorWorkers.get(i);
							processFileThread.setStopSignal();
						}
					} else {
						// check to see if we need to start more threads
						while (fileProcessorWorkers.size() < maxProcessingThreads) {
							// The counter only grows, so processing thread names stay unique
							// across refreshes. Find worker names come from the list size and can
							// repeat.
							totalNumberOfProcessingThreads++;
							// start more threads
							ProcessFileThread processFileThread = 
								new ProcessFileThread(jobThreadGroup, 
										"processFileWorker_" + totalNumberOfProcessingThreads, 
										getJob());
							processFileThread.setDaemon(true);
							processFileThread.setMySpec(getJob());
							fileProcessorWorkers.add(processFileThread);
							processFileThread.start();
						}
					}
				}	

				// set the last updated time.
				lastThreadRefreshMS = System.currentTimeMillis();
			}
		}
	}
	
    /**
     * Only HCAPAdapter sources and targets get a job-wide client built from the load schedule.
     * Other adapters keep whatever client was passed in, which can be null.
     */
    private void initHttpClients() {
        StorageAdapter sourceAdapter = StorageAdapterMgr.getStorageAdapter(getJob().getSourceProfile(), sourceHttpClient);
        if (sourceAdapter instanceof HCAPAdapter) {
            HCAPAdapter hcpAdapter = (HCAPAdapter)sourceAdapter;
            hcpAdapter.updateHttpClient(getJob().getLoadSchedule()); // init a connection mgr.
            this.sourceHttpClient = hcpAdapter.getHttpClient();
        }
        StorageAdapter targetAdapter = StorageAdapterMgr.getStorageAdapter(getJob().getTargetProfile(), targetHttpClient);
        if (targetAdapter instanceof HCAPAdapter) {
            HCAPAdapter hcpAdapter = (HCAPAdapter)targetAdapter;
            hcpAdapter.updateHttpClient(getJob().getLoadSchedule()); // init a connection mgr.
            this.targetHttpClient = hcpAdapter.getHttpClient();
        }
	}
	
	/**
	 * Delete (unless the file failed during find files) all entries in the process file db and reset the findfiles
	 * db table so that the job runs from the beginning.
	 * @return true if the job was able to be restarted properly.
	 * @throws JobException
	 */
	private boolean prepareForRestart() throws JobException {
		ResetJobTableIterator itr = null;
		try {

			itr = db.getResetJobTableIterator(requiresPostProcessingOfDirectories());
			// Resets the tables in batches and stops early if the job is killed.
			while (!killJob && itr.updateNextBatch()) {
			}
			
			if (!killJob) {
				db.resetJobStats();
				
				// get the good and the bad stats from the database, reset the in-memory and make sure that
				// the database is properly reset.
				loadManagedJobStats(false);
				synchronized (statsLock) {
					objectsErrored.clear();
				}
			}
			
			// False means the reset was stopped early by killJob.
			return !killJob;
		} catch (Exception e) {
			throw new JobException(DBUtils.getErrorMessage("Error preparing job for restart", e), e);
		} finally {
			if (itr != null) {
				itr.close();
			}
		}
	}

	/**
	 * Change any records in the database that have a state of any in progress state into a ready to process state.
	 * 
	 * @throws JobException
	 */
	private void prepareForResume()  throws JobException{
		try {
			// Returns the directories whose listing was cut short. findDirectory uses them to skip
			// entries that are already in the database.
			partialDirListings = db.prepareFilesForResume();
		} catch (Exception e) {
			String errMsg = "Error preparing job for running: " + e.getMessage();
			throw new JobException(errMsg, e);
		} 
	}
	
	/**
	 * JVM shutdown hook. It stops the job as PAUSED on a separate thread so that it can give up
	 * after 10 seconds. If stopping has not finished by then, buffered results are flushed
	 * directly so they are not lost with the process.
	 */
	class ShutdownHookThread extends Thread {
		//Must make sure that we do the shutdown hook in 10 seconds...
		@Override
		public void run() {
			long timeout = 10000;

			// Static, so a shutdown seen by one job is seen by all of them. runJob reads it to
			// decide whether the hook may still be removed.
			shutdownHookObserved = true;
			StopJobThread stopJobThread = new StopJobThread();
			stopJobThread.start();
			try {
				stopJobThread.join(timeout);
			} catch (Exception e) {
				//Swallow the exception, whatever happened is no good
			}
			if (stopJobThread.isAlive()) {
				LOG.warning("ShutdownHook thread did not run to completion in " + timeout + " milliseconds; flushing in memory caches");
				try {
					flushInMemoryCaches();
				} catch (Exception e) {
					// Just swallow the exceptions
				}
			}
		}
	}
	
	class StopJobThread extends Thread {
		@Override
		public void run() {
			try {
				stopJob(JobStatus.PAUSED, true, true);
			} catch (Exception e) {
				//Swallow the exceptions.  It is too late to do anything with them at this point
			}
		}
	}
	
	/**
	 * This is the main executor method, starting wiith the finding dirs/objects, then process them in separate threads.
	 * @throws JobException 
	 */
    protected void runJob() throws JobException {
		
        ShutdownHookThread shutdownHook = new ShutdownHookThread();
		Runtime.getRuntime().addShutdownHook(shutdownHook);

        try {
            Package dmPackage = HCPDataMigrator.class.getPackage();
            if (dmPackage != null)  {
                String versionStr = dmPackage.getSpecificationVersion();
                if (versionStr != null) {
                    LOG.info("Running Job with version " + versionStr + " of Data Migrator");
                }
            }

            sourceSupportsVersioning = getJob().getSourceProfile().supportsVersioning();
            
            setStartTime(new Date());
            setEndTime(null);
            
            successProgressLogger.logJobStarted(this);
            failureProgressLogger.logJobStarted(this);

            killJob = false;
            possiblyMoreToFind = true;
            
            try {
                setFindFilesComplete(false, false);  // setting this to false doesnt actually persist it to db
            } catch (DatabaseException de) {
                throw new JobException(de.getMessage(), de);
            }
            
            // A restart stopped by killJob leaves the status unchanged and ends the run below.
            if (getStatus() == JobStatus.PREPARING_FOR_RESTART) {
            	if (prepareForRestart()) {
            		setStatus(JobStatus.RUNNING);
            	}
            }
            
            if (killJob) {
            	return;
            }
            
            // Prepare the db so that we can pick back up where we were last at
            prepareForResume();
            if (killJob) {
            	return;
            }
            
            // Must come before refreshThreadLoad, because new threads take the HTTP clients in
            // their constructors.
            initHttpClients();
            
            // New iterators, so that a second run of this object also sees the rows that
            // prepareForResume and prepareForRestart changed.
            findFilesIterator = db.getFindFileIterator();
            processFilesIterator = db.getProcessFileIterator();
            
            // set the time that we started finding files
			setFindStartTime(new Date()); 
			
			// Initially set up thread count
			refreshThreadLoad(true);
			
			// give the find threads time to start before waiting on them
			try {
				// Gives the find threads started above time to begin before runJob starts waiting
				// on them.
				Thread.sleep(2000);
			} catch (InterruptedException e) {}
			FindFilesThread findThread = null;
			synchronized(findWorkers) {
				if (!findWorkers.isEmpty()) {
					findThread = findWorkers.get(0);
				}				
			}
			// Joins find workers one at a time and rereads the list after each join, because a
			// refresh may start new find workers meanwhile. The loop ends only when the list is
			// empty.
			while (findThread != null) {
				joinThread(findThread);
				synchronized (findWorkers) {
					findWorkers.remove(findThread);
					findThread = null;
					if (!findWorkers.isEmpty()) {
						findThread = findWorkers.get(0);
					}
					findWorkers.notifyAll();
				}
			}
	
			try {
				// Buffered ready-to-process entries must reach the database before find-complete
				// is set. Processing threads leave once the iterator is empty and find is
				// complete, so setting the flag first could let them exit while files were still
				// held only in memory.
				flushInMemoryCaches();
				if (!killJob) {
					// Not persisted when the job was killed, so a later run still treats the find
					// phase as unfinished.
					setFindFilesComplete(true, true);
				}
			} catch (DatabaseException e) {
				throw new JobException(getJobId(), e.getMessage(), e);
			}
			
			ProcessFileThread processFileThread = null;
			synchronized(fileProcessorWorkers) {
				if (!fileProcessorWorkers.isEmpty()) {
					processFileThread = fileProcessorWorkers.get(0);
				}				
			}
			while (processFileThread != null) {
				joinThread(processFileThread);
				synchronized (fileProcessorWorkers) {
					fileProcessorWorkers.remove(processFileThread);
					processFileThread = null;
					if (!fileProcessorWorkers.isEmpty()) {
						processFileThread = fileProcessorWorkers.get(0);
					}
				}
			}
			try {
				flushInMemoryCaches();
			} catch (DatabaseException e) {
				throw new JobException(getJobId(), e.getMessage(), e);
			}
			// Post processing runs only for subclasses that need it and only on an unkilled run.
			if (!killJob && requiresPostProcessingOfDirectories()) {
				doPostProcessing();
			}
	
			try {
				flushInMemoryCaches();
				setEndTime(new Date());
	            // Adds this run's time to earlier runs. Stats are then reloaded, with times, from
	            // the database.
	            previousRunTime += getEndTime().getTime() - getStartTime().getTime();	            
	            db.updateRunStats(getStartTime().getTime(), getEndTime().getTime(), previousRunTime);
	            loadManagedJobStats(true);
			} catch (DatabaseException e) {
				throw new JobException(getJobId(), e.getMessage(), e);
			}
	
			if (JobStatus.RUNNING.equals(getStatus()) && !killJob) {
				setStatus(JobStatus.COMPLETED);
			}
        } catch (SQLException e) {
            throw new JobException(this.getJobId(), e.getMessage(), e);
        } catch (StorageAdapterException e) {
            throw new JobException(this.getJobId(), e.getMessage(), e);
        } finally {
			// Runtime.removeShutdownHook throws IllegalStateException once the JVM has begun
			// shutting down, so it is skipped when the hook has already run.
			if (!shutdownHookObserved) {
				Runtime.getRuntime().removeShutdownHook(shutdownHook);
			}
        	
            // Connection managers are shut down on every exit path. Clearing the fields lets the
            // next run build new clients.
            if (sourceHttpClient != null && sourceHttpClient.getConnectionManager() != null) {
                sourceHttpClient.getConnectionManager().shutdown();
                sourceHttpClient = null;
            }

            if (targetHttpClient != null && targetHttpClient.getConnectionManager() != null) {
                targetHttpClient.getConnectionManager().shutdown();
                targetHttpClient = null;
            }
        }
    }

    public void loadManagedJobStats(boolean includeTimes) throws DatabaseException, JobException {
    	ManagedJobStats stats = ManagedJobsSchema.getInstance().loadManagedJobStats(getJobId().getId());
    	if (includeTimes) {
    		if (stats.getStartTime() != null) {
    			setStartTime(stats.getStartTime());
    		}
    		if (stats.getEndTime() != null) {
    			setEndTime(stats.getEndTime());
    		}
    		// Negative values from the database are treated as unset and leave the in-memory value
    		// unchanged.
    		if (stats.getRunTimeMs() >= 0) {
    			setPreviousRunTime(stats.getRunTimeMs());
    		}
    	}
        if (stats.getDiscoveredObjectCount() >= 0) {
        	setDiscoveredObjectCount(stats.getDiscoveredObjectCount());
        }
        if (stats.getTotalObjectCount() >= 0) {
            setTotalObjectCount(stats.getTotalObjectCount());
        }
        if (stats.getTotalBytes() >= 0) {
        	setTotalBytes(stats.getTotalBytes());
        }
        if (stats.getCompletedObjectCount() >= 0) {
        	setCompletedObjectCount(stats.getCompletedObjectCount());
        }
        if (stats.getCompletedBytes() >= 0) {
        	setCompletedBytes(stats.getCompletedBytes());
        }
        if (stats.getErroredObjectCount() >= 0) {
        	setFailedObjectCount(stats.getErroredObjectCount());
        }
        if (stats.getErroredBytes() >= 0) {
        	setFailedBytes(stats.getErroredBytes());
        }
        if (stats.getErroredDirCount() >= 0) {
        	setFailedDirCount(stats.getErroredDirCount());
        }
	}

	private void setEndOfJobReached() {
		synchronized (endOfJobLock) {
			endOfJobReached = true;
			endOfJobLock.notifyAll();
		}
		successProgressLogger.logJobStopped(this, getCompletedObjectCount());
		failureProgressLogger.logJobStopped(this, getFailedObjectCount());		
	}

	protected void joinThread(Thread thread) {
		boolean notJoined = true;
		// Keeps joining until the thread has really ended, because interrupts are ignored.
		while (notJoined) {
			try {
				thread.join();
				notJoined = false;
			} catch (InterruptedException e) {
				// do nothing
			}
		}		
	}

	private void waitForEndOfJob() {
		synchronized(endOfJobLock){
			// Loops until start marks the end of the run, which also covers spurious wakeups.
			while (!endOfJobReached) {
				try {
					endOfJobLock.wait();
				} catch (InterruptedException e) {
					//We interrupted.  Not a big deal
				}
			}			
		}
	}

	public void setFindFilesComplete(boolean isComplete, boolean persist) throws DatabaseException {
        synchronized(processLock) {
            findFilesComplete = isComplete;
            // Only completion wakes processing threads, so that waiting ones can exit once nothing
            // is left. The database update happens outside the lock.
            if (isComplete) {
                setFindEndTime(new Date());
    			processLock.notifyAll();
            }
        }
        if (persist) {
            db.updateFindFilesStatus(isComplete);
        }
	}
	
	/**
	 * Thread class for processing a file
	 *
	 */
	protected class ProcessFileThread extends Thread {
		private volatile boolean die = false;
        int numOfFilesCopied = 0;

		ManagedJob mySpec;
		private volatile ManagedJobFileAction currentAction = null;
        
        StorageAdapter sourceAdapter, targetAdapter;
        public StorageAdapter getSourceAdapter() {
			return sourceAdapter;
		}

		public StorageAdapter getTargetAdapter() {
			return targetAdapter;
		}
		/**
		 * Adapters are built from the job's shared HTTP clients, so initHttpClients must run
		 * before any thread is created.
		 */
		public ProcessFileThread(ThreadGroup group, String threadName, ManagedJob mySpec) {
			super(group, threadName);
			this.sourceAdapter = StorageAdapterMgr.getStorageAdapter(ManagedJobImpl.this.getJob().getSourceProfile(), 
					ManagedJobImpl.this.sourceHttpClient);
			this.targetAdapter = StorageAdapterMgr.getStorageAdapter(ManagedJobImpl.this.getJob().getTargetProfile(), 
					ManagedJobImpl.this.targetHttpClient);
			this.mySpec = mySpec;
			LOG.log(Level.FINE, "Created Thread: {0}", this);
		}
		

		public void setStopSignal() {
			die = true;
			// Read into a local because the volatile field is cleared when run ends.
			ManagedJobFileAction localCurrentAction = currentAction;
			if (localCurrentAction != null) {
				localCurrentAction.cancel();
			}
		}
		
		protected void setMySpec(ManagedJob mySpec) {
			this.mySpec = mySpec;
		}
		
		@Override
		public void run() {
			ManagedJobFileAction fileAction = ManagedJobImpl.this.getManagedJobFileAction(mySpec, sourceAdapter, targetAdapter);
			currentAction = fileAction;
			try {
				THREADLOG.log(Level.INFO, "Started file processing thread: {0}", this);
    			for (FileStats stats = getNextObjectToProcess(this); stats != null; 
    			stats = getNextObjectToProcess(this)) {

    			boolean fileProcessed = false;
                    
                    JobException exception;
    				// Locks the job so that only one thread at a time compares and updates
    				// inLowLoadTimeWindow. A change of window forces an immediate thread recount.
    				synchronized (ManagedJobImpl.this) {
    					if (ManagedJobImpl.this.getJob().getLoadSchedule().inLowLoadTimeWindow() != inLowLoadTimeWindow) {
                            refreshThreadLoad(true);
    						inLowLoadTimeWindow = ManagedJobImpl.this.getJob().getLoadSchedule().inLowLoadTimeWindow();
                        } else {
    						refreshThreadLoad();
                        }

                        exception = null;
                    }
                        
    				try {
    	    			if (!die || !killJob) {
    	    			
    	    			    // track almost everything that is in progress each time we loop through so that we can gather stats on it.
                            if (includeInStats(stats)) {
        	    			    // Only while an entry is in objectsProcessing is it part of the
        	    			    // in-progress list shown in JobDetails. It is always removed in
        	    			    // the finally block below.
        	    			    synchronized (statsLock) {
    				    			objectsProcessing.add(stats);
    	                        }
                            }
    	    
    	                    fileProcessed = true;
    	    				fileAction.processFile(stats);
    	    			}
                    } catch (JobException e) {
                        exception = e;
    	    		} finally {
                        // clean up the file so that we are no longer keeoing track of it in stats
                        if (includeInStats(stats)) {
                            synchronized (statsLock) {
                                objectsProcessing.remove(stats);
                            }
                        }    					
                    }
    				
    				// handle logic if the file was not actually processed...
                    if (fileProcessed && (exception == null || treatAsSuccess(exception.getStatusCode()))) {
                        completeObject(stats, (exception == null ? null : exception.getStatusCode())); // mark it as complete
    					numOfFilesCopied++;
    				} else {
    					// A failure while stopping is only logged, not recorded. The entry
    					// therefore stays unfinished in the database.
    					if (die && killJob) {
    						LOG.log(Level.FINE, "Got exception while dying", exception);
    					} else {
                        // complete file copy stat internally at least
                        failObject(stats, exception, (exception == null ? null : exception.getStatusCode()), false, true);    					    
    					}
    				}
    				
    				// Do we die now?
    				if(die) {
    					THREADLOG.log(Level.INFO, "FileProcessingThread: " + this + " asked to die. It has finished its " +
    							"current work so we are letting thread die.");
    					break;
    				}
    			}
				synchronized (ManagedJobImpl.this.fileProcessorWorkers) {
					ManagedJobImpl.this.fileProcessorWorkers.remove(this); // remove myself from the list of workers
				}
				THREADLOG.log(Level.INFO, "FileProcessingThread complete: {0}" +
						", Number of files copied by this thread: " + numOfFilesCopied, 
						this);
			} catch (Throwable t) {
				// unexpected failure: record it on the job and stop the job
				ManagedJobImpl.this.setJobException(t);
				
				String msg = "Unexpected exception received. Msg: " + t.getMessage(); 
                THREADLOG.log(Level.SEVERE, msg, t);
                
                try {
                    // Does not wait for the job to end. runJob joins this thread before it can
                    // reach the end of the job, so waiting here would never return.
                    ManagedJobImpl.this.stopJob(JobStatus.FAILED, true, false);
                } catch (Exception e) {
                	// We are already failing.  Don't register another fail.
                }
			} finally {
				currentAction = null;
			}
		}
		
		@Override
		public String toString() {
			return "ProcessFileThread[id=" + getId() + ", name=" + getName() + ", state=" + getState() + "] ";
		}
	}
	
	/**
	 * Thread class for finding objects.
	 *
	 */
	private class FindFilesThread extends Thread {
		private volatile boolean die;
		private ManagedJob mySpec;
		private volatile ArcMoverDirectory currentDirectory = null;
		StorageAdapter sourceAdapter;
		public FindFilesThread(ThreadGroup group, String threadName, ManagedJob mySpec) {
			super(group, threadName);
			this.mySpec = mySpec;
			this.sourceAdapter = StorageAdapterMgr.getStorageAdapter(mySpec.getSourceProfile(), ManagedJobImpl.this.sourceHttpClient);
		}
		
		public StorageAdapter getSourceApapter() {
			return sourceAdapter;
		}
		
		public void setStopSignal() {
			die = true;
			if (currentDirectory != null) {
				currentDirectory.abortASAP();
			}
		}
		
		@Override
		public void run() {
			try {
				THREADLOG.log(Level.INFO, "Started Find-Files thread: {0}", this);
				ArcProcessFile currentFile = getNextObjectToFind(this);
				
				// The loop ends on a stop request or when getNextObjectToFind returns null, which
				// means finding is over.
				while ((!die || !killJob) && currentFile != null) {
					// Clients are rebuilt for the new schedule window before the refresh, so
					// threads started by the refresh use the new clients.
					if (ManagedJobImpl.this.getJob().getLoadSchedule().inLowLoadTimeWindow() != inLowLoadTimeWindow) {
						initHttpClients();
                        refreshThreadLoad(true);
						inLowLoadTimeWindow = ManagedJobImpl.this.getJob().getLoadSchedule().inLowLoadTimeWindow();
                        
                    } else {
						refreshThreadLoad();
                   }
					
			
					if (!die || !killJob) {
						findFile(currentFile);
					}
					if (die) {
						THREADLOG.log(Level.INFO, "Find thread asked to die, so exiting");
						break;
					}
					
					currentFile = getNextObjectToFind(this);
				}
			} catch (Throwable e) {
				// unexpected failure: record it on the job and stop the job
				THREADLOG.log(Level.SEVERE, "Find-Files thread failed: " + this, e);

				ManagedJobImpl.this.setJobException(e);
				
				try {
					// Does not wait, for the same reason as in the processing thread: runJob is
					// joining this thread.
					ManagedJobImpl.this.stopJob(JobStatus.FAILED, true, false);
				} catch (Exception e1) {
					// do nothing since we are already in a failure mode
				}
			}
			THREADLOG.log(Level.INFO, "Find-Files thread complete: {0}", this);
			// Always removes itself and wakes the other finders, even after a failure, so their
			// count of waiting workers stays correct.
			synchronized (ManagedJobImpl.this.findWorkers) {
				ManagedJobImpl.this.findWorkers.remove(this);
				findWorkers.notifyAll();
			}
		}

		/**
		 * Find this file at the source and either list it (directories), resolve its type, or queue it for
		 * processing.  Failures are recorded as failed objects.
		 * 
		 * @param fileToProcess what we are trying to find out information about
		 * @throws DatabaseException 
		 */
		private void findFile(ArcProcessFile fileToProcess)	throws DatabaseException {
			LOG.log(Level.FINEST, "Inspecting object {0} to determine whether it should be copied: {0}", fileToProcess);
			
			// Only StorageAdapterRetryException is retried, up to 3 attempts. After the third
			// failure the counter is 0 and the error becomes a JobException.
			int retriesReamaining = 3;
			boolean done = false;
			try {
				while ((!die || !killJob) && !done && retriesReamaining > 0) {
					retriesReamaining--;
					try {
						currentDirectory = null;
				        
				        // Directories are listed, entries of unknown type are resolved, and
				        // everything else is queued for processing.
				        if (fileToProcess.getSourceArcMoverFile() instanceof ArcMoverDirectory) {
				            // this case happens with versioning, you need to read all files in the directory to find all the versions of the files
				            findDirectory(fileToProcess);
				        } else if (fileToProcess.getSourceArcMoverFile().getFileType().equals(FileType.UNKNOWN)){
				        	// we could be dealing with a folder and not know it.  Go get the metadata to find out:
				        	FileMetadata metadata = sourceAdapter.getMetadata(fileToProcess.getSourcePath(), 
				                fileToProcess.getSourceFile().getVersionString(), FileType.UNKNOWN, fileToProcess.getSourceFile().isVersion());
				            
				        	if (metadata == null || metadata.getFileType() == FileType.UNKNOWN) {
				        		LOG.log(Level.WARNING, "get Metadata returned FileType.UNKNOWN. We cannot continue to process this" +
				        				"file or directory.  Path: " + fileToProcess.getSourcePath());
				        		throw new JobException("Could not get file metadata for file: " + fileToProcess.getSourcePath());
				        	} else {
	                            ArcMoverFile file = ArcMoverFile.getFileInstance(mySpec.getSourceProfile(), 
	                            		fileToProcess.getSourcePath(), metadata);
	                            ArcProcessFile newFile = createArcProcessFileForFile(fileToProcess, file, mySpec);
	                            
	                            // The resolved entry is flushed at once so that finders can pick
	                            // it up. The unresolved original is then marked complete so it is
	                            // not read again.
	                            addObjectToFind(newFile);
	                            flushObjectsToFind();
	                            
	                            // Delete it so we don't re-read the file listing file again
	                            db.markFileComplete(fileToProcess);
				        	}
				        } else {	    			
		    				// get the size from the source when the job requires it
		    				if (fileToProcess.isFile() && requiresFindFileSize()) {
		    					long size = sourceAdapter.getFileSize(fileToProcess.getSourceFile());
		    					fileToProcess.getSourceFile().setSize(size);
		    				}
	
				    		markFileReadyToProcess(fileToProcess);
			    		
				    		LOG.log(Level.FINE, "Added object to copy queue: {0}", fileToProcess.getSourcePath());
				        }
			    		
						done = true;
					} catch (StorageAdapterRetryException e) {
						if (retriesReamaining == 0) {
							throw new JobException(null, "Failed to find object, retries exceeded", e);
						} else {
							//close any connections that might still be active
							sourceAdapter.close();
							// If we have more retries remaining sleep before trying again
							LOG.log(Level.INFO, "Got an error while finding the object, sleeping before retrying.  Msg: " + e.getMessage(), e);
							// Closes the adapter first, then waits the retry time given by the
							// exception.
							try {Thread.sleep(e.getRetryTime());} catch( InterruptedException e1) {} 
						}
					}
				}
			} catch (JobException je) {
				failObject(new FileStats(fileToProcess), je, je.getStatusCode(), true, true);
			} catch (StorageAdapterException sae) {
				failObject(new FileStats(fileToProcess), sae, sae.getStatusCode(), true, true);
			} finally {
				// The adapter is closed after every entry, whatever the outcome.
				sourceAdapter.close();
			}
		}
		
	    private void findDirectory(ArcProcessFile dirToProcess) throws DatabaseException {
	    	boolean completedDirListing = false;
	    	Collection<ArcProcessFile> dirFiles = new ArrayList<ArcProcessFile>();
	    	Exception dirFailureException = null;
			Integer statusCode = null;
	    	boolean isEmptyDirectory = true;
	        
	    	try {
	
		        ArcMoverDirectory dir = (ArcMoverDirectory) dirToProcess.getSourceArcMoverFile();
	            
		        final ArcMoverDirectory adapterInterface = ArcMoverFactory.getInstance().getDirectoryListing(sourceAdapter, dir.getPath(), true);
		        currentDirectory = adapterInterface;
		        Iterator<ArcMoverFile> filesToMove = adapterInterface.getFileListIterator(false, sourceSupportsVersioning);
		        BadElementException badElementException = null;
		        int badElementCnt = 0;
		        boolean isPartialDirListing = partialDirListings.contains(dirToProcess.getSourcePath());
		        
		        boolean firstBatch = true;
	            for (int i=0; filesToMove.hasNext(); i++) {
	            	 // A stop request is honored only after at least CHECKPOINT_SIZE entries have
	            	 // been read. Breaking out leaves hasNext true, so completedDirListing stays
	            	 // false and the directory is not marked processed.
	            	 if (i >= CHECKPOINT_SIZE && killJob) {
	            		 break;
	            	 }
	                 try {
	                //NoSuchElementException could happen here
                    ArcMoverFile moverFile = filesToMove.next();

						ArcProcessFile processFile = createArcProcessFileForDirectory(dirToProcess, moverFile);
						
						// On a directory that was only partly listed before, entries already
						// inserted by earlier batches are skipped so they are not discovered
						// twice.
						if (isPartialDirListing && db.isFileAlreadyDiscovered(processFile.getSourcePath())) {
							LOG.log(Level.FINE, String.format("Dir listing skipping file %s because it is already in DB", 
									processFile.getSourcePath()));
							continue;
						}
						isEmptyDirectory = false;	// we got at least one file.  The directory isnt empty.
								
						LOG.log(Level.FINE, String.format("Read file from dir: %s", processFile.getSourcePath()));
						dirFiles.add(processFile);
						incrementDiscoveredObjectCount();
						if (dirFiles.size() >= CHECKPOINT_SIZE) {
							// Full batches go to the database as they fill, and only the first is
							// flagged with firstBatch. With a size of 1000 and 2500 entries, two
							// batches of 1000 are inserted here and the last 500 go to
							// markDirProcessed below.
							db.insertDirListingBatch(dirFiles, dirToProcess, firstBatch);
							findFilesIterator.tableChanged(dirFiles.size());
							synchronized (findWorkers) {
								findWorkers.notifyAll();
							}
							dirFiles.clear();
							firstBatch = false;
						}
		                } catch (NoSuchElementException e) {
		                    LOG.log(Level.FINEST, "Unsupported object encountered, skipping.", e);
			        } catch (BadElementException bee) {
			        	if (badElementException == null) {
			        		badElementException = bee;
			        	}
			        	badElementCnt++;
		                } catch (DirectoryListingXmlException dlxe) {
					// bad xml, stop reading this listing
	                    completedDirListing = true;
					throw new JobException(dlxe.getMessage(), dlxe);
		                }
	            }
	            
	            // False only when the loop was left early by a stop request.
	            completedDirListing = !filesToMove.hasNext();
				
				// Bad elements do not stop the listing. Only the count and the first error are
				// reported as one directory failure.
				if (badElementException != null) {
					dirFailureException = new JobException(
							String.format("Failed to read %d elements in the directory listing.  First error: %s",
							badElementCnt, badElementException.getMessage()), badElementException);
				}
	        } catch (JobException je) {
				completedDirListing = true;
				dirFailureException = je;
				statusCode = je.getStatusCode();
	        } catch (StorageAdapterException sae) {
				completedDirListing = true;
				dirFailureException = sae;
				statusCode = sae.getStatusCode();
			}

	    	if (completedDirListing){
	    		
		        boolean requiresProcessing = isEmptyDirectory && requiresProcessingOfEmptyDirectories();
	    		boolean requiresPostProcessing = requiresPostProcessingOfDirectories();
	    		// Receives the entries from the final, not yet full, batch together with any
	    		// failure. This records the directory outcome in the database.
	    		db.markDirProcessed(dirToProcess, dirFiles, dirFailureException, requiresProcessing, requiresPostProcessing);
	    		// start workers to examine the new entries
	    		if (!dirFiles.isEmpty()) {
					findFilesIterator.tableChanged(dirFiles.size());
					synchronized (findWorkers) {
						findWorkers.notifyAll();
					}
		        }
	                    
		        // The empty directory is counted as one new processable row.
		        if (requiresProcessing) {
	    			processFilesIterator.tableChanged(1);
		        }
	                    
	            // addToCache is false because the failure was already passed to markDirProcessed.
	            if (dirFailureException != null) {
		        	failObject(new FileStats(dirToProcess), dirFailureException, statusCode, true, false);            
	            } else if (requiresPostProcessing) {
	    			// If requires post processing, count the directory immediately.
	            	incrementTotalObjectCount();
	            }
	    	}
	    }
	        
	}	

	/**
	 * Cancel the job, aborting active transfers and waiting for the job to end.
	 * 
     * @throws JobException 
	 */
	public void cancel() throws JobException {
		stopJob(JobStatus.CANCELLED, true, true);
	}
	
	protected void stopJob(JobStatus status, boolean abortActiveTransfer, boolean waitForJobToComplete) throws JobException {
		// Set first so that every loop and wait that checks killJob sees it before the threads are
		// woken below.
		killJob = true;
        Collection<StorageAdapter> adapters = new ArrayList<StorageAdapter>();
        
		// Iterating a Collections.synchronizedList requires holding its monitor.
		synchronized (findWorkers) {
			for (FindFilesThread findFileThread : findWorkers) {
				findFileThread.setStopSignal();
                if (abortActiveTransfer && findFileThread.getSourceApapter() != null) {
                    adapters.add(findFileThread.getSourceApapter());
                }
			}
			findWorkers.notifyAll();
		}
		
		synchronized (fileProcessorWorkers) {
			for (ProcessFileThread processFileThread : fileProcessorWorkers) {
				if (processFileThread != null) {
					processFileThread.setStopSignal();
                    if (abortActiveTransfer) {
    					if (processFileThread.getTargetAdapter() != null) {
    						adapters.add(processFileThread.getTargetAdapter());
    					}
                        if (processFileThread.getSourceAdapter() != null) {
    						adapters.add(processFileThread.getSourceAdapter());
    					}
                    }
				}
			}
			fileProcessorWorkers.notifyAll();
		}
		
		// Adapters are closed on another thread after PAUSE_WAIT_MILLIS. This gives in-flight
		// transfers that time to finish before their connections are cut.
		Runnable runner = new Runnable() {
			public void run() {
				try {Thread.sleep(HCPMoverProperties.PAUSE_WAIT_MILLIS.getAsLong());} catch(InterruptedException ie) {}
				for( StorageAdapter adapter : adapters) {
					adapter.close();
				}
			}
		};
		
		new Thread(runner).start();
		
		ManagedJobFileAction localPostProcessAction = currentPostProcessAction;
		if (localPostProcessAction != null) {
			localPostProcessAction.cancel();
		}
		
		// Wakes processing threads blocked in getNextObjectToProcess so they see killJob and
		// return null.
		synchronized (processLock) {
			processLock.notifyAll();
		}
		
		if (waitForJobToComplete) {
			waitForEndOfJob();
		}

		JobStatus curStatus = getStatus();
		// Handle the case where what looked like a paused job to the user was actually a failed job
		if (curStatus == JobStatus.PREPARING_FOR_RESTART && status == JobStatus.PAUSED) {
			this.setJobException(new Exception("Job paused while preparing for restart.  Rerun job to continue where it " +
					"left off."));
			setStatus(JobStatus.FAILED);
		} else if (!curStatus.isFinished()) {
			// A run that ended before the stop keeps the status it ended with.
			setStatus(status);
		}
	}


	public void start() throws JobException {
		// A new run clears the end mark of the last one, so that stop and cancel wait for this run.
		synchronized (endOfJobLock) {
			endOfJobReached = false;
		}
        try {
            // A finished job is run again from the beginning through PREPARING_FOR_RESTART. Any
            // other status resumes where it left off.
            if (getStatus().isFinished()) {
                setStatus(JobStatus.PREPARING_FOR_RESTART);
            } else {
            	setStatus(JobStatus.RUNNING);
            }
            
            runJob();

			if (JobStatus.RUNNING.equals(getStatus()) && !killJob) {
				setStatus(JobStatus.COMPLETED);
			}
        } catch (JobException e) {
            setStatus(JobStatus.FAILED);
            throw e;
        } catch (Exception e) {
            setStatus(JobStatus.FAILED);
            throw new JobException(this.getJobId(), e);
        } finally {
        	// Every exit of a run marks its end, once the run's status is set.
        	setEndOfJobReached();
        }

	}	
	
	public void stop() throws JobException {
		stopJob(JobStatus.PAUSED, true, true);
	}
    
	protected abstract boolean requiresFindFileSize();
	protected abstract boolean requiresProcessingOfEmptyDirectories();
	protected abstract boolean requiresPostProcessingOfDirectories();
	protected abstract void doPostProcessing() throws JobException;
	protected abstract ManagedJobFileAction getManagedJobFileAction(ManagedJob spec, StorageAdapter sourceAdapter, StorageAdapter targetAdapter);
	protected abstract ManagedJobFileAction getPostProcessFileAction(ManagedJob spec, StorageAdapter sourceAdapter, StorageAdapter targetAdapter);
    protected abstract ArcProcessFile createArcProcessFileForDirectory(ArcProcessFile dirToProcess, ArcMoverFile moverFile);
    protected abstract ArcProcessFile createArcProcessFileForFile(ArcProcessFile fileToProcess, ArcMoverFile file, ManagedJob mySpec);
    public abstract void parseListFile() throws IOException, DatabaseException;
    protected abstract boolean includeInStats(FileStats fileStats);
    protected abstract boolean treatAsSuccess(Integer statusCode);
    public abstract boolean supportsConflictReports();


	public boolean equals(Object o) {
		if (!(o instanceof ManagedJobImpl)) {
			return false;
		}
		ManagedJobImpl that = (ManagedJobImpl)o;
		if (findFilesComplete != that.findFilesComplete) {
			return false;
		}
		if (!nullSafeEquals(objectsCompleted, that.objectsCompleted)) {
			return false;
		}
		if (!nullSafeEquals(objectsErrored, that.objectsErrored)) {
			return false;
		}
		if (!nullSafeEquals(objectsProcessing, that.objectsProcessing)) {
			return false;
		}
		if (lastFilesReadyToFindFlushTime != that.lastFilesReadyToFindFlushTime) {
			return false;
		}
		if (!nullSafeEquals(filesReadyToFind, that.filesReadyToFind)) {
			return false;
		}
		if (!nullSafeEquals(filesReadyToProcess, that.filesReadyToProcess)) {
			return false;
		}
		if (!nullSafeEquals(objectsProcessed, that.objectsProcessed)) {
			return false;
		}
		if (!nullSafeEquals(findStartTime, that.findStartTime)) {
			return false;
		}
		if (!nullSafeEquals(findEndTime, that.findEndTime)) {
			return false;
		}
		if (maxThreads != that.maxThreads) {
			return false;
		}
		if (maxFindThreads != that.maxFindThreads) {
			return false;
		}
		if (findThreadsCap != that.findThreadsCap) {
			return false;
		}
		if (maxProcessingThreads != that.maxProcessingThreads) {
			return false;
		}
		if (lastThreadRefreshMS != that.lastThreadRefreshMS) {
			return false;
		}
		if (totalNumberOfProcessingThreads != that.totalNumberOfProcessingThreads) {
			return false;
		}
		if (numberOfFindThreadsWaiting != that.numberOfFindThreadsWaiting) {
			return false;
		}
		if (possiblyMoreToFind != that.possiblyMoreToFind) {
			return false;
		}
		if (inLowLoadTimeWindow != that.inLowLoadTimeWindow) {
			return false;
		}
		if (previousRunTime != that.previousRunTime) {
			return false;
		}
		if (totalObjCnt != that.totalObjCnt) {
			return false;
		}
		if (totalObjSize != that.totalObjSize) {
			return false;
		}
		if (successObjCnt != that.successObjCnt) {
			return false;
		}
		if (successObjSize != that.successObjSize) {
			return false;
		}
		if (failObjCnt != that.failObjCnt) {
			return false;
		}
		if (failObjSize != that.failObjSize) {
			return false;
		}
		if (discoveredObjCnt != that.discoveredObjCnt) {
			return false;
		}
		if (failDirCnt != that.failDirCnt) {
			return false;
		}
		if (sourceSupportsVersioning != that.sourceSupportsVersioning) {
			return false;
		}
		
		return true;
	}

	private static boolean nullSafeEquals(Object o1, Object o2) {
		if (o1 == null) {
			return o2 == null;
		}
		return o1.equals(o2);
	}
	/**
	 * Read-only view of a job's id, stats and recent file lists, built by getDetails.
	 */
	public class JobDetails {
		private JobId jobId;
		private ManagedJobStats jobStats;
		private List<FileStats> objectsProcessing;
		private List<FileStats> objectsCompleted;
		private List<FileStats> objectsFailed;
		
		/**
		 * Snapshot taken at construction. The completed and failed lists stay null unless
		 * includeLists is true.
		 */
		private JobDetails(boolean includeLists) {
			jobId = ManagedJobImpl.this.getJobId();
			jobStats = ManagedJobImpl.this.generateJobStats();
			objectsProcessing = ManagedJobImpl.this.getObjectsProcessing();
			if (includeLists) {
				objectsCompleted = ManagedJobImpl.this.getObjectsCompleted();
				objectsFailed = ManagedJobImpl.this.getObjectsErrored();
			}
		}
		
		public JobId getJobId() {
			return jobId;
		}
		
		public ManagedJobStats getJobStats() {
			return jobStats;
		}
		
        public List<FileStats> getObjectsProcessing() {
            return objectsProcessing;
        }

        public List<FileStats> getObjectsCompleted() {
            return objectsCompleted;
        }
      
        public List<FileStats> getObjectsFailed() {
            return objectsFailed;
        }
	}	
}
