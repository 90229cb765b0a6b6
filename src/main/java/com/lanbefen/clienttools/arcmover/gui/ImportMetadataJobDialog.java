/*
 * Import dialog fixed to set-metadata jobs. Its profile lists hold only profiles that report an
 * authenticated namespace, with no local file system entry. If no profile qualifies, the combos
 * start empty and onOk asks for a source profile.
 */
package com.lanbefen.clienttools.arcmover.gui;

import com.lanbefen.clienttools.arcutils.api.jobs.ManagedJob;
import com.lanbefen.clienttools.arcutils.profile.AbstractProfileBase;
import com.lanbefen.clienttools.arcutils.profile.ProfileManager;

import java.util.ArrayList;
import java.util.List;

public class ImportMetadataJobDialog extends ImportJobDialog
{
   public ImportMetadataJobDialog()
   {
      super(ManagedJob.Type.SET_METADATA);
   }

   protected Object[] getProfiles()
   {
      List<AbstractProfileBase> profiles = new ArrayList<AbstractProfileBase>();
      List<AbstractProfileBase> all = ProfileManager.getProfiles();
      for (AbstractProfileBase profile : all)
      {
         if (profile.isAuthNamespace())
         {
            profiles.add(profile);
         }
      }
      return profiles.toArray();
   }
}
