/*
 * Import-from-file dialog fixed to the copy job type; the behaviour all comes from
 * ImportJobDialog.
 */
package com.lanbefen.clienttools.arcmover.gui;

import com.lanbefen.clienttools.arcutils.api.jobs.ManagedJob;

public class ImportCopyJobDialog extends ImportJobDialog {
    public ImportCopyJobDialog() {
        super(ManagedJob.Type.COPY);
    }
}
