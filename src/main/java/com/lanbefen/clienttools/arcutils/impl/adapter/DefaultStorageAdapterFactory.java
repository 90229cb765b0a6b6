/*
 * Chooses and builds the storage adapter that matches a profile's type. For each remote type it
 * casts the profile to the subclass that adapter needs and passes the profile's SSL exception
 * callback and the shared HTTP client. The file-system adapter is built without either. A null
 * profile yields null, while an unhandled type or a failed construction surfaces as a
 * RuntimeException naming the profile.
 */
package com.lanbefen.clienttools.arcutils.impl.adapter;

import com.lanbefen.clienttools.arcutils.profile.AbstractProfileBase;
import com.lanbefen.clienttools.arcutils.profile.Hcap2Profile;
import com.lanbefen.clienttools.arcutils.profile.Hcp3AuthNamespaceProfile;
import com.lanbefen.clienttools.arcutils.profile.Hcp3DefaultNamespaceProfile;
import com.lanbefen.clienttools.arcutils.profile.Hcp5AuthNamespaceProfile;
import com.lanbefen.clienttools.arcutils.profile.Hcp6AuthNamespaceProfile;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.impl.client.AbstractHttpClient;

public class DefaultStorageAdapterFactory implements StorageAdapterFactory
{

    private static Logger LOG = Logger.getLogger(
        DefaultStorageAdapterFactory.class.getName());


    @Override
    public StorageAdapter getStorageAdapterInstance(final AbstractProfileBase profile,
        final AbstractHttpClient httpClient)
    {
        StorageAdapter adapter = null;

        // A missing profile gives null to the caller, unlike the other failure cases, which throw.
        if (profile == null)
        {
            return null;
        }

        try
        {
            // Each cast assumes the profile object really is the subclass for its reported type; a
            // mismatch raises ClassCastException, which this method does not catch.
            switch (profile.getType())
            {
                case HCAP2:
                    adapter = new Hcap2Adapter((Hcap2Profile) profile,
                        profile.getSSLExceptionCallback(), httpClient);
                    break;
                case HCP_DEFAULT:
                    adapter = new Hcp3DefaultNamespaceAdapter(
                        (Hcp3DefaultNamespaceProfile) profile,
                        profile.getSSLExceptionCallback(), httpClient);
                    break;
                case HCP:
                    adapter = new Hcp3AuthNamespaceAdapter(
                        (Hcp3AuthNamespaceProfile) profile,
                        profile.getSSLExceptionCallback(), httpClient);
                    break;
                case HCP50:
                    adapter = new Hcp5AuthNamespaceAdapter(
                        (Hcp5AuthNamespaceProfile) profile,
                        profile.getSSLExceptionCallback(), httpClient);
                    break;
                case HCP60:
                    adapter = new Hcp6AuthNamespaceAdapter(
                        (Hcp6AuthNamespaceProfile) profile,
                        profile.getSSLExceptionCallback(), httpClient);
                    break;
                case FILESYSTEM:
                    // Uses neither the profile nor the HTTP client; the new adapter starts with
                    // its own default local file-system profile.
                    adapter = new FileSystemAdapter();
                    break;
                default:
                    adapter = null;
            }
        }
        catch (StorageAdapterException e)
        {
            // The failure is only logged and adapter stays null, so the check below turns it into
            // a RuntimeException that carries just the profile name.
            LOG.log(Level.WARNING, "StorageAdapterException creating adapter", e);
        }

        if (adapter == null)
        {
            String msg = "No StorageAdapter is available for profile: "
                + profile.getName();
            throw new RuntimeException(msg);
        }

        return adapter;
    }
}
