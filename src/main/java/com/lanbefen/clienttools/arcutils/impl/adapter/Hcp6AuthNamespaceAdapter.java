/*
 * Reads custom-metadata annotation names for objects, adds an annotation to custom-metadata query
 * strings, and builds an HCP-style Authorization header, on top of the inherited
 * authenticated-namespace adapter. Both metadata paths, XML listing attributes and HTTP response
 * headers, fetch a raw annotation string and pass it to handleAdditionalMetadata, which fills the
 * FileMetadata annotation list before the parent handles the remaining properties. The profile
 * field and the path-taking versioning check come from the parent class.
 */
package com.lanbefen.clienttools.arcutils.impl.adapter;

import com.lanbefen.clienttools.arcutils.model.CustomMetadata;
import com.lanbefen.clienttools.arcutils.model.FileMetadata;
import com.lanbefen.clienttools.arcutils.model.StructuredMetadata;
import com.lanbefen.clienttools.arcutils.profile.Hcp6AuthNamespaceProfile;
import com.lanbefen.clienttools.arcutils.utils.Base64Utils;
import com.lanbefen.clienttools.arcutils.utils.net.SSLCertificateCallback;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.impl.client.AbstractHttpClient;

public class Hcp6AuthNamespaceAdapter extends Hcp5AuthNamespaceAdapter {

    public static final Logger LOG = Logger.getLogger(Hcp6AuthNamespaceAdapter.class.getName());

    public Hcp6AuthNamespaceAdapter(Hcp6AuthNamespaceProfile profile, SSLCertificateCallback sslExceptionCallback, AbstractHttpClient httpClient) throws StorageAdapterException {
        super(profile,sslExceptionCallback,httpClient);
    }

    @Override
    public boolean isVersioningEnabled() throws StorageAdapterException
    {
        return (isVersioningEnabled("/proc/?single=true"));
    }

    @Override
    protected boolean getAdditionalMetadata(XMLStreamReader xmlr, FileMetadata metadata, String filePath)
    {
        String annotations = "";
        // Starts empty so that, if reading the attribute throws, no annotation list is set.
        try {
            // returns null if not present
            annotations = xmlr.getAttributeValue(null, MD_CM_ANNOTATIONS);
        }
        catch (NullPointerException e) {
            LOG.log(Level.WARNING, "Exception parsing metadata for: " + filePath, e);
        }

        // go back to the parent class to handle the
        // publicly exposed metadata properties.
        return (handleAdditionalMetadata(metadata, annotations, filePath)
                && super.getAdditionalMetadata(xmlr, metadata, filePath));
    }

    @Override
    protected boolean getAdditionalMetadata(HttpResponse response, FileMetadata metadata, String filePath)
    {
        // The empty default stays when the header is absent, because getFirstHeader then returns
        // null, getValue throws NullPointerException, and the empty catch swallows it.
        String annotations = "";
        try {
                annotations = response.getFirstHeader(HEADER_ANNOTATIONS_ANS).getValue();
        }
        catch (NullPointerException e) {}

        // go back to the parent class to handle the
        // publicly exposed metadata properties.
        return (handleAdditionalMetadata(metadata, annotations, filePath)
                && super.getAdditionalMetadata(response, metadata, filePath));
    }

    /**
     * Always returns true, so the && in both callers always goes on to the parent. Null or empty
     * input leaves the annotation list untouched. Otherwise entries are split on comma-space and
     * only the text before the first semicolon is kept, e.g. "a;1, b;2" gives keys a and b. A
     * repeated name overwrites the earlier entry.
     */
    private boolean handleAdditionalMetadata(FileMetadata metadata, String annotations, String filePath)
    {
        if (annotations != null && !annotations.isEmpty()) {
            // one entry per annotation name, keyed by that name
            Hashtable<String, CustomMetadata> aList = new Hashtable<String, CustomMetadata>();
            for (String annotationEntry : annotations.split(", ")) {
                String[] tmp = annotationEntry.split(";");
                aList.put(tmp[0], new CustomMetadata(StructuredMetadata.Form.PROFILED, filePath, null, tmp[0]));
            }
            metadata.setAnnotationList(aList);
        }
        return true;
    }

    @Override
    protected String buildCMQueryString(Long version, String annotation)
    {
        // Appends the annotation to the parent's string only when given, e.g. notes adds
        // &annotation=notes; with null the parent's string is returned as is.
        StringBuilder sb = new StringBuilder(super.buildCMQueryString(version, annotation));
        if (annotation != null)
            sb.append("&annotation=" + annotation);
        return sb.toString();
    }

    @Override
    protected String setAuthHeader(HCAPAdapter.HcapAdapterCookie cookie)
    {
        // Anonymous access sends the fixed user all_users with an empty password, giving "HCP
        // all_users:".
        String username = "all_users", password = "";
        if (!profile.isAnonymousAccess())
        {
            // Only the username is Base64-encoded, from getBytes() in the platform default
            // charset; the password is used as the profile returns it.
            username = Base64Utils.encode(profile.getUsername().getBytes());
            password = profile.getPassword();
        }
        String authString = "HCP " + username + ":" + password;
        // setHeader replaces any Authorization header already on the request.
        cookie.getRequest().setHeader("Authorization", authString);

        return authString;
    }
}
