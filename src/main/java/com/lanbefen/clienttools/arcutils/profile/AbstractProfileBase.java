package com.lanbefen.clienttools.arcutils.profile;

import com.lanbefen.clienttools.arcmover.gui.profileadapter.FileSystemProfilePanelAdapter;
import com.lanbefen.clienttools.arcmover.gui.profileadapter.HcapProfilePanelAdapter;
import com.lanbefen.clienttools.arcmover.gui.profileadapter.Hcp3AuthNamepaceProfilePanelAdapter;
import com.lanbefen.clienttools.arcmover.gui.profileadapter.Hcp3DefaultNamespaceProfilePanelAdapter;
import com.lanbefen.clienttools.arcmover.gui.profileadapter.Hcp5AuthNamepaceProfilePanelAdapter;
import com.lanbefen.clienttools.arcmover.gui.profileadapter.ProfilePanelAdapter;
import com.lanbefen.clienttools.arcutils.impl.adapter.StorageAdapterException;
import com.lanbefen.clienttools.arcutils.utils.net.SSLCertChain;
import com.lanbefen.clienttools.arcutils.utils.net.SSLCertificateCallback;

import java.net.UnknownHostException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of every profile: an id, a user-visible name, the last displayed path, and what the
 * storage behind the profile supports. Profiles are stored as "profile.&lt;id&gt;.&lt;key&gt;"
 * properties built from toPropertyMap.
 */
public abstract class AbstractProfileBase {

  private int id = -1;

  private String name = null;

  /**
   * The last path shown for this profile, restored when the profile is selected again.
   */
  protected String displayedPath = null;

  public AbstractProfileBase() {
  }

  public AbstractProfileBase(int id) {
    this.id = id;
  }

  public AbstractProfileBase(int id, String name) {
    this.id = id;
    this.name = name;
  }

  public int getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDisplayPath() {
    return displayedPath;
  }

  public void setDisplayPath(String displayedPath) {
    this.displayedPath = displayedPath;
  }

  public abstract ProfileType getType();

  public abstract String getRootPath();

  public abstract String getPathSeparator();

  public abstract String encode(String unencoded);

  public abstract String decode(String encoded);

  public abstract boolean usesEncodedPaths();

  public abstract String getProtocol();

  public abstract String getHost() throws UnknownHostException;

  public abstract SSLCertificateCallback getSSLExceptionCallback();

  public abstract void setSSLExceptionCallback(SSLCertificateCallback callback);

  public abstract SSLCertChain getSSLCertChain();

  public abstract void setSSLCertChain(SSLCertChain sslCertChain);

  public abstract boolean isAnonymousAccess();

  public abstract boolean isAuthNamespace();

  public abstract boolean isValidateCustomMetadata();

  public abstract boolean supportSymlinkRead();

  public abstract boolean supportsACLs();

  public abstract boolean supportsAnnotations();

  public abstract boolean supportsAuthorizationHeader();

  public abstract boolean supportsOwner();

  public abstract boolean supportsIndexingSettings();

  public abstract boolean supportsPosixSettings();

  public abstract boolean supportsRetentionClasses();

  public abstract boolean supportsVersioning() throws StorageAdapterException;

  /**
   * Joins the root path and path with exactly one "/" between them, so with root "/rest/" both
   * "/a/b" and "a/b" give "/rest/a/b", and "/" gives "/rest/".
   */
  public String resolvePath(String path) {
    String root = getRootPath();
    if (root == null) {
      return path;
    }
    if (path == null || path.length() == 0) {
      return root;
    }
    if (root.endsWith("/") && path.startsWith("/")) {
      return root + path.substring(1);
    }
    if (!root.endsWith("/") && !path.startsWith("/")) {
      return root + "/" + path;
    }
    return root + path;
  }

  /**
   * Builds the browse-panel adapter that matches this profile's type.
   */
  public ProfilePanelAdapter makeAdapter() {
    switch (getType()) {
      case FILESYSTEM:
        return new FileSystemProfilePanelAdapter((FileSystemProfile) this);
      case HCAP2:
        return new HcapProfilePanelAdapter((HCAPProfile) this);
      case HCP_DEFAULT:
        return new Hcp3DefaultNamespaceProfilePanelAdapter((Hcp3DefaultNamespaceProfile) this);
      case HCP:
        return new Hcp3AuthNamepaceProfilePanelAdapter((Hcp3AuthNamespaceProfile) this);
      case HCP50:
      case HCP60:
        return new Hcp5AuthNamepaceProfilePanelAdapter((Hcp3AuthNamespaceProfile) this);
      default:
        throw new IllegalStateException("No panel adapter for profile type " + getType());
    }
  }

  /**
   * Properties stored for the profile. ProfileManager.loadProfile reads "type" with
   * ProfileType.valueOf, and "name" and "path" back.
   */
  public Map<String, Object> toPropertyMap() {
    Map<String, Object> props = new LinkedHashMap<String, Object>();
    props.put("type", getType().name());
    props.put("name", getName());
    if (displayedPath != null) {
      props.put("path", displayedPath);
    }
    return props;
  }

  public String toDetailString() {
    StringBuilder sb = new StringBuilder();
    sb.append("AbstractProfileBase{");
    sb.append("id=").append(id);
    sb.append(", name='").append(name).append('\'');
    sb.append(", type=").append(getType());
    sb.append(", displayedPath='").append(displayedPath).append('\'');
    sb.append('}');
    return sb.toString();
  }

  /**
   * The name, as shown in profile lists and combo boxes.
   */
  @Override
  public String toString() {
    return name;
  }

  /**
   * Profiles of the same class with the same id and name are equal; the displayed path is left
   * out because it changes while browsing.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    AbstractProfileBase that = (AbstractProfileBase) o;
    if (id != that.id) {
      return false;
    }
    return name != null ? name.equals(that.name) : that.name == null;
  }

  @Override
  public int hashCode() {
    int result = id;
    result = 31 * result + (name != null ? name.hashCode() : 0);
    return result;
  }
}
