/*
 * Presents the local file system as a profile: one shared instance works out a root path when it
 * is created, passes paths through unencoded, maps slash-separated names to platform paths in
 * resolvePath and turns the selected path into a file URL. The constructor writes the static
 * ROOT_PATH, which getRootPath, getRootURL and resolvePath read. The last visited path is kept in
 * user configuration under one key. Security and metadata features are reported as unsupported,
 * and the SSL setters do nothing.
 */
package com.lanbefen.clienttools.arcutils.profile;

import com.lanbefen.clienttools.arcutils.config.ConfigurationException;
import com.lanbefen.clienttools.arcutils.config.ConfigurationHelper;
import com.lanbefen.clienttools.arcutils.utils.FileUtil;
import com.lanbefen.clienttools.arcutils.utils.net.SSLCertChain;
import com.lanbefen.clienttools.arcutils.utils.net.SSLCertificateCallback;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileSystemProfile extends AbstractProfileBase{
   /**
    * Instance of a Logger for all profiles
    */
   private static final Logger LOG = Logger.getLogger( AbstractProfileBase.class.getName() );

   /**
    * The default name for the filesystem profile
    */
   public static final String DEFAULT_FILESYSTEM_PROFILE_NAME = "Local File System";

   /**
    * The ProfileType for filesystem profiles
    */
   public static final ProfileType HCAP_TYPE = ProfileType.FILESYSTEM;

   /**
    * The protocol for filesystem profiles
    */
   public static final String PROTOCOL = "file";

   /**
    * The root path for filesystem profiles
    */
   public static String ROOT_PATH = null;

   /**
    * The default local filesystem profile
    */
   public static final AbstractProfileBase LOCAL_FILESYSTEM_PROFILE = new FileSystemProfile();

   /**
    * Key to retrieve the last visited local path
    */
   public static final String LOCAL_FILESYSTEM_PATH = "HCPMigrator.localFilesystemPath";

   /**
    * Private, so LOCAL_FILESYSTEM_PROFILE is the only instance; creating it sets ROOT_PATH.
    */
   private FileSystemProfile(){
      super( -1, DEFAULT_FILESYSTEM_PROFILE_NAME);
      File[] roots = File.listRoots();
      // With exactly one platform root (as on Unix, "/") that root is used; otherwise the working
      // directory is climbed to its topmost parent, e.g. C:\work\app gives C:\.
      if (roots != null && roots.length == 1) {
         ROOT_PATH = roots[0].getPath();
      } else {
         File current = new File(System.getProperty("user.dir"));
         File root = current;
         while (root.getParentFile() != null) {
            root = root.getParentFile();
         }
         ROOT_PATH = root.getPath();
      }
      // Starts from the saved last visited path, or from the home directory if none is stored.
      displayedPath = ConfigurationHelper.getStringProperty( LOCAL_FILESYSTEM_PATH, System.getProperty( "user.home" ) );
   }

   public ProfileType getType() {
      return HCAP_TYPE;
   }

   public String getRootPath() {
      return ROOT_PATH;
   }

   public String getPathSeparator() {
      return File.separator;
   }

   public String encode( String unencoded ) {
      return unencoded;
   }

   public String decode( String encoded ) {
      return encoded;
   }

   public boolean usesEncodedPaths() {
      return false;
   }

  public URL getRootURL() throws MalformedURLException {
     return new URL(getProtocol(), null, getRootPath());
  }

   public String getProtocol() {
      return PROTOCOL;
   }

  public String getHost() {
    return null;
  }

   public boolean supportsPosixSettings() {
      return false;
   }

   public boolean supportsOwner() {
      return false;
   }

   public boolean supportsACLs() {
      return false;
   }

   public boolean supportsAnnotations() {
      return false;
   }

   public boolean supportsAuthorizationHeader() {
      return false;
   }

   public boolean isAuthNamespace() {
      return false;
   }

   public boolean isAnonymousAccess() {
      return false;
   }

   public boolean isValidateCustomMetadata() {
      return false;

   }

   public boolean supportsIndexingSettings() {
      return false;
   }

   public boolean supportsRetentionClasses() {
      return false;
   }

    public boolean supportsVersioning() {
        return false;
    }

    public boolean supportSymlinkRead() {
      return true;
   }

   //This is the currently selected path.
   private String path = null;

   public String getPath() {
      return path;
   }

   public void setPath( String path ) {
     this.path = path;
   }

   /**
    * The base class stores the path first; saving it to configuration may fail, which is only
    * logged, so the display path still changes.
    */
   public void setDisplayPath(String lastUsedPath) { 
     super.setDisplayPath(lastUsedPath);

     //for filesystem, there is just one "last visited" path
      try{
         ConfigurationHelper.setUserProperty( LOCAL_FILESYSTEM_PATH, lastUsedPath );
      }catch( ConfigurationException e ){
         LOG.log( Level.WARNING, "Error setting displayedPath.", e );
      }
   }

   /**
    * filename must not be null; names without a leading "/" only have their separators converted.
    */
   public String resolvePath(String filename) {
      //Is this the current filesystem root?
      if (filename.equals("/")) {
         return getRootPath();

      } else if (filename.startsWith("/")) {
         // Replaces the leading slash with the root path, e.g. "/Users/x" with root C:\ gives
         // C:\Users/x; if no platform root then prefixes the result, the root path is added again.
         filename = getRootPath() + filename.substring(1);
         boolean rooted = false;
         for (File root : File.listRoots()) {
            if (filename.startsWith(root.getPath())) {
               rooted = true;
            }
         }
         if (!rooted) {
            filename = getRootPath() + filename;
         }
      }
      // Turns C:\Users/x into C:\Users\x; on Unix nothing changes.
      filename = filename.replace("/", File.separator);
      return filename;
   }

   /**
    * getPath must not be null, as new File(null) throws NullPointerException; a path that no
    * longer exists falls back to FileUtil's start path.
    */
   public URL getURL() throws MalformedURLException {
      URL location = null;
      File fileLocation = new File( getPath() );
      if( !( fileLocation ).exists() ){
         fileLocation = new File( FileUtil.getStartPath() );
      }
      location = fileLocation.toURI().toURL();
      return location;
   }

  public SSLCertificateCallback getSSLExceptionCallback() { return null; }

  public void setSSLExceptionCallback(SSLCertificateCallback callback) { }

  public void setSSLCertChain( SSLCertChain sslCertChain) {}

  public SSLCertChain getSSLCertChain() { return null; }

}
