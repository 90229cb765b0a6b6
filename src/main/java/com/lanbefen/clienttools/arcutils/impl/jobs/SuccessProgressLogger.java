/*
 * Single shared logger that records each file a job completes successfully, with its mode and
 * period taken from the success-logging properties and "completed" as its label.
 */
package com.lanbefen.clienttools.arcutils.impl.jobs;

import com.lanbefen.clienttools.arcutils.api.jobs.ManagedJob;
import com.lanbefen.clienttools.arcutils.config.HCPMoverProperties;

import java.util.logging.Level;

/**
 * Logs the files that jobs process successfully, per the logging.success.* settings.
 */
public class SuccessProgressLogger extends ProgressLogger {
    private static final SuccessProgressLogger INSTANCE = new SuccessProgressLogger();

    private SuccessProgressLogger() {
        super(SuccessProgressLogger.class, HCPMoverProperties.LOGGING_SUCCESS_MODE, HCPMoverProperties.LOGGING_SUCCESS_PERIOD, "completed");
    }

    public static SuccessProgressLogger getInstance() {
        return INSTANCE;
    }

    public void log(String sourcePath, long completedCount, ManagedJob.Type type) {
        // With count 5 and path /a/b, the message reads "<type UI name> succeeded (5): /a/b". The
        // count and type are also passed to the base log method.
        log(Level.INFO, type.getUiName() + " succeeded (" + completedCount + "): " + sourcePath, completedCount, type);
    }
}
