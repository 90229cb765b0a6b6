/*
 * Defines a job exception for a failed delete that records the target path and adds it to the
 * message. The protected constructors leave targetPath null, so their messages end with
 * "destinationPath = null".
 */
package com.lanbefen.clienttools.arcutils.api.jobs;

import com.lanbefen.clienttools.arcutils.api.JobException;
import com.lanbefen.clienttools.arcutils.api.JobId;

public class DeleteException extends JobException {
    private String targetPath = null;

    protected DeleteException() {
        super();
    }

    protected DeleteException(String message) {
        super(message);
    }

    protected DeleteException(String message, Throwable cause) {
        super(message, cause);
    }

    protected DeleteException(Throwable cause) {
        super(cause);
    }

    protected DeleteException(JobId jobId) {
        super(jobId);
    }

    protected DeleteException(JobId jobId, String message) {
        super(jobId, message);
    }

    protected DeleteException(JobId jobId, String message, Throwable cause) {
        super(jobId, message, cause);
    }

    protected DeleteException(JobId jobId, Throwable cause) {
        super(jobId, cause);
    }


    public DeleteException(final JobId jobId, final String targetPath, final String message) {
        super(jobId, message);

        this.targetPath = targetPath;
    }

    public DeleteException(final JobId jobId, final String targetPath, final String message, final Throwable cause) {
        super(jobId, message, cause);

        this.targetPath = targetPath;
    }

    public String gettargetPath() {
        return targetPath;
    }

    public void settargetPath(final String targetPath) {
        this.targetPath = targetPath;
    }

    @Override
    public String getMessage() {

        StringBuffer sb = new StringBuffer();
        // The result is the base message, a platform line separator, "destinationPath = " with the
        // path, and a trailing separator. A null base message or null path is printed as the text
        // "null".
        sb.append(super.getMessage());

        sb.append(System.getProperty("line.separator"));
        sb.append("destinationPath = ").append(gettargetPath());
        sb.append(System.getProperty("line.separator"));

        return sb.toString();
    }
}
