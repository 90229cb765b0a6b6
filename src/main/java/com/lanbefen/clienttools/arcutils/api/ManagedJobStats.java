/*
 * Holds a snapshot of a managed job's progress on top of the base JobStats fields: object and byte
 * counters split into total, completed and errored, throughput figures, and the start and end of
 * the find phase. The full constructor stamps statsTime with the current clock. The shorter
 * constructor leaves the job id, status and exception null, the time estimate at -1, and the
 * throughput, find fields and statsTime at their defaults. The derived getters compute remaining
 * work, percentages, rates and KB or MB sizes from the raw counters. clone gives the copy its own
 * find dates.
 */
package com.lanbefen.clienttools.arcutils.api;

import com.lanbefen.clienttools.arcutils.utils.StringUtils;

import java.util.Date;

public class ManagedJobStats extends JobStats implements Cloneable {

    private boolean findFinished = false;
    private long discoveredObjectCount;
    private long totalObjectCount;
    private long completedObjectCount = 0;
    private long erroredObjectCount = 0;
    private long erroredDirCount = 0;
    /**
     * Also returned by getCopyableBytes, so total and copyable sizes are always equal.
     */
    private long totalBytes;
    private long completedBytes = 0;
    private long erroredBytes = 0;
    private long transferredBytes = 0;
    /**
     * getEstimatedSecondsRemaining treats this value as kilobytes per second by multiplying it by
     * 1024.
     */
    private long averageThroughput = 0;
    private double currentThroughputBytes = 0;
    private double currentThroughputCnt = 0;
    private Date findStartTime;
    private Date findEndTime;
    /**
     * Epoch milliseconds set only by the full constructor; it stays 0 for objects built any other
     * way.
     */
    private long statsTime;


    public ManagedJobStats() {
    }

    public ManagedJobStats(JobId jobId, JobStatus status, long estimatedTimeLeftMs,
                           Date startTime, Date endTime, long runTimeMs, Throwable jobException,
                           boolean findFinished, long discoveredObjectCount,
                           long totalObjectCount, long completedObjectCount, long erroredObjectCount,
                           long erroredDirCount, long totalBytes,
                           long completedBytes, long erroredBytes, long averageThroughput,
                           double currentThroughputBytes, double currentThroughputCnt, Date findStartTime,
                           Date findEndTime, long transferredBytes) {
        super(jobId, status, estimatedTimeLeftMs, startTime, endTime, runTimeMs, jobException);
        // Taken from the wall clock at construction, so it tells when the snapshot was built, not
        // when the job ran.
        statsTime = (new Date()).getTime();
        this.findFinished = findFinished;
        this.discoveredObjectCount = discoveredObjectCount;
        this.totalObjectCount = totalObjectCount;
        this.completedObjectCount = completedObjectCount;
        this.erroredObjectCount = erroredObjectCount;
        this.erroredDirCount = erroredDirCount;
        this.totalBytes = totalBytes;
        this.completedBytes = completedBytes;
        this.erroredBytes = erroredBytes;
        this.transferredBytes = transferredBytes;
        this.averageThroughput = averageThroughput;
        this.currentThroughputBytes = currentThroughputBytes;
        this.currentThroughputCnt = currentThroughputCnt;
        this.findStartTime = findStartTime;
        this.findEndTime = findEndTime;
    }

    public ManagedJobStats(Date startTime, Date endTime, long runTimeMs,
                           long discoveredObjectCount, long totalObjectCount, long completedObjectCount,
                           long erroredObjectCount, long erroredDirCount, long totalBytes,
                           long completedBytes, long erroredBytes) {
        // Only the run-time and counter fields are filled here, so findFinished is false,
        // throughput is 0, the find dates are null and statsTime is 0.
        super(null, null, -1, startTime, endTime, runTimeMs, null);
        this.discoveredObjectCount = discoveredObjectCount;
        this.totalObjectCount = totalObjectCount;
        this.completedObjectCount = completedObjectCount;
        this.erroredObjectCount = erroredObjectCount;
        this.erroredDirCount = erroredDirCount;
        this.totalBytes = totalBytes;
        this.completedBytes = completedBytes;
        this.erroredBytes = erroredBytes;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        Object obj = null;
        try {
            // The two find dates are replaced with fresh copies after super.clone, so changing a
            // Date taken from the clone leaves this object's dates untouched; null dates stay
            // null.
            obj = super.clone();
            // deep copy the Date elements
            ((ManagedJobStats) obj).findStartTime = null;
            if (this.findStartTime != null) {
                ((ManagedJobStats) obj).findStartTime = (Date) this.findStartTime.clone();
            }
            ((ManagedJobStats) obj).findEndTime = null;
            if (this.findEndTime != null) {
                ((ManagedJobStats) obj).findEndTime = (Date) this.findEndTime.clone();
            }
        } catch (Exception e) {
            // Any failure, including one in the copy steps, is rethrown as
            // CloneNotSupportedException with the original kept as its cause.
            String msg = this.getClass().getName() + " could not be cloned.";
            CloneNotSupportedException cloneException = new CloneNotSupportedException(msg);
            cloneException.initCause(e);
            throw cloneException;
        }
        return obj;
    }

    public boolean isFindFinished() {
        return findFinished;
    }

    public long getDiscoveredObjectCount() {
        return discoveredObjectCount;
    }

    public long getTotalObjectCount() {
        return totalObjectCount;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public long getCompletedObjectCount() {
        return completedObjectCount;
    }

    public long getErroredObjectCount() {
        return erroredObjectCount;
    }

    public long getErroredDirCount() {
        return erroredDirCount;
    }

    /**
     * Only object and directory error counts are checked; errored bytes alone do not make this
     * true.
     */
    public boolean areErrors() {
        return (erroredObjectCount + erroredDirCount) > 0;
    }

    public long getTotalBytesInKB() {
        long kb = 0;
        long size = this.getTotalBytes();
        // Any positive size rounds to at least 1 KB and larger sizes truncate: 500 bytes gives 1,
        // 2047 gives 1, 2048 gives 2; zero or negative gives 0.
        if (size > 0) {
            kb = Math.max(1, size / 1024);
        }
        return kb;
    }

    public long getCopyableBytes() {
        return totalBytes;
    }

    public long getCopyableBytesInKB() {
        long kb = 0;
        long size = this.getCopyableBytes();
        if (size > 0) {
            kb = Math.max(1, size / 1024);
        }
        return kb;
    }

    public long getCopyableBytesInMB() {
        long mb = 0;
        // Rounds twice, first to KB and then to MB: 500 bytes gives 1 KB and then 1 MB, and
        // 3,000,000 bytes gives 2929 KB and then 2 MB.
        long size = this.getTotalBytesInKB();
        if (size > 0) {
            mb = Math.max(1, size / 1024);
        }
        return mb;
    }

    public long getCompletedBytes() {
        return completedBytes;
    }

    public void setCompletedBytes(long completedBytes) {
        this.completedBytes = completedBytes;
    }

    public long getTransferredBytes() {
        return transferredBytes;
    }

    public long getCompletedBytesInKB() {
        long kb = 0;
        long size = getCompletedBytes();
        if (size > 0) {
            kb = Math.max(1, size / 1024);
        }
        return kb;
    }

    public long getCompletedBytesInMB() {
        long mb = 0;
        // Goes through the rounded KB value the same way, so any positive completed size reports
        // at least 1 MB.
        long size = this.getCompletedBytesInKB();
        if (size > 0) {
            mb = Math.max(1, size / 1024);
        }
        return mb;
    }

    public long getErroredBytes() {
        return erroredBytes;
    }

    public void setErroredBytes(long erroredBytes) {
        this.erroredBytes = erroredBytes;
    }

    public long getErroredBytesInKB() {
        long kb = 0;
        long size = this.getErroredBytes();
        if (size > 0) {
            kb = Math.max(1, size / 1024);
        }
        return kb;
    }

    public long getErroredBytesInMB() {
        long mb = 0;
        long size = this.getErroredBytes();
        if (size > 0) {
            // Divides once by 1,048,576 instead of going through KB: 1,500,000 bytes gives 1, and
            // 100 bytes is raised to 1 by the max.
            mb = Math.max(1, size / (long) Math.pow(1024, 2));
        }
        return mb;
    }

    public long getAverageThroughput() {
        return averageThroughput;
    }

    public double getCurrentThroughputBytes() {
        return currentThroughputBytes;
    }

    public double getCurrentThroughputCnt() {
        return currentThroughputCnt;
    }

    public Date getFindStartTime() {
        return findStartTime;
    }

    public Date getFindEndTime() {
        return findEndTime;
    }

    public long getStatsTime() {
        return statsTime;
    }

    public long getAverageOperationRate() {
        long cnt = this.getTotalObjectCount();
        long time = this.getRunTimeMs();
        // return zero if there are no objects or no run time
        if (cnt < 1) {
            return 0;
        }
        if (time < 1) {
            return 0;
        }
        // ensure that the time is at least 1 second
        time = Math.max(1, time / 1000);
        return (long) (cnt / time);
    }

    public long getEstimatedPercentComplete() {
        float total = this.getTotalBytes();
        // Clamping to 1 avoids dividing by zero; with nothing known and nothing finished the
        // result is 0.
        if (total < 1) {
            total = 1;
        }
        // Errored bytes count as finished here: total 1000, completed 600 and errored 50 gives
        // round(65000 / 1000) = 65.
        float finished = (this.getCompletedBytes() + this.getErroredBytes());

        return Math.round((finished * 100) / total);
    }

    public long getEstimatedSecondsRemaining() {
        long throughput = this.getAverageThroughput();
        if (throughput < 1) {
            // assume 1KB per second as a minimum throughput
            throughput = 1;
        }
        // Integer division truncates the result. For example, 10,485,760 bytes remaining at 512
        // gives 10,485,760 / 524,288 = 20 seconds.
        return (long) (this.getBytesRemaining() / (throughput * 1024));
    }

    public String getEstimatedTimeRemaining() {
        return StringUtils.secondsToStringWithUnits(this.getEstimatedSecondsRemaining());
    }

    public long getObjectsRemaining() {
        // Errored objects count as done, so this is the number of objects still untouched, not the
        // number still missing.
        return (this.getTotalObjectCount() - this.getCompletedObjectCount() - this.getErroredObjectCount());
    }

    public long getBytesRemaining() {
        return (this.getTotalBytes() - this.getCompletedBytes() - this.getErroredBytes());
    }

    public int getPercentObjectsCompleted() {
        long total = this.getTotalObjectCount();
        long completed = this.getCompletedObjectCount();

        int percent = 0;

        // Unlike getEstimatedPercentComplete, errored work is not counted here, and integer
        // division truncates: 1 of 3 gives 33. A total or completed count of zero gives 0.
        if (total > 0 && completed > 0) {
            percent = (int) ((completed * 100) / total);
        }

        return percent;
    }

    public int getPercentBytesCompleted() {
        long total = this.getTotalBytes();
        long completed = this.getCompletedBytes();

        int percent = 0;

        if (total > 0 && completed > 0) {
            percent = (int) ((completed * 100) / total);
        }

        return percent;
    }

    public String getRunTime() {
        // Dividing by 1000.0 keeps the fractional seconds, so 1500 ms is passed to the formatter
        // as 1.5.
        double seconds = this.getRunTimeMs() / 1000.0;
        return StringUtils.secondsToStringWithUnits(seconds);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ManagedJobStats");
        sb.append("{findFinished=").append(findFinished);
        sb.append(", discoveredObjectCount=").append(discoveredObjectCount);
        sb.append(", totalObjectCount=").append(totalObjectCount);
        sb.append(", completedObjectCount=").append(completedObjectCount);
        sb.append(", erroredObjectCount=").append(erroredObjectCount);
        sb.append(", erroredDirCount=").append(erroredDirCount);
        sb.append(", totalBytes=").append(totalBytes);
        sb.append(", completedBytes=").append(completedBytes);
        sb.append(", erroredBytes=").append(erroredBytes);
        sb.append(", averageThroughput=").append(averageThroughput);
        // The value printed under the currentThroughput label is the byte rate; the object-count
        // rate and statsTime do not appear in the string.
        sb.append(", currentThroughput=").append(currentThroughputBytes);
        sb.append(", findStartTime=").append(findStartTime);
        sb.append(", findEndTime=").append(findEndTime);
        sb.append(", isFindFinished=").append(this.isFindFinished());
        sb.append(", objectsRemaining=").append(this.getObjectsRemaining());
        sb.append(", bytesRemaining=").append(this.getBytesRemaining());
        sb.append('}');
        return sb.toString();
    }

}
