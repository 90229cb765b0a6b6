package com.lanbefen.clienttools.arcutils.impl.adapter;

import com.lanbefen.clienttools.arcutils.profile.AbstractProfileBase;

import java.util.logging.Logger;

import org.apache.http.impl.client.AbstractHttpClient;

public class StorageAdapterMgr {
    public static final String PACKAGE_NAME = StorageAdapterMgr.class.getPackage().getName();
    public static final String CLASS_FULL_NAME = StorageAdapterMgr.class.getName();
    /**
     * Drops the package name and the dot after it, leaving "StorageAdapterMgr".
     */
    public static final String CLASS_NAME = CLASS_FULL_NAME.substring(PACKAGE_NAME.length() + 1);
    public static Logger LOG = Logger.getLogger(CLASS_FULL_NAME);
    /**
     * One factory serves the whole process, so replacing it changes every later getStorageAdapter
     * call.
     */
    private static StorageAdapterFactory storageAdapterFactory = new DefaultStorageAdapterFactory();

    /**
     * Uses the current storage adapter factory to return a new adapter.
     *
     * @param profile - The profile
     * @return a reference to a storage adapter
     */
    public static StorageAdapter getStorageAdapter(AbstractProfileBase profile) {
        // No client is given here; the factory receives null for httpClient.
        return storageAdapterFactory.getStorageAdapterInstance(profile, null);
    }

    /**
       * Uses the current storage adapter factory to return a new adapter.
       *
       * @param profile - The profile
       * @param httpClient - an HttpClient to use for HTTP sessions initiated by the adapter.
       * @return a reference to a storage adapter
       */
    public static StorageAdapter getStorageAdapter(AbstractProfileBase profile, AbstractHttpClient httpClient) {
        return storageAdapterFactory.getStorageAdapterInstance(profile, httpClient);
    }

    /**
     * Sets the current storage adapter factory to be the specified factory.
     * Set to null to use the default factory.
     * @param factory - the storage adapter factory to be used
     */
    public static void setStorageAdapterFactory(StorageAdapterFactory factory) {
        // Null installs a fresh default factory instead of leaving the field null.
        if (factory == null) {
            storageAdapterFactory = new DefaultStorageAdapterFactory();
        } else {
            storageAdapterFactory = factory;
        }
    }
}
