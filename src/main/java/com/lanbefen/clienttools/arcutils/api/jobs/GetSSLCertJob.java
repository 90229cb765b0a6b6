/*
 * Describes a request to fetch the SSL certificate of the cluster behind a profile. The path is
 * fixed at "/", and only the profile can be changed after construction.
 */
package com.lanbefen.clienttools.arcutils.api.jobs;

import com.lanbefen.clienttools.arcutils.profile.AbstractProfileBase;

/**
 * Get SSL Certificate Job, used to get the SSL certificate from a cluster.
 */
public class GetSSLCertJob extends JobSpec {
    protected AbstractProfileBase profile;
    /**
     * A constant root path with no setter, so every request of this kind targets "/".
     */
    private final String path = "/";

    public GetSSLCertJob(AbstractProfileBase profile) {
        this.profile = profile;
    }

    public AbstractProfileBase getProfile() {
        return profile;
    }

    public void setProfile(final AbstractProfileBase profile) {
        this.profile = profile;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("GetSSLCertJob");
        sb.append("{profile=").append(profile);
        sb.append(", path='").append(path).append('\'');
        sb.append('}');
        return sb.toString();
    }

    /**
     * Gives the same text as toString.
     */
    public String toDetailString() {
        return this.toString();
    }


}
