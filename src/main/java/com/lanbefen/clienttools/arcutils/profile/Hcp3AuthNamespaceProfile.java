package com.lanbefen.clienttools.arcutils.profile;

import com.lanbefen.clienttools.arcutils.utils.EncryptionUtils;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Profile for an authenticated namespace reached through the REST gateway. Requests go to
 * "/rest/" on a node address and name the namespace through the HTTP host
 * "&lt;namespace&gt;.&lt;tenant&gt;.&lt;hostname&gt;". The password is kept as the MD5 digest of
 * the typed password.
 */
public class Hcp3AuthNamespaceProfile extends HCAPProfile {

  /**
   * The ProfileType for HCP 3 Profiles
   */
  public static final ProfileType HCAP_TYPE = ProfileType.HCP;

  /**
   * The root path for REST requests
   */
  public static final String ROOT_PATH = "/rest/";

  private String tenant = null;
  private String namespace = null;
  private String username = null;
  /**
   * MD5 form, see getMD5Password.
   */
  private String password = null;

  // Constructors
  protected Hcp3AuthNamespaceProfile(int id) {
    super(id);
  }

  /**
   * @param password the MD5 form of the password, as returned by getMD5Password
   */
  public Hcp3AuthNamespaceProfile(int id, String name, String hostname, boolean isValidateCustomMetadata, boolean SSLRequired,
                                  boolean connectByDns,
                                  List<String> ipAddressList, String tenant, String namespace, String username, String password) {
    super(id, name, hostname, isValidateCustomMetadata, SSLRequired, connectByDns, ipAddressList);
    this.tenant = tenant;
    this.namespace = namespace;
    this.username = username;
    this.password = password;
  }

  /**
   * Lower-case hex MD5 of the UTF-8 bytes of the password. Null gives null.
   */
  public static String getMD5Password(char[] clearPassword) {
    if (clearPassword == null) {
      return null;
    }
    return DigestUtils.md5Hex(new String(clearPassword).getBytes(StandardCharsets.UTF_8));
  }

  public ProfileType getType() {
    return HCAP_TYPE;
  }

  public String getRootPath() {
    return ROOT_PATH;
  }

  /**
   * "&lt;namespace&gt;.&lt;tenant&gt;." in lower case.
   */
  @Override
  protected String getPrefix() {
    return (namespace + "." + tenant + ".").toLowerCase();
  }

  /**
   * The host name that selects the namespace: the prefix is put in front of the hostname unless
   * it is already there, and a leading "www." is dropped, as getHostAddresses does.
   */
  public String getHostHeader() {
    String host = getHostname();
    String prefix = getPrefix();
    if (host == null) {
      return null;
    }
    if (!host.toLowerCase().startsWith(prefix)) {
      if (host.toLowerCase().startsWith("www.")) {
        host = host.substring("www.".length());
      }
      host = prefix + host;
    }
    return host;
  }

  public String getTenant() {
    return tenant;
  }

  public void setTenant(String tenant) {
    this.tenant = tenant;
  }

  public String getNamespace() {
    return namespace;
  }

  public void setNamespace(String namespace) {
    this.namespace = namespace;
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public String getPassword() {
    return password;
  }

  /**
   * @param password the MD5 form, see getMD5Password
   */
  public void setPassword(String password) {
    this.password = password;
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
    return true;
  }

  public boolean isAnonymousAccess() {
    return false;
  }

  public boolean supportsIndexingSettings() {
    return true;
  }

  public boolean supportsRetentionClasses() {
    return true;
  }

  /**
   * Adds the namespace settings. The password is stored encrypted; loadProfile decrypts it. A
   * profile without a password (anonymous access) stores an empty one.
   */
  @Override
  public Map<String, Object> toPropertyMap() {
    Map<String, Object> props = super.toPropertyMap();
    props.put("tenant", getTenant());
    props.put("namespace", getNamespace());
    props.put("username", getUsername());
    props.put("password", getPassword() == null ? "" : new EncryptionUtils().EncryptValue(getPassword()));
    return props;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!super.equals(o)) {
      return false;
    }
    Hcp3AuthNamespaceProfile that = (Hcp3AuthNamespaceProfile) o;
    if (tenant != null ? !tenant.equals(that.tenant) : that.tenant != null) {
      return false;
    }
    if (namespace != null ? !namespace.equals(that.namespace) : that.namespace != null) {
      return false;
    }
    if (username != null ? !username.equals(that.username) : that.username != null) {
      return false;
    }
    return password != null ? password.equals(that.password) : that.password == null;
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + (tenant != null ? tenant.hashCode() : 0);
    result = 31 * result + (namespace != null ? namespace.hashCode() : 0);
    result = 31 * result + (username != null ? username.hashCode() : 0);
    return result;
  }

  /**
   * The password is left out.
   */
  @Override
  public String toDetailString() {
    StringBuilder sb = new StringBuilder();
    sb.append("Hcp3AuthNamespaceProfile{");
    sb.append("tenant='").append(tenant).append('\'');
    sb.append(", namespace='").append(namespace).append('\'');
    sb.append(", username='").append(username).append('\'');
    sb.append('}').append(' ');
    sb.append(super.toDetailString());
    return sb.toString();
  }
}
