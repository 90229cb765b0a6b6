package com.lanbefen.clienttools.arcutils.profile;

import com.lanbefen.clienttools.arcutils.utils.net.SSLCertChain;

import java.util.List;

public class Hcap2Profile extends HCAPProfile {
  /**
   * The ProfileType for HCAP2 Profiles
   */
  public static final ProfileType HCAP_TYPE = ProfileType.HCAP2;

  /**
   * The root path for HCAP2 profiles
   */
  public static final String ROOT_PATH = "/fcfs_data/";

  /**
   * Both short constructors leave the connection settings to the setters.
   */
  public Hcap2Profile(){
  }

  /**
   * Constructor for HCAP2 Profile.   The set methods should be called as well.
   *
   * @param id The ID for the Profile
   */
  public Hcap2Profile(int id) {
     super(id);
  }

  public Hcap2Profile(int id, String name, String hostname, boolean isValidateCustomMetadata, boolean isSSLRequired, boolean connectByDns,
                     List<String> ipAddressList) {
     // Delegates with a null certificate chain.
     this(id, name, hostname, isValidateCustomMetadata, isSSLRequired, connectByDns, ipAddressList, null);
  }

  public Hcap2Profile(int id, String name, String hostname, boolean isValidateCustomMetadata, boolean isSSLRequired, boolean connectByDns,
                     List<String> ipAddressList, SSLCertChain sslCertChain) {
    super(id, name, hostname, isValidateCustomMetadata, isSSLRequired, connectByDns, ipAddressList, sslCertChain);
  }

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

   public boolean supportsAuthorizationHeader() {
      return false;
   }

  public boolean isAuthNamespace() {
    return false;
  }

  public boolean isAnonymousAccess() {
    return false;
  }

  public boolean supportsIndexingSettings() {
    return false;
  }

  public boolean supportsRetentionClasses() {
    return false;
   }

   @Override
   protected String getPrefix() {
      return "www.";
   }


}
