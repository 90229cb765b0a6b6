/*
 * Import-from-file dialog fixed to the delete job type, with every behaviour inherited from
 * ImportJobDialog.
 */
package com.lanbefen.clienttools.arcmover.gui;

import com.lanbefen.clienttools.arcutils.api.jobs.ManagedJob;

public class ImportDeleteJobDialog extends ImportJobDialog {
    public ImportDeleteJobDialog() {
        super(ManagedJob.Type.DELETE);
    }
}
