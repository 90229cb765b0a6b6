/*
 * Talks to an authenticated storage namespace over HTTP through the shared HttpClient, turning
 * each adapter call into PUT, POST or HEAD requests whose paths the profile resolves. Most
 * requests follow one sequence: build the URI, wrap request and host in an HcapAdapterCookie,
 * claim the adapter's single savedCookie slot under savingCookieLock, run executeMethod, check the
 * response with handleHttpResponse, and call close() in a finally block. executeMethod adds the
 * namespace auth Cookie header and the profile's virtual host before sending. Object metadata
 * arrives either as X-HCP-* response headers (getMetadata) or as attributes of a directory listing
 * element (createArcMoverFileObject), and both paths build a FileMetadata with a Retention. The
 * namespace permission and versioning checks parse an XML document fetched from /proc/.
 */
package com.lanbefen.clienttools.arcutils.impl.adapter;

import com.lanbefen.clienttools.arcutils.api.jobs.DeleteJob;
import com.lanbefen.clienttools.arcutils.model.ArcMoverDirectory;
import com.lanbefen.clienttools.arcutils.model.ArcMoverFile;
import com.lanbefen.clienttools.arcutils.model.ArcMoverSymlink;
import com.lanbefen.clienttools.arcutils.model.CustomMetadata;
import com.lanbefen.clienttools.arcutils.model.FileMetadata;
import com.lanbefen.clienttools.arcutils.model.FileType;
import com.lanbefen.clienttools.arcutils.model.Retention;
import com.lanbefen.clienttools.arcutils.model.StructuredMetadata;
import com.lanbefen.clienttools.arcutils.profile.AbstractProfileBase;
import com.lanbefen.clienttools.arcutils.profile.Hcp3AuthNamespaceProfile;
import com.lanbefen.clienttools.arcutils.utils.Base64Utils;
import com.lanbefen.clienttools.arcutils.utils.FileUtil;
import com.lanbefen.clienttools.arcutils.utils.RFC2396Encoder;
import com.lanbefen.clienttools.arcutils.utils.net.GetCertsX509TrustManager;
import com.lanbefen.clienttools.arcutils.utils.net.SSLCertChain;
import com.lanbefen.clienttools.arcutils.utils.net.SSLCertificateCallback;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.xml.stream.XMLStreamReader;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ConnectionPoolTimeoutException;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Subclasses can extend it through the hooks getAdditionalMetadata and addAdditionalQueryParams,
 * which add metadata fields and query parameters without changing the request flow below.
 */
public class Hcp3AuthNamespaceAdapter extends HCAPAdapter {
	public static Logger LOG = Logger.getLogger(Hcp3AuthNamespaceAdapter.class.getName());
	
	/**
	 * Supplies the host header, port, protocol, credentials, namespace and path resolution for
	 * every request; setProfile replaces it only with a profile of the same type.
	 */
	Hcp3AuthNamespaceProfile profile;

	/**
	 * Path of the XML document that the permission check and the versioning check fetch and parse.
	 */
	public static final String PROC_PATH = "/proc/";

	/**
	 * init is called only when no client is supplied, and it receives the callback as an argument
	 * because the sslExceptionCallback field is set only afterwards. debugName takes the
	 * pre-incremented shared adapterCnt, so each new adapter gets the next number as its suffix.
	 */
	public Hcp3AuthNamespaceAdapter(Hcp3AuthNamespaceProfile p, SSLCertificateCallback sslExceptionCallback,
									AbstractHttpClient httpClient) throws StorageAdapterException {
		profile = p;
		this.httpClient = httpClient;
		if (null == httpClient) {
			init(sslExceptionCallback);			
		}
		this.sslExceptionCallback = sslExceptionCallback;
		debugName = "hcap3AuthNamespaceAdapter" + (++adapterCnt);
	}

	@Override
	public void setProfile(AbstractProfileBase p) {
		// A profile of any other type is ignored silently and the current profile stays in place.
		if (p instanceof Hcp3AuthNamespaceProfile) {
			profile = (Hcp3AuthNamespaceProfile) p;
		}
	}
	
	@Override
	public Hcp3AuthNamespaceProfile getProfile() {
		return profile;
	}

	@Override
	public void mkdir(String path, FileMetadata md) throws StorageAdapterException {
		// The md argument is not used; the directory is created by a PUT whose only query is
		// type=directory.
		HttpHost httpHost = new HttpHost(getHost(), profile.getPort(), profile.getProtocol());
		HttpUriRequest request = null;

		String urlFragment = "?type=directory";
		String resolvedPath = getProfile().resolvePath(path);
		URI uri = null;

		try {
			String fullUri = resolvedPath + urlFragment;
			URL putURL = new URL(profile.getProtocol(), getHost(), fullUri);
			uri = putURL.toURI();
		} catch (URISyntaxException e) {
			LOG.log(Level.WARNING, "Unexpected error generating put URI for : " + resolvedPath);
			throw new StorageAdapterLiteralException("Error making a new directory on the server", e);
		} catch (MalformedURLException e) {
			LOG.log(Level.WARNING, "Unexpected error generating put URL for : " + resolvedPath);
			throw new StorageAdapterLiteralException("Error making a new directory on the server", e);
		}
		request = new HttpPut(uri); 

		try {
			// set up the cookie
			
			HcapAdapterCookie cookie = new HcapAdapterCookie(request, httpHost);

			// only one request at a time may run on this adapter
			synchronized (savingCookieLock) {
				// If another request still holds savedCookie, this call fails at once with a
				// RuntimeException instead of waiting. Because the check sits inside the try, the
				// finally close() still runs.
				if (null != savedCookie) {
					throw new RuntimeException("This adapter already has a current " +
							"connection to host -- cannot create two at once.");
				} else {
					savedCookie = cookie;
				}
			}

			// executeMethod attaches the auth cookie and the virtual host before it sends the
			// request.
			executeMethod(cookie);

			// The activity text and the original, unresolved path go to the response check, so its
			// messages name the operation.
			handleHttpResponse(cookie.getResponse(), "creating directory", path);
		} catch (IOException e) {
			// Transport failures are routed through the same activity text as status failures.
			handleIOExceptionFromRequest(e, "creating directory", path);
		} finally {
			// Runs on success, on a failed status and on the guard's RuntimeException alike.
			close();
		}
	}

	@Override
	public void mkSymlink(String path, String target) throws StorageAdapterException {
		// get the parent path
		if ((path.length() > 1) && (path.endsWith("/"))) {
			path = path.substring(0, path.length() - 1);
		}
		String parentPath = FileUtil.getPath(path);
		if ((parentPath != null) && (!parentPath.equals(path))) {
			// only get the parent if it is not the path to become the symlink (ie we are symlinking /)
			// if the parent does not exist, make it
			if (!exists(parentPath)) {
				try {
					// Only the direct parent is requested here. md is null, so no metadata is sent
					// with it.
					mkdir(parentPath, null);
				} catch (StorageAdapterException e) {
					// A 409 Conflict means the parent appeared between the exists check and the
					// PUT, which is acceptable. A missing status code or any other status is
					// rethrown.
					Integer sc = e.getStatusCode();
					if ((sc == null) || (sc != HttpURLConnection.HTTP_CONFLICT)) {
						throw e;
					} // else we are OK, someone else made it
				}
			}
		}

		HttpHost httpHost = new HttpHost(getHost(), profile.getPort(), profile.getProtocol());
		HttpUriRequest request = null;

		// The trailing '&' lets the encoded symlink-target pair follow directly.
		String urlFragment = "?type=symlink&";
		String resolvedPath = getProfile().resolvePath(path);
		URI uri = null;

		try {
			// The target is form-encoded as the symlink-target query parameter.
			List<NameValuePair> targetParam = new ArrayList<NameValuePair>();
			targetParam.add(new BasicNameValuePair("symlink-target", target));
			// Form encoding turns a target such as '/x y' into symlink-target=%2Fx+y, so the whole
			// query is type=symlink&symlink-target=%2Fx+y.
			String fullUri = resolvedPath + urlFragment + URLEncodedUtils.format(targetParam, "UTF-8");
			// Going through URL and then toURI validates the full string. Illegal characters in
			// the resolved path end as a StorageAdapterLiteralException.
			URL putURL = new URL(profile.getProtocol(), getHost(), fullUri);
			uri = putURL.toURI();
		} catch (URISyntaxException e) {
			LOG.log(Level.WARNING, "Unexpected error generating put URI for : " + resolvedPath);
			throw new StorageAdapterLiteralException("Error making a new symlink on the server", e);
		} catch (MalformedURLException e) {
			LOG.log(Level.WARNING, "Unexpected error generating put URL for : " + resolvedPath);
			throw new StorageAdapterLiteralException("Error making a new symlink on the server", e);
		}
		request = new HttpPut(uri); 

		try {
			// set up the cookie
			
			HcapAdapterCookie cookie = new HcapAdapterCookie(request, httpHost);

			// only one request at a time may run on this adapter
			synchronized (savingCookieLock) {
				if (null != savedCookie) {
					throw new RuntimeException("This adapter already has a current " +
							"connection to host -- cannot create two at once.");
				} else {
					savedCookie = cookie;
				}
			}

			executeMethod(cookie);

			handleHttpResponse(cookie.getResponse(), "creating symlink", path);
		} catch (IOException e) {
			handleIOExceptionFromRequest(e, "creating symlink", path);
		} finally {
			close();
		}
	}

	@Override
	public void writeObjectFromStream(String targetNode, String targetPath, InputStream is, FileMetadata md) throws StorageAdapterException {
		// This is a plain data write: md supplies the query parameters and the int result is
		// dropped.
		doWriteStream(targetNode, targetPath, is, md, false);
	}

	public int doWriteStream(String targetNode, String targetPath, InputStream is, FileMetadata md, 
			boolean  writingCustomMetadata)
	throws StorageAdapterException {
		// This overload passes no annotation.
		return doWriteStream(targetNode, targetPath, is, md, writingCustomMetadata, null);
	}
	
	public int doWriteStream(String targetNode, String targetPath, InputStream is, FileMetadata md, 
							 boolean  writingCustomMetadata, String annotation)
	throws StorageAdapterException {

		// The activity text is used for error reporting and reads, for example, 'writing custom
		// metadata for' when custom metadata is written.
		String activity = "writing";
		
		if (writingCustomMetadata) {
			activity += " custom metadata for";
		}

		String targetFile = targetPath;
		String queryParams = null;
		// Three cases apply. A normal write with metadata sends the create-mode parameters. A
		// custom metadata write sends type=custom-metadata and ignores md. A normal write with
		// null md sends no query at all.
		if ((md != null) && ! writingCustomMetadata) {
			queryParams = generateQueryParameters(md, true);
		} else if (writingCustomMetadata) {
			queryParams = buildCMQueryString(null, annotation);
		}

		// targetNode is used as the host rather than getHost(), so the caller chooses the node. No
		// Content-Type header is set on this path.
		return reallyDoWriteStream(targetNode, targetFile, queryParams, is, activity, null);
	}
	
	
	public int reallyDoWriteStream(String targetNode, String targetFile,
			String queryParams, InputStream is, 
			String activity, Header contentTypeHeader)
			throws StorageAdapterLiteralException, StorageAdapterException {
		int returnStatusCode = -1;
		HttpHost httpHost = new HttpHost(targetNode, profile.getPort(), profile.getProtocol());
		URI uri;

		try {
			String adjustedTargetPath = getProfile().resolvePath(targetFile);
			// URIUtils.createURI appends '?' and the query only when queryParams is non-null, and
			// it adds the port. The combined string must already form a valid URI or a
			// URISyntaxException follows.
			uri = URIUtils.createURI(profile.getProtocol(), targetNode, profile.getPort(), adjustedTargetPath,
															queryParams, null);
		} catch (URISyntaxException e) {
			LOG.log(Level.WARNING, "Unexpected error generating put URI for : " + targetFile);
			throw new StorageAdapterLiteralException("Error writing object to the server", e);
		}
		HttpPut request = new HttpPut(uri);

		// A Content-Type header is set only when a caller passes one.
		if (null != contentTypeHeader) {
			request.setHeader(contentTypeHeader);
		}

		try {
			// A length of -1 means unknown, so HttpClient sends the body chunked. The entity wraps
			// the stream directly, so the stream is read once and the request cannot be replayed.
			InputStreamEntity requestEntity = new InputStreamEntity(is, -1);
			request.setEntity(requestEntity);

			//Expect: 100-continue settings
			request.getParams().setParameter("http.protocol.expect-continue", Boolean.TRUE);
			// The client waits up to 100 ms for the server's 100 Continue before it starts
			// streaming the body, so a PUT the server rejects can fail before the stream is read.
			request.getParams().setParameter("http.protocol.wait-for-continue", 100);

			// set up the cookie
			
			HcapAdapterCookie cookie = new HcapAdapterCookie(request, httpHost);

			// only one request at a time may run on this adapter
			synchronized (savingCookieLock) {
				if (null != savedCookie) {
					throw new RuntimeException("This adapter already has a current " +
							"connection to host -- cannot create two at once.");
				} else {
					savedCookie = cookie;
				}
			}

			executeMethod(cookie);

			handleHttpResponse(cookie.getResponse(), activity, targetFile);
		} catch (IOException e) {
			handleIOExceptionFromRequest(e, activity, targetFile);
		} finally {
			close();
		}
		return returnStatusCode;
	}
	
	@Override
	public void setMetadata(String targetNode, String path, FileMetadata md) throws StorageAdapterException {
		// md must not be null. Parameters are built in non-create mode; when none apply the query
		// is null and the POST carries no query.
		String queryParams = generateQueryParameters(md, false);

		HttpHost httpHost = new HttpHost(targetNode, profile.getPort(), profile.getProtocol());
		URI uri;

		try {
			// The path is resolved the same way as for writes, so setMetadata addresses the same
			// object a write to that path created.
			String adjustedTargetPath = getProfile().resolvePath(path);
			uri = URIUtils.createURI(profile.getProtocol(), targetNode, profile.getPort(), adjustedTargetPath,
			                         queryParams, null);
		} catch (URISyntaxException e) {
			LOG.log(Level.WARNING, "Unexpected error generating post URI for : " + path);
			throw new StorageAdapterLiteralException("Error writing metadata to the server", e);
		}

		String activity = "setting metadata";
		HttpPost request = new HttpPost(uri);
		try {
			// set up the cookie
			
			HcapAdapterCookie cookie = new HcapAdapterCookie(request, httpHost);

			// only one request at a time may run on this adapter
			synchronized (savingCookieLock) {
				if (null != savedCookie) {
					throw new RuntimeException("This adapter already has a current " +
							"connection to host -- cannot create two at once.");
				} else {
					savedCookie = cookie;
				}
			}

			executeMethod(cookie);

			handleHttpResponse(cookie.getResponse(), activity, path);
		} catch (IOException e) {
			handleIOExceptionFromRequest(e, activity, path);
		} finally {
			close();
		}
	}	
    
    @Override
	public ArcMoverDirectory getVersions(String path) throws StorageAdapterException {
		// The version listing is delegated to ArcMoverDirectory.getFileVersions, which receives
		// this adapter along with the profile and path.
		return ArcMoverDirectory.getFileVersions(getProfile(), path, this);
	}
    
    @Override
	public void setCustomMetadata(String file, String metadata) throws StorageAdapterException {
    	setCustomMetadata(file, metadata, null);
	}

    public void setCustomMetadata(String file, String metadata, String annotation) throws StorageAdapterException {
        // annotation changes only the log text here and is passed through to doWriteStream.
        LOG.info("Attempting to write " + ((annotation == null) ? "custom metadata" : ("annotation " + annotation)) + ".");

        // String.getBytes() encodes with the JVM's default charset, so how non-ASCII metadata is
        // sent depends on that setting. The write goes to getHost().
        doWriteStream(getHost(), file, new ByteArrayInputStream(metadata.getBytes()), null, true, annotation);
    }

	@Override
	public void deleteCustomMetadata(String path) throws StorageAdapterException {
		LOG.info("Attempting to delete custom metadata");
		delete(path, false, DeleteJob.Operation.DELETE, null, true);
	}

	@Override
	public FileMetadata getMetadata(String filePath, String queryString, FileType fileType, boolean getVersion) throws StorageAdapterException {

		// Stays null only if no branch below assigns it, for example when the IOException handler
		// returns instead of throwing.
		FileMetadata md = null;

		// main metadata query
		HttpHost httpHost = new HttpHost(getHost(), profile.getPort(), profile.getProtocol());
		// queryString is appended verbatim, so it must bring its own '?'. For example, file '/a'
		// with '?version=3' gives '/a?version=3' before resolution.
		String query = filePath;
		if (queryString != null) {
			query += queryString;
		}
		// The HEAD request carries only a path; the target host and port come from httpHost, which
		// is passed with the cookie.
		HttpUriRequest request = new HttpHead(getProfile().resolvePath(query));
		
		try {
			// set up the cookie
			
			HcapAdapterCookie cookie = new HcapAdapterCookie(request, httpHost);

			// only one request at a time may run on this adapter
			synchronized (savingCookieLock) {
				if (null != savedCookie) {
					throw new RuntimeException("This adapter already has a current " +
							"connection to host -- cannot create two at once.");
				} else {
					savedCookie = cookie;
				}
			}

			executeMethod(cookie);

			handleHttpResponse(cookie.getResponse(), "getting metadata", filePath);

			// First get the standard hcp metadata, this will have symlink info.
			
			Header[] headers = cookie.getResponse().getAllHeaders();
			String symlinkTarget = null;
			// If several X-HCP-SymlinkTarget headers arrive, the last one wins.
			for (Header h : headers) {
				if ("X-HCP-SymlinkTarget".equals(h.getName())) {
					symlinkTarget = h.getValue();
				}
			}

			// X-HCP-Type must be present. Any value other than 'object' is treated as a directory.
			FileType responseType = "object".equals(cookie.getResponse().getFirstHeader("X-HCP-Type").
					getValue()) ? FileType.FILE : FileType.DIRECTORY;
			// responseType decides which headers are read, while standardHcpFileType is the type
			// reported. A symlink to an object is therefore read like an object but typed SYMLINK.
			FileType standardHcpFileType = responseType;
			if (symlinkTarget != null) {
				standardHcpFileType = FileType.SYMLINK;
			}
			if (responseType == FileType.DIRECTORY) {
				// Directories get only the type; no size, version or retention headers are read
				// for them.
				md = new FileMetadata(standardHcpFileType);
			} else if (responseType == FileType.FILE) {
			
				// For objects, the Size, VersionId, IngestTime, RetentionHold, Shred, DPL, Index
				// and Custom-Metadata headers are read without a null check, so they must all be
				// present.
				long size = Long.parseLong(cookie.getResponse().getFirstHeader("X-HCP-Size").getValue());
				long version = Long.parseLong(cookie.getResponse().getFirstHeader("X-HCP-VersionId").getValue());
	            String ingestTimeString = cookie.getResponse().getFirstHeader("X-HCP-IngestTime").getValue();
	            // IngestTime is in seconds and Date takes milliseconds. For example, 1000000000
	            // becomes 1000000000000.
	            Date ingestTime = ingestTimeString == null ? null : new Date(Long.parseLong(ingestTimeString) * 1000);
	
	            boolean isRetentionHold = Boolean.parseBoolean(cookie.getResponse().getFirstHeader("X-HCP-RetentionHold").getValue());
				boolean isShred = Boolean.parseBoolean(cookie.getResponse().getFirstHeader("X-HCP-Shred").getValue());
				int dpl = Integer.parseInt(cookie.getResponse().getFirstHeader("X-HCP-DPL").getValue());
				boolean isInSearchIndex = Boolean.parseBoolean(cookie.getResponse().getFirstHeader("X-HCP-Index").getValue());
				
				// the replicated header may be missing
				Boolean isReplicated = null;
				// A missing header makes getFirstHeader return null, and the NullPointerException
				// from getValue leaves isReplicated null, meaning unknown.
				try {
					isReplicated = Boolean.parseBoolean(cookie.getResponse().getFirstHeader("X-HCP-Replicated").getValue());
				} catch (NullPointerException npe) {
					// header not present, ignore
				}
	
	            boolean hasCustomMetadata = Boolean.parseBoolean(cookie.getResponse().getFirstHeader("X-HCP-Custom-Metadata").getValue());
	
				CustomMetadata customMetadata = null;
	            if (hasCustomMetadata) {
	                // The version is attached to the custom metadata reference only when
	                // getVersion is true; otherwise it is left null.
	                customMetadata = new CustomMetadata(StructuredMetadata.Form.PROFILED, filePath, getVersion ? version : null);
	            }
	
				//this is if retention is standard or min/max or no retention
				String retentionClass = null;
				Long retention = null;
				//this will hold any special retention settings
				String retentionString = null;
				
				// Each retention header follows the same pattern: when absent, its variable stays
				// null. A non-numeric X-HCP-Retention is not caught and propagates as
				// NumberFormatException.
				try {
					retentionClass = cookie.getResponse().getFirstHeader("X-HCP-RetentionClass").getValue();
				} catch(NullPointerException npe) {
					// header not present, ignore
				}
				
				try {
					retention = Long.parseLong(cookie.getResponse().getFirstHeader("X-HCP-Retention").getValue());
				} catch(NullPointerException npe) {
					// header not present, ignore
				}
				
				try {
					retentionString = cookie.getResponse().getFirstHeader("X-HCP-RetentionString").getValue();
				} catch(NullPointerException npe) {
					// header not present, ignore
				}
				
				// If retention string is not empty set retention accordingly
				if (retentionString != null && !retentionString.equals(""))
				{
					// A retention string equal to one of three special UI values replaces the
					// numeric retention with that value's HCAP number. Any other non-empty string
					// leaves the X-HCP-Retention value as it was.
					if (retentionString.equals(Retention.DELETION_ALLOWED.getUIValue()))
					{
						retention = Long.parseLong(Retention.DELETION_ALLOWED.getHCAPValue());
					}
					else if (retentionString.equals(Retention.DELETION_PROHIBITED.getUIValue()))
					{
						retention = Long.parseLong(Retention.DELETION_PROHIBITED.getHCAPValue());
					}
					else if (retentionString.equals(Retention.INITIAL_UNSPECIFIED.getUIValue()))
					{
						retention = Long.parseLong(Retention.INITIAL_UNSPECIFIED.getHCAPValue());
					} 
				}
				
				// Both arguments may be null when neither retention header came back.
				Retention r = Retention.fromRetentionValueAndClass(retention, retentionClass);
				String hashScheme = "";
				String hashString = "";
				
				//Hash is a combination of hashScheme and hash value
				Header headerHash = cookie.getResponse().getFirstHeader("X-HCP-Hash");
				
				// X-HCP-Hash holds the scheme, a space, then the value. For example, 'SHA-256
				// ABC123' splits into 'SHA-256' and 'ABC123'. With no space, or a space at index
				// 0, both parts stay empty strings.
				if (headerHash != null)
				{
					String hash = headerHash.getValue();
					int firstSpace = hash.indexOf(' ');
					if (firstSpace > 0)
					{
						hashScheme = hash.substring(0, firstSpace).trim();
						hashString = hash.substring(firstSpace).trim();
					}
				}
						// Only the listed fields are filled; the other constructor slots are
						// passed as null, so the argument order must match FileMetadata's
						// constructor.
						md = new FileMetadata(standardHcpFileType, ingestTime, null, null,
							null, size, null, null, null, null, null, version, dpl,
							hashScheme, hashString, isShred, r, isRetentionHold, isInSearchIndex, isReplicated, 
							null, null, customMetadata);
				
				if (symlinkTarget != null) {
					md.setSymlinkTarget(symlinkTarget);
				}
	
				// The hook runs after the base fields are set, so a subclass can add to them or
				// overwrite them.
				getAdditionalMetadata(cookie.getResponse(), md, filePath);
				
			}

			// This also covers the directory branch, where the target was not set above.
			if (md != null && symlinkTarget != null) {
				md.setSymlinkTarget(symlinkTarget);
			}

		} catch (IOException e) {
			handleIOExceptionFromRequest(e, "getting metadata", filePath);
		} finally {
			close();
		}
		return md;
	}
	
	/* (non-Javadoc)
	 * @see com.lanbefen.clienttools.arcutils.impl.adapter.HCAPAdapter#getCustomMetadata(java.lang.String, java.lang.Long, com.lanbefen.clienttools.arcutils.model.FileType)
	 */
	@Override
	public String getCustomMetadata(String path, Long version, FileType fileType) throws StorageAdapterException {
		String result = null;

		BufferedReader br = null;

		try {
			// A null stream means the object has no custom metadata for that version, and the
			// result then stays null.
			InputStream is = getCustomMetadataStream(path, version, fileType);
			if (is != null) {
				// InputStreamReader decodes with the JVM default charset.
				br = new BufferedReader(new InputStreamReader(is));
			}
			result = (br != null) ? getCustomMetadata(br) : null;
		} catch (IOException e) {
			// A read failure is logged at FINE and treated as absent custom metadata, so null is
			// returned instead of an error.
			String msg = String.format("CustomMetadata does not exist for path '%s'%s.", path, ((version == null) ? "" : (" at version " + version)));
			LOG.log(Level.FINE, msg, e);
		} finally {

			// A RuntimeException from closing the reader is held so that close() still runs, and
			// it is rethrown afterwards.
			RuntimeException throwMe = null;

			try {
				if (br != null) {
					br.close();
				}
			} catch (IOException e) {
				LOG.fine("Error closing steam in getCustomMetadata.  Exception=" + e);
			} catch (RuntimeException e) {
				throwMe = e;
			}

			close();

			if (throwMe != null) {
				throw throwMe;
			}
		}

		return result;
	}
	
	@Override
	public InputStream getCustomMetadataStream(String path, Long version, FileType fileType) throws StorageAdapterException {
		return getCustomMetadataStream(path, version, fileType, null);
	}
	
	@Override
	public InputStream getCustomMetadataStream(String path, Long version, FileType fileType, String annotation) throws StorageAdapterException {        
		InputStream result = null;

		// For version 7 the query is 'type=custom-metadata&version=7', with no leading '?'.
		String queryString = this.buildCMQueryString(version, annotation);
		// check if it has custom metadata
		if (exists(path, queryString)) {
			result = getInputStream(path, queryString);
		}

		return result;
	}

	protected String buildCMQueryString(Long version, String annotation) {
		// Without a version the query is just 'type=custom-metadata'.
		StringBuilder sb = new StringBuilder("type=custom-metadata");
		if (version != null) {
			sb.append("&version=" + version);
		}
		return sb.toString();
	}	

	@Override
	public void setCustomMetadataStream(String path, InputStream is) throws StorageAdapterException {
		setCustomMetadataStream(path, is, null);
	}
	
	@Override
	public void setCustomMetadataStream(String path, InputStream is, String annotation) throws StorageAdapterException {        
	    LOG.info("Attempting to write " + ((annotation == null) ? "custom metadata" : ("annotation " + annotation)) + ".");
	    // The stream is written to getHost() through the custom metadata path of doWriteStream,
	    // with md passed as null.
	    doWriteStream(getHost(), path, is, null, true, annotation);
	}	
	
	// Hook for subclasses to read extra metadata from the response
	protected boolean getAdditionalMetadata(HttpResponse response, FileMetadata md, String path) {
		// The base implementation reads nothing and reports false.
		return false;
	}
	
	// Hook for subclasses to read extra metadata from a directory listing entry
	protected boolean getAdditionalMetadata(XMLStreamReader xmlr, FileMetadata file, String path) {
		// The base implementation reads nothing from the listing entry and reports false.
		return false;
	}

	@Override
	protected String getQueryStringForFileListIterator(ArcMoverDirectory dir, boolean includeDeletedFiles, boolean supportsVersioning)throws StorageAdapterException {
		// The result either starts with '?' or is an empty string, which is used whenever
		// versioning is unsupported. Excluding deleted files gives '?deleted=false'. Including
		// them gives '?version=list&deleted=true' on a version-list directory and '?deleted=true'
		// otherwise.
		String queryString = "";
		if (supportsVersioning) { 
			if (!includeDeletedFiles) {
				queryString ="?deleted=false";
			}  else {
				if (dir.isVersionList()) {
					// Is root directory iterator request for all versions, local and global
					queryString = "?version=list&deleted=true";
				} else {
					queryString = "?deleted=true";
				}
	        }
		}
		
		return queryString;
	}
	
	@Override
	public ArcMoverFile createArcMoverFileObject(XMLStreamReader xmlr, ArcMoverDirectory dir) throws StorageAdapterException {

		ArcMoverFile file = null;
		
        try {

	        // the path could come out in 2 possible attributes,
	        // either urlName OR utf8Name

	        String path = xmlr.getAttributeValue(null, "urlName");
	        if (path == null) {
	        	// still don't have a valid path, use utf8 name
	        	path = xmlr.getAttributeValue(null, "utf8Name");
	        }
	        else {
	        	try {
					// A urlName value is re-encoded by RFC2396Encoder.fixEncoding, while a
					// utf8Name value is used as is. If both attributes are absent, path stays
					// null.
					path = RFC2396Encoder.fixEncoding(path);
				} catch (UnsupportedEncodingException e) {
					// should never get here
					throw new StorageAdapterException(e.getMessage(), e);
				}
	        }
	        
	        // An element without a type attribute, or with an unrecognised type, yields a null
	        // result.
	        String type = xmlr.getAttributeValue(null, "type");
	        
			if (type != null) {
				// state is read before the type branch and is applied at the end to whichever kind
				// of entry was created.
				String state = xmlr.getAttributeValue(null, "state");
				if ("directory".equals(type)) {
					file = ArcMoverDirectory.getDirInstance(dir, path, null, this);
				}
				else if ("symlink".equals(type)) {
					String symlinkTarget = xmlr.getAttributeValue(null, "symlinkTarget");
					file = ArcMoverSymlink.getSymlinkInstance(dir, path, symlinkTarget, this);
				}
				else if ("object".equals(type)) {

					// create the file metadata object
					long size = 0;
					// These defaults stand whenever an attribute is missing or bad.
					// Long.parseLong(null) throws NumberFormatException, which is logged, leaving
					// 0. Boolean.parseBoolean(null) returns false.
					long version = 0;
					long retention = 0;
					int dpl = 0;
					boolean shred = false;
					boolean hold = false;
					boolean index = false;
					boolean replicated = false;
					boolean hasCustomMetadata = false;

	                try {
	                	size = Long.parseLong(xmlr.getAttributeValue(null, "size"));
	                } catch (NumberFormatException e) {
	                	LOG.log(Level.WARNING, "Exception parsing metadata for: " + path, e);
	                }
	                try {
	                	version = Long.parseLong(xmlr.getAttributeValue(null, "version"));
	                } catch (NumberFormatException e) {
	                	LOG.log(Level.WARNING, "Exception parsing metadata for: " + path, e);
	                }
	                // Ingest Time could be null
	                String ingestTimeString = xmlr.getAttributeValue(null, "ingestTime");
	                // ingestTime is in seconds and is multiplied by 1000. A present but
	                // non-numeric value is not caught here and ends in the outer Throwable
	                // handler.
	                Date ingestTime = ingestTimeString == null ? null : new Date(Long.parseLong(ingestTimeString) * 1000);
	                try {
						size = Long.parseLong(xmlr.getAttributeValue(null, "size"));
					} catch (NumberFormatException e) {
	                	LOG.log(Level.WARNING, "Exception parsing metadata for: " + path, e);
                    }
					try {
						version = Long.parseLong(xmlr.getAttributeValue(null, "version"));
					} catch (NumberFormatException e) {
	                	LOG.log(Level.WARNING, "Exception parsing metadata for: " + path, e);
                    }
					try {
						retention = Long.parseLong(xmlr.getAttributeValue(null, "retention"));
					} catch (NumberFormatException e) {
	                	LOG.log(Level.WARNING, "Exception parsing metadata for: " + path, e);
                    }
					try {
						dpl = Integer.parseInt(xmlr.getAttributeValue(null, "dpl"));
					} catch (NumberFormatException e) {
	                	LOG.log(Level.WARNING, "Exception parsing metadata for: " + path, e);
                    }
					try {
						shred = Boolean.parseBoolean(xmlr.getAttributeValue(null, "shred"));
					} catch (NullPointerException e) {
	                	LOG.log(Level.WARNING, "Exception parsing metadata for: " + path, e);
					}
					try {
						hold = Boolean.parseBoolean(xmlr.getAttributeValue(null, "hold"));
					} catch (NullPointerException e) {
	                	LOG.log(Level.WARNING, "Exception parsing metadata for: " + path, e);
					}
					try {
						index = Boolean.parseBoolean(xmlr.getAttributeValue(null, "index"));
					} catch (NullPointerException e) {
	                	LOG.log(Level.WARNING, "Exception parsing metadata for: " + path, e);
					}

					try {
						replicated = Boolean.parseBoolean(xmlr.getAttributeValue(null, "replicated"));
					} catch (NullPointerException e) {
	                	LOG.log(Level.WARNING, "Exception parsing metadata for: " + path, e);
					}

					String retentionClass = xmlr.getAttributeValue(null, "retentionClass");

					String hashScheme = xmlr.getAttributeValue(null, "hashScheme");
					String hashValue = xmlr.getAttributeValue(null, "hash");
					Retention r = null;
					//if retention class exists, use that
					if (retentionClass != null && !retentionClass.equals(""))
					{
						r = Retention.fromRetentionClass(retentionClass, retention);
					}
					else
					{
						r = Retention.fromRetentionValue(retention);
					}

					// hashScheme and hashValue may be null here, unlike getMetadata, which uses
					// empty strings. Custom metadata is attached afterwards through the file.
					FileMetadata md = new FileMetadata(FileType.FILE, ingestTime, null, null,
							null, size, null, null, null, null, null, version, dpl,
							hashScheme, hashValue, shred, r, hold, index, replicated, null, null, null);
					// Entries listed from a version-list directory are marked as versions.
					md.setIsVersion(dir.isVersionList());
					file = ArcMoverFile.getFileInstance(getProfile(), dir, path, md);
					
					// Does any adapter have additional metadata?
					getAdditionalMetadata(xmlr, file.getMetadata(), file.getPath());

					// determine whether to set the custom metadata to null or not
					try {
						// customMetadata is read after the subclass hook has run on the new file's
						// metadata.
						hasCustomMetadata = Boolean.parseBoolean(xmlr.getAttributeValue(null, "customMetadata"));
	                } catch (NullPointerException e) {
	                	LOG.log(Level.WARNING, "Exception parsing metadata for: " + path, e);
	                }

					CustomMetadata customMetadata = null;
					if (hasCustomMetadata) {
						// No version is passed here, unlike the header-based path in getMetadata.
						customMetadata = new CustomMetadata(StructuredMetadata.Form.PROFILED, file.getPath());
					}

					file.setCustomMetadata(customMetadata);
				}
				if (file != null) {
					// Applies to directories, symlinks and objects alike.
					file.getMetadata().setRestState(state);
				}
			}
		}  catch (Throwable t) {
    		// Any Throwable, including parse errors and NumberFormatException, becomes a
    		// StorageAdapterException whose cause is an IOException that names the directory and
    		// wraps the original.
    		String msg = "Error parsing directory for: " + dir.getPath();
    		IOException throwMe = new IOException(msg);
    		throwMe.initCause(t);
    		throw new StorageAdapterException(throwMe.getMessage(), throwMe);
    	}

		return file;
	}

	
	private SAXBuilder createProcBuilder() {
		// The parser is non-validating with external entities switched off, and the resolver
		// answers every entity lookup with empty input, so no entity is fetched while parsing.
		SAXBuilder sb = new SAXBuilder(false);
		sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
		sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		sb.setEntityResolver(new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		return sb;
	}

	private boolean doesNamespaceHavePermissions() throws StorageAdapterException {
		// Fetches /proc/, parses it, and reports whether the profile's namespace appears in it.
		boolean retval = false;
		InputStream is = null;

		try {
			SAXBuilder sb = createProcBuilder();
			is = getInputStream(PROC_PATH, false);
			Document procXML = sb.build(is);
			LOG.log(Level.FINEST, "procXML=" + procXML);
			// close() runs right after parsing, before the tree is examined, and runs again in
			// finally.
			close();
			
			Element root = procXML.getRootElement();

			retval = doesNamespaceHavePermissions(root, getProfile().getNamespace());
		} catch (IOException ioe) {
			handleIOExceptionFromRequest(ioe, "accessing namespace info for", getHost());
			// If handleIOExceptionFromRequest returns, a RuntimeException follows, so an I/O
			// failure is never read as 'no permission'.
			throw new RuntimeException("Error determining if the profile has permissions to the requested namespace");
		} catch (JDOMException jdome) {
    		String msg = "Exception parsing proc data for archive with profile: " + getProfile();
    		LOG.log(Level.WARNING, msg, jdome);
    		throw new StorageAdapterLiteralException(msg, jdome);
    	} finally {
			// A RuntimeException from closing the stream is held until close() has run.
			RuntimeException throwMe = null;

			try {
				if (is != null)
					is.close();
			} catch (IOException e) {
				LOG.log(Level.FINE, "IOException closing during getProc", e);
			} catch (RuntimeException e) {
				throwMe = e;
			} 

			close();

			if (throwMe != null) {
				throw throwMe;
			}
		}
		
		return retval;
    }
	
	@Override
	public boolean isVersioningEnabled() throws StorageAdapterException {
		// Versioning is read from the same /proc/ document the permission check uses.
		return this.isVersioningEnabled(PROC_PATH);
	}
	
	private boolean doesNamespaceHavePermissions(Element root, String namespace) {

		// An unset or empty namespace, or one with no match, gives false. Names compare
		// case-insensitively, so 'NS1' matches an element with name 'ns1'.
		if ((namespace == null) || (namespace.length() == 0)) {
			// no namespace configured
			return false;
		}

		List<Element> nspaces = root.getChildren("namespace");
		for (Element e : nspaces) {
			String name = e.getAttributeValue("name");
			if (namespace.equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

	
	/**
	 * Uses the same fetch, parse and double close() sequence as doesNamespaceHavePermissions, with
	 * the path passed in. An I/O failure ends in a RuntimeException and a parse failure in a
	 * StorageAdapterLiteralException.
	 */
	protected boolean isVersioningEnabled(String procPath) throws StorageAdapterException {
		boolean retval = false;
		InputStream is = null;

		try {
			SAXBuilder sb = createProcBuilder();
			is = getInputStream(procPath, false);
			Document procXML = sb.build(is);
			LOG.log(Level.FINEST, "procXML=" + procXML);
			close();
			
			Element root = procXML.getRootElement();

			retval = isVersioningEnabled(root, getProfile().getNamespace());
		} catch (IOException ioe) {
			handleIOExceptionFromRequest(ioe, "accessing namespace info for", getHost());
			throw new RuntimeException("Error determining if versioning is enabled");
		} catch (JDOMException jdome) {
    		String msg = "Exception parsing proc data for archive with profile: " + getProfile();
    		LOG.log(Level.WARNING, msg, jdome);
    		throw new StorageAdapterLiteralException(msg, jdome);
    	} finally {
			RuntimeException throwMe = null;

			try {
				if (is != null)
					is.close();
			} catch (IOException e) {
				LOG.log(Level.FINE, "IOException closing during getProc", e);
			} catch (RuntimeException e) {
				throwMe = e;
			} 

			close();

			if (throwMe != null) {
				throw throwMe;
			}
		}
		
		return retval;
    }
	
	private boolean isVersioningEnabled(Element root, String namespace) {

		if ((namespace == null) || (namespace.length() == 0)) {
			// no namespace configured
			return false;
		}

		List<Element> nspaces = root.getChildren("namespace");
		for (Element e : nspaces) {
			String name = e.getAttributeValue("name");
			if (namespace.equalsIgnoreCase(name)) {
				// The first matching namespace decides. Boolean.valueOf is true only for 'true' in
				// any case, so a missing versioningEnabled attribute gives false.
				return Boolean.valueOf(e.getAttributeValue("versioningEnabled"));
			}
		}
		return false;
	}

	protected String setAuthHeader(HcapAdapterCookie cookie) {
		// Returns the Cookie value it set, or an empty string for anonymous access, so that
		// executeMethod can compare the header later.
		String cookieVal = "";
		if (!profile.isAnonymousAccess()) {
			
			// The value is 'hcp-ns-auth=', the Base64 of the username's default-charset bytes,
			// ':', then getPassword() unchanged.
			String u64 = Base64Utils.encode(profile.getUsername().getBytes());
			cookieVal = ("hcp-ns-auth=" + u64 + ":" + profile.getPassword());
			cookie.getRequest().setHeader("Cookie",
					cookieVal);
		}
		return cookieVal;
	}
	
	@Override
	protected void executeMethod(HcapAdapterCookie cookie) throws IOException {
		// The returned value is kept so testHeaders can check the Cookie header both before and
		// after the request runs.
		String authHeaderForTesting = setAuthHeader(cookie);
		
		// http.virtual-host makes HttpClient send the profile's host header while it connects to
		// cookie.getHost(); the port and scheme come from the connection host.
		HttpHost virtualHost = new HttpHost(profile.getHostHeader(), cookie.getHost().getPort(), cookie.getHost().getSchemeName());
		cookie.getRequest().getParams().setParameter(
				"http.virtual-host", virtualHost);
		LOG.fine("Namespace Host: " + profile.getHostHeader());
	
		// The cookie check runs only when credentials are sent as a cookie, that is, when access
		// is not anonymous and the profile does not use an Authorization header.
		if (!profile.isAnonymousAccess() && !profile.supportsAuthorizationHeader()) {
			testHeaders(cookie, authHeaderForTesting, false);
		}
		
		try {
			
			BasicHttpContext localcontext = new BasicHttpContext();
			
			HttpResponse response = httpClient.execute(cookie.getHost(), cookie.getRequest());

			// The response is stored on the cookie, where callers read it through getResponse().
			cookie.setResponseAndContext(response, localcontext);
			
			if (!profile.isAnonymousAccess() && !profile.supportsAuthorizationHeader()) {
				testHeaders(cookie, authHeaderForTesting, false);
			}
    	} catch (ConnectionPoolTimeoutException e) {
			// This catch has to come before the IOException catch because
			// ConnectionPoolTimeoutException is a subclass of IOException. It is logged at WARNING
			// and rethrown unchanged.
			LOG.log(Level.WARNING, "Timed out waiting for connection from pool.  This may be caused by a failure to call HttpMethod.release()", e);
			throw e;
		} catch (IOException e) {
    		LOG.log( Level.INFO, "Unexpected IOException in executeMethod", e);
    		throw e;
    	} catch (NullPointerException npe) {
			// After a NullPointerException the cookie is rechecked with success logging, and the
			// failure is then reported as NoHttpResponseException so callers handle it as an I/O
			// error.
			if (!profile.isAnonymousAccess() && !profile.supportsAuthorizationHeader()) {
				testHeaders(cookie, authHeaderForTesting, true);
			}
			String pathForLog = "null";
			if ((cookie.getRequest() != null) && (cookie.getRequest().getURI() != null)) {
				pathForLog = cookie.getRequest().getURI().getPath();
			}
    		LOG.log(Level.WARNING, "NullPointerException in executeMethod.  Executing request on file: " +
    				pathForLog, npe );
    		// re-throw an IO Exception
    		NoHttpResponseException ioe = new NoHttpResponseException("Error executing http request,  NullPointerException thrown ");
    		throw ioe;
    	}
	}
	
	private void testHeaders(HcapAdapterCookie cookie, String authHeaderBefore, boolean successLogging) {
		Header[] cookieHeaders = cookie.getRequest().getHeaders(
				"Cookie");
		// Exactly one Cookie header is expected; any other count is logged at SEVERE.
		if (cookieHeaders.length == 1) {
			String afterCookieVal = cookieHeaders[0].getValue();

			if (!authHeaderBefore.equals(afterCookieVal)) {
				// the values hold credentials, so they are not logged
				LOG.severe("Cookie Changed after the auth header was set.");
			} else if (successLogging) {
				// With successLogging set, a matching value is also logged at SEVERE.
				LOG.severe("Cookie header is valid.");
			}
		} else {
			LOG.severe("The cookie header array had an unexpected length of: " + cookieHeaders.length);
		}
	}

	protected String generateQueryParameters(FileMetadata md, boolean isCreate) {
		// check the metadata object and update accordingly
		
		List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
		// md must not be null. The result is null when no parameter applies, so callers omit the
		// query. Retention is sent only when it is non-default; shred and index only when set.
		if (md.hasNonDefaultRetention()) {
			queryParams.add(new BasicNameValuePair("retention", ""
					+ md.getRetention().getHCAPValue()));
		}
		
		if (md.hasShred()) {
			queryParams.add(new BasicNameValuePair("shred", "" + md.isShred()));
		}
		if (md.hasSearchIndex()) {
			queryParams.add(new BasicNameValuePair("index", ""
					+ md.isSearchIndex()));
		}

		
		if (md.hasRetentionHold()) {
			// hold is sent only when it is true, so a false hold never appears. For example, shred
			// true and hold true, with all else default, gives 'shred=true&hold=true'.
			if (md.isRetentionHold()) {
				queryParams.add(new BasicNameValuePair("hold", ""
					+ md.isRetentionHold()));
			}
		}

		// Subclass parameters are appended after the base ones, so they follow them in the encoded
		// query.
		addAdditionalQueryParams(md, queryParams, isCreate);

		String queryStr = null;
		if (queryParams.size() > 0) {
			queryStr = URLEncodedUtils.format(queryParams, "UTF-8");
			LOG.log(Level.FINE, "generateQueryParameters=" + queryStr);
		}
		
		return queryStr;
	}
	
	// Override to add additional query params for metadata
	protected boolean addAdditionalQueryParams(FileMetadata md, List<NameValuePair> queryParams, boolean isCreate) {
		// The base implementation adds nothing and reports false.
		return false;
	}
	
	@Override
	protected List<NameValuePair> handleDeleteOperation(DeleteJob.Operation op, String reason)
			throws StorageAdapterLiteralException {
		List<NameValuePair> param = new ArrayList<NameValuePair>();
		// A privileged purge gives privileged=true, purge=true and reason; for example, reason
		// 'legal' adds reason=legal. A purge gives purge=true only. Any other operation gives an
		// empty list.
		if (op == DeleteJob.Operation.PRIVILEGED_PURGE) {
			// a privileged delete needs a reason
			if (reason == null || reason.isEmpty()) {
				throw new StorageAdapterLiteralException(
						"When doing a priviledged delete a reason is required.");
			}
			param.add(new BasicNameValuePair("privileged", "true"));
			param.add(new BasicNameValuePair("purge", "true"));
			param.add(new BasicNameValuePair("reason", reason));
		} else if (op == DeleteJob.Operation.PURGE) {
			param.add(new BasicNameValuePair("purge", "true"));
		}
		return param;
	}

	@Override
	protected String getErrorHeader() {
		// Name of the response header that carries the server's error text.
		return "X-HCP-ErrorMessage";
	}
	@Override
	public SSLCertChain getSSLCerts() throws IOException {
		// This adapter supplies no certificate chain.
		return null;
	}

	@Override
	public void getAdditionalHcapProtocolSchemeRegistryForHttpClient(
			SchemeRegistry schemeRegistry,
			SSLCertificateCallback sslExceptionCallback)
			throws StorageAdapterException {
   	    //register the getcerts scheme
   		try {
			// Registers a 'getcerts' scheme on port 443 whose TLS context uses
			// GetCertsX509TrustManager built from the profile and the callback, so certificates
			// met during the handshake pass through that manager.
			SSLContext sslcontext = SSLContext.getInstance("TLS");
			TrustManager tm = new GetCertsX509TrustManager(getProfile(), sslExceptionCallback);
			sslcontext.init(null, new TrustManager[] { tm }, null);
			
			SSLSocketFactory getCertsFactory = new SSLSocketFactory(sslcontext);
			getCertsFactory.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);

			getCertsFactory = new SSLSocketFactory(sslcontext);
			
			Scheme getCerts = new Scheme("getcerts", getCertsFactory, 443);
			schemeRegistry.register(getCerts);
		} catch (Exception e) {
			LOG.log(Level.INFO, "Unable to initialize SSL for hcaphttps protocol!", e);
			// Any failure while setting up the context is wrapped as a StorageAdapterException,
			// with the original as cause.
			throw new StorageAdapterException("Unable to initialize SSL for https protocol", e);
		} 
	}

	@Override
	protected boolean doTestConnection() throws ConnectionTestException {
		//hits the '/', which will test namespace
		boolean returnValue = false;
		HttpHost httpHost = null;
		HttpUriRequest headRequest = null;
		try {
			// Sends HEAD to the resolved namespace root. The method either returns true or throws;
			// it never returns false.
			httpHost = new HttpHost(getHost(), getProfile().getPort(), getProfile().getProtocol());
		} catch (StorageAdapterException sae) {
			// A failure to resolve the host is reported with the profile's namespace and name.
			throw new ConnectionTestException(sae, null, getProfile().getNamespace(), getProfile().getName());
		}
		String root = getProfile().resolvePath("/");
		headRequest = new HttpHead(root); 
		
		// set up the cookie
		
		HcapAdapterCookie cookie = new HcapAdapterCookie(headRequest, httpHost);

		// only one request at a time may run on this adapter
		synchronized (savingCookieLock) {
			if (null != savedCookie) {
				throw new RuntimeException("This adapter already has a current " +
						"connection to host -- cannot create two at once.");
			} else {
				savedCookie = cookie;
			}
		}
		
		Throwable underlyingCause = null;
		Integer statusCode = null;
		try {
			executeMethod(cookie);
		} catch (IOException ie) {
			LOG.log( Level.WARNING, "IOException during testConnection", ie );
			underlyingCause = ie;
		} finally {
			returnValue = false;
			close();
		}
		// The response stays null when execution failed, which leaves statusCode null.
		if (cookie.getResponse() != null) {
			statusCode = cookie.getResponse().getStatusLine().getStatusCode();
		}
		
		if (statusCode != null && statusCode == 200) {
			returnValue = true;
			try {
				// A 200 passes only if /proc/ also lists the namespace. This second request runs
				// after close() above.
				if (!doesNamespaceHavePermissions()) {
					throw new ConnectionTestException("The profile user has no explicit permissions to namespace " + getProfile().getNamespace(), (Integer)null);
				}
			} catch (ConnectionTestException cte) {
				throw cte;
			} catch (StorageAdapterException sae ){
				throw new ConnectionTestException(sae, null, null, null);
			} catch (Exception e) {
				throw new ConnectionTestException(e, null, null, null);
			}
		} else if (statusCode != null && statusCode == 302) {
			// A 302 is reported as a bad access configuration for the namespace and profile.
			throw new ConnectionTestException("Invalid namespace access configuration for namespace " + getProfile().getNamespace() +
					" using profile " + getProfile().getName() ,statusCode);
		} else {
			// Any other status, or none at all, throws with the status and, when an IOException
			// occurred, that exception as cause.
			if (underlyingCause != null) {
				// throw using the cause
				throw new ConnectionTestException(underlyingCause, statusCode, getProfile().getNamespace(), getProfile().getName());
			} else {
				throw new ConnectionTestException(statusCode, getProfile().getNamespace(), getProfile().getName());
			}
		}
		return returnValue;
	}


	@Override
	public boolean copyDirMetadataWhenMigrating() {
		// Directory metadata is not copied during migration for this adapter.
		return false;
	}
	
}
