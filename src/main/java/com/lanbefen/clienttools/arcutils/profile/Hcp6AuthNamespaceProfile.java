package com.lanbefen.clienttools.arcutils.profile;

import java.util.List;

/**
 * HCP 6 profile: everything from the HCP 5 profile, plus annotations and the authorization header.
 */
public class Hcp6AuthNamespaceProfile extends Hcp5AuthNamespaceProfile {

  /**
   * The ProfileType for HCP 6 Profiles
   */
  public static final ProfileType HCAP_TYPE = ProfileType.HCP60;

  // Constructors
  protected Hcp6AuthNamespaceProfile(int id) {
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
  public Hcp6AuthNamespaceProfile(int id, String name, String hostname, boolean isValidateCustomMetadata, boolean SSLRequired,
                                  boolean connectByDns,
                                  List<String> ipAddressList, String tenant, String namespace, String username, String password) {
    // Delegates to the credentialed HCP 5 constructor, so isAnonymousAccess is false.
    super(id, name, hostname, isValidateCustomMetadata, SSLRequired, connectByDns, ipAddressList, tenant, namespace, username, password);
  }

  /**
   * Constructor for an anonymous HCP Profile.
   *
   * @param id                       The ID for the Profile
   * @param name                     The name of the profile
   * @param hostname                 The hostname or base url of the server
   * @param isValidateCustomMetadata Whether custom metadata is validated
   * @param SSLRequired              Use http or https
   */
  public Hcp6AuthNamespaceProfile(int id, String name, String hostname, boolean isValidateCustomMetadata, boolean SSLRequired,
                                  boolean connectByDns,
                                  List<String> ipAddressList, String tenant, String namespace) {
    // Delegates to the anonymous HCP 5 constructor, so the user name and password are "anonymous"
    // and isAnonymousAccess is true.
    super(id, name, hostname, isValidateCustomMetadata, SSLRequired, connectByDns, ipAddressList, tenant, namespace);
  }

  public ProfileType getType() {
    return HCAP_TYPE;
  }

  @Override
  public boolean supportsAnnotations() {
    return true;
  }

   public boolean supportsAuthorizationHeader() {
      return true;
   }

  
}
