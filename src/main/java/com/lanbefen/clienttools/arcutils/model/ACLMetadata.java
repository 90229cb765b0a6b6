package com.lanbefen.clienttools.arcutils.model;

import com.lanbefen.clienttools.arcutils.api.JobException;
import com.lanbefen.clienttools.arcutils.impl.adapter.StorageAdapter;
import com.lanbefen.clienttools.arcutils.impl.adapter.StorageAdapterException;
import com.lanbefen.clienttools.arcutils.impl.adapter.StorageAdapterMgr;
import com.lanbefen.clienttools.arcutils.profile.AbstractProfileBase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * ACL XML of an object, or to be applied to objects. In the PROFILED form the value is the path
 * of the object whose ACL is read from the source.
 */
public class ACLMetadata extends StructuredMetadata {

    public ACLMetadata(Form form, String value) {
        super(form, value);
    }

    /**
     * Null when the source does not support ACLs.
     */
    @Override
    protected InputStream handleProfiledMetadata(AbstractProfileBase profile, StorageAdapter adapter)
        throws JobException {
        StorageAdapter sourceAdapter = (adapter != null) ? adapter : StorageAdapterMgr.getStorageAdapter(profile);
        try {
            return sourceAdapter.getACLStream(value);
        } catch (StorageAdapterException e) {
            if (adapter == null) {
                sourceAdapter.close();
            }
            throw new JobException("Could not read ACL of " + value + ": " + e.getMessage(), e);
        }
    }

    /**
     * The ACL is read as UTF-8 text; null when the source has none.
     */
    @Override
    protected String getProfiledMetadataString(AbstractProfileBase profile, Long version) throws JobException {
        StorageAdapter sourceAdapter = StorageAdapterMgr.getStorageAdapter(profile);
        InputStream in = null;
        try {
            in = sourceAdapter.getACLStream(value);
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (StorageAdapterException e) {
            throw new JobException("Could not read ACL of " + value + ": " + e.getMessage(), e);
        } catch (IOException e) {
            throw new JobException("Could not read ACL of " + value + ": " + e.getMessage(), e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignore
                }
            }
            sourceAdapter.close();
        }
    }
}
