/*
 * Base for HTTP-based storage profiles: it holds the connection settings (hostname, SSL flag,
 * DNS-or-address-list choice, optional port, certificate chain and callback) and turns them into
 * the protocol, port and host that connections use. getHost draws on getHostAddresses, which
 * either resolves the hostname through DNS after adding the prefix a subclass gives through
 * getPrefix, or returns the configured address list. Paths are encoded with RFC2396Encoder and
 * decoded as UTF-8. toPropertyMap, equals, hashCode and toDetailString add these settings to what
 * the base class covers.
 */
package com.lanbefen.clienttools.arcutils.profile;

import com.lanbefen.clienttools.arcutils.api.ArcMoverFactory;
import com.lanbefen.clienttools.arcutils.impl.adapter.StorageAdapterException;
import com.lanbefen.clienttools.arcutils.utils.RFC2396Encoder;
import com.lanbefen.clienttools.arcutils.utils.StringUtils;
import com.lanbefen.clienttools.arcutils.utils.net.SSLCertChain;
import com.lanbefen.clienttools.arcutils.utils.net.SSLCertificateCallback;

import java.io.UnsupportedEncodingException;
import java.net.IDN;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class HCAPProfile extends AbstractProfileBase {
  /**
   * Instance of a Logger for all profiles
   */
  public static Logger LOG = Logger.getLogger(HCAPProfile.class.getName());

  /**
   * The ProfileType for HCAP Profiles
   */
  public static final ProfileType HCAP_TYPE = ProfileType.HCAP2;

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

  public static final int SC_ERROR_SETTING_METADATA = 601;

  /**
   * The hostname to connect to
   */
  private String hostname = null;

  /**
   * A boolean to set the use of https instead of http
   */
  private boolean isSSLRequired = false;

  /**
   * A boolean to set whether custom metadata is validated
   */
  private boolean isValidateCustomMetadata = true;

  /**
   * ssl certificate chain
   */
  private SSLCertChain sslCertChain = null;
  /**
   * Only stored and returned here; no method in this class calls it.
   */
  private SSLCertificateCallback sslCallback = null;

  /**
   * A boolean to set whether to connect by DNS resolution of the host or by a list of IP addresses
   */
  private boolean connectByDns = true;

  /**
   * The list of IP addresses to connect to
   */
  private List<String> ipAddressList = null;

  /**
   * Null means no explicit port, so getPort picks 443 or 80 from the SSL flag.
   */
  private Integer port = null;

    /**
     * Asks the ArcMoverFactory singleton about this profile instead of returning a fixed flag, so
     * the call can throw StorageAdapterException.
     */
    @Override
    public boolean supportsVersioning() throws StorageAdapterException {
        return ArcMoverFactory.getInstance().isVersioningEnabled(this);
    }

  /**
   * The no-argument and id-only constructors leave hostname null with DNS mode on, so setHostname
   * is needed before getHostAddresses.
   */
  public HCAPProfile() {
  }

  /**
   * Constructor for HCAP Profile.   The set methods should be called as well.
   *
   * @param id The ID for the Profile
   */
  public HCAPProfile(int id) {
     super(id);
  }

  public HCAPProfile(int id, String name, String hostname, boolean isValidateCustomMetadata, boolean isSSLRequired, boolean connectByDns,
                     List<String> ipAddressList) {
     // Delegates with a null certificate chain.
     this(id, name, hostname, isValidateCustomMetadata, isSSLRequired, connectByDns, ipAddressList, null);
  }

  public HCAPProfile(int id, String name, String hostname, boolean isValidateCustomMetadata, boolean isSSLRequired, boolean connectByDns,
                     List<String> ipAddressList, SSLCertChain sslCertChain) {
    super(id, name);
    this.hostname = hostname;
    this.isValidateCustomMetadata = isValidateCustomMetadata;
    this.isSSLRequired = isSSLRequired;
    this.sslCertChain = sslCertChain;
    this.connectByDns = connectByDns;
    this.ipAddressList = ipAddressList;
  }

  public String getPathSeparator() {
    return "/";
  }

  public String encode(String unencoded) {
    try {
      // If the encoder reports an unsupported encoding, a warning is logged and the input is
      // returned unencoded.
      return RFC2396Encoder.encode(unencoded);
    }
    catch (UnsupportedEncodingException uee) {
      LOG.log(Level.WARNING, "Error encoding <" + unencoded + ">", uee);
      return unencoded;
    }
  }

  public String decode(String encoded) {
    try {
      // Null passes through as null; URLDecoder also turns '+' into a space, e.g. "a+b%20c" gives
      // "a b c".
      return encoded == null ? null : URLDecoder.decode(encoded, "UTF-8");
    }
    catch (UnsupportedEncodingException uee) {
      LOG.log(Level.WARNING, "Error decoding <" + encoded + ">", uee);
      return encoded;
    }
  }

  public boolean usesEncodedPaths() {
    return true;
  }

  /**
   * Adds this class's settings to the base map; the address list is stored as CSV text and the
   * port key holds the effective port from getPort, explicit or default.
   */
  public Map<String, Object> toPropertyMap() {
    Map<String, Object> props = super.toPropertyMap();

    props.put("hostname", getHostname());
    props.put("isConnectByDns", isConnectByDns());
    props.put("ipAddressList", StringUtils.createCSV(getIpAddressList()));
    props.put("isSSLRequired", isSSLRequired());
    props.put("isValidateCustomMetadata", isValidateCustomMetadata());
    Integer port = getPort();
    if (port != null) {
      props.put("port", port);
    }
    return props;

  }

  /**
   * Get the host for the string based on either the host name or a list of IP Addresses
   *
   * @return The string representation of the host
   * @throws java.net.UnknownHostException
   */
  public String getHost() throws UnknownHostException {
     String host = null;
     List<String> ipAddresses = getHostAddresses();
     // A null or empty address list gives a null host rather than an exception.
     if (ipAddresses != null && ipAddresses.size() > 0) {
        // Pick one of the addresses at random
        int randomIndex = (int) (Math.random() * 100000) % ipAddresses.size();
        // The index is a random int in 0..99999 taken modulo the list size, e.g. 0.123456 gives
        // 12345, and 12345 % 3 = 0 selects the first of three addresses; each call may pick a
        // different one.
        host = ipAddresses.get(randomIndex);
     }
     return host;
  }

  /**
   * In DNS mode this returns a new list of resolved addresses and needs a non-null hostname;
   * otherwise it returns the configured list itself, not a copy, which may be null.
   */
  public List<String> getHostAddresses() throws UnknownHostException {
    List<String> ipAddresses;
    if (isConnectByDns()) {
      String host = getHostname();

      //If there isn't an HCP prefix, add the appropriate one
       String prefix = getPrefix();
       if (!host.toLowerCase().startsWith(prefix)) {
         if (host.toLowerCase().startsWith("www.")) {
           host = host.substring("www.".length());
         }
         host = prefix + host;
       }
      // Converts internationalized labels to their ASCII form before lookup.
      host = IDN.toASCII(host);

      InetAddress addrs[] = new InetAddress[0];
      try {
        addrs = InetAddress.getAllByName(host);
      }
      catch (UnknownHostException e) {
        // The failure is logged with the final host name and rethrown to the caller.
        LOG.log(Level.WARNING, "Error getting addresses for host: " + host, e);
        throw e;
      }

      ipAddresses = new ArrayList<String>();
      for (int i = 0; i < addrs.length; i++) {
        ipAddresses.add(addrs[i].getHostAddress());
      }
    }
    else {
      ipAddresses = getIpAddressList();
    }
    return ipAddresses;
  }

  /**
   * Supplies the prefix that getHostAddresses ensures on the hostname in DNS mode; it is compared
   * against the lowercased hostname.
   */
  protected abstract String getPrefix();

  public String getHostname() {
    return hostname;
  }

  public void setHostname(final String hostname) {
    this.hostname = hostname;
  }

  public boolean isSSLRequired() {
    return isSSLRequired;
  }

  public void setSSLRequired(final boolean SSLRequired) {
    isSSLRequired = SSLRequired;
  }

  public boolean isValidateCustomMetadata() {
    return isValidateCustomMetadata;
  }

  public void setValidateCustomMetadata(final boolean validateCustomMetadata) {
    isValidateCustomMetadata = validateCustomMetadata;
  }

  public boolean isConnectByDns() {
    return connectByDns;
  }

  public void setConnectByDns(final boolean connectByDns) {
    this.connectByDns = connectByDns;
  }

  public List<String> getIpAddressList() {
    return ipAddressList;
  }

  public void setIpAddressList(final List<String> ipAddressList) {
    this.ipAddressList = ipAddressList;
  }

  public SSLCertificateCallback getSSLExceptionCallback() {
    return sslCallback;
  }

  public void setSSLExceptionCallback(SSLCertificateCallback callback) {
    sslCallback = callback;
  }

  public SSLCertChain getSSLCertChain() {
    return sslCertChain;
  }

  public void setSSLCertChain(SSLCertChain sslCertChain) {
    this.sslCertChain = sslCertChain;
  }

  @Override
  public String getProtocol() {
    // The SSL flag alone chooses between https and http.
    if (isSSLRequired()) {
      return SSL_PROTOCOL;
    }
    return PROTOCOL;
  }

  public boolean supportSymlinkRead() {
    return false;

  }

  public void setPort(Integer port) {
    this.port = port;
  }

  /**
   * An explicit port wins; otherwise 443 with SSL and 80 without.
   */
  public int getPort() {
    int ret;
    if (port != null) {
      ret = port;
    }
    else {
      if (isSSLRequired()) {
        ret = SSL_PORT;
      }
      else {
        ret = PORT;
      }
    }
    return ret;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Uses getClass rather than instanceof, so profiles of different subclasses are never equal
    // even with identical settings.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    if (!super.equals(o)) {
      return false;
    }

    HCAPProfile that = (HCAPProfile) o;

    // Compares the three flags, hostname, address list (order matters, by List.equals) and
    // certificate chain; the port and SSL callback are not part of equality.
    if (connectByDns != that.connectByDns) {
      return false;
    }
    if (isValidateCustomMetadata != that.isValidateCustomMetadata) {
      return false;
    }
    if (isSSLRequired != that.isSSLRequired) {
      return false;
    }
    if (hostname != null ? !hostname.equals(that.hostname) : that.hostname != null) {
      return false;
    }
    if (ipAddressList != null ? !ipAddressList.equals(that.ipAddressList) : that.ipAddressList != null) {
      return false;
    }
    if (sslCertChain != null ? !sslCertChain.equals(that.sslCertChain) : that.sslCertChain != null) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Mixes in the same fields that equals compares, so equal profiles hash alike.
    int result = super.hashCode();
    result = 31 * result + (hostname != null ? hostname.hashCode() : 0);
    result = 31 * result + (isValidateCustomMetadata ? 1 : 0);
    result = 31 * result + (isSSLRequired ? 1 : 0);
    result = 31 * result + (sslCertChain != null ? sslCertChain.hashCode() : 0);
    result = 31 * result + (connectByDns ? 1 : 0);
    result = 31 * result + (ipAddressList != null ? ipAddressList.hashCode() : 0);
    return result;
  }

  @Override
  public String toDetailString() {
    // Puts these settings in front of the base class's detail string.
    StringBuilder sb = new StringBuilder();
    sb.append("HCAPMoverFCFSProfile{");
    sb.append("hostname='").append(hostname).append('\'');
    sb.append(", isValidateCustomMetadata=").append(isValidateCustomMetadata);
    sb.append(", isSSLRequired=").append(isSSLRequired);
    sb.append(", connectByDns=").append(connectByDns);
    sb.append(", ipAddressList=").append(ipAddressList);
    sb.append('}').append(' ');
    sb.append(super.toDetailString());
    return sb.toString();
  }



}
