package com.lanbefen.clienttools.arcutils.impl.adapter;

import com.lanbefen.clienttools.arcutils.model.ACLMetadata;
import com.lanbefen.clienttools.arcutils.model.FileMetadata;
import com.lanbefen.clienttools.arcutils.model.Owner;
import com.lanbefen.clienttools.arcutils.model.StructuredMetadata;
import com.lanbefen.clienttools.arcutils.profile.Hcp5AuthNamespaceProfile;
import com.lanbefen.clienttools.arcutils.utils.net.SSLCertificateCallback;

import java.io.InputStream;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamReader;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

/**
 * Adapter for an HCP 5 authenticated namespace: adds object owners and ACLs. The owner is sent as
 * the "owner" and "domain" query parameters and read from the X-HCP-Owner / X-HCP-Domain headers
 * or the owner / domain listing attributes; an ACL is read and written as XML with
 * "?type=acl".
 */
public class Hcp5AuthNamespaceAdapter extends Hcp3AuthNamespaceAdapter implements HttpGatewayConstants {

    public static Logger LOG = Logger.getLogger(Hcp5AuthNamespaceAdapter.class.getName());

    private static final String ACL_QUERY = PARAM_TYPE + QUERY_VALUE_SEPARATOR + PARAM_ACL;

    public Hcp5AuthNamespaceAdapter(Hcp5AuthNamespaceProfile profile, SSLCertificateCallback sslExceptionCallback,
                                    AbstractHttpClient httpClient) throws StorageAdapterException {
        super(profile, sslExceptionCallback, httpClient);
        debugName = "hcp5AuthNamespaceAdapter" + adapterCnt;
    }

    /**
     * Owner and ACL flag from the response headers of a HEAD on an object.
     */
    @Override
    protected boolean getAdditionalMetadata(HttpResponse response, FileMetadata md, String path) {
        setOwnerAndACL(md, path, headerValue(response, HEADER_OWNER), headerValue(response, HEADER_DOMAIN),
            headerValue(response, HEADER_ACL_BOOLEAN_ANS));
        return true;
    }

    /**
     * Owner and ACL flag from the attributes of a listing entry.
     */
    @Override
    protected boolean getAdditionalMetadata(XMLStreamReader xmlr, FileMetadata md, String path) {
        setOwnerAndACL(md, path, xmlr.getAttributeValue(null, PARAM_OWNER), xmlr.getAttributeValue(null, PARAM_DOMAIN),
            xmlr.getAttributeValue(null, MD_HAS_ACL));
        return true;
    }

    private static String headerValue(HttpResponse response, String name) {
        Header h = response.getFirstHeader(name);
        return (h == null) ? null : h.getValue();
    }

    /**
     * An absent owner leaves the owner unset; an empty one is PUBLIC (no owner). A non-empty
     * domain makes the owner EXTERNAL, otherwise it is LOCAL. An ACL flag of "true" gives a
     * PROFILED ACL that is read from the object when needed.
     */
    private void setOwnerAndACL(FileMetadata md, String path, String owner, String domain, String hasAcl) {
        if (owner != null) {
            if (owner.length() == 0) {
                md.setOwner(new Owner(Owner.OwnerType.PUBLIC));
            } else if (domain != null && domain.length() > 0) {
                md.setOwner(new Owner(owner, domain));
            } else {
                md.setOwner(new Owner(owner));
            }
        }
        if (Boolean.parseBoolean(hasAcl)) {
            md.setACL(new ACLMetadata(StructuredMetadata.Form.PROFILED, path));
        }
    }

    /**
     * LOCAL: owner=name; EXTERNAL: owner=name&domain=domain; PUBLIC: owner= (empty, no owner).
     * PROFILE is the default for new objects, so it is sent only when changing metadata, as the
     * profile user name (anonymous profiles have no user).
     */
    @Override
    protected boolean addAdditionalQueryParams(FileMetadata md, List<NameValuePair> queryParams, boolean isCreate) {
        if (!md.hasOwner()) {
            return false;
        }
        Owner owner = md.getOwner();
        switch (owner.getOwnerType()) {
            case LOCAL:
                queryParams.add(new BasicNameValuePair(PARAM_OWNER, owner.getOwnerName()));
                break;
            case EXTERNAL:
                queryParams.add(new BasicNameValuePair(PARAM_OWNER, owner.getOwnerName()));
                queryParams.add(new BasicNameValuePair(PARAM_DOMAIN, owner.getDomain()));
                break;
            case PUBLIC:
                queryParams.add(new BasicNameValuePair(PARAM_OWNER, ""));
                break;
            case PROFILE:
                if (isCreate || profile.isAnonymousAccess()) {
                    return false;
                }
                queryParams.add(new BasicNameValuePair(PARAM_OWNER, profile.getUsername()));
                break;
        }
        return true;
    }

    /**
     * GET path?type=acl. The stream is the caller's to close; close() releases the request. It is
     * read only for objects flagged with an ACL (X-HCP-ACL / hasAcl); an object without one
     * answers 200 with an empty accessControlList, which reads as an empty ACL.
     */
    @Override
    public InputStream getACLStream(String path) throws StorageAdapterException {
        return getInputStream(path, ACL_QUERY, new BasicHeader(ACCEPT, XML_CONTENT_TYPE));
    }

    /**
     * PUT path?type=acl with the ACL XML as body.
     */
    @Override
    public void setACLFromStream(String path, InputStream aclStream) throws StorageAdapterException {
        LOG.info("Attempting to write ACL.");
        reallyDoWriteStream(getHost(), path, ACL_QUERY, aclStream, "writing ACL for",
            new BasicHeader(CONTENT_TYPE, XML_CONTENT_TYPE));
    }
}
