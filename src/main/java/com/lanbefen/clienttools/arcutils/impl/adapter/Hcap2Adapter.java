/*
 * Stores objects on an HCAP server over HTTP and reads and writes their metadata, which the server
 * exposes as ordinary files under a /fcfs_metadata tree. Object data goes up with PUT, directories
 * are made with a custom MKDIR request, and directory shred and retention settings are written as
 * small text files under the directory's settings path. Core metadata is fetched as
 * core-metadata.xml and parsed with JDOM into a FileMetadata. Each request built here follows the
 * same sequence: build an HttpHost and URI, wrap them in an HcapAdapterCookie, claim the single
 * savedCookie slot under savingCookieLock, run executeMethod, then call close() in a finally.
 * Protected hooks let subclasses add query parameters, parse extra core-metadata elements and set
 * extra directory metadata.
 */
package com.lanbefen.clienttools.arcutils.impl.adapter;

import com.lanbefen.clienttools.arcutils.api.jobs.DeleteJob;
import com.lanbefen.clienttools.arcutils.config.HCPMoverProperties;
import com.lanbefen.clienttools.arcutils.model.ArcMoverDirectory;
import com.lanbefen.clienttools.arcutils.model.ArcMoverFile;
import com.lanbefen.clienttools.arcutils.model.ArcMoverSymlink;
import com.lanbefen.clienttools.arcutils.model.CustomMetadata;
import com.lanbefen.clienttools.arcutils.model.FileMetadata;
import com.lanbefen.clienttools.arcutils.model.FileType;
import com.lanbefen.clienttools.arcutils.model.Retention;
import com.lanbefen.clienttools.arcutils.model.StructuredMetadata;
import com.lanbefen.clienttools.arcutils.profile.AbstractProfileBase;
import com.lanbefen.clienttools.arcutils.profile.HCAPProfile;
import com.lanbefen.clienttools.arcutils.profile.Hcap2Profile;
import com.lanbefen.clienttools.arcutils.utils.RFC2396Encoder;
import com.lanbefen.clienttools.arcutils.utils.UidGidUtil;
import com.lanbefen.clienttools.arcutils.utils.net.SSLCertChain;
import com.lanbefen.clienttools.arcutils.utils.net.SSLCertException;
import com.lanbefen.clienttools.arcutils.utils.net.SSLCertificateCallback;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;

import javax.net.ssl.SSLException;
import javax.xml.stream.XMLStreamReader;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ConnectionPoolTimeoutException;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;

/**
 * StorageAdapter for communicating with the IP Interface of a HCAP device.
 *
 */
public class Hcap2Adapter extends HCAPAdapter {

    /**
     * Certificate chain that getSSLCerts returns on success and also attaches to the
     * SSLCertException it throws on an SSL failure.
     */
    SSLCertChain sslCerts = null;
    /**
     * Narrowed profile that supplies port, protocol and path resolution for every request this
     * adapter builds.
     */
    Hcap2Profile profile;


    /**
     * When no client is supplied, init is run with the callback before the callback field is
     * stored; a supplied client is used as is. The shared counter adapterCnt is incremented before
     * it is appended, so each adapter gets its own debug name.
     */
    public Hcap2Adapter(Hcap2Profile profile, SSLCertificateCallback sslExceptionCallback,
                        AbstractHttpClient httpClient) throws StorageAdapterException {
        this.profile = profile;
        this.httpClient = httpClient;
        if (httpClient == null) {
            init(sslExceptionCallback);
        }
        this.sslExceptionCallback = sslExceptionCallback;
        debugName = "hcp2adapter" + ++adapterCnt;
    }

    @Override
    public void setProfile(AbstractProfileBase profile) {
        // A profile that is not an Hcap2Profile is ignored, and the current profile is kept.
        if (profile instanceof Hcap2Profile)  {
            this.profile = (Hcap2Profile)profile;
        }
    }

    /**
     * Hands back the stored Hcap2Profile through its HCAPProfile supertype.
     */
    @Override
    public HCAPProfile getProfile() {
        return profile;
    }

    /**
     * Creates the directory with only POSIX query parameters (addJustPOSIX is true), then writes
     * shred and retention as separate settings files, then runs the subclass hook; so one mkdir
     * with both set makes three requests in sequence.
     */
    @Override
    public void mkdir(String path, FileMetadata metadata) throws StorageAdapterException {
        // The target is always getHost(), unlike writeObjectFromStream, which takes the node from
        // its caller.
        HttpHost httpHost = new HttpHost(getHost(), profile.getPort(), profile.getProtocol());
        String queryString = null;
            if (metadata != null)   {
                queryString = generateQueryParameters(metadata, true);
            }

        String uriPath = path;
        // Paths already under /fcfs_metadata are sent unchanged; any other path is mapped through
        // the profile first, so metadata paths built by getMetadataPathForObject are not resolved
        // twice.
        if (!path.startsWith("/fcfs_metadata"))    {
            uriPath = getProfile().resolvePath(uriPath);
        }
        URI uri = null;
        try {
            String urlPath = uriPath;

            if (queryString != null)    {
                urlPath += ("?" + queryString);
            }
            // This URL carries no port, so the URI has none either; the port used on the wire
            // comes from httpHost, which is built from the profile.
            URL url = new URL(profile.getProtocol(), getHost(), urlPath);
            uri = url.toURI();
        } catch (URISyntaxException e) {
            LOG.log(Level.WARNING, "Unexpected error generating put URI for : " + uriPath);
            throw new StorageAdapterLiteralException("Error making a new directory on the server", e); //$NON-NLS-1$
        }   catch (MalformedURLException e) {
            LOG.log(Level.WARNING, "Unexpected error generating put URL for : " + uriPath);
            throw new StorageAdapterLiteralException("Error making a new directory on the server", e); //$NON-NLS-1$
        }
        HttpMkdir request = new HttpMkdir(uri);
        HcapAdapterCookie cookie = new HcapAdapterCookie(request, httpHost);
        // At most one request may be open per adapter: a second one while savedCookie is set
        // throws RuntimeException. The finally below calls close() before the shred and retention
        // writes build their own cookies.
        synchronized (savingCookieLock) {
            if (savedCookie != null) {
                throw new RuntimeException(
                        "This adapter already has a current connection to host -- cannot create two at once."); //$NON-NLS-1$
            } // end if
            savedCookie = cookie;
        }
        try {
            executeMethod(cookie);
            // The response is checked against the caller's original path, not the resolved one, so
            // error text shows the path the caller used.
            handleHttpResponse(cookie.getResponse(), "creating directory", path);
        } catch (IOException e) {
            // handle different errors
            handleIOExceptionFromRequest(e, "creating directory", path); //$NON-NLS-1$
        } finally {
            close();
        }
        // Shred and retention are sent only after the directory exists, because the MKDIR query
        // left them out.
        if (metadata != null && metadata.hasShred())    {
            setShredOnDirectory(path, metadata.isShred());
        }
        if (metadata != null && metadata.hasRetention())    {
            setRetentionOnDirectory(path, metadata.getRetention());
        }

        // The hook is called even when metadata is null, so overrides must accept a null argument.
        setAdditionalMetadataOnDirectories(path, metadata);
    }

    /**
     * Streams one object body to targetNode with PUT. The caller keeps ownership of the input
     * stream; this method neither reads its length nor closes it.
     */
    @Override
    public void writeObjectFromStream(String targetNode, String targetPath, InputStream is, FileMetadata ingestionMetadata) throws StorageAdapterException {

        HttpHost httpHost = new HttpHost(targetNode, profile.getPort(), profile.getProtocol());

        String filePath = targetPath;
        // Same path rule as mkdir: /fcfs_metadata paths bypass profile resolution.
        if (!filePath.startsWith("/fcfs_metadata"))    {
            filePath = getProfile().resolvePath(filePath);
        }
            String queryString = null;
        if (ingestionMetadata != null)  {
            // Passing false includes retention, shred and subclass parameters in addition to the
            // POSIX ones.
            queryString = generateQueryParameters(ingestionMetadata, false);
        }

        URI uri = null;
        try {
            // A null queryString yields a URI with no query part at all; the port here is the
            // profile's.
            uri = URIUtils.createURI(profile.getProtocol(), targetNode, profile.getPort(), filePath, queryString, null);
        } catch (URISyntaxException e) {
            LOG.log(Level.WARNING, "Unexpected error generating put URI for : " + targetPath);
            throw new StorageAdapterLiteralException("Error writing object to the server", e); //$NON-NLS-1$
        }

        HttpPut request = new HttpPut(uri);

        // length unknown
        InputStreamEntity isEntity = new InputStreamEntity(is, -1);
        // A negative length marks the entity length as unknown, so the body is sent without a
        // Content-Length and is read only as it streams.
        request.setEntity(isEntity);

        // With expect-continue the server can refuse the PUT before the body is sent; the client
        // waits up to 100 milliseconds for the interim reply before sending anyway.
        request.getParams().setParameter("http.protocol.expect-continue", Boolean.TRUE);
        request.getParams().setParameter("http.protocol.wait-for-continue", 100);

        HcapAdapterCookie cookie = new HcapAdapterCookie(request, httpHost);
        synchronized (savingCookieLock) {
            if (savedCookie != null) {
                throw new RuntimeException(
                        "This adapter already has a current connection to host -- cannot create two at once."); //$NON-NLS-1$
            } // end if
            savedCookie = cookie;
        }
        try {
            executeMethod(cookie);
            handleHttpResponse(cookie.getResponse(), "writing", targetPath);
        } catch (IOException e) {
            // handle different errors
            handleIOExceptionFromRequest(e, "writing", targetPath); //$NON-NLS-1$
        } finally {
            // close() runs on success and failure alike, which frees the savedCookie slot for the
            // next request.
            close();
        }

    }

    /**
     * Always throws UnsupportedOperationException, for any arguments.
     */
    @Override
    public void setMetadata(String targetNode, String path, FileMetadata metadata) throws StorageAdapterException {
        throw new UnsupportedOperationException();

    }

    /**
     * Writes the literal text Hold into retention.txt. For a FILE, getMetadataPathForObject
     * ignores the setting flag, so "a/b.txt" becomes "/fcfs_metadata/a/b.txt/retention.txt".
     */
    public void setRetentionHoldToTrue(String targetPath, FileType fileType) throws StorageAdapterException {

        String filePath = getMetadataPathForObject(targetPath, fileType, true) + "/" + "retention.txt";
        InputStream is = null;
        String putHoldToFile = "Hold";

        try {
            is = new ByteArrayInputStream(putHoldToFile.getBytes());
            // No query parameters are added, so the PUT carries only the text body.
            writeObjectFromStream(getHost(), filePath, is, null);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // A close failure is only logged, so a write that already succeeded is not
                    // reported as failed.
                    LOG.log(Level.INFO, "IO Error while setting retention hold", e);
                }
            }
        }
    }

    // Hook for subclasses to set further metadata from the metadata parameter on the given directory.
    protected void setAdditionalMetadataOnDirectories(String targetPath, FileMetadata metadata) throws StorageAdapterException  {
        // nothing to set by default
    }


    private void setShredOnDirectory(String targetPath, boolean value) throws StorageAdapterException {

        // Encodes the flag as the server's text form: true gives "1", false gives "0".
        String putShredToFile = (value==true) ? "1" : "0";
        setDirectorySystemMetadata(targetPath, putShredToFile, "shred.txt");

    }

    private void setRetentionOnDirectory(String targetPath, Retention retention) throws StorageAdapterException    {

        // The retention is written in its HCAP text form, the same form getMetadata reads back
        // with Retention.fromHcapValue.
        String putRetentionToFile = retention.getHCAPValue();
        setDirectorySystemMetadata(targetPath, putRetentionToFile, "retention.txt");
    }

    /**
     * Writes value into a file under the directory's settings path. Example: "data/x" with
     * "shred.txt" becomes "/fcfs_metadata/data/x/.directory-metadata/settings/shred.txt".
     */
    protected void setDirectorySystemMetadata(String targetPath, String value, String fileUsedToSet)
            throws StorageAdapterException   {

        String filePath = getMetadataPathForObject(targetPath, FileType.DIRECTORY, true) + "/" + fileUsedToSet;
        InputStream is = null;
        try {
            is = new ByteArrayInputStream(value.getBytes());
            writeObjectFromStream(getHost(), filePath, is, null);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // As in setRetentionHoldToTrue, a close failure is logged and not rethrown.
                    LOG.log(Level.FINE, "IO Error while setting directory system metadata", e);
                }
            }
        }
    }



    // threshold for the 2.6 directory listing metadata
    protected int getDirListMetadataThreshold() {
        // Subclasses can return a different threshold; this one reads the configured property each
        // time it is called.
        return HCPMoverProperties.DIR_LIST_METADATA_THRESHOLD_26.getAsInt();
    }


    /**
     * Reads custom-metadata.xml from the object's info path: file "/a.txt" gives
     * "/fcfs_metadata/a.txt/custom-metadata.xml"; directory "/d" gives
     * "/fcfs_metadata/d/.directory-metadata/info/custom-metadata.xml".
     */
    @Override
    public String getCustomMetadata(String filePath, Long version, FileType fileType) throws StorageAdapterException   {

        String metadataPath = getMetadataPathForObject(filePath, fileType, false);
        metadataPath += "/" + "custom-metadata.xml";

        String result = getCustomMetadata(metadataPath);
        return result;

    }


    /**
     * Opens the metadata file and hands a reader to the inherited
     * getCustomMetadata(BufferedReader) overload. A StorageAdapterLiteralException passes through
     * as is, any other StorageAdapterException is wrapped as a literal one, and an IOException
     * becomes a plain StorageAdapterException.
     */
    private String getCustomMetadata(String filePath) throws StorageAdapterException   {

        String metadataPath = filePath;
        InputStream inputStream = null;
        BufferedReader reader = null;
        RuntimeException e = null;
        String s;
        try {
            inputStream = getInputStream(metadataPath, false);
            reader = new BufferedReader(new InputStreamReader(inputStream));

            if (reader != null)
                s = getCustomMetadata(reader);
            else
                s = null;

        } catch (StorageAdapterLiteralException sale) {
            throw sale;
        } catch(StorageAdapterException ex)   {
            LOG.log(Level.FINE, "Unexpected Exception reading CustomMetadata", ex);
            throw new StorageAdapterLiteralException("Error reading custom metadata", ex);
        } catch (IOException ioe)   {
            LOG.log(Level.FINE, "Unexpected Exception reading CustomMetadata", ioe);
            throw new StorageAdapterException("Error reading custom metadata", ioe);
        } finally {
            // The stream and the reader are closed in separate try blocks so a failure closing one
            // still lets the other close. IOExceptions are only logged, and a RuntimeException is
            // held until close() has run.
            try {
                if (inputStream != null)    {
                    inputStream.close();
                    inputStream = null;
                }
            } catch (IOException ioe)   {
                LOG.log(Level.INFO, "Unexpected Exception closing streams after reading CustomMetadata", ioe);
            } catch (RuntimeException re)   {
                e = re;
            }
            try {
                if (reader != null) {
                    reader.close();
                    reader = null;
                }
            } catch (IOException ioe) {
                LOG.log(Level.INFO, "Unexpected Exception closing streams after reading CustomMetadata", ioe);
            } catch (RuntimeException re) {
                e = re;
            }
            // close() runs before any held RuntimeException is rethrown, so the adapter's request
            // slot is freed on every exit.
            close();

            if (e != null)    {
                throw e;
            }
        }
        return s;
    }


    /**
     * Maps an object path to its metadata path. Only directories use the setting flag: true
     * selects the settings folder and false the info folder. Every other type maps directly, so
     * "x/y" gives "/fcfs_metadata/x/y".
     */
    protected String getMetadataPathForObject(String fileURL, FileType fileType, boolean setting)
    {
        String metadataPath = "/";

        // Ensures one leading slash: "a/b" becomes "/a/b", and "/a/b" stays unchanged.
        String filePath = (fileURL.startsWith("/") ? "" : "/") + fileURL;

        if (fileType.equals(FileType.DIRECTORY))    {

            // The trailing slash makes .directory-metadata a child of the directory: "/d" becomes
            // "/d/", then "/fcfs_metadata/d/.directory-metadata/info".
            filePath += filePath.endsWith("/") ? "" : "/";
            if (setting) {
                metadataPath = "/fcfs_metadata" + filePath + ".directory-metadata/settings";
            } else {
                metadataPath = "/fcfs_metadata" + filePath + ".directory-metadata/info";
            }
        } else  {
            metadataPath = "/fcfs_metadata" + filePath;
        }

        return metadataPath;
    }

    @Override
    public void setCustomMetadata(String fileURL, String metadata) throws StorageAdapterException    {
        // Delegates with a null annotation.
        setCustomMetadata(fileURL, metadata, null);
    }


    /**
     * Reads the object's core metadata first and uses its type to choose the write path. The
     * lookup starts from FILE, and getMetadata probes only for UNKNOWN, so the type stays FILE
     * unless a subclass's getAdditionalMetadata changes it.
     */
    public void setCustomMetadata(String fileURL, String metadata, String annotation) throws StorageAdapterException    {

        InputStream is = null;
        FileMetadata fileInfo = getMetadata(fileURL, null, FileType.FILE, false);

        is = new ByteArrayInputStream(metadata.getBytes());
        // write the object
        setCustomMetadata(fileURL, is, fileInfo.getFileType());

        // The byte stream is closed after the write, and a close failure is only logged at INFO.
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                LOG.log(Level.INFO, "IO Error while setting custom metadata", e);
            }
        }

    }



    @Override
    public InputStream getCustomMetadataStream(String filePath, Long version, FileType fileType) throws StorageAdapterException    {

        // Delegates with a null annotation.
        return getCustomMetadataStream(filePath, version, fileType, null);

    }




    /**
     * Returns the open stream of custom-metadata.xml without reading it and without calling
     * close(); the caller owns the stream and must close it.
     */
    @Override
    public InputStream getCustomMetadataStream(String filePath, Long version,
                                               FileType fileType, String annotation) throws StorageAdapterException   {

        String metadataPath = getMetadataPathForObject(filePath, fileType, false);
        metadataPath += "/" + "custom-metadata.xml";
        InputStream result = null;
        result = getInputStream(metadataPath, false);
        return result;
    }

    @Override
    public void setCustomMetadataStream(String fileURL, InputStream metadata) throws StorageAdapterException	{
        // Delegates with a null annotation.
        setCustomMetadataStream(fileURL, metadata, null);
    }


    /**
     * Same type lookup as the String variant, but the caller's stream is neither copied nor closed
     * here.
     */
    @Override
    public void setCustomMetadataStream(String fileURL, InputStream metadata, String annotation) throws StorageAdapterException	{

        FileMetadata fileInfo = getMetadata(fileURL, null, FileType.FILE, false);

        // write the object
        setCustomMetadata(fileURL, metadata, fileInfo.getFileType());
    }


    /**
     * Writes the stream to the object's custom-metadata.xml on getHost(), using the info-side path
     * with no query parameters.
     */
    protected void setCustomMetadata(String fileURL, InputStream is, FileType fileType) throws StorageAdapterException	{

        String metadataPath = getMetadataPathForObject(fileURL, fileType, false);
        metadataPath += "/"	+ "custom-metadata.xml";
        writeObjectFromStream(getHost(), metadataPath, is, null);

    }


    /**
     * The path is always treated as a FILE, so "/a.txt" deletes
     * "/fcfs_metadata/a.txt/custom-metadata.xml".
     */
    @Override
    public void deleteCustomMetadata(String path) throws StorageAdapterException {
        String metadataPath = getMetadataPathForObject(path, FileType.FILE, false);
        metadataPath += "/" + "custom-metadata.xml";
        delete(metadataPath, false, DeleteJob.Operation.DELETE, null, false);
    }

    /**
     * Builds a fresh FileMetadata with the requested type and fills it; passing FileType.UNKNOWN
     * makes the fill step ask the server whether the path is a directory.
     */
    @Override
    public FileMetadata getMetadata(String filePath, String queryString, FileType fileType, boolean isVersion) throws StorageAdapterException   {
        FileMetadata metadata = new FileMetadata();
        metadata.setFileType(fileType);
        getMetadata(filePath, metadata);
        return metadata;
    }

    /**
     * Fetches the FileMetadata for a file.
     *
     * @param pathOfObjFile           A string that holds the path and filename for the specific file.
     * @throws StorageAdapterException
     */
    public void getMetadata(String pathOfObjFile, FileMetadata metadata)
            throws StorageAdapterException
    {
        // Normalises to one leading slash before the probe and the path mapping.
        String filePath = (pathOfObjFile.startsWith("/") ? "" : "/") + pathOfObjFile;
        // The probe costs one extra request, checking the directory's info path, and it is made
        // only when the type is UNKNOWN.
        if (metadata.getFileType() == FileType.UNKNOWN) {
            // not sure if file or directory, look.
            FileType fileType = getFileType(filePath);
            metadata.setFileType(fileType);
        }

        String metadataPath = getMetadataPathForObject(filePath, metadata.getFileType(), false);
        // Example: file "/a.txt" reads "/fcfs_metadata/a.txt/core-metadata.xml".
        metadataPath += "/" + "core-metadata.xml";

        InputStream xmlInputStream = null;
        try {

            SAXBuilder builder = new SAXBuilder(false);
            // do not resolve external DTDs or entities from the server response
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            xmlInputStream = getInputStream(metadataPath, false);
            Document fileXML = builder.build(xmlInputStream);
            Element coreMetadata = fileXML.getRootElement();
            Namespace ns = coreMetadata.getNamespace();

            // times are given in seconds
            Date value = null;

            // Seconds become milliseconds in long arithmetic: "86400" gives 86,400,000. All four
            // timestamps are required. A missing element raises NullPointerException and a
            // non-number raises NumberFormatException, and neither is caught in this method.
            value = new Date(1000 * Long.parseLong(coreMetadata.getChild("creation-time",ns).getValue()));
            metadata.setCreationTime(value);

            value = new Date(1000 * Long.parseLong(coreMetadata.getChild("change-time",ns).getValue()));
            metadata.setCtime(value);

            value = new Date(1000 * Long.parseLong(coreMetadata.getChild("access-time",ns).getValue()));
            metadata.setAccessTime(value);

            value = new Date(1000 * Long.parseLong(coreMetadata.getChild("update-time",ns).getValue()));
            metadata.setModTime(value);

            // uid, gid and shred are optional: any failure is logged at WARNING, and that field is
            // left as it was.
            try {
                metadata.setUid(coreMetadata.getChild("uid", ns).getValue());
            } catch (Exception e)   {
                LOG.log(Level.WARNING, "Exception parsing metadata for: " + filePath, e);
            }

            try {
                metadata.setGid(coreMetadata.getChild("gid", ns).getValue());
            } catch (Exception e)   {
                LOG.log(Level.WARNING, "Exception parsing metadata for: " + filePath, e);
            }

            try {
                // Boolean.valueOf gives true only for the text "true" in any letter case; "1"
                // gives false.
                boolean isShred = (Boolean.valueOf(coreMetadata.getChild("shred", ns).getValue()) == true);
                metadata.setShred(isShred);
            } catch (Exception e)   {
                LOG.log(Level.WARNING, "Exception parsing metadata for: " + filePath, e);
            }

            // Directories read retention as HCAP text and skip an empty value. Other types read a
            // numeric retention-value, and only NumberFormatException is caught there, so a
            // missing element escapes as NullPointerException.
            if (metadata.getFileType().equals(FileType.DIRECTORY))  {
                try {
                    String retentionStr = coreMetadata.getChild("retention", ns).getValue();
                    if (retentionStr != null && retentionStr.length() > 0) {
                        Retention dirRetention = Retention.fromHcapValue(retentionStr);
                        metadata.setRetention(dirRetention);
                    }
                } catch (Exception e)   {
                    LOG.log(Level.WARNING, "Exception parsing metadata for: " + filePath, e);
                }
            }   else {
                try {
                    Retention fileRetention = Retention.fromRetentionValue(Long.parseLong(coreMetadata.getChild("retention-value", ns).getValue()));
                    metadata.setRetention(fileRetention);
                } catch (NumberFormatException e)   {
                    LOG.log(Level.WARNING, "Exception parsing metadata for: " + filePath, e);
                }
            }

            if (metadata.getFileType().equals(FileType.FILE)) {
                try {
                    // Size is optional and read only for files.
                    metadata.setSize(Long.parseLong(coreMetadata.getChild("size", ns).getValue()));
                } catch (Exception e)   {
                    LOG.log(Level.WARNING, "Exception parsing metadata for: " + filePath, e);
                }

                // Mode is required and parsed as octal: "644" gives 420 and "100644" gives 33188;
                // then it is converted to the UNIX form.
                String modeStr = coreMetadata.getChild("mode", ns).getValue();
                int mode = Integer.parseInt(modeStr, 8);

                try {
                    metadata.setFileMode(FileMetadata.covertHCAPToUNIX(mode, metadata.getFileType()));
                } catch (Exception e)   {
                    LOG.log(Level.WARNING, "Exception parsing metadata for: " + filePath, e);
                }

                // Hash scheme and value are required for files; a missing element is not caught
                // here.
                metadata.setHashScheme(coreMetadata.getChild("hash-scheme", ns).getValue());
                metadata.setHashValue(coreMetadata.getChild("hash-value", ns).getValue());
                try {
                    // Only a malformed dpl number is tolerated; a missing dpl element is not
                    // caught.
                    metadata.setDpl(Integer.parseInt(coreMetadata.getChild("dpl", ns).getValue()));
                } catch (NumberFormatException e)   {
                    LOG.log(Level.WARNING, "Exception parsing metadata for: " + filePath, e);
                }

                try {
                    boolean isOnHold = (Boolean.valueOf(coreMetadata.getChild("retention-hold", ns).getValue()) == true);
                    metadata.setRetentionHold(isOnHold);
                } catch (Exception e)   {
                    LOG.log(Level.WARNING, "Exception parsing metadata for: " + filePath, e);
                }
            } else if (metadata.getFileType().equals(FileType.DIRECTORY))   {
                // Directories store their octal mode as dirMode. Any other type skips the mode
                // step.
                String modeStr = coreMetadata.getChild("mode", ns).getValue();
                int mode = Integer.parseInt(modeStr, 8);

                try {
                    metadata.setDirMode(FileMetadata.covertHCAPToUNIX(mode, metadata.getFileType()));
                } catch (Exception e)   {
                    LOG.log(Level.WARNING, "Exception parsing metadata for: " + filePath, e);
                }
            }

            // The hook runs after the core fields are set, so a subclass can read further elements
            // from the same root and override earlier values.
            getAdditionalMetadata(coreMetadata, metadata);

            // Only the presence of custom-metadata-size is tested; its value is not read. When the
            // element is absent, null is stored, which clears any earlier value.
            Element customMetadataSizeElem = coreMetadata.getChild("custom-metadata-size",ns);

            CustomMetadata customMetadata = null;
            if (customMetadataSizeElem != null) {
                customMetadata = new CustomMetadata(StructuredMetadata.Form.PROFILED,filePath);
            }

            metadata.setCustomMetadata(customMetadata);



        } catch (JDOMException e) {
            LOG.log(Level.WARNING, "JDOMException parsing additional metadata for: " + filePath, e);
            // A malformed XML body becomes a literal adapter exception naming the normalised path.
            throw new StorageAdapterLiteralException("Error parsing metadata for file " + filePath, e); //$NON-NLS-1$
        } catch (IOException e)   {
            // I/O failures go to the shared handler with the caller's original path.
            handleIOExceptionFromRequest(e, "getting metadata of",pathOfObjFile);
        } finally {
            // Close errors are swallowed so they cannot replace the result or an exception already
            // leaving the try.
            try { if (xmlInputStream != null) xmlInputStream.close(); } catch (Exception e) {}
            try { close(); } catch (Exception e) {}
        }
    }


    /**
     * Resolves the URL's host part; see the String overload.
     */
    public static List<InetAddress> getHostAddresses(URL location) throws UnknownHostException {
        return getHostAddresses(location.getHost());
    }

    public static List<InetAddress> getHostAddresses(String hostName) throws UnknownHostException {
        // Returns every address for the name. Arrays.asList gives a fixed-size list, so callers
        // must not add to it.
        return Arrays.asList(InetAddress.getAllByName(hostName));
    }

    /**
     * Resolves the hostname by DNS, or each configured IP string in list order, keeping
     * duplicates. The second branch returns a growable ArrayList and yields an empty list when no
     * addresses are configured.
     */
    public static List<InetAddress> getHostAddresses(HCAPProfile profile) throws UnknownHostException {
        List<InetAddress> addresses = null;
        if (profile.isConnectByDns()) {
            addresses = getHostAddresses(profile.getHostname());
        } else {
            addresses = new ArrayList<InetAddress>();
            for (String ipString : profile.getIpAddressList()) {
                addresses.addAll(getHostAddresses(ipString));
            }
        }

        return addresses;
    }

    /**
     * Turns the current directory-listing element into a directory, file or symlink object under
     * the caller's directory. Any failure, including a missing name or fileType attribute, is
     * rethrown as a StorageAdapterException that names the caller's path.
     */
    @Override
    public ArcMoverFile createArcMoverFileObject(XMLStreamReader xmlr, ArcMoverDirectory caller) throws StorageAdapterException	{
        ArcMoverFile retVal = null;

        try {
            ArcMoverDirectory rootDir = ArcMoverDirectory.getDirInstance(getProfile(), caller.getPath(), this);
            String fileName = xmlr.getAttributeValue(null,"name");
            try {
                // The listing name is re-encoded before it is used as a child name.
                fileName = RFC2396Encoder.fixEncoding(fileName);
            } catch (UnsupportedEncodingException e) {
                throw new StorageAdapterException(e.getMessage(), e);
            }

            String fileTypeStr = xmlr.getAttributeValue(null, "fileType");
            FileType fileType;
            // Any fileType other than "directory" or "symlink" is treated as a file.
            fileType = FileType.FILE;
            if (fileTypeStr.equals("directory")) {
                fileType = FileType.DIRECTORY;
            } else if (fileTypeStr.equals("symlink"))	{
                fileType = FileType.SYMLINK;
            }

            String modifyTimeString = xmlr.getAttributeValue(null,"modTime");
            String accessTimeString = xmlr.getAttributeValue(null,"accessTime");

            // Absent times stay null; present ones are seconds, scaled by 1000 as in getMetadata.
            Date modifyTime = modifyTimeString == null ?  null : new Date(1000 * Long.parseLong(modifyTimeString));
            Date accessTime = accessTimeString == null ?  null : new Date(1000 * Long.parseLong(accessTimeString));

            long size = 0;
            int mode = 0;

            Long uid = 0L;
            Long gid = 0L;
            // A missing or non-numeric size leaves 0, because Long.parseLong(null) also throws
            // NumberFormatException; the same applies to mode, uid and gid.
            try	{
                size = Long.parseLong(xmlr.getAttributeValue(null,"size"));
            } catch (NumberFormatException e)	{
                // keep the default, continue.
            }
            try	{
                // Here the mode attribute is parsed in base 10 before conversion, while
                // getMetadata parses its mode element as octal.
                mode = FileMetadata.covertHCAPToUNIX(Integer.parseInt(xmlr.getAttributeValue(null,"mode")), fileType);
            } catch (NumberFormatException e)	{
                // keep the default, continue.
            }
            try {
                uid = UidGidUtil.validateId(xmlr.getAttributeValue(null,"uid"));
            } catch (NumberFormatException e) {
                // keep the default, continue.
            }
            try {
                gid = UidGidUtil.validateId(xmlr.getAttributeValue(null,"gid"));
            } catch (NumberFormatException e) {
                // keep the default, continue.
            }

            // The seventh argument is true for names starting with a dot, so ".profile" sets it.
            FileMetadata metadata = new FileMetadata(fileType,
                    null,
                    null,
                    modifyTime,
                    accessTime,
                    Long.valueOf(size),
                    Boolean.valueOf(fileName.startsWith(".")),
                    null,
                    null,
                    uid,
                    gid,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null);

            // The "." entry for the listed directory itself produces no object, and the method
            // returns null for it.
            if (fileType.equals(FileType.DIRECTORY) && !fileName.equals(".")) {  // don't create an entry for the current dir
                metadata.setDirMode(mode);
                retVal = ArcMoverDirectory.getDirInstance(rootDir, fileName, metadata, this);
            } else if (fileType.equals(FileType.FILE)) {
                metadata.setFileMode(mode);
                ArcMoverFile moverFile = ArcMoverFile.getFileInstance(getProfile(), rootDir, fileName, metadata);
                retVal = moverFile;
            } else if (FileType.SYMLINK == fileType)	{
                // Symlinks are created with a null third argument; no target is read from the
                // listing here.
                retVal = ArcMoverSymlink.getSymlinkInstance(rootDir, fileName,
                        null, this);
            }

        } catch (Exception e) {
            String msg = "Error parsing directory for: " + caller.getPath();
            LOG.log(Level.INFO, msg, e);
            IOException e2 = new IOException(msg);
            e2.initCause(e);
            throw new StorageAdapterException(e2.getMessage(), e2);
        }


        return retVal;
    }

    // assumption: it should be a file if it can't determine otherwise.
    protected FileType getFileType(String path) throws StorageAdapterException    {
        FileType result = FileType.FILE;
        try {
            String pathToTest = getMetadataPathForObject(path, FileType.DIRECTORY, false);
            if (exists(pathToTest)) {
                result = FileType.DIRECTORY;
            }
        } catch (StorageAdapterException e)   {
            // not a directory, so just assume file, the request will fail anyway.
        }
        return result;
    }

    /**
     * Subclass hook for parsing extra core-metadata elements into fileMetadata; this version reads
     * nothing and returns false.
     */
    protected boolean getAdditionalMetadata(Element coreMetadata, FileMetadata fileMetadata)  {
        // nothing to do in this implementation, override for custom
        return false;
    }

    /**
     * Builds the form-encoded query from whichever fields are set. Example: fileMode 420 and uid
     * 100 with addJustPOSIX true give "file_permissions=420&uid=100". With no fields set it
     * returns null, so callers build a URI with no query.
     */
    protected String generateQueryParameters(FileMetadata md, boolean addJustPOSIX) {
        String queryString;
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        if (md.hasFileMode())   {
            params.add(new BasicNameValuePair("file_permissions", "" + md.getFileMode()));
        }
        if (md.hasDirMode())   {
            params.add(new BasicNameValuePair("directory_permissions", "" + md.getDirMode()));
        }
        if (md.hasUid())   {
            params.add(new BasicNameValuePair("uid", "" + md.getUid()));
        }
        if (md.hasGid())   {
            params.add(new BasicNameValuePair("gid", "" + md.getGid()));
        }
        if (!addJustPOSIX)  {
            // Retention is sent only when it is not the default, and shred as "1" or "0".
            if (md.hasNonDefaultRetention()) {
                params.add(new BasicNameValuePair("retention", "" + md.getRetention().getHCAPValue()));
            }
            if (md.hasShred()) {
                String shredValue;
                if (md.isShred()) {
                    shredValue = "1";
                } else {
                    shredValue = "0";
                }
                params.add(new BasicNameValuePair("shred", shredValue));
            }
            addAdditionalQueryParams(md, params);
        } // end if
        queryString = null;
        if (params.size() > 0) {
            queryString = URLEncodedUtils.format(params, "UTF-8");
            LOG.log(Level.FINE, "generateQueryParameters=" + queryString);
        } // end if
        return queryString;
    }


    /**
     * Subclass hook that may append parameters to params; this version adds none and returns
     * false.
     */
    protected boolean addAdditionalQueryParams(FileMetadata md, List<NameValuePair> params) {
        return false;
    }


    // no extra delete parameters by default
    @Override
    protected List<NameValuePair> handleDeleteOperation(DeleteJob.Operation operation, String reason) throws StorageAdapterLiteralException {
        // A null list means no extra delete parameters are sent.
        return null;
    }

    @Override
    protected String getErrorHeader()   {
        // Name of the response header this adapter gives as carrying the server's error text.
        return "X-ArcErrorMessage";
    }


    /**
     * Sends the cookie's request to the cookie's host and stores the response with a new context
     * back in the cookie. ConnectionPoolTimeoutException is an IOException, so its catch must come
     * first to get its own log message; both are rethrown unchanged.
     */
    @Override
    protected void executeMethod(final HcapAdapterCookie cookie) throws IOException    {

        try {
            BasicHttpContext context = new BasicHttpContext();
            HttpResponse response = httpClient.execute(cookie.getHost(), cookie.getRequest());
            cookie.setResponseAndContext(response, context);
        } catch (ConnectionPoolTimeoutException e) {
            LOG.log(Level.FINE, "Timed out waiting for connection from pool.  This may be caused by a failure to call HttpMethod.release()", e);
            throw e;
        } catch (IOException e) {
            LOG.log(Level.FINE, "Unexpected IOException", e);
            throw e;
        }

    }


    /**
     * Minimal bodiless request type whose only change from the base class is the MKDIR method
     * name.
     */
    private static class HttpMkdir extends HttpRequestBase {

        public final static String METHOD_NAME = "MKDIR";

        private HttpMkdir(final URI uri) {
            super();
            setURI(uri);
        }

        @Override
        public String getMethod() {
            return METHOD_NAME;
        }

        @Override
        public Object clone() throws java.lang.CloneNotSupportedException {
            return super.clone();
        }

    }


    /**
     * Gets the SSL certificates of the HCAP server.  The certs give information about the server (these are the server's
     * public keys) as well as its chain of trust.
     */
    @Override
    public SSLCertChain getSSLCerts() throws IOException, StorageAdapterException   {

        HttpHost httpHost = new HttpHost(getHost(), profile.getPort(), "getcerts");  // note "getcerts" is the scheme being returned.
        // A HEAD of "/" whose response is not examined; only an SSLException is turned into
        // SSLCertException, and other IOExceptions propagate as they are.
        HttpUriRequest request = new HttpHead("/");
        HcapAdapterCookie cookie = new HcapAdapterCookie(request, httpHost);
        synchronized(savingCookieLock)	{
            if (savedCookie != null)	{

                throw new RuntimeException("This adapter already has a current connection to host -- cannot create two at once."); //$NON-NLS-1$
            } // end if
            savedCookie = cookie;
        }
        try {
            executeMethod(cookie);
        } catch (SSLException e) {
            LOG.log(Level.WARNING, "Exception getting certs.  sslCerts = " + sslCerts, e);
            throw new SSLCertException(e, sslCerts);
        } finally {
            close();
        }

        LOG.finer("Returning sslCerts = " + sslCerts);
        return sslCerts;
    }

    /**
     * Tells migration code to copy directory metadata for this adapter, for any directory.
     */
    @Override
    public boolean copyDirMetadataWhenMigrating() {
        return true;
    }


}
