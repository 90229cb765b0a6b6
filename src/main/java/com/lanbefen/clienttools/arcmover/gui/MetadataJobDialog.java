/*
 * Extends the job dialog with metadata tabs (policies, owner, POSIX settings, custom metadata and
 * ACL) according to what the job's source profile supports, and writes their values back into the
 * job. addJobSpecificTabs creates the panels. updateJobSpecificTabsState lets them be edited only
 * while the job has never run. updateJobSpecForSpecificJob validates the panel values and copies
 * them into the job. A panel that was not created stays null and every later step skips it. The
 * hook methods can be overridden by subclasses; here POSIX settings are off and the dialog does
 * not treat the job as an ingest job.
 */
package com.lanbefen.clienttools.arcmover.gui;

import com.lanbefen.clienttools.arcmover.gui.panels.ACLPanel;
import com.lanbefen.clienttools.arcmover.gui.panels.CustomMetadataPanel;
import com.lanbefen.clienttools.arcmover.gui.panels.OwnerPanel;
import com.lanbefen.clienttools.arcmover.gui.panels.PoliciesPanel;
import com.lanbefen.clienttools.arcmover.gui.settings.DefaultNamespaceSettingsForm;
import com.lanbefen.clienttools.arcutils.api.JobException;
import com.lanbefen.clienttools.arcutils.api.jobs.ManagedJob;
import com.lanbefen.clienttools.arcutils.api.jobs.ManagedJobWithMetadata;
import com.lanbefen.clienttools.arcutils.api.jobs.SetMetadataJob;
import com.lanbefen.clienttools.arcutils.impl.jobs.ManagedJobImpl;
import com.lanbefen.clienttools.arcutils.model.ACLMetadata;
import com.lanbefen.clienttools.arcutils.model.CustomMetadata;
import com.lanbefen.clienttools.arcutils.model.FileMetadata;
import com.lanbefen.clienttools.arcutils.model.StructuredMetadata;
import com.lanbefen.clienttools.arcutils.profile.AbstractProfileBase;
import com.lanbefen.clienttools.arcutils.utils.XMLValidator;
import com.lanbefen.clienttools.arcutils.utils.database.DatabaseException;

import java.io.File;
import java.util.logging.Logger;

import javax.swing.JTabbedPane;

public class MetadataJobDialog extends JobDialog
{
   public static Logger LOG = Logger.getLogger(MetadataJobDialog.class.getName());

   // job specific tabs title.
   public static final String POLICIES_TAB_TITLE = "Policies";

   private static final String CUSTOM_MD_TAB_TITLE = "Custom Metadata";

   public static final String POSIX_TAB_TITLE = "POSIX Metadata";

   public static final String OWNER_TAB_TITLE = "Owner";

   private static final String ACL_TAB_TITLE = "ACL";

   // job specific tabs.
   private PoliciesPanel policiesPanel;

   private DefaultNamespaceSettingsForm posixPanel;

   private CustomMetadataPanel customMetadataPanel;

   private OwnerPanel ownerPanel;

   private ACLPanel aclPanel;

   /**
    * The supports* hooks read this job's source profile, so it must be set before they run.
    */
   private ManagedJobWithMetadata metadataJob;

   /**
    * Throws ClassCastException if the wrapped job is not a ManagedJobWithMetadata.
    */
   protected MetadataJobDialog(ManagedJobImpl jobImpl) throws DatabaseException, JobException
   {
      super(jobImpl);
      metadataJob = (ManagedJobWithMetadata)jobImpl.getJob();
   }

   protected MetadataJobDialog(ManagedJobWithMetadata job) throws DatabaseException, JobException
   {
      super(job);
      metadataJob = job;
   }

   protected boolean includeMetadataPanels()
   {
      return true;
   }

   /**
    * The owner tab needs a profile that supports owners and is not accessed anonymously.
    */
   protected boolean supportsOwner()
   {
      AbstractProfileBase profile = metadataJob.getSourceProfile();
      return profile.supportsOwner() && !profile.isAnonymousAccess();
   }

   protected boolean supportsPosixSettings()
   {
      return false;
   }

   protected boolean indexSettingsEnabled()
   {
      return metadataJob.getSourceProfile().supportsIndexingSettings();
   }

   protected boolean supportsRetentionClasses()
   {
      return metadataJob.getSourceProfile().supportsRetentionClasses();
   }

   protected boolean supportsACLs()
   {
      return metadataJob.getSourceProfile().supportsACLs();
   }

   protected boolean validateCustomMetadata()
   {
      return metadataJob.getSourceProfile().isValidateCustomMetadata();
   }

   protected boolean isIngestJob()
   {
      return false;
   }

   protected void addJobSpecificTabs(JTabbedPane tabbedPane, final ManagedJob managedJob) throws DatabaseException, JobException
   {
      // Assigned before the hook calls below, because they read metadataJob.
      metadataJob = (ManagedJobWithMetadata)managedJob;

      if (includeMetadataPanels())
      {
         policiesPanel =
               new PoliciesPanel(this, metadataJob.getIngestionMetadata(), indexSettingsEnabled(), supportsRetentionClasses(),
                     isIngestJob());
         tabbedPane.addTab(POLICIES_TAB_TITLE, policiesPanel);

         if (supportsOwner())
         {
            ownerPanel = new OwnerPanel(this, metadataJob, isIngestJob());
            tabbedPane.addTab(OWNER_TAB_TITLE, ownerPanel);
         }

         if (supportsPosixSettings())
         {
            FileMetadata md = metadataJob.getIngestionMetadata();
            // A missing uid or gid is passed as "", and a missing file or directory mode is passed
            // as -1.
            posixPanel =
                  new DefaultNamespaceSettingsForm(this, md.hasUid() ? "" + md.getUid() : "", md.hasGid() ? "" + md.getGid() : "", md
                        .hasFileMode() ? md.getFileMode().intValue() : -1, md.hasDirMode() ? md.getDirMode().intValue() : -1);
            tabbedPane.addTab(POSIX_TAB_TITLE, posixPanel);
         }

         // The custom metadata tab is always added when metadata panels are included; it is
         // preloaded only when the job already has custom metadata.
         customMetadataPanel = new CustomMetadataPanel(this, isIngestJob());
         tabbedPane.add(CUSTOM_MD_TAB_TITLE, customMetadataPanel);
         if (metadataJob.hasCustomMetadata())
         {
            customMetadataPanel.setCustomMetadata(metadataJob.getCustomMetadata());
         }

         if (supportsACLs())
         {
            aclPanel = new ACLPanel(this, isIngestJob());
            tabbedPane.add(ACL_TAB_TITLE, aclPanel);
            if (metadataJob.hasACL())
            {
               aclPanel.setACL(metadataJob.getACL());
            }
         }
      }
   }

   protected String getTitlePrefix()
   {
      return "Metadata";
   }

   /**
    * A true neverRun enables editing, and false locks the panels. Panels that were never created
    * are skipped.
    */
   protected void updateJobSpecificTabsState(boolean neverRun)
   {
      if (policiesPanel != null)
      {
         policiesPanel.enablePanel(neverRun);
      }
      if (posixPanel != null)
      {
         posixPanel.enablePanel(neverRun);
      }
      if (customMetadataPanel != null)
      {
         customMetadataPanel.enablePanel(neverRun);
      }
      if (ownerPanel != null)
      {
         ownerPanel.enablePanel(neverRun);
      }
      if (aclPanel != null)
      {
         aclPanel.enablePanel(neverRun);
      }
   }

   /**
    * Copies values in the order policies, custom metadata, POSIX, owner, ACL. A JobException stops
    * the copy partway, so an invalid ACL leaves the earlier settings already applied to the job.
    */
   protected void updateJobSpecForSpecificJob() throws DatabaseException, JobException
   {
      if (policiesPanel != null)
      {
         metadataJob.setShred(policiesPanel.getShred());
         metadataJob.setIndex(policiesPanel.getIndex());
         metadataJob.setRetentionHold(policiesPanel.getHold());
         metadataJob.setRetention(policiesPanel.getRetention());
      }

      if (customMetadataPanel != null)
      {
         CustomMetadata customMetadata = customMetadataPanel.getCustomMetadata();
         if (customMetadata != null && customMetadata.getForm() == StructuredMetadata.Form.STRING)
         {
            String metadataText = customMetadata.getValue();
            // Only the string form is length-checked: 32672 characters pass and 32673 are
            // rejected. Other forms are passed through unchecked.
            if (metadataText.length() > 32672)
            {
               throw new JobException("Custom metadata XML string too long");
            }
            else if (metadataText.length() > 0 && validateCustomMetadata() && !XMLValidator.isValid(metadataText))
            {
               throw new JobException("Invalid custom metadata XML");
            }
         }

         // A null value from the panel is still passed to the job.
         metadataJob.setCustomMetadata(customMetadata);
      }

      if (posixPanel != null)
      {
         // Each POSIX value is either copied or set to null, so a cleared form field also clears
         // the value on the job.
         if (posixPanel.hasUid())
         {
            metadataJob.setUid(posixPanel.getUid());
         }
         else
         {
            metadataJob.setUid(null);
         }

         if (posixPanel.hasGid())
         {
            metadataJob.setGid(posixPanel.getGid());
         }
         else
         {
            metadataJob.setGid(null);
         }

         if (posixPanel.hasFileMode())
         {
            metadataJob.setFilePermissions(posixPanel.getFileMode());
         }
         else
         {
            metadataJob.setFilePermissions(null);
         }

         if (posixPanel.hasDirMode())
         {
            metadataJob.setDirPermissions(posixPanel.getDirMode());
         }
         else
         {
            metadataJob.setDirPermissions(null);
         }
      }

      if (ownerPanel != null)
      {
         metadataJob.setOwner(ownerPanel.getOwner());
      }

      if (aclPanel != null)
      {
         ACLMetadata acl = aclPanel.getACL();
         if (acl != null && acl.getForm() == StructuredMetadata.Form.STRING)
         {
            String metadataText = acl.getValue();
            if (metadataText.length() > 32672)
            {
               throw new JobException("ACL XML string too long");
            }
            else if (metadataText.length() > 0 && !XMLValidator.isValid(metadataText))
            {
               throw new JobException("Invalid ACL XML");
            }
         }

         metadataJob.setACL(acl);
      }
   }

   /**
    * Metadata jobs act on the source profile only and have no destination profile.
    */
   protected boolean hasTargetProfile()
   {
      return false;
   }

   /**
    * Opens a new-job dialog for a SetMetadataJob built with null arguments; any exception is only
    * printed.
    */
   public static void main(String[] args)
   {
      SetMetadataJob job = new SetMetadataJob(null, (File)null);
      try
      {
         openNewJob(job);
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }

   }
}
