/*
 * Fills the JOB_FILES table of an existing managed job, found by name, with generated rows. main
 * checks the arguments and initializes profiles with this instance as the certificate callback.
 * insertRows then loads the job, builds one file record from the job's paths and inserts rowCnt
 * copies of it with rising RECORD_IDs. getLifeCycle picks each row's life cycle and status from
 * its position and the percentage split, and leaves them in shared fields that the insert loop
 * reads next. The job's counters in managed_jobs are written and committed every 5000 rows and
 * once more at the end.
 */
package com.lanbefen.clienttools.arcutils.utils.database;

import com.lanbefen.clienttools.arcutils.api.ArcMoverEngine;
import com.lanbefen.clienttools.arcutils.api.JobException;
import com.lanbefen.clienttools.arcutils.api.JobId;
import com.lanbefen.clienttools.arcutils.api.jobs.ManagedJob;
import com.lanbefen.clienttools.arcutils.api.jobs.ManagedJobSummary;
import com.lanbefen.clienttools.arcutils.impl.LocalJvmArcMoverEngine;
import com.lanbefen.clienttools.arcutils.impl.jobs.FileStatus;
import com.lanbefen.clienttools.arcutils.impl.jobs.ManagedJobImpl;
import com.lanbefen.clienttools.arcutils.model.ArcCopyFile;
import com.lanbefen.clienttools.arcutils.model.ArcMoverFile;
import com.lanbefen.clienttools.arcutils.model.FileMetadata;
import com.lanbefen.clienttools.arcutils.model.FileType;
import com.lanbefen.clienttools.arcutils.profile.AbstractProfileBase;
import com.lanbefen.clienttools.arcutils.profile.ProfileManager;
import com.lanbefen.clienttools.arcutils.utils.FileUtil;
import com.lanbefen.clienttools.arcutils.utils.net.SSLCertChain;
import com.lanbefen.clienttools.arcutils.utils.net.SSLCertificateCallback;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

import org.apache.commons.lang.time.DurationFormatUtils;

/**
 * Program to populate the DM databases
 */
public class PopulateDmDb implements SSLCertificateCallback
{
	private String jobName;
	private ManagedJob.Type jobType;
	private long rowCnt;
	private long startTime = 0;
	/**
	 * These percentages are the share of rows in each bucket. main requires each one to be
	 * non-negative and all three to add up to 100.
	 */
	private int percentReadyToFind;
	private int percentReadyToProcess;
	private int percentReadyToPostProcess;
	/**
	 * getLifeCycle adds to these running bucket totals, and displayStats prints them.
	 */
	private long readyToFindCnt;
	private long readyToProcessCnt;
	private long readyToPostProcessCnt;
	/**
	 * When this is past a bucket's ready stage, rows in that bucket get the in-progress stage with
	 * FAILED status instead of the ready stage with NONE.
	 */
	private FileLifeCycle jobLifeCycle;

	//wrangled during each loop iteration
	private FileLifeCycle fileLifeCycle;
	private FileStatus fileStatus;

	/**
	 * The column order sets the parameter positions for copy jobs: position 6 is
	 * SOURCE_PROFILE_NAME, and positions 9 to 11 are the target path, target profile and size.
	 */
	private final static String COPY_INSERT_COLS_SQL =
		"(INITIAL_LIST, RECORD_ID, RECORD_TYPE, SOURCE_PATH, SOURCE_VERSION, SOURCE_PROFILE_NAME, LIFE_CYCLE," +
		" STATUS, TARGET_PATH, TARGET_PROFILE_NAME, SIZE)" +
		" VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

	/**
	 * Delete rows have no target columns, so SIZE moves to position 6 and only eight parameters
	 * are bound.
	 */
	private final static String DELETE_INSERT_COLS_SQL =
		"(INITIAL_LIST, RECORD_ID, RECORD_TYPE, SOURCE_PATH, SOURCE_VERSION, SIZE, LIFE_CYCLE," +
		" STATUS)  VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

	private PopulateDmDb(String jobName, ManagedJob.Type jobType, long rowCnt,
		int percentReadyToFind, int percentReadyToProcess, int percentReadyToPostProcess, FileLifeCycle jobLifeCycle)
	{
		this.jobName = jobName;
		this.jobType = jobType;
		this.rowCnt = rowCnt;
		this.percentReadyToFind = percentReadyToFind;
		this.percentReadyToProcess = percentReadyToProcess;
		this.percentReadyToPostProcess = percentReadyToPostProcess;
		this.jobLifeCycle = jobLifeCycle;
	}

	private void insertRows() throws SQLException, DatabaseException, JobException
	{
		ArcMoverEngine engine = LocalJvmArcMoverEngine.getInstance();

		List<ManagedJobSummary> allJobs = engine.getAllManagedJobs();
		JobId jobId = null;

		for (ManagedJobSummary summary : allJobs)
		{
			// Names are matched exactly, and the first job with a matching name is used. If none
			// matches, an IllegalArgumentException is thrown.
			if (summary.getJobName().equals(this.jobName))
			{
				jobId = summary.getJobId();
				break;
			}
		}

		if (jobId == null)
		{
			throw new IllegalArgumentException("Job \"" + this.jobName + "\" not found");
		}

		System.out.print("Loading managed job ....");
		System.out.flush();
		ManagedJobImpl jobImpl = engine.loadManagedJob(jobId, this.jobType);
		System.out.println(" done");

		ManagedJob job = jobImpl.getJob();
		AbstractProfileBase sourceProfile = job.getSourceProfile();
		AbstractProfileBase targetProfile = job.getTargetProfile();
		String sourcePath = job.getSourcePath();
		String targetPath = job.getTargetPath();


		// generateFilePath returns a fixed path, so every row shares this source path, type, size
		// and version. Only RECORD_ID, life cycle and status change from row to row.
		ArcCopyFile file = generateFile(sourceProfile, targetProfile, sourcePath, targetPath);

		String fileSourcePath = file.getSourcePath();
		String fileSourceProfile = file.getSourceProfile().getName();
		String fileTargetPath = file.getTargetPath();
		// Without a target profile the target profile name stays null, as it does for jobs with no
		// target.
		String fileTargetProfile = targetProfile == null ? null : file.getTargetProfile().getName();
		long fileSize = file.getSize();
		int fileObjectType = FileType.UNKNOWN.ordinal();

		if (file.isDirectory())
		{
			fileObjectType = FileType.DIRECTORY.ordinal();
		}
		else if (file.isFile())
		{
			fileObjectType = FileType.FILE.ordinal();
		}

		Long version = file.getSourceVersion();
		if (version == null)
		{
			// A missing version is stored as 0, because column 5 is bound with setLong on a
			// primitive.
			version = (long) 0;
		}
 		
		// New rows continue from the job's stored last record id and counts. For example, a last
		// id of 1200 makes the first new RECORD_ID 1201.
		long recordId = jobImpl.getManagedJobSchema().getLastDbRecordId();
		long discoveredObjectCnt = jobImpl.getDiscoveredObjectCount();
		long totalObjCnt = jobImpl.getTotalObjectCount();
		System.out.println("*** max RECORD_ID = "+recordId+", initialDiscoveredObjectCnt = "+discoveredObjectCnt);

		boolean isDelete = this.jobType == ManagedJob.Type.DELETE;
		String insertSql = new StringBuilder("INSERT INTO ")
			.append(ManagedJobSchema.getJobSchemaName(jobId.getId()))
			.append(".")
			.append("JOB_FILES")
			.append(isDelete ? DELETE_INSERT_COLS_SQL : COPY_INSERT_COLS_SQL)
			.toString();

		// jobs table column names
		String updateSql = "UPDATE managed_jobs"
			+ " set " 
			+ ManagedJobTableColumn.DISCOVERED_OBJ_CNT + " = ?, " //"DISCOVERED_OBJ_CNT
			+ ManagedJobTableColumn.MAX_RECORD_ID + " = ?, "          //"MAX_RECORD_ID
			+ ManagedJobTableColumn.TOTAL_OBJ_CNT + " = ? "           //"TOTAL_OBJ_CNT
			+ " WHERE " + ManagedJobTableColumn.JOB_ID + " = ?";                //"JOB_ID"

		Connection conn = DatabaseResourceManager.createConnection();
		PreparedStatement insertStatement = null;
		PreparedStatement updateStatement = null;
		try
		{
		// With auto-commit off, the inserted rows and the counter update in managed_jobs are
		// committed together in batches.
		conn.setAutoCommit(false);
		insertStatement = conn.prepareStatement(insertSql);
		updateStatement = conn.prepareStatement(updateSql);

		startTime = System.currentTimeMillis();
		long i = 0;

		for (; i < rowCnt; i++)
		{
			++recordId;
			getLifeCycle(i);
			// Every row counts as discovered, but only rows whose life cycle is past FINDING add
			// to the total object count.
			if (this.fileLifeCycle.ordinal() > FileLifeCycle.FINDING.ordinal())
			{
				++totalObjCnt;
			}
			++discoveredObjectCnt;
			
			insertStatement.clearParameters();
			// Each generated row is marked as not part of the initial list.
			insertStatement.setInt(1, DatabaseResourceManager.boolToDbValue(false));
			insertStatement.setLong(2, recordId);
			insertStatement.setInt(3, fileObjectType);
			insertStatement.setString(4, fileSourcePath);
			insertStatement.setLong(5, version);
			if (isDelete)
			{
				insertStatement.setLong(6, fileSize);
			}
			else
			{
				insertStatement.setString(6, fileSourceProfile);
			}
			insertStatement.setInt(7, this.fileLifeCycle.ordinal());
			if (this.fileStatus == null)
			{
				insertStatement.setNull(8, Types.SMALLINT);
			}
			else
			{
				insertStatement.setInt(8, this.fileStatus.ordinal());
			}
			if (!isDelete)
			{
				insertStatement.setString(9, fileTargetPath);
				insertStatement.setString(10, fileTargetProfile);
				insertStatement.setLong(11, fileSize);
			}
			insertStatement.execute();
			
			// A batch is written at i = 0, 5000, 10000 and so on, committing the rows together
			// with matching counters. The first commit holds one row. displayStats receives i + 1,
			// for example 5001 when i is 5000.
			if (i % 5000 == 0)
			{
				updateStatement.clearParameters();
				updateStatement.setLong(1, discoveredObjectCnt);
				updateStatement.setLong(2, recordId);
				updateStatement.setLong(3, totalObjCnt);
				updateStatement.setLong(4, jobId.getId());
				updateStatement.execute();
				conn.commit();
				displayStats(i + 1);
			}
		}

		// After the loop, i equals rowCnt. This last write covers the rows added since the last
		// batch and stores the final counters.
		updateStatement.clearParameters();
		updateStatement.setLong(1, discoveredObjectCnt);
		updateStatement.setLong(2, recordId);
		updateStatement.setLong(3, totalObjCnt);
		updateStatement.setLong(4, jobId.getId());
		updateStatement.execute();
		conn.commit();
		displayStats(i);
		}
		finally
		{
			// If an exception leaves the loop, the rollback drops the rows inserted since the last
			// commit. After the final commit there is nothing left for it to undo.
			DBUtils.rollback(conn);
			DBUtils.closeStatement(updateStatement);
			DBUtils.closeStatement(insertStatement);
			DBUtils.closeConnection(conn);
		}
	}
	
	/**
	 * Sorts a row into one of three buckets by its percentile. For example, with 20/30/50,
	 * percentiles 0–19 go to the find bucket, 20–49 to process and 50–99 to post-process. Within a
	 * bucket, a job life cycle past that bucket's in-progress stage gives that stage with FAILED
	 * status, and otherwise the row gets the ready stage with NONE status.
	 */
	private void getLifeCycle(long rowNum)
	{
		// Taking the row number modulo 100 repeats the split in every block of 100 rows.
		int percentile = (int) rowNum % 100;
		if (this.percentReadyToFind > 0 && percentile < this.percentReadyToFind)
		{
			readyToFindCnt++;

			if (this.jobLifeCycle.ordinal() > FileLifeCycle.FINDING.ordinal())
			{
				this.fileLifeCycle = FileLifeCycle.FINDING;
				this.fileStatus = FileStatus.FAILED;
			}
			else
			{
				this.fileLifeCycle = FileLifeCycle.READY_TO_FIND;
				this.fileStatus = FileStatus.NONE;
			}
		}
		else if (this.percentReadyToProcess > 0 && percentile >= this.percentReadyToFind &&
			percentile < (this.percentReadyToFind + this.percentReadyToProcess))
		{
			readyToProcessCnt++;

			if (this.jobLifeCycle.ordinal() > FileLifeCycle.PROCESSING.ordinal())
			{
				this.fileLifeCycle = FileLifeCycle.PROCESSING;
				this.fileStatus = FileStatus.FAILED;
			}
			else
			{
				this.fileLifeCycle = FileLifeCycle.READY_TO_PROCESS;
				this.fileStatus = FileStatus.NONE;
			}
		}
		else if (this.percentReadyToPostProcess > 0 && percentile >= this.percentReadyToFind + this.percentReadyToProcess)
		{
			readyToPostProcessCnt++;

			if (this.jobLifeCycle.ordinal() > FileLifeCycle.POSTPROCESSING.ordinal())
			{
				this.fileLifeCycle = FileLifeCycle.POSTPROCESSING;
				this.fileStatus = FileStatus.FAILED;
			}
			else
			{
				this.fileLifeCycle = FileLifeCycle.READY_TO_POSTPROCESS;
				this.fileStatus = FileStatus.NONE;
			}
		}
		else
		{
			// When the percentages are non-negative and add up to 100, each percentile from 0 to
			// 99 falls into a bucket.
			throw new RuntimeException("Could not determine the life cycle to get");
		}
	}

	private void displayStats(long insertedCnt)
	{
		// The remaining time is the elapsed time divided by the fraction done, minus the elapsed
		// time. For example, 5000 of 10000 rows in 10 s gives 0.5, a projected 20 s and 10 s
		// remaining.
		float percentComplete = (float)insertedCnt / this.rowCnt;
		long now = System.currentTimeMillis();
		long elapsedTime = now - this.startTime;
		long timeRemaining = (long) ((now - this.startTime) / (percentComplete)) - elapsedTime;

		String elapsedTimeStr = DurationFormatUtils.formatDurationWords(elapsedTime, true, true);
		String timeRemainingStr = DurationFormatUtils.formatDurationWords(timeRemaining, true, true);

		System.out.println("Inserted " + insertedCnt + " rows (" + this.readyToFindCnt + " readyToFind, " +
			this.readyToProcessCnt + " readyToProcess, " + this.readyToPostProcessCnt + " readyToPostProcess)" +
			" in " + elapsedTimeStr + ".  " + (int)(percentComplete*100) + " % complete," +
			" " + timeRemainingStr + " remaining.");
	}

	private ArcCopyFile generateFile(AbstractProfileBase sourceProfile,
									 AbstractProfileBase targetProfile,
									 String rootSourcePath, String rootTargetPath)
	{
		String fileName = generateFilePath();

		// The generated path is converted to Unix separators according to the source profile's
		// separator.
		fileName = FileUtil.converWindowsPathToUnix(fileName, sourceProfile.getPathSeparator());

		String sourceFileName = fileName;
		// When both the file name and the source root start with a drive letter ("X:"), those two
		// characters are removed from the name so the drive is not repeated in the resolved path.
		if (sourceFileName.indexOf(":") == 1 && rootSourcePath.indexOf(":") == 1)
		{
			sourceFileName = sourceFileName.substring(2);
		}

		String targetFileName = fileName;
		// For the target, the drive prefix is removed whenever the name has one, whatever the
		// target root looks like.
		if (fileName.indexOf(":") == 1)
		{
			targetFileName = targetFileName.substring(2);
		}

		String completeSourcePath = FileUtil.resolvePath(rootSourcePath, sourceFileName, sourceProfile.getPathSeparator());
		String completeTargetPath = null;
		if (targetProfile != null)
		{
			completeTargetPath = FileUtil.resolvePath(rootTargetPath, targetFileName, targetProfile.getPathSeparator());
		}

		ArcMoverFile source = ArcMoverFile.getFileInstance(sourceProfile, completeSourcePath, new FileMetadata(FileType.FILE));
		return new ArcCopyFile(source, targetProfile, completeTargetPath, null);
	}

	private String generateFilePath()
	{
		return "abcd/efg/hijkl/mnop/qrstuv/wxyzabcd/efg/hijk/lmnop";
	}

	@Override
	public void validCertCallback(AbstractProfileBase profile, SSLCertChain certChain)
	{
		// Stores the certificate chain on the profile that received it.
		profile.setSSLCertChain(certChain);
	}

	@Override
	public SSLCertificateCallback.AllowSSLCert exceptionCallback(AbstractProfileBase profile, SSLCertChain certChain, String warningString)
	{
		// Accepts any certificate that caused a warning, but only for the current session.
		return SSLCertificateCallback.AllowSSLCert.THIS_SESSION_ONLY;
	}

	/**
	 * args[0] is never read, and the job arguments start at args[1]. A bad argument prints the
	 * usage and stack trace and exits with -1. Failures during insertion are printed and main
	 * returns normally.
	 */
	public static void main(String args[])
	{
		// args[1]: job name
		// args[2]: COPY or DELETE
		// args[3]: row count
		// args[4]: percentReadyToFind
		// args[5]: percentReadyToProcess
		// args[6]: percentReadyToPostProcess
		// args[7]: life cycle status

		String usageString = "Usage: hcpdm populate <job_name> <COPY|DELETE> <rowCnt> <percentReadyToFind> <percentReadyToProcess> <percentReadyToPostProcess> <life-cycle>";
		String jobName = null;
		long rowCnt = 0;
		ManagedJob.Type jobType = null;
		int percentReadyToFind = 0;
		int percentReadyToProcess = 0;
		int percentReadyToPostProcess = 0;
		FileLifeCycle lifeCycle = null;

		try
		{
			jobName = args[1];
			// valueOf throws an exception for any name that is not a constant, and the catch below
			// handles it as a bad argument.
			jobType = ManagedJob.Type.valueOf(args[2]);

			if (jobType == null)
			{
				throw new IllegalArgumentException("invalid job type <" + args[2] + ">.  Must be COPY or DELETE");
			}

			rowCnt = Long.valueOf(args[3]);
			percentReadyToFind = Integer.valueOf(args[4]);
			percentReadyToProcess = Integer.valueOf(args[5]);
			percentReadyToPostProcess = Integer.valueOf(args[6]);

			// getLifeCycle relies on this sum check so that every percentile falls into a bucket.
			if (percentReadyToFind + percentReadyToProcess + percentReadyToPostProcess != 100)
			{
				throw new IllegalArgumentException("percentReadyToFind + percentReadyToProcess + percentReadyToPostProcess must equal 100");
			}
			if (percentReadyToFind < 0 || percentReadyToProcess < 0 || percentReadyToPostProcess < 0)
			{
				throw new IllegalArgumentException("percentReadyToFind, percentReadyToProcess, and percentReadyToPostProcess must all be between 0 and 100, inclusive");
			}

			lifeCycle = FileLifeCycle.valueOf(args[7]);
		}
		catch (Exception e)
		{
			System.out.println(usageString);
			e.printStackTrace();
			System.exit(-1);
		}

		try
		{
			PopulateDmDb pop = new PopulateDmDb(jobName, jobType, rowCnt, percentReadyToFind, percentReadyToProcess, percentReadyToPostProcess, lifeCycle);
			// Runs before insertRows, which loads the job and reads its source and target
			// profiles.
			ProfileManager.initialize(pop);
			pop.insertRows();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
