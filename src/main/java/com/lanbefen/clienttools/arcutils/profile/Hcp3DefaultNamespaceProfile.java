package com.lanbefen.clienttools.arcutils.profile;

import com.lanbefen.clienttools.arcutils.utils.net.SSLCertChain;

import java.util.List;

/**
 * Default-namespace profile that adds indexing and retention-class support. Its static constants
 * only hide the parent's, so getProtocol and getPort still read the HCAPProfile values.
 */
public class Hcp3DefaultNamespaceProfile extends Hcap2Profile {
    public static final ProfileType HCAP_TYPE = ProfileType.HCP_DEFAULT;

    /**
   * The protocol for HCAP profiles
   */
  public static final String PROTOCOL = "http";
  public static final String SSL_PROTOCOL = "https";

  /**
   * The default port for HCAP profiles
   */
  public static final int PORT = 80;

  public static final int SSL_PORT = 443;

  /**
   * The root path for HCAP profiles
   */
  public static final String ROOT_PATH = "/fcfs_data/";

  // Constructors

  /**
   * Constructor for HCAP Profile.   The set methods should be called as well.
   *
   * @param id The ID for the Profile
   */
  public Hcp3DefaultNamespaceProfile(int id) {
    super(id);
  }

  public Hcp3DefaultNamespaceProfile() {
  }

  public Hcp3DefaultNamespaceProfile(int id, String name, String hostname, boolean isValidateCustomMetadata, boolean isSSLRequired,
                                     boolean connectByDns, List<String> ipAddressList) {
      this(id, name, hostname, isValidateCustomMetadata, isSSLRequired, connectByDns, ipAddressList, null);
  }

  public Hcp3DefaultNamespaceProfile(int id, String name, String hostname, boolean isValidateCustomMetadata, boolean SSLRequired,
      boolean connectByDns,
      List<String> ipAddressList, SSLCertChain sslCertChain) {
    super(id, name, hostname, isValidateCustomMetadata, SSLRequired, connectByDns, ipAddressList, sslCertChain);
  }

  // Inherits the get and set methods from the Hcap2Profile
  public ProfileType getType() {
      return HCAP_TYPE;
  }

  public String getRootPath() {
      return ROOT_PATH;
  }

   public boolean supportsPosixSettings() {
      return true;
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

  public boolean isAuthNamespace() {
    return false;
  }

  public boolean supportsIndexingSettings() {
    return true;
  }

  public boolean supportsRetentionClasses() {
    return true;
  }

   @Override
   protected String getPrefix() {
      return "default.default.";
   }
}
