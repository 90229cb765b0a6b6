package com.lanbefen.clienttools.arcutils.profile;

import java.util.List;
import java.util.Map;

/**
 * Authenticated-namespace profile that adds owner and ACL support. It tracks whether the
 * credentials are the anonymous ones.
 */
public class Hcp5AuthNamespaceProfile extends Hcp3AuthNamespaceProfile {

  /**
   * The ProfileType for HCP 5 Profiles
   */
  public static final ProfileType HCAP_TYPE = ProfileType.HCP50;

  private boolean isAnonymousAccess = false;

  // Constructors
  protected Hcp5AuthNamespaceProfile(int id) {
     super(id);
  }

  /**
   * Constructor for HCP Profile.
   *
   * @param id                       The ID for the Profile
   * @param name                     The name of the profile
   * @param hostname                 The hostname or base url of the server
   * @param isValidateCustomMetadata Whether custom metadata is validated
   * @param SSLRequired              Use http or https
   * @param connectByDns             if true, use DNS to resolve hostname
   * @param ipAddressList            List of ip addresses to use
   * @param tenant                   tenant name
   * @param namespace                namespace name
   * @param username                 username for authentication with server
   * @param password                 password for authentication with server
   */
  public Hcp5AuthNamespaceProfile(int id, String name, String hostname, boolean isValidateCustomMetadata, boolean SSLRequired,
                                  boolean connectByDns,
                                  List<String> ipAddressList, String tenant, String namespace, String username, String password) {
    super(id, name, hostname, isValidateCustomMetadata, SSLRequired, connectByDns, ipAddressList, tenant, namespace, username, password);
    // Explicit credentials always mark the profile non-anonymous, even if the literal "anonymous"
    // is passed as username.
    this.isAnonymousAccess = false;
  }

  /**
   * Constructor for an anonymous HCP Profile, using the "anonymous" user name and password.
   *
   * @param id                       The ID for the Profile
   * @param name                     The name of the profile
   * @param hostname                 The hostname or base url of the server
   * @param isValidateCustomMetadata Whether custom metadata is validated
   * @param SSLRequired              Use http or https
   * @param connectByDns             if true, use DNS to resolve hostname
   * @param ipAddressList            List of ip addresses to use
   * @param tenant                   tenant name
   * @param namespace                namespace name
   */
  public Hcp5AuthNamespaceProfile(int id, String name, String hostname, boolean isValidateCustomMetadata, boolean SSLRequired,
                                  boolean connectByDns,
                                  List<String> ipAddressList, String tenant, String namespace) {
    // Anonymous access sends the literal "anonymous" as both user name and password.
    super(id, name, hostname, isValidateCustomMetadata, SSLRequired, connectByDns, ipAddressList, tenant, namespace, "anonymous",
          "anonymous");
    this.isAnonymousAccess = true;
  }

  public ProfileType getType() {
    return HCAP_TYPE;
  }

  public boolean supportsOwner() {
    return true;
  }

  public boolean supportsACLs() {
    return true;
  }

  public boolean isAuthNamespace() {
    return true;
  }

  public boolean isAnonymousAccess() {
    return isAnonymousAccess;
  }

  /**
   * Changes only the flag. The user name and password given at construction stay as they were.
   */
  public void setAnonymousAccess(boolean anonymousAccess) {
    this.isAnonymousAccess = anonymousAccess;
  }

  @Override
  public Map<String, Object> toPropertyMap() {
    Map<String, Object> props = super.toPropertyMap();
    // Stored so the anonymous flag is kept together with the other profile properties.
    props.put("isAnonymousAccess", isAnonymousAccess());
    return props;

  }
}
