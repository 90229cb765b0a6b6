package com.lanbefen.clienttools.arcutils.impl.jobs;

import com.lanbefen.clienttools.arcutils.api.jobs.ManagedJob;
import com.lanbefen.clienttools.arcutils.config.HCPMoverConstants.TriState;
import com.lanbefen.clienttools.arcutils.config.HCPMoverProperties.HCPMoverProperty;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base of the success and failure loggers, per a mode and period setting: NO logs nothing, YES logs
 * every file, and DEFAULT logs the count every period seconds.
 */
abstract class ProgressLogger {
    private final Logger log;
    private final HCPMoverProperty modeProperty;
    private final HCPMoverProperty periodProperty;
    private final String outcome;

    private TriState mode;
    private long periodMs;
    private long lastLogTime;

    ProgressLogger(Class<?> cls, HCPMoverProperty modeProperty, HCPMoverProperty periodProperty, String outcome) {
        this.log = Logger.getLogger(cls.getName());
        this.modeProperty = modeProperty;
        this.periodProperty = periodProperty;
        this.outcome = outcome;
        readSettings();
    }

    private void readSettings() {
        mode = modeProperty.getAsTriState();
        periodMs = Math.max(1, periodProperty.getAsInt(60)) * 1000L;
    }

    /**
     * Settings are read again here, so changes apply from the next job run.
     */
    public synchronized void logJobStarted(ManagedJobImpl job) {
        readSettings();
        lastLogTime = System.currentTimeMillis();
        if (mode != TriState.NO) {
            log.info(job.getJob().getJobType().getUiName() + " job \"" + job.getJob().getJobName() + "\" started");
        }
    }

    public synchronized void logJobStopped(ManagedJobImpl job, long count) {
        if (mode != TriState.NO) {
            log.info(job.getJob().getJobType().getUiName() + " job \"" + job.getJob().getJobName() + "\" stopped; "
                + count + " objects " + outcome);
        }
    }

    /**
     * Logs the file's line in YES mode, or the count once a period in DEFAULT mode.
     */
    protected synchronized void log(Level level, String fileLine, long count, ManagedJob.Type type) {
        if (mode == TriState.YES) {
            log.log(level, fileLine);
        } else if (mode != TriState.NO) {
            long now = System.currentTimeMillis();
            if (now - lastLogTime >= periodMs) {
                lastLogTime = now;
                log.log(level, type.getUiName() + " job progress: " + count + " objects " + outcome);
            }
        }
    }
}
