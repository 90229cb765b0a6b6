/*
 * Base storage adapter that talks to an archive server over HTTP through Apache HttpClient. Each
 * request method (delete, exists, file size, capacity, GET stream, connection test) follows the
 * same steps. It builds an HttpHost from the profile and resolves the path. It wraps the request
 * in an HcapAdapterCookie and claims the single savedCookie slot under savingCookieLock. It then
 * calls the subclass's executeMethod and turns the status or IOException into retryable or literal
 * storage exceptions. Only one request may be in flight per adapter: cancel() aborts it from
 * another thread, and close() releases the response and frees the slot. init builds the pooled
 * client once, with limits and timeouts from properties and an http/TLS scheme registry.
 */
package com.lanbefen.clienttools.arcutils.impl.adapter;

import com.lanbefen.clienttools.arcutils.api.jobs.DeleteJob;
import com.lanbefen.clienttools.arcutils.config.HCPMoverProperties;
import com.lanbefen.clienttools.arcutils.model.ArcCapacity;
import com.lanbefen.clienttools.arcutils.model.ArcMoverDirectory;
import com.lanbefen.clienttools.arcutils.model.ArcMoverFile;
import com.lanbefen.clienttools.arcutils.model.CustomMetadataTooLargeException;
import com.lanbefen.clienttools.arcutils.model.FileMetadata;
import com.lanbefen.clienttools.arcutils.model.LoadSchedule;
import com.lanbefen.clienttools.arcutils.profile.HCAPProfile;
import com.lanbefen.clienttools.arcutils.utils.net.GetCertsX509TrustManager;
import com.lanbefen.clienttools.arcutils.utils.net.SSLCertChain;
import com.lanbefen.clienttools.arcutils.utils.net.SSLCertificateCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.BindException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.xml.stream.XMLStreamException;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

/**
 * Subclasses supply executeMethod, the error header name, extra delete parameters, object writing
 * and metadata setting; everything else here is shared request plumbing.
 */
public abstract class HCAPAdapter implements StorageAdapter {

    public static final String DIRECTORY = "directory";
    public static final String FILE = "file";
    public static final String DOT = ".";
    public static final String OBJECT = "object";
    public static final String SYMLINK = "symlink";
    public static Logger LOG = Logger.getLogger(HCAPAdapter.class.getName());
    /**
     * Upper bound per node in getMaxNumSimultaneousHttpConnections; a requested per-route limit of
     * 300 is cut to 250, while 100 stays 100.
     */
    public static final int MAX_NUM_CONNECTIONS_PER_NODE = 250;
    /**
     * Chunk size, in chars, used by getCustomMetadata; the size limit is checked once per chunk
     * read.
     */
    private static final int CM_BUFFER_SIZE = 4096;
    protected String debugName;
    protected static int adapterCnt = 0;

    /**
     * Guards savedCookie; every request method, cancel() and close() synchronize on it, so
     * claiming and releasing the slot never interleave.
     */
    protected final Object savingCookieLock = new Object();
    /**
     * The request currently in flight, or null when the adapter is idle; a request method sets it
     * before executeMethod, and close() or cancel() clears it.
     */
    protected HcapAdapterCookie savedCookie;

    /**
     * Carries one request and its target host into executeMethod; the response and context start
     * null and are filled in by setResponseAndContext, so callers check getResponse() for null
     * after execution.
     */
    public class HcapAdapterCookie {
        private final HttpUriRequest savedRequest;
        private final HttpHost httpHost;
        private HttpContext savedContext;
        private HttpResponse savedResponse;

        HcapAdapterCookie(HttpUriRequest savedRequest, HttpHost httpHost) {
            this.savedRequest = savedRequest;
            this.httpHost = httpHost;
        }

        public void setResponseAndContext(HttpResponse savedResponse, HttpContext savedContext) {
            this.savedResponse = savedResponse;
            this.savedContext = savedContext;
        }

        public HttpResponse getResponse() {
            return savedResponse;
        }

        public HttpHost getHost() {
            return httpHost;
        }

        public HttpUriRequest getRequest() {
            return savedRequest;
        }

        /**
         * Cancels the current operation and closes the input stream.
         */
        public void cancel() {
            // The abort comes before close(), so a thread blocked reading this request fails at
            // once instead of close() having to drain a body that is still arriving.
            if (savedRequest != null) {
                savedRequest.abort();
            }
            close();
        }

        /**
         * Closes the input stream.
         */
        public void close() {
            // consumeContent reads and discards whatever is left of the body so the pooled
            // connection can be released; a HEAD response or a failed request may have no entity,
            // hence the null checks.
            if (savedResponse != null && savedResponse.getEntity() != null) {
                try {
                    savedResponse.getEntity().consumeContent();
                } catch (IOException ioe) {
                    // Failure here is only logged at FINE because close() is cleanup and must not
                    // mask the error already being reported.
                    LOG.log(Level.FINE, "IOException during get", ioe);
                }
            }
        }
    }
    /**
     * Null until init() runs; getIntClientParameter, setIntClientParameter and testConnection
     * dereference it, so init must come first.
     */
    protected AbstractHttpClient httpClient = null;
    protected SSLCertificateCallback sslExceptionCallback;
    private boolean abortASAP = false;
    /**
     * Fallback text for status codes when the response carries no error header; filled once by the
     * static block and only read afterwards.
     */
    private static Map<Integer, String> statusMessages = new HashMap<Integer, String>();

    public HCAPAdapter() {
        super();
    }

    static {
        // Codes not listed here, such as 405, fall back to the bare number in
        // getMessageFromStatusCode.
        statusMessages.put(200, "Request was successful");
        statusMessages.put(201, "Object was successfully added");
        statusMessages.put(204, "Could not retrieve custom metadata or version");
        statusMessages.put(206, "Successfully retrieved the requested byte range");
        statusMessages.put(302, "The login credentials you suppplied are invalid");
        statusMessages.put(400, "The request was not valid");
        statusMessages.put(401, "This user does not have permissions to perform this operation");
        statusMessages.put(403, "The requested operation is not allowed");
        statusMessages.put(404, "Object not found");
        statusMessages.put(409, "Conflict");
        statusMessages.put(413, "Not enough space to store object");
        statusMessages.put(414, "URL is longer than 4095 bytes");
        statusMessages.put(416, "Requested range not satisfiable"); // requested range not satisfiable
        statusMessages.put(500, "Internal server error on HCP");
        statusMessages.put(503, "Service is temporarily unavailable");
    }

    /**
     * Looks up the table; for example 404 gives "Object not found", and 418, which is not listed,
     * gives "418".
     */
    public static String getMessageFromStatusCode(int statusCode) throws StorageAdapterException {
        String m = statusMessages.get(statusCode);
        return (m == null) ? Integer.toString(statusCode) : m;
    }

    @Override
    public String getDebugName() {
        return this.debugName;
    }

    public abstract SSLCertChain getSSLCerts() throws IOException, StorageAdapterException;

    /**
     * Performs the operation specified in the cookie.  If an error occurs, it will be wrapped in an exception.
     */
    abstract protected void executeMethod(HcapAdapterCookie cookie) throws IOException;

    /**
     * Host-taking variant; the two-argument public overloads below pass getHost() for the host.
     */
    public abstract void writeObjectFromStream(String host, String path, InputStream is, FileMetadata ingestionMetadata) throws StorageAdapterException;

    public abstract void setMetadata(String host, String path, FileMetadata metadata) throws StorageAdapterException;

    /**
     * Maps every delete operation other than a privileged delete to query parameters; the result
     * may be null, meaning no parameters.
     */
    abstract protected List<NameValuePair> handleDeleteOperation(DeleteJob.Operation operation, String reason) throws StorageAdapterLiteralException;

    /**
     * Name of the response header whose value carries the server's own error text, preferred over
     * the status table in handleHttpResponse.
     */
    protected abstract String getErrorHeader();

    /**
     * Plain delete of the object or directory itself, never of its custom metadata.
     */
    @Override
    public void delete(String path, boolean isDirectory, DeleteJob.Operation operation, String reason) throws StorageAdapterException {
        delete(path, isDirectory, operation, reason, false);
    }

    public void delete(String path, boolean isDirectory, DeleteJob.Operation operation, String reason, boolean isCustomMetadata) throws StorageAdapterException {
        // The target carries the profile's port; the URI built below leaves the port out and only
        // names host, path and query.
        HttpHost httpHost = new HttpHost(getHost(), ((HCAPProfile) getProfile()).getPort(), getProfile().getProtocol());
        String resolvedPath = path;
        // Paths under /fcfs_metadata are already server paths, so they skip profile resolution.
        if (!resolvedPath.startsWith("/fcfs_metadata")) {
            resolvedPath = getProfile().resolvePath(resolvedPath);
        }
        List<NameValuePair> deleteOperations;
        if (isDirectory) { // for directories any operation parameters passed are ignored
            deleteOperations = null;
        } else if (operation == DeleteJob.Operation.PRIVILEGED_DELETE) {
            // A null or empty reason is rejected before any request is built, so nothing is sent.
            if (reason == null || reason.equals("")) {
                throw new StorageAdapterLiteralException("When doing a privileged delete a reason is required.");
            }
            deleteOperations = new ArrayList<NameValuePair>();
            deleteOperations.add(new BasicNameValuePair("privileged", "true"));
            deleteOperations.add(new BasicNameValuePair("reason", reason));
        } else { // generic handling
            deleteOperations = handleDeleteOperation(operation, reason);
        }
        // The custom-metadata flag is added even for directories. A privileged delete with reason
        // "old data" gives the query "privileged=true&reason=old+data&type=custom-metadata" once
        // URLEncodedUtils joins the pairs with '&' and form-encodes them as UTF-8.
        if (isCustomMetadata) {
            if (deleteOperations == null) {
                deleteOperations = new ArrayList<NameValuePair>();
            }
            deleteOperations.add(new BasicNameValuePair("type", "custom-metadata"));
        }
        String queryString = null;
        // An empty or null list leaves queryString null, so the URI gets no '?' at all.
        if (deleteOperations != null && deleteOperations.size() > 0) {
            queryString = URLEncodedUtils.format(deleteOperations, "UTF-8");
        }
        URI uri;
        try {
            // Port -1 makes URIUtils omit the port from the URI.
            uri = URIUtils.createURI(getProfile().getProtocol(), getHost(), -1, resolvedPath, queryString, null);
        } catch (URISyntaxException e) {
            LOG.log(Level.INFO, "Unexpected error generating put URI for : " + resolvedPath);
            throw new StorageAdapterLiteralException("Error during delete", e);
        }
        HttpDelete request = new HttpDelete(uri);
        HcapAdapterCookie cookie = new HcapAdapterCookie(request, httpHost);

        // Side effect: cancel() will use this cookie to actually abort a request (close the socket).  This will cause
        // the following executeMethod() call to exit with an IOException.
        synchronized (savingCookieLock) {
            // A second concurrent request on the same adapter fails at once with an unchecked
            // exception instead of waiting; nothing has been sent at that point.
            if (savedCookie != null) {
                throw new RuntimeException("This adapter already has a current connection to host"
                    + " -- cannot create two at once.");
            }
            savedCookie = cookie;
        }

        try {
            executeMethod(cookie);
            // Any status other than 200, 201 or 204 becomes an exception here.
            handleHttpResponse(cookie.getResponse(), "deleting", path);
        } catch (IOException e) {
            handleIOExceptionFromRequest(e, "deleting", path);
        } finally {
            // Runs on success and failure alike, freeing the slot; without it every later request
            // on this adapter would hit the "cannot create two at once" error.
            close();
        }
    }

    /**
     * Returns the host of the profile; fails if it cannot be determined.
     */
    protected String getHost() throws StorageAdapterException {
        // Stays true unless the profile throws UnknownHostException, which picks the non-retrying
        // exception below.
        boolean shouldRetry = true;
        String profileString = null;
        try {
            profileString = getProfile().getHost();
        } catch (UnknownHostException e) { // an unresolvable host is not retried
            shouldRetry = false;
        }
        // A null host without an exception is treated as a transient DNS failure and the job may
        // be retried; a host that threw UnknownHostException is reported as unreachable without
        // retry.
        if (profileString == null) {
            String msg = String.
                format("host %s in profile %s", ((HCAPProfile) getProfile()).getHostname(), getProfile().getName());
            if (shouldRetry) {
                throw new StorageAdapterRetryAndFailJobException("DNS Failure for " + msg);
            } else {
                throw new StorageAdapterLiteralException("Could not reach " + msg);
            }
        }
        return profileString;
    }

    /**
     * Handle an HTTP problem by throwing a retryable or a literal exception.
     */
    protected void handleIOExceptionFromRequest(IOException e, String cause, String fileName) throws StorageAdapterException {
        // The innermost cause decides the category; an IOException wrapping a
        // SocketTimeoutException, for example, is classed by the timeout.
        Throwable rootCause = e;
        while (rootCause.getCause() != null) {
            rootCause = rootCause.getCause();
        }

        // These transient network failures become retryable exceptions and any other IOException
        // becomes a literal one; either way the method always throws, so a caller's catch block
        // never continues past this call.
        if (rootCause instanceof ConnectTimeoutException
            || rootCause instanceof NoHttpResponseException
            || rootCause instanceof UnknownHostException
            || rootCause instanceof BindException
            || rootCause instanceof SocketTimeoutException) {
            String msg = "Retryable Http Exception while " + cause + " " + fileName + ": " + rootCause.getMessage();
            LOG.log(Level.WARNING, msg, e);
            throw new StorageAdapterHttpRetryException(msg, e);
        } else {
            String msg = "IOException while " + cause + " " + fileName + ": " + rootCause.getMessage();
            LOG.log(Level.WARNING, msg, e);
            throw new StorageAdapterLiteralException(msg, e);
        }
    }

    /**
     * Turns a response into an exception unless it succeeded; a null response means executeMethod
     * produced nothing and is treated as a retryable server problem.
     */
    protected void handleHttpResponse(HttpResponse response, String action, String fileName) throws StorageAdapterException {
        if (response == null) {
            LOG.log(Level.WARNING, "Null response executing " + action + " for file: " + fileName);
            throw new StorageAdapterServerRetryException("Http request failed for file: " + fileName);
        }

        int statusCode = response.getStatusLine().getStatusCode();

        // Ignore successes
        if (statusCode == 200 || statusCode == 201 || statusCode == 204) {
            return;
        }

        // The header is logged when present, even for the retryable codes, whose exception text
        // does not include it.
        Header arcErrorHeader = response.getFirstHeader(getErrorHeader());
        if (arcErrorHeader != null) {
            LOG.log(Level.WARNING, "Error during HCP " + action + ".  Status = " + statusCode + " Message = "
                + arcErrorHeader.getValue() + " File = " + fileName);
        }

        // Only 500 and 503 are retryable, with a fixed message; every other code becomes a literal
        // exception carrying the status code.
        if (statusCode == 500 || statusCode == 503) {
            String errorMsg =
                String.format("%d - Problem with server, please retry", statusCode);
            throw new StorageAdapterServerRetryException(errorMsg);
        } else {
            String errorMsgFromHCP;
            // For example, 404 with no error header while deleting gives "404 - Object not found
            // while deleting" followed by the decoded path.
            if (arcErrorHeader == null) {
                errorMsgFromHCP = getMessageFromStatusCode(statusCode);
            } else {
                errorMsgFromHCP = arcErrorHeader.getValue();
            }
            String
                errorMsg =
                String.format("%d - %s while %s %s", statusCode, errorMsgFromHCP, action, getProfile().decode(fileName));
            throw new StorageAdapterLiteralException(errorMsg, statusCode);
        }
    }

    @Override
    public InputStream getInputStream(String path, String query) throws StorageAdapterException {
        LOG.log(Level.FINEST, "getHost()=" + getHost() + ", profile=" + getProfile().toDetailString());
        return getInputStream(getHost(), path, query, true, null);
    }

    @Override
    public void writeObjectFromStream(String targetPath, InputStream is, FileMetadata ingestionMetadata) throws StorageAdapterException {
        writeObjectFromStream(getHost(), targetPath, is, ingestionMetadata);
    }

    @Override
    public void setMetadata(String path, FileMetadata metadata) throws StorageAdapterException {
        setMetadata(getHost(), path, metadata);
    }

    @Override
    public void rename(String parentDirectoryURL, String oldName, String newName) throws StorageAdapterException {
        String msg = getClass().getName() + " doesn't support rename() yet.";
        throw new UnsupportedOperationException(msg);
    }

    @Override
    public boolean exists(String path) throws StorageAdapterException {
        return exists(path, null);
    }

    /**
     * Uses a HEAD request, so no body is transferred; the result depends only on the status code.
     */
    public boolean exists(String path, String query) throws StorageAdapterException {
        boolean result = false;
        HttpHost httpHost = new HttpHost(getHost(), ((HCAPProfile) getProfile()).getPort(), getProfile().getProtocol());
        String resolvedPath = path;
        // the query is appended only after the path has been resolved
        if (!path.startsWith("/fcfs_metadata")) {
            resolvedPath = getProfile().resolvePath(resolvedPath);
        }
        // The query is expected without a leading '?'; "a=b" gives "<resolved path>?a=b".
        if (query != null && !query.equals("")) {
            resolvedPath = String.format("%s?%s", resolvedPath, query);
        }
        HttpUriRequest request = new HttpHead(resolvedPath);
        // Stays -1 when there is no response; -1 counts as existing, and handleHttpResponse then
        // throws a retryable exception for the null response.
        int statusCode = -1;
        try {
            HcapAdapterCookie cookie = new HcapAdapterCookie(request, httpHost);
            synchronized (savingCookieLock) {
                if (savedCookie != null) {
                    throw new RuntimeException("This adapter already has a current connection to host"
                        + " -- cannot create two at once.");
                }
                savedCookie = cookie;
            }
            executeMethod(cookie);
            if (cookie.getResponse() != null) {
                statusCode = cookie.getResponse().getStatusLine().getStatusCode();
            }
            // a 404 or a 204 is reported as not existing
            result = statusCode != HttpStatus.SC_NOT_FOUND && statusCode != HttpStatus.SC_NO_CONTENT;
            // Only codes other than 404 and 204 reach the check, so 200 returns true while 403,
            // for example, throws a literal exception.
            if (result) {
                handleHttpResponse(cookie.getResponse(), "checking existence of", path);
            }
        } catch (IOException e) {
            // Always throws, so a failed request never returns the default false.
            handleIOExceptionFromRequest(e, "checking existence of", path);
        } finally {
            close();
        }
        return result;
    }

    @Override
    public long getFileSize(ArcMoverFile file) throws StorageAdapterException {
        HttpHost httpHost = new HttpHost(getHost(), ((HCAPProfile) getProfile()).getPort(), getProfile().getProtocol());
        String path = file.getPath();
        if (file.getParent().isVersionList() || file.isVersion())
        {
            path = path + file.getVersionString();
        }
        HttpUriRequest request;
        try {
            // A malformed path surfaces from URI.create inside the HttpHead constructor as
            // IllegalArgumentException with a URISyntaxException root cause; only that case
            // becomes a storage exception, and any other is rethrown unchanged.
            request = new HttpHead(getProfile().resolvePath(path));
        } catch (IllegalArgumentException iae) {
            Throwable rootCause = iae;
            while(rootCause.getCause() != null) {
                rootCause = rootCause.getCause();
            }
            if (rootCause instanceof URISyntaxException) {
                throw new StorageAdapterLiteralException(rootCause);
            } else {
                throw iae;
            }
        }
        HcapAdapterCookie cookie = new HcapAdapterCookie(request, httpHost);
        synchronized (savingCookieLock) {
            if (savedCookie != null) {
                throw new RuntimeException("This adapter already has a current connection to host"
                    + " -- cannot create two at once.");
            }
            savedCookie = cookie;
        }
        try {
            executeMethod(cookie);
            handleHttpResponse(cookie.getResponse(), "checking file size of", path);
        } catch (IOException e) {
            handleIOExceptionFromRequest(e, "checking file size of", path);
        } finally {
            close();
        }
        // Read after close(), which only consumes the entity, so the headers are still available;
        // "Content-Length: 1048576" yields 1048576.
        return Long.parseLong(cookie.getResponse().getFirstHeader("Content-Length").getValue());
    }

    public ArcCapacity getArchiveCapacity(URL url) throws StorageAdapterException {
        ArcCapacity result = null;
        // Host, port and scheme come from the URL, not from the profile; URL.getPort() is -1 when
        // the URL names no port.
        HttpHost httpHost = new HttpHost(url.getHost(), url.getPort(), url.getProtocol());
        HttpUriRequest request = new HttpHead();
        try {
            HcapAdapterCookie cookie = new HcapAdapterCookie(request, httpHost);
            synchronized (savingCookieLock) {
                if (savedCookie != null) {
                    throw new RuntimeException("This adapter already has a current connection to host"
                        + " -- cannot create two at once.");
                }
                savedCookie = cookie;
            }
            executeMethod(cookie);
            handleHttpResponse(cookie.getResponse(), "checking capacity of", url.getHost());
            if (cookie.getResponse() != null) {
                result = new ArcCapacity();
                // TODO - Determine how to compute HCP availability...This is just a stub
                result.setTotal(
                    Long.parseLong(cookie.getResponse().getFirstHeader("X-ArcAvailableCapacity").getValue()));
                result.setAvailable(
                    Long.parseLong(cookie.getResponse().getFirstHeader("X-ArcAvailableCapacity").getValue()));
            }
        } catch (IOException e) {
            handleIOExceptionFromRequest(e, "checking capacity of", url.getHost());
        } finally {
            close();
        }
        return result;
    }

    @Override
    public ArcMoverDirectory getDirectory(String path, boolean forceGetAllMetadata) throws StorageAdapterException {
        ArcMoverDirectory result;
        try {
            // Any Throwable from building the directory, including errors, is logged and wrapped
            // as a literal exception.
            result = ArcMoverDirectory.getDirInstance(getProfile(), path, this);
        } catch (Throwable e) {
            String msg = "Error parsing directory for: " + path;
            LOG.log(Level.INFO, msg, e);
            throw new StorageAdapterLiteralException(msg, e);
        }
        return result;
    }

    @Override
    public Iterator<ArcMoverFile> getFileListIterator(ArcMoverDirectory caller, boolean includeDeleted, boolean supportsVersioing) throws StorageAdapterException {
        Iterator<ArcMoverFile> result = null;
        try {
            // The subclass hook supplies the listing query; the GET stream is handed to
            // HCAPDirectoryList, whose construction can raise XMLStreamException.
            String query = getQueryStringForFileListIterator(caller, includeDeleted, supportsVersioing);
            InputStream dirList = getInputStream(caller.getPath(), query);
            result = new HCAPDirectoryList(this, caller, dirList);
        } catch (XMLStreamException e) {
            String path = caller.getPath();
            LOG.log(Level.INFO, "XMLStreamException in getFileListIterator on " + path, e);
            String msg = "The response from HCP contains invalid XML.";
            // The ampersand hint is added only when the path contains '&'.
            if (path.contains("&")) {
                msg += "  One common cause is an ampersand (&) in a directory path."
                    + "  HCP-DM does not support ampersands (&) in directory paths in HCP releases earlier than 4.0.";
            }
            throw new StorageAdapterException(msg, e);
        }
        return result;
    }

    /**
     * The empty default makes getInputStream skip the query, so the listing is a plain GET of the
     * directory path.
     */
    protected String getQueryStringForFileListIterator(ArcMoverDirectory caller, boolean includeDeleted, boolean supportsVersioning) throws StorageAdapterException {
        return "";
    }

    @Override
    public ArcMoverDirectory getVersions(String path) throws StorageAdapterException {
        // No version listing at this level; callers get null.
        return null;
    }

    @Override
    public void cancel() {
        synchronized (savingCookieLock) {
            if (savedCookie != null) {
                savedCookie.cancel();
                savedCookie = null;
            }
        }
    }

    @Override
    public void close() {
        synchronized (savingCookieLock) {
            if (savedCookie != null) {
                savedCookie.close();
                savedCookie = null;
            }
        }
    }

    public AbstractHttpClient getHttpClient() {
        return this.httpClient;
    }

    @Override
    public InputStream getACLStream(String path) throws StorageAdapterException {
        // TODO: implement
        return null;
    }

    @Override
    public void setACLFromStream(String path, InputStream aclStream) throws StorageAdapterException {
        // TODO: implement
    }

    /**
     * Synchronized and idempotent: the first call builds the client, and later calls return at
     * once, ignoring their callback.
     */
    protected final synchronized void init(SSLCertificateCallback sslExceptionCallback) throws StorageAdapterException {
        if (httpClient != null) {
            LOG.log(Level.FINE, "Reinitializing...why?");
            return; // already initialized
        }

        HttpParams params = new BasicHttpParams();

        // Per-route and total pool limits come from the mover properties; the per-route value is
        // wrapped in a ConnPerRouteBean as its default for every route.
        int maxConnectionsPerRoute = HCPMoverProperties.MAX_LOAD_MAXTHREADS_PER_NODE.getAsInt();
        int maxConnections = HCPMoverProperties.MAX_LOAD_MAXTHREADS.getAsInt();

        try {
            ConnPerRouteBean connPerRoute = new ConnPerRouteBean(maxConnectionsPerRoute);
            ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);
        } catch (NumberFormatException e) {
            // using default
        }

        try {
            ConnManagerParams.setMaxTotalConnections(params, maxConnections);
        } catch (NumberFormatException e) {
            // using default
        }

        // Both timeouts are in milliseconds: one for establishing the connection, one for waiting
        // on socket reads.
        int connectionTimeoutMillis = HCPMoverProperties.CONNECTION_TIMEOUT_MILLIS.getAsInt();
        HttpConnectionParams.setConnectionTimeout(params, connectionTimeoutMillis);
        int socketTimeoutMillis = HCPMoverProperties.SOCKET_TIMEOUT_MILLIS.getAsInt();
        HttpConnectionParams.setSoTimeout(params, socketTimeoutMillis);

        // Sets SO_LINGER to one second, so closing a socket waits at most that long to flush
        // unsent data.
        HttpConnectionParams.setLinger(params, 1);
        // With redirects off, a 3xx such as 302 reaches handleHttpResponse, which reports it
        // through the status table as invalid credentials.
        params.setBooleanParameter("http.protocol.handle-redirects", false);

        try {
            SchemeRegistry schemeRegistry = getHcapProtocolSchemeRegistryForHttpClient(sslExceptionCallback);
            // The thread-safe manager pools connections under the per-route and total limits set
            // above.
            ThreadSafeClientConnManager connMgr = new ThreadSafeClientConnManager(params, schemeRegistry);

            httpClient = new DefaultHttpClient(connMgr, params);

            LOG.log(Level.FINE, "Created new httpClient for profile: " + getProfile());
        } catch (Exception e) {
            LOG.log(Level.INFO, "Unable to initialize HCAPHttpAdapter!", e);
            throw new StorageAdapterLiteralException("Unable to initialize HCAPHttpAdapter!", e);
        }
    }

    /**
     * Registers http on default port 80 and https on 443, then lets the subclass hook add or
     * replace schemes, since registering an existing name replaces it.
     */
    public SchemeRegistry getHcapProtocolSchemeRegistryForHttpClient(SSLCertificateCallback sslExceptionCallback) throws StorageAdapterException {
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        try {
            SSLContext sslcontext = SSLContext.getInstance("TLS");
            // The only trust manager is built from the profile and the callback, so certificate
            // acceptance for https rests entirely on it.
            TrustManager X509TrustManager = new GetCertsX509TrustManager((HCAPProfile) getProfile(), sslExceptionCallback);
            // Null key managers mean no client certificate is offered; a null SecureRandom selects
            // the default source.
            sslcontext.init(null, new TrustManager[]{X509TrustManager}, null);

            SSLSocketFactory sslSocketFactory = new SSLSocketFactory(sslcontext);
            // This verifier accepts any host name in the server certificate; acceptance of the
            // chain itself is left to the trust manager.
            sslSocketFactory.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);

            Scheme https = new Scheme("https", sslSocketFactory, 443);
            schemeRegistry.register(https);

            // Allow subclasses to add to those protocols as necessary
            getAdditionalHcapProtocolSchemeRegistryForHttpClient(schemeRegistry, sslExceptionCallback);
        } catch (NoSuchAlgorithmException e) {
            // Each of the four checked exceptions is logged and wrapped in the same way.
            LOG.log(Level.INFO, "Unable to initialize SSL for https protocol!", e);
            throw new StorageAdapterException("Unable to initialize SSL for https protocol", e);
        } catch (NoSuchProviderException e) {
            LOG.log(Level.INFO, "Unable to initialize SSL for https protocol!", e);
            throw new StorageAdapterException("Unable to initialize SSL for https protocol", e);
        } catch (KeyStoreException e) {
            LOG.log(Level.INFO, "Unable to initialize SSL for https protocol!", e);
            throw new StorageAdapterException("Unable to initialize SSL for https protocol", e);
        } catch (KeyManagementException e) {
            LOG.log(Level.INFO, "Unable to initialize SSL for https protocol!", e);
            throw new StorageAdapterException("Unable to initialize SSL for https protocol", e);
        }
        return schemeRegistry;
    }

    /**
     * Allows subclasses to add additional protocols to the schemeRegistry when building their httpClient.
     */
    public void getAdditionalHcapProtocolSchemeRegistryForHttpClient(SchemeRegistry schemeRegistry, SSLCertificateCallback sslExceptionCallback) throws StorageAdapterException {
    }

    /**
     * Empty implementation, if subclasses need to, they will implement their own.
     */
    public void updateHttpClient(LoadSchedule load) {
    }

    /**
     * Only sets the flag; unlike cancel(), it does not abort a request already in flight.
     */
    @Override
    public void abortASAP() {
        abortASAP = true;
    }

    /**
     * Returns the number of connections this adapter can do simultaneously: the per-node limit times the number
     * of nodes of the profile.
     */
    @Override
    public int getMaxNumSimultaneousHttpConnections(int maxConnectionsPerRoute) throws StorageAdapterLiteralException {
        // With a per-route limit of 100 and 4 host addresses, the result is 100 * 4 = 400; a limit
        // of 300 is first cut to 250.
        int maxAllowedConnectionsPerNode = Math.min(MAX_NUM_CONNECTIONS_PER_NODE, maxConnectionsPerRoute);
        int numNodes = 0;
        try {
            // Each resolved host address counts as one node; a lookup failure becomes a literal
            // exception instead of returning 0.
            numNodes = ((HCAPProfile) getProfile()).getHostAddresses().size();
        } catch (UnknownHostException e) {
            LOG.log(Level.INFO, "UnknownHostException in getMaxNumSimultaneousHttpConnections, result will be 0 connections", e);
            throw new StorageAdapterLiteralException("Cannot get to host: " + ((HCAPProfile) getProfile()).getHostname());
        }
        int result = maxAllowedConnectionsPerNode * numNodes;
        return result;
    }

    /**
     * Sets an int parameter on the http client, or removes it when the value is null. Used to override
     * the timeouts temporarily and restore the previous values afterwards.
     *
     * @param timeout the value to set, or null to remove the parameter
     * @param parameter the constant key
     */
    protected void setIntClientParameter(Integer timeout, String parameter) {
        // Changes the client-wide parameters, so any request sent while an override is active uses
        // the new value.
        HttpParams params = httpClient.getParams();
        if (timeout != null) {
            params.setIntParameter(parameter, timeout);
        } else {
            params.removeParameter(parameter);
        }
        httpClient.setParams(params);
    }

    /**
     * Returns the int value if the parameter is in the Http Parameter Map otherwise returns null
     *
     * @param parameter the constant key
     * @return the value of key, null if the key is not in map
     */
    protected Integer getIntClientParameter(String parameter) {
        HttpParams params = httpClient.getParams();
        // Integer.MIN_VALUE serves as the absent marker, so a parameter really set to that value
        // would also read as null.
        final int value = params.getIntParameter(parameter, Integer.MIN_VALUE);
        if (value != Integer.MIN_VALUE) {
            return value;
        } else {
            return null;  // Integer.MIN_VALUE marks a missing parameter
        }
    }

    @Override
    public boolean testConnection() throws ConnectionTestException {
        Integer oldTimeout = getIntClientParameter(CoreConnectionPNames.CONNECTION_TIMEOUT);
        Integer oldSocketTimeout = getIntClientParameter(CoreConnectionPNames.SO_TIMEOUT);
        boolean isValid = false;
        try {
            int tempTime = HCPMoverProperties.CONNECTION_TEST_TIMEOUT_OVERRIDE_MS.getAsInt();
            setIntClientParameter(tempTime, CoreConnectionPNames.CONNECTION_TIMEOUT);
            setIntClientParameter(tempTime, CoreConnectionPNames.SO_TIMEOUT);

            isValid = doTestConnection();
        } finally {
            setIntClientParameter(oldTimeout, CoreConnectionPNames.CONNECTION_TIMEOUT);
            setIntClientParameter(oldSocketTimeout, CoreConnectionPNames.SO_TIMEOUT);
        }
        return isValid;
    }

    /**
     * Sends a HEAD request for the profile's resolved root. It returns true only on 200 and throws
     * ConnectionTestException otherwise, so it never returns false.
     */
    protected boolean doTestConnection() throws ConnectionTestException {
        HCAPProfile hcapProfile = (HCAPProfile) getProfile();
        HttpHost httpHost = null;
        try {
            httpHost = new HttpHost(getHost(), hcapProfile.getPort(), hcapProfile.getProtocol());
        } catch (StorageAdapterException e) {
            // A host that cannot be determined is reported as a failed test with no status code.
            throw new ConnectionTestException(e, null, null, getProfile().getName());
        }

        String root = "/";
        String resolvedPath = hcapProfile.resolvePath(root);
        HttpUriRequest request = new HttpHead(resolvedPath);

        HcapAdapterCookie cookie = new HcapAdapterCookie(request, httpHost);
        synchronized (savingCookieLock) {
            if (savedCookie != null) {
                throw new RuntimeException("This adapter already has a current connection to host"
                    + " -- cannot create two at once.");
            }
            savedCookie = cookie;
        }
        Throwable cause = null;
        Integer statusCode = null;
        try {
            // An IOException is kept as the cause rather than rethrown, so the status code, if
            // any, can still be examined.
            executeMethod(cookie);
        } catch (IOException e) {
            LOG.log(Level.INFO, "IOException during testConnection", e);
            cause = e;
        } finally {
            close();
        }
        // The response is read after close(), which only consumes the entity, so the status line
        // is still available.
        if (cookie.getResponse() != null) {
            statusCode = cookie.getResponse().getStatusLine().getStatusCode();
        }
        boolean isValid;
        // A 403, for example, throws with status 403 and no cause; a refused connection throws
        // with the IOException as cause and a null status.
        if (statusCode != null && statusCode == HttpStatus.SC_OK) {
            isValid = true;
        } else {
            if (cause != null) {
                throw new ConnectionTestException(cause, statusCode, null, getProfile().getName());
            } else {
                throw new ConnectionTestException(statusCode, null, getProfile().getName());
            }
        }
        return isValid;
    }

    /**
     * Logs pool occupancy while handing out connections. With MAX_COUNT 0, the first call only
     * raises count to 1, and each later call finds count at 1, logs, and resets it to 0 before
     * raising it to 1 again, so every call after the first logs.
     */
    private class TestHttpThreadSafeClientConnManager extends ThreadSafeClientConnManager {
        private int count = 0;
        private final int MAX_COUNT = 0;

        public TestHttpThreadSafeClientConnManager(HttpParams params, SchemeRegistry schreg) {
            super(params, schreg);
        }

        @Override
        public ClientConnectionRequest requestConnection(HttpRoute route, Object state) {
            if (count > MAX_COUNT) {
                LOG.log(Level.INFO,
                    "****Getting connection in pool.  Current total max = "
                        + getConnectionsInPool()
                        + "   Current for route = "
                        + getConnectionsInPool(route)
                        + "  Route = "
                        + route.getTargetHost());
                count = 0;
            }
            count++;
            return super.requestConnection(route, state);
        }
    }

    /**
     * Reads the whole Reader into a String in CM_BUFFER_SIZE chunks and throws as soon as a chunk
     * would push the length past the limit. With a limit of 10000, two full chunks give 8192, and
     * a third chunk of 4096 would make 12288, so it throws; reaching the limit exactly is allowed.
     * The reader is not closed here.
     */
    protected static String getCustomMetadata(Reader reader) throws IOException, CustomMetadataTooLargeException {
        long maxCmdLength = HCPMoverProperties.CM_MAX_IN_MEMORY_SIZE.getAsLong();
        StringBuilder out = new StringBuilder();
        char[] chars = new char[CM_BUFFER_SIZE];
        int readCnt;
        do {
            readCnt = reader.read(chars);
            if (readCnt > 0) {
                if (out.length() + readCnt > maxCmdLength) {
                    throw new CustomMetadataTooLargeException();
                }
                out.append(chars, 0, readCnt);
            }
        } while (readCnt >= 0);
        return out.toString();
    }

    protected InputStream getInputStream(String path, boolean resolvePath) throws StorageAdapterException {
        LOG.log(Level.FINEST, "getHost()=" + getHost() + ", profile=" + getProfile().toDetailString());
        return getInputStream(getHost(), path, resolvePath);
    }


    /**
     * No query and no content-type header; the host is given explicitly instead of taken from the
     * profile.
     */
    protected InputStream getInputStream(String sourceNode, String path, boolean resolvePath) throws StorageAdapterException {
        return getInputStream(sourceNode, path, null, resolvePath, null);
    }

    /**
     * Same as the public two-argument form but lets the caller set a content-type header on the
     * GET.
     */
    protected InputStream getInputStream(String path, String query, Header contentTypeHeader) throws StorageAdapterException {
        LOG.log(Level.FINEST, "getHost()=" + getHost() + ", profile=" + getProfile().toDetailString());
        return getInputStream(getHost(), path, query, true, contentTypeHeader);
    }

    /**
     * Core GET path; every other getInputStream overload ends here.
     */
    protected InputStream getInputStream(String sourceNode, String path, String query, boolean resolvePath, Header contentTypeHeader) throws StorageAdapterException {
        InputStream inputStream = null;

        try {
            HttpHost httpHost = new HttpHost(sourceNode, ((HCAPProfile) getProfile()).getPort(), getProfile().getProtocol());
            LOG.log(Level.FINE, "sourceNode=" + sourceNode + ", path=" + path + ", httpHost=" + httpHost);
            String resolvedPath = path;
            if (resolvePath) {
                resolvedPath = getProfile().resolvePath(resolvedPath);
            }
            if (query != null && !query.equals("")) {
                // A leading '?' is added only when missing, so "a=b" and "?a=b" yield the same
                // URL.
                if (!query.startsWith("?")) {
                    query = "?" + query;
                }
                // The query is appended after resolution, so it is never passed through
                // resolvePath.
                resolvedPath += query;
            }
            HttpGet request = new HttpGet(resolvedPath);

            if (contentTypeHeader != null) {
                request.setHeader(contentTypeHeader);
            }

            HcapAdapterCookie cookie = new HcapAdapterCookie(request, httpHost);

            // Side effect: cancel() will use this cookie to actually abort a request (close the socket).  This will cause
            // the following executeMethod() call to exit with an IOException.
            synchronized (savingCookieLock) {
                if (savedCookie != null) {
                    throw new RuntimeException("This adapter already has a current connection to host"
                        + " -- cannot create two at once.");
                }
                savedCookie = cookie;
            }

            executeMethod(cookie);
            // An error status frees the slot before rethrowing, since no stream is handed out.
            try {
                handleHttpResponse(cookie.getResponse(), "getting", path);
            } catch (StorageAdapterException e) {
                close();
                throw e;
            }
            // On success the cookie stays in the slot: the caller owns the returned stream, and
            // the adapter stays busy until close() or cancel() releases it. A response with no
            // entity returns null but still holds the slot.
            if (cookie.getResponse().getEntity() != null) {
                inputStream = cookie.getResponse().getEntity().getContent();
            }

        } catch (IOException e) {
            // The slot is freed before classifying the failure; the handler always throws, so this
            // path never returns null.
            close();
            handleIOExceptionFromRequest(e, "getting", path);
        }

        return inputStream;
    }
    @Override
    public boolean isVersioningEnabled() throws StorageAdapterException
    {
        // Versioning is reported as off unless a subclass overrides this.
        return false;
    }
    
    @Override
    public void mkSymlink(String symlinkName, String symlinkTarget) throws StorageAdapterException {
        // Always throws; symbolic links cannot be created through this adapter.
        throw new StorageAdapterLiteralException("Creation of symbolic links via HTTP is not supported on HCAP");
    }
}
