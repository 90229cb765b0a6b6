package com.lanbefen.clienttools.arcmover.gui.panels;

import com.lanbefen.clienttools.arcmover.gui.JobDialog;
import com.lanbefen.clienttools.arcutils.config.HCPMoverProperties;
import com.lanbefen.clienttools.arcutils.model.ACLMetadata;
import com.lanbefen.clienttools.arcutils.model.StructuredMetadata;

/**
 * ACL tab: leave unchanged, read the ACL XML from a file when the job runs, or use entered text.
 */
public class ACLPanel extends MetadataPanel {

    public ACLPanel(JobDialog jobDialog, boolean useIngestSettings) {
        // "ACL" keeps its case and is pluralised in the labels.
        super(jobDialog, "ACL", useIngestSettings, false, true);
    }

    public void setACL(ACLMetadata acl) {
        setMetadata(acl);
    }

    /**
     * Null means the ACL is left unchanged.
     */
    public ACLMetadata getACL() {
        return (ACLMetadata) getMetadata();
    }

    protected String getLoadPath() {
        return HCPMoverProperties.ACL_LOAD_LAST_DIRECTORY.get();
    }

    protected void setLoadPath(String loadPath) {
        HCPMoverProperties.ACL_LOAD_LAST_DIRECTORY.set(loadPath);
    }

    protected StructuredMetadata createMetadata(StructuredMetadata.Form form, String formValue) {
        return new ACLMetadata(form, formValue);
    }
}
