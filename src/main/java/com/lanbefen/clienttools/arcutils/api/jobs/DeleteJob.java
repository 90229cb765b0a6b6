/*
 * Defines a managed job of type DELETE that acts on a source profile only, since every constructor
 * that takes a profile passes null as the target. It holds the kind of delete to run, which
 * defaults to DELETE, an optional reason, and an optional SSL certificate callback for the source.
 * Both database-create hooks are empty, so files from the initial discovery list are used as
 * given.
 */
package com.lanbefen.clienttools.arcutils.api.jobs;

import com.lanbefen.clienttools.arcutils.model.ArcDeleteFile;
import com.lanbefen.clienttools.arcutils.model.ArcProcessFile;
import com.lanbefen.clienttools.arcutils.profile.AbstractProfileBase;
import com.lanbefen.clienttools.arcutils.utils.database.DatabaseException;
import com.lanbefen.clienttools.arcutils.utils.net.SSLCertificateCallback;

import java.io.File;
import java.util.List;

public class DeleteJob extends ManagedJob {
	/**
	 * Package-private and null until setSourceSSLExceptionCallback is called.
	 */
	SSLCertificateCallback sourceSSLExceptionCallback = null;

	/**
	 * The type of delete operation to perform
	 */
	public enum Operation {
		/**
		 * Each constant pairs its privileged flag with the string that getFromString accepts for
		 * it.
		 */
		DELETE(false, "delete"), PURGE(false, "purge"), PRIVILEGED_DELETE(true,
				"privileged-delete"), PRIVILEGED_PURGE(true, "privileged-purge");

		private boolean isPrivilegedOperation;
		private String stringValue;

		Operation(boolean isPrivilegedOperation, String stringValue) {
			this.isPrivilegedOperation = isPrivilegedOperation;
			this.stringValue = stringValue;
		}

		public boolean isPrivilegedOperation() {
			return isPrivilegedOperation;
		}

		public String getStringRepresentation() {
			return stringValue;
		}

		/**
		 * Matching is exact and case-sensitive, so "purge" gives PURGE while "Purge" or null
		 * throws IllegalArgumentException listing the four accepted strings.
		 */
		public static Operation getFromString(String value) {
			Operation result = null;
			if (DELETE.getStringRepresentation().equals(value)) {
				result = DELETE;
			} else if (PURGE.getStringRepresentation().equals(value)) {
				result = PURGE;
			} else if (PRIVILEGED_DELETE.getStringRepresentation().equals(value)) {
				result = PRIVILEGED_DELETE;
			} else if (PRIVILEGED_PURGE.getStringRepresentation().equals(value)) {
				result = PRIVILEGED_PURGE;
			} else {
				String errorMsg = String
						.format("String provided does not match a supported operation.  Supported operations are: %s, %s, %s, %s.",
								DELETE.getStringRepresentation(),
								PURGE.getStringRepresentation(),
								PRIVILEGED_DELETE.getStringRepresentation(),
								PRIVILEGED_PURGE.getStringRepresentation());
				throw new IllegalArgumentException(errorMsg);
			}

			return result;
		}
	}

	private Operation operation = Operation.DELETE; // default is a plain delete
	private String reason;

	public DeleteJob(AbstractProfileBase sourceProfile,
			List<ArcDeleteFile> initialDiscoveryList) throws DatabaseException {
		// The target profile is always null for a delete job.
		super(sourceProfile, null, initialDiscoveryList);
	}

	public DeleteJob(AbstractProfileBase sourceProfile, File argsFileReader) {
		super(sourceProfile, null, argsFileReader);
	}

	public DeleteJob() {
		super();
	}

	public void setOperation(Operation op) {
		// Rejecting null keeps getOperation from ever returning null.
		if (op == null) {
			throw new IllegalArgumentException("Null operation");
		}
		this.operation = op;
	}

	public Operation getOperation() {
		return this.operation;
	}

	/**
	 * No check is made here, so the reason may be null or empty.
	 */
	public void setReason(String reason) {
		this.reason = reason;
	}

	public String getReason() {
		return this.reason;
	}

	@Override
	public void initFilesForDBCreate() {
	}

	/**
	 * Hook for setting up extra fields on a file; does nothing here.
	 */
	protected void initFileForDBCreate(ArcProcessFile file) {
	}

	public SSLCertificateCallback getSourceSSLExceptionCallback() {
		return sourceSSLExceptionCallback;
	}

	public void setSourceSSLExceptionCallback(
			SSLCertificateCallback sslExceptionCallback) {
		this.sourceSSLExceptionCallback = sslExceptionCallback;
	}

	@Override
	public ManagedJob.Type getJobType() {
		return ManagedJob.Type.DELETE;
	}
}
