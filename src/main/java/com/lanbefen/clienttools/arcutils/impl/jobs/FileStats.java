/*
 * Holds one file's outcome in a managed job. Record id, size and paths come from the wrapped
 * ArcProcessFile. Status, code, retry count, timing and error are set by job code. markStartTime
 * and markEndTime derive the run time. Values that only copies have are null for other files.
 * Instances sort by source path, with null paths first.
 */
package com.lanbefen.clienttools.arcutils.impl.jobs;

import com.lanbefen.clienttools.arcutils.model.ArcCopyFile;
import com.lanbefen.clienttools.arcutils.model.ArcProcessFile;
import com.lanbefen.clienttools.arcutils.model.FileMetadata;

import java.util.Date;

/**
 * The outcome of processing one file of a managed job: its status, timing, retries and error.
 */
public class FileStats implements Comparable<FileStats> {

    /**
     * Final; the id, size and path getters all delegate to it.
     */
    private final ArcProcessFile file;
    /**
     * Stays NONE until processing sets SUCCEEDED or FAILED.
     */
    private FileStatus status = FileStatus.NONE;
    /**
     * Boxed, so null means no code was recorded.
     */
    private Integer statusCode;
    private int retries;
    private Date startTime;
    private Date endTime;
    private long runTimeMs;
    private Exception exception;
    /**
     * True unless job code turns it off.
     */
    private boolean includeInStats = true;
    private boolean failedDuringFind;

    public FileStats(ArcProcessFile file) {
        this.file = file;
    }

    public ArcProcessFile getArcProcssFile() {
        return file;
    }

    public long getDatabaseRecordId() {
        return file.getDatabaseRecordId();
    }

    public long getSize() {
        return file.getSize();
    }

    public String getSourcePath() {
        return file.getSourcePath();
    }

    /**
     * @return the copy target path, or null when the file is not copied
     */
    public String getTargetPath() {
        // Only an ArcCopyFile has a target, so delete and set-metadata files give null.
        return (file instanceof ArcCopyFile) ? ((ArcCopyFile) file).getTargetPath() : null;
    }

    /**
     * @return the metadata to apply to the copied file, or null when the file is not copied
     */
    public FileMetadata getTargetMetadata() {
        return (file instanceof ArcCopyFile) ? ((ArcCopyFile) file).getIngestionMetadata() : null;
    }

    public FileStatus getStatus() {
        return status;
    }

    public void setStatus(FileStatus status) {
        this.status = status;
    }

    public Integer getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(Integer statusCode) {
        this.statusCode = statusCode;
    }

    public int getRetries() {
        return retries;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public long getRunTimeMs() {
        return runTimeMs;
    }

    public void setRunTimeMs(long runTimeMs) {
        this.runTimeMs = runTimeMs;
    }

    public void markStartTime() {
        startTime = new Date();
        // Clears an end time left from an earlier try; runTimeMs keeps its old value until
        // markEndTime.
        endTime = null;
    }

    public void markEndTime() {
        endTime = new Date();
        if (startTime != null) {
            // A start at 10:00:00.000 and an end at 10:00:01.250 give 1250. Without a start time,
            // runTimeMs is left unchanged.
            runTimeMs = endTime.getTime() - startTime.getTime();
        }
    }

    public Exception getException() {
        return exception;
    }

    /**
     * A throwable that is not an Exception is wrapped in one carrying its message.
     */
    public void setException(Throwable t) {
        if (t == null || t instanceof Exception) {
            // Null clears the exception; the cast accepts null.
            exception = (Exception) t;
        } else {
            // An Error is wrapped, and the original is kept as the cause.
            exception = new Exception(t.getMessage(), t);
        }
    }

    public boolean includeInStats() {
        return includeInStats;
    }

    public void setIncludeInStats(boolean includeInStats) {
        this.includeInStats = includeInStats;
    }

    public boolean failedDuringFind() {
        return failedDuringFind;
    }

    public void setFailedDuringFind(boolean failedDuringFind) {
        this.failedDuringFind = failedDuringFind;
    }

    /**
     * @return the decoded source path, as shown to users
     */
    public String getDisplayUriRelativeToBasePath() {
        return file.getSourceFile().getDisplayPath();
    }

    public String toDetailString() {
        // Only the exception's message is included, not its stack trace.
        return "FileStats[recordId=" + getDatabaseRecordId() + ", source=" + getSourcePath() + ", target=" + getTargetPath()
            + ", size=" + getSize() + ", status=" + status + ", statusCode=" + statusCode + ", retries=" + retries
            + ", startTime=" + startTime + ", endTime=" + endTime + ", runTimeMs=" + runTimeMs
            + ", exception=" + (exception == null ? null : exception.getMessage()) + "]";
    }

    @Override
    public String toString() {
        // Only the path; toDetailString gives the full record.
        return getSourcePath();
    }

    /**
     * Orders by source path.
     */
    @Override
    public int compareTo(FileStats other) {
        String p1 = getSourcePath();
        String p2 = other.getSourcePath();
        if (p1 == null) {
            // Two null paths compare equal, and a null path sorts before any non-null one.
            return (p2 == null) ? 0 : -1;
        }
        return (p2 == null) ? 1 : p1.compareTo(p2);
    }
}
