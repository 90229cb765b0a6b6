/*
 * Single-method interface that builds a StorageAdapter from a profile and an HTTP client.
 */
package com.lanbefen.clienttools.arcutils.impl.adapter;

import com.lanbefen.clienttools.arcutils.profile.AbstractProfileBase;

import org.apache.http.impl.client.AbstractHttpClient;

public interface StorageAdapterFactory {
    public StorageAdapter getStorageAdapterInstance(AbstractProfileBase profile, AbstractHttpClient httpClient);
}
