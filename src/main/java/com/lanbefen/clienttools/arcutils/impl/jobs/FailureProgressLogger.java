package com.lanbefen.clienttools.arcutils.impl.jobs;

import com.lanbefen.clienttools.arcutils.api.jobs.ManagedJob;
import com.lanbefen.clienttools.arcutils.config.HCPMoverConstants.TriState;
import com.lanbefen.clienttools.arcutils.config.HCPMoverProperties;

import java.util.logging.Logger;

/**
 * Logs the files that jobs fail to process, per the logging.failure.* settings: NO logs nothing,
 * YES logs every file with its error, and DEFAULT logs the failed count every period seconds.
 */
public class FailureProgressLogger {
    private static final Logger LOG = Logger.getLogger(FailureProgressLogger.class.getName());

    private static final FailureProgressLogger INSTANCE = new FailureProgressLogger();

    private TriState mode;
    private long periodMs;
    private long lastLogTime;

    private FailureProgressLogger() {
        readSettings();
    }

    public static FailureProgressLogger getInstance() {
        return INSTANCE;
    }

    private void readSettings() {
        mode = HCPMoverProperties.LOGGING_FAILURE_MODE.getAsTriState();
        periodMs = Math.max(1, HCPMoverProperties.LOGGING_FAILURE_PERIOD.getAsInt(60)) * 1000L;
    }

    /**
     * Settings are read again here, so changes apply from the next job run.
     */
    public synchronized void logJobStarted(ManagedJobImpl job) {
        readSettings();
        lastLogTime = System.currentTimeMillis();
        if (mode != TriState.NO) {
            LOG.info(job.getJob().getJobType().getUiName() + " job \"" + job.getJob().getJobName() + "\" started");
        }
    }

    public synchronized void logJobStopped(ManagedJobImpl job, long count) {
        if (mode != TriState.NO) {
            LOG.info(job.getJob().getJobType().getUiName() + " job \"" + job.getJob().getJobName() + "\" stopped; "
                + count + " objects failed");
        }
    }

    public synchronized void log(String sourcePath, String message, long failedCount, ManagedJob.Type type) {
        if (mode == TriState.YES) {
            LOG.warning(type.getUiName() + " failed (" + failedCount + "): " + sourcePath + ": " + message);
        } else if (mode != TriState.NO) {
            long now = System.currentTimeMillis();
            if (now - lastLogTime >= periodMs) {
                lastLogTime = now;
                LOG.warning(type.getUiName() + " job progress: " + failedCount + " objects failed");
            }
        }
    }
}
