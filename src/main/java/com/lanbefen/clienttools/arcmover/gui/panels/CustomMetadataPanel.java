package com.lanbefen.clienttools.arcmover.gui.panels;

import com.lanbefen.clienttools.arcmover.gui.JobDialog;
import com.lanbefen.clienttools.arcutils.config.HCPMoverProperties;
import com.lanbefen.clienttools.arcutils.model.CustomMetadata;
import com.lanbefen.clienttools.arcutils.model.StructuredMetadata;

/**
 * Custom metadata tab: leave unchanged, read from a file when the job runs, or use entered text.
 */
public class CustomMetadataPanel extends MetadataPanel {

    public CustomMetadataPanel(JobDialog jobDialog, boolean useIngestSettings) {
        super(jobDialog, "Custom Metadata", useIngestSettings);
    }

    public void setCustomMetadata(CustomMetadata customMetadata) {
        setMetadata(customMetadata);
    }

    /**
     * Null means the custom metadata is left unchanged.
     */
    public CustomMetadata getCustomMetadata() {
        return (CustomMetadata) getMetadata();
    }

    protected String getLoadPath() {
        return HCPMoverProperties.CM_LOAD_LAST_DIRECTORY.get();
    }

    protected void setLoadPath(String loadPath) {
        HCPMoverProperties.CM_LOAD_LAST_DIRECTORY.set(loadPath);
    }

    protected StructuredMetadata createMetadata(StructuredMetadata.Form form, String formValue) {
        return new CustomMetadata(form, formValue);
    }
}
