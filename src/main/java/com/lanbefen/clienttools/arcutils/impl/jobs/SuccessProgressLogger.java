package com.lanbefen.clienttools.arcutils.impl.jobs;

import com.lanbefen.clienttools.arcutils.api.jobs.ManagedJob;
import com.lanbefen.clienttools.arcutils.config.HCPMoverConstants.TriState;
import com.lanbefen.clienttools.arcutils.config.HCPMoverProperties;

import java.util.logging.Logger;

/**
 * Logs the files that jobs process successfully, per the logging.success.* settings: NO logs
 * nothing, YES logs every file, and DEFAULT logs the completed count every period seconds.
 */
public class SuccessProgressLogger {
    private static final Logger LOG = Logger.getLogger(SuccessProgressLogger.class.getName());

    private static final SuccessProgressLogger INSTANCE = new SuccessProgressLogger();

    private TriState mode;
    private long periodMs;
    private long lastLogTime;

    private SuccessProgressLogger() {
        readSettings();
    }

    public static SuccessProgressLogger getInstance() {
        return INSTANCE;
    }

    private void readSettings() {
        mode = HCPMoverProperties.LOGGING_SUCCESS_MODE.getAsTriState();
        periodMs = Math.max(1, HCPMoverProperties.LOGGING_SUCCESS_PERIOD.getAsInt(60)) * 1000L;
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
                + count + " objects completed");
        }
    }

    public synchronized void log(String sourcePath, long completedCount, ManagedJob.Type type) {
        if (mode == TriState.YES) {
            LOG.info(type.getUiName() + " succeeded (" + completedCount + "): " + sourcePath);
        } else if (mode != TriState.NO) {
            long now = System.currentTimeMillis();
            if (now - lastLogTime >= periodMs) {
                lastLogTime = now;
                LOG.info(type.getUiName() + " job progress: " + completedCount + " objects completed");
            }
        }
    }
}
