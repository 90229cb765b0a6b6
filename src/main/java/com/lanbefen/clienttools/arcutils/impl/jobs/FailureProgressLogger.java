/*
 * One shared logger for the files that managed jobs fail on. Its mode and period come from the
 * LOGGING_FAILURE_MODE and LOGGING_FAILURE_PERIOD properties. The word "failed" completes the base
 * class's stop and progress lines.
 */
package com.lanbefen.clienttools.arcutils.impl.jobs;

import com.lanbefen.clienttools.arcutils.api.jobs.ManagedJob;
import com.lanbefen.clienttools.arcutils.config.HCPMoverProperties;

import java.util.logging.Level;

/**
 * Logs the files that jobs fail to process, with their error, per the logging.failure.* settings.
 */
public class FailureProgressLogger extends ProgressLogger {
    /**
     * Created once with the class; its settings are read here and again at each job start.
     */
    private static final FailureProgressLogger INSTANCE = new FailureProgressLogger();

    private FailureProgressLogger() {
        super(FailureProgressLogger.class, HCPMoverProperties.LOGGING_FAILURE_MODE, HCPMoverProperties.LOGGING_FAILURE_PERIOD, "failed");
    }

    public static FailureProgressLogger getInstance() {
        return INSTANCE;
    }

    public void log(String sourcePath, String message, long failedCount, ManagedJob.Type type) {
        // For failedCount 3, path /a/b and message x, the line reads "<ui name> failed (3): /a/b:
        // x" at WARNING. Only YES mode logs this line; DEFAULT logs the count instead.
        log(Level.WARNING, type.getUiName() + " failed (" + failedCount + "): " + sourcePath + ": " + message, failedCount, type);
    }
}
