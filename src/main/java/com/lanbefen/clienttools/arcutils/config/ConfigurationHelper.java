package com.lanbefen.clienttools.arcutils.config;

import com.lanbefen.clienttools.arcutils.utils.database.DBUtils;
import com.lanbefen.clienttools.arcutils.utils.database.DatabaseException;
import com.lanbefen.clienttools.arcutils.utils.database.DatabaseResourceManager;
import com.lanbefen.clienttools.arcutils.utils.database.NonFatalDatabaseException;
import com.lanbefen.clienttools.arcutils.utils.net.UrlUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.FileLock;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import javax.swing.filechooser.FileSystemView;

/**
 * Definition of application configuration resources and properties and an easy API for accessing them.
 * <p/>
 * <p/>
 * Configuration Resources (properties files):
 * <ol>
 * <li>hcpdm.properties - default config properties for the application (loaded from the classpath)</li>
 * <li><em>System</em>hcpdm.properties - override defaults with system settings</li>
 * <li>hcpdm-user.properties - User-specified properties (in users directory)</li>
 * </ol>
 */
public class ConfigurationHelper {

  /* Package and class name info; for logging */
  public static final String PACKAGE_NAME = ConfigurationHelper.class.getPackage().getName();
  public static final String CLASS_FULL_NAME = ConfigurationHelper.class.getName();
  /**
   * The +1 skips the dot between the package name and the simple class name.
   */
  public static final String CLASS_NAME = CLASS_FULL_NAME.substring(PACKAGE_NAME.length() + 1);

  public static Logger LOG = Logger.getLogger(CLASS_FULL_NAME);

  /* Configuration files and locations */
  public static final String HCPDM_HOME_DIRECTORY = MessageFormat.format("{0}{1}.hds{1}hcp-dm{1}", "{0}", File.separator);
  /**
   * The home directory pattern keeps a literal {0} that later MessageFormat calls fill with
   * user.home. With "/" as separator it is "{0}/.hds/hcp-dm/", so for home "/home/u" the user file
   * is "/home/u/.hds/hcp-dm/hcpdm-user.properties".
   */
  public static final String USER_CONFIG_DIRECTORY = HCPDM_HOME_DIRECTORY;
  public static final String DEFAULT_PROPS_FILE = "hcpdm.properties";
  public static final String SYSTEM_PROPS_FILE = MessageFormat.format("config{0}hcpdm.properties", File.separator);
  public static final String USER_PROPS_FILE = USER_CONFIG_DIRECTORY + "hcpdm-user.properties";
  public static final String SINGLE_INSTANCE_LOCK_FILE = USER_CONFIG_DIRECTORY + "hcpdm.lock";

  /* other configuration properties */
  public static final String MAX_RETRIES = "managedJob.maxRetries";
  public static final String THREAD_REFRESH_INTERVAL = "managedJob.threadRefreshIntervalMS";

  /* Singleton instance & synchronization lock */
  private static final Object propsLock = new Object();
  /**
   * A layer is null, not empty, when its source could not be read. Every reader checks for null.
   */
  private Properties defaultProperties;
  private Properties systemProperties;
  private Properties userProperties;
  /**
   * Static fields initialize in textual order, and this constructor loads properties under
   * propsLock and logs through LOG. This line must stay after both, or the constructor would
   * synchronize on a still-null lock.
   */
  private static ConfigurationHelper configurationHelper = new ConfigurationHelper();

  /**
   * Constructor for singleton instance
   */
  protected ConfigurationHelper() {
    loadProperties();
  }

  /**
   * Singleton instance
   *
   * @return
   */
  public static ConfigurationHelper getInstance() {
    return configurationHelper;
  }

  /**
   * Return the default properties which are part of the bundled application deployment.
   *
   * @return
   */
  public Properties getDefaultProperties() {
    return defaultProperties;
  }

  /**
   * Return the system properties for this application
   *
   * @return
   */
  public Properties getSystemProperties() {
    return systemProperties;
  }

  /**
   * Return user properties for this application
   *
   * @return
   */
  public Properties getUserProperties() {
    return userProperties;
  }

  /**
   * Get the effective properties by overriding system and default properties with sensed user settings
   *
   * @return All properties for this application, including user settings
   */
  public Properties getEffectiveProperties() {
    // Later putAll calls overwrite earlier keys, so user values win over system values, which win
    // over defaults. Each call returns a new object, so changing it leaves the stored layers
    // alone. It is empty, never null, when every layer is missing.
    Properties props = new Properties();
    if (null != getDefaultProperties())
      props.putAll(getDefaultProperties());
    if (null != getSystemProperties())
      props.putAll(getSystemProperties());
    if (null != getUserProperties())
      props.putAll(getUserProperties());
    return props;
  }

  /**
   * Load defaultProperties from the default properties resource on the classpath
   */
  public Properties loadDefaultProperties() {
    synchronized (propsLock) {
      defaultProperties = new Properties();
      ClassLoader cl = ConfigurationHelper.class.getClassLoader();
      InputStream inputStream = null;
      try {
        inputStream = cl.getResourceAsStream(DEFAULT_PROPS_FILE);
        if (inputStream == null) {
          throw new FileNotFoundException(DEFAULT_PROPS_FILE);
        }
        defaultProperties.load(inputStream);
      } catch (IOException e) {
        LOG.log(Level.WARNING, "Could not load default properties from classloader: " + DEFAULT_PROPS_FILE, e);
        // Null rather than an empty set marks a failed load, and the getter then returns null.
        defaultProperties = null;
      } finally {
        closeQuietly(inputStream);
      }
      return defaultProperties;
    }
  }

  /**
   * Load systemProperties from application specific properties file
   */
  public Properties loadSystemProperties() {
    synchronized (propsLock) {
      systemProperties = new Properties();
      String applicationHomeDir = null;
      String propsFilePath = null;
      InputStream inputStream = null;
      try {

        applicationHomeDir = System.getProperty("application_home_dir");
        // The path is application_home_dir, the platform separator, then config/hcpdm.properties.
        propsFilePath = applicationHomeDir + System.getProperty("file.separator") + SYSTEM_PROPS_FILE;
        inputStream = new FileInputStream(propsFilePath);
        systemProperties.load(inputStream);
      } catch (FileNotFoundException e) {
        LOG.log(Level.INFO, "System properties file not found at : " + propsFilePath);
        systemProperties = null;
      } catch (IOException e) {
        LOG.log(Level.WARNING, "Could not load system properties from filesystem: " + propsFilePath, e);
        systemProperties = null;
      } finally {
        closeQuietly(inputStream);
      }
      return systemProperties;
    }
  }

  /**
   * Initialize the system properties.
   *
   * @param systemProps
   */
  public void setSystemProperties(Properties systemProps) {
    synchronized (propsLock) {
      this.systemProperties = systemProps;
    }
  }

  /**
   * Load userProperties from user local properties
   */
  public Properties loadUserProperties() {
    synchronized (propsLock) {
      userProperties = new Properties();
      String userPropsFileName = null;
      InputStream inputStream = null;
      try {
        // getUserPropsFileName also creates the .hds/hcp-dm directory when it is absent.
        userPropsFileName = getUserPropsFileName();
        inputStream = new FileInputStream(userPropsFileName);
        userProperties.load(inputStream);
        LOG.log(Level.INFO, "Using user properties file: " + userPropsFileName);
      } catch (FileNotFoundException e) {
        LOG.log(Level.INFO, "User properties not found at : " + userPropsFileName);
        userProperties = null;
      } catch (IOException e) {
        LOG.log(Level.WARNING, "Could not load user properties from filesystem: " + userPropsFileName, e);
        userProperties = null;
      } finally {
        closeQuietly(inputStream);
      }

      return userProperties;
    }
  }

  public void clearUserProperties() {
    synchronized (propsLock) {
      // Lookups skip the user layer until loadUserProperties runs again. The file on disk is
      // untouched.
      userProperties = null;
    }
  }

  /**
   * Load all the properties
   */
  protected void loadProperties() {
    synchronized (propsLock) {
      // Each load method assigns its field itself and returns it, so these assignments store the
      // same value. Nesting works because synchronized locks are reentrant for the thread already
      // holding propsLock.
      defaultProperties = loadDefaultProperties();
      systemProperties = loadSystemProperties();
      userProperties = loadUserProperties();
    }
    // Logged outside the lock; toDetailString reads the fields without synchronizing.
    LOG.log(Level.CONFIG, toDetailString());
  }

  /**
   * Generate a string representation of the contents of this configuration helper.
   *
   * @return
   */
  public String toDetailString() {
    // Layers are listed highest precedence first, then the merged result. A null or empty layer
    // prints NONE.
    StringBuffer sb = new StringBuffer();

    sb.append("Property List: User Properties").append(System.getProperty("line.separator"));
    if (getUserProperties() == null || (getUserProperties().size() < 1))
      sb.append("    NONE").append(System.getProperty("line.separator"));
    else
      for (Iterator<Map.Entry<Object, Object>> it = getUserProperties().entrySet().iterator();
              it.hasNext();) {
        Map.Entry<Object, Object> entry = it.next();
        sb.append("    ").append(entry.getKey());
        sb.append("=").append(entry.getValue());
        sb.append(System.getProperty("line.separator"));
      }

    sb.append("Property List: System Properties").append(System.getProperty("line.separator"));
    if (getSystemProperties() == null || (getSystemProperties().size() < 1))
      sb.append("    NONE").append(System.getProperty("line.separator"));
    else
      for (Iterator<Map.Entry<Object, Object>> it = getSystemProperties().entrySet().iterator();
              it.hasNext();) {
        Map.Entry<Object, Object> entry = it.next();
        sb.append("    ").append(entry.getKey());
        sb.append("=").append(entry.getValue());
        sb.append(System.getProperty("line.separator"));
      }

    sb.append("Property List: Default Properties").append(System.getProperty("line.separator"));
    if (getDefaultProperties() == null || (getDefaultProperties().size() < 1))
      sb.append("    NONE").append(System.getProperty("line.separator"));
    else
      for (Iterator<Map.Entry<Object, Object>> it = getDefaultProperties().entrySet().iterator();
              it.hasNext();) {
        Map.Entry<Object, Object> entry = it.next();
        sb.append("    ").append(entry.getKey());
        sb.append("=").append(entry.getValue());
        sb.append(System.getProperty("line.separator"));
      }

    sb.append("Property List: Effective Properties").append(System.getProperty("line.separator"));
    if (getEffectiveProperties() == null || (getEffectiveProperties().size() < 1))
      sb.append("    NONE").append(System.getProperty("line.separator"));
    else
      for (Iterator<Map.Entry<Object, Object>> it = getEffectiveProperties().entrySet().iterator();
              it.hasNext();) {
        Map.Entry<Object, Object> entry = it.next();
        sb.append("    ").append(entry.getKey());
        sb.append("=").append(entry.getValue());
        sb.append(System.getProperty("line.separator"));
      }

    return sb.toString();
  }

  /**
   * Return custom property value from user, system or defaults properties files. If not defined in any properties files, return the given default value.
   *
   * @param key
   * @param defaultVal
   * @return
   */
  public static Object getProperty(final String key, final Object defaultVal) {
    Object retval = getUnexpandedProperty(key, defaultVal);

    // attempt to expand the configuration variables.
    try {
      // Only String values are expanded; a non-String defaultVal is returned as is.
      if (retval instanceof String) {
        String stringVal = (String) retval;

        // Test for specific file and directory types.
        if (stringVal.indexOf("$ARCMOVER.USERDIR") >= 0) {
          // quoteReplacement is needed because a path may hold backslashes or "$", which
          // replaceAll would otherwise read as escapes or group references. A Windows user.dir
          // such as C:\work would lose its backslash.
          stringVal = stringVal.replaceAll("\\$ARCMOVER\\.USERDIR", Matcher.quoteReplacement(System.getProperty("user.dir")));
        }
        if (stringVal.indexOf("$ARCMOVER.USERHOME") >= 0) {
          stringVal = stringVal.replaceAll("\\$ARCMOVER\\.USERHOME", Matcher.quoteReplacement(System.getProperty("user.home")));
        }
        if (stringVal.indexOf("$ARCMOVER.DEFAULTUSERDIR") >= 0) {
          // This token expands to a URI string such as "file:/home/u/Documents/", not a plain
          // path.
          stringVal = stringVal.replaceAll("\\$ARCMOVER\\.DEFAULTUSERDIR", Matcher.quoteReplacement(FileSystemView.getFileSystemView().getDefaultDirectory().toURI().toString()));
        }

        // retval changes only after every replacement succeeds, so the catch below returns the
        // original unexpanded value.
        retval = stringVal;
      }
    } catch (Exception e) {
      final String msg = "Exception expanding configuration variables for key=" + key + ".  Using unexpanded value=" + retval;
      LOG.log(Level.WARNING, msg, e);
    }

    return retval;
  }

  /**
   * Returns the unexpanded value, without substituting the application configuration variables.
   *
   * @param key
   * @param defaultVal
   * @return unexpanded value for the given key
   */
  public static Object getUnexpandedProperty(final String key, final Object defaultVal) {
    // User overrides all
    Properties props = getInstance().getUserProperties();
    // The first layer with a non-null value wins. An empty string counts as set and hides lower
    // layers and defaultVal.
    if (props != null) {
      String propertyValue = props.getProperty(key);
      if (propertyValue != null) {
        return propertyValue;
      }
    }
    // System props override defaults
    props = getInstance().getSystemProperties();
    if (props != null) {
      String propertyValue = getInstance().getSystemProperties().getProperty(key);
      if (propertyValue != null) {
        return propertyValue;
      }
    }

    // Defaults are the default
    props = getInstance().getDefaultProperties();
    if (props != null) {
      String propertyValue = getInstance().getDefaultProperties().getProperty(key);
      if (propertyValue != null) {
        return propertyValue;
      }
    }

    return defaultVal;
  }

  /**
   * Return custom property value from user, system or defaults properties files
   *
   * @param key
   * @return
   */
  public static Object getProperty(String key) {
    return getProperty(key, null);
  }

  /**
   * Return a set of properties with the specified prefix.
   *
   * @param prefix
   * @return
   */
  public static Properties getPropertiesWithPrefix(String prefix) {
    Properties props = new Properties();
    final Properties effectiveProps = getInstance().getEffectiveProperties();
    for (Iterator<Map.Entry<Object, Object>> it = effectiveProps.entrySet().iterator();
            it.hasNext();) {
      Map.Entry<Object, Object> entry = it.next();
      // The cast assumes String keys, as Properties.load produces. An empty prefix returns every
      // effective property.
      String key = (String) entry.getKey();
      if (key.startsWith(prefix)) {
        props.put(key, entry.getValue());
      }
    }
    return props;
  }

  /**
   * Return the set of property names with the specified prefix.
   *
   * @param prefix
   * @return A list of property names with the given prefix, empty if none.
   */
  public static List<String> getPropertyNamesWithPrefix(String prefix) {
    List<String> list = new ArrayList<String>();
    final Properties p = getInstance().getEffectiveProperties();
    // An empty prefix returns every effective key, in hash table order rather than file order.
    for (Iterator<Object> it = p.keySet().iterator(); it.hasNext();) {
      String s = (String) it.next();
      if (s.startsWith(prefix))
        list.add(s);
    }
    return list;
  }

  /**
   * Return custom property value from user, system or defaults properties files
   *
   * @param key
   * @param defaultVal
   * @return
   */
  public static String getStringProperty(String key, String defaultVal) {
    String retval = null;
    // getProperty has already expanded the $ARCMOVER tokens. defaultVal is used only when no layer
    // defines key.
    Object propertyValue = getProperty(key);
    if (propertyValue == null) {
      retval = defaultVal;
    } else {
      try {
        retval = (String) propertyValue;
      } catch (ClassCastException e) {
        // Log a warning message.
        String msg = "Read configuration property {0} = {1}, but it was the wrong type. " + "Expected {2} but got {3}.";
        Object[] objs = {
                key,
                propertyValue,
                retval.getClass().getName(),
                String.class.getName()
        };
        LOG.log(Level.WARNING, MessageFormat.format(msg, objs), e);
        throw e;
      }
    }
    return retval;
  }

  /**
   * Return custom property value from user, system or defaults properties files.
   *
   * @param key
   * @param defaultVal
   * @return
   */
  public static int getIntegerProperty(String key, int defaultVal) {
    Integer retval = null;
    String propertyValue = getStringProperty(key, null);
    // Missing or blank values give defaultVal. Otherwise the text is parsed without trimming, so
    // "5 " throws NumberFormatException. That exception is logged and rethrown rather than
    // replaced by the default.
    if (propertyValue == null || (propertyValue.trim().length() < 1)) {
      retval = defaultVal;
    } else {
      try {
        retval = Integer.parseInt(propertyValue);
      } catch (NumberFormatException e) {
        // Log a warning message.
        String msg = "Read configuration property {0} = {1}, but could not convert it to type {2}.";
        Object[] objs = {
                key,
                propertyValue,
                Integer.class.getName()
        };
        LOG.log(Level.WARNING, MessageFormat.format(msg, objs), e);
        throw e;
      }
    }
    return retval.intValue();
  }

  /**
   * Return custom property value from user, system or defaults properties files.
   *
   * @param key
   * @param defaultVal
   * @return
   */
  public static long getLongProperty(String key, long defaultVal) {
    Long retval = null;
    String propertyValue = getStringProperty(key, null);
    // Same rules as getIntegerProperty, within the long range.
    if (propertyValue == null || (propertyValue.trim().length() < 1)) {
      retval = defaultVal;
    } else {
      try {
        retval = Long.parseLong(propertyValue);
      } catch (NumberFormatException e) {
        // Log a warning message.
        String msg = "Read configuration property {0} = {1}, but could not convert it to type {2}.";
        Object[] objs = {
                key,
                propertyValue,
                Long.class.getName()
        };
        LOG.log(Level.WARNING, MessageFormat.format(msg, objs), e);
        throw e;
      }
    }
    return retval.longValue();
  }

  /**
   * Return custom property value from user, system or defaults properties files
   *
   * @param key
   * @param defaultVal
   * @return
   */
  public static boolean getBooleanProperty(String key, boolean defaultVal) {
    Boolean retval = null;
    String propertyValue = getStringProperty(key, null);
    // Only a missing key gives defaultVal. Boolean.valueOf yields true only for "true" in any
    // letter case, so "yes", "1" or an empty value give false even when defaultVal is true.
    if (propertyValue == null) {
      retval = defaultVal;
    } else {
      retval = Boolean.valueOf(propertyValue);
    }
    return retval.booleanValue();
  }

  /**
   * Return custom property value from user, system or defaults properties files
   *
   * @param key
   * @param defaultVal
   * @return
   */
  public static URL getUrlProperty(String key, URL defaultVal) throws MalformedURLException {
    URL retval = null;
    String propertyValue = getStringProperty(key, null);
    // Missing or blank gives defaultVal. A value UrlUtils rejects is logged and its
    // MalformedURLException rethrown.
    if (propertyValue == null || (propertyValue.trim().length() < 1)) {
      retval = defaultVal;
    } else {
      try {
        retval = UrlUtils.makeURL("", propertyValue);
      } catch (MalformedURLException e) {
        // Log a warning message.
        String msg = "Read configuration property {0} = {1}, but could not convert it to type {2}.";
        Object[] objs = {
                key,
                propertyValue,
                URL.class.getName()
        };
        LOG.log(Level.WARNING, MessageFormat.format(msg, objs), e);
        throw e;
      }
    }
    return retval;
  }

  /**
   * Return custom property value from user, system or defaults properties files.
   *
   * @param key
   * @param defaultVal
   * @return
   */
  @SuppressWarnings("unchecked")
  public static Class getClassProperty(String key, Class defaultVal) {
    Class retval = null;
    String propertyValue = getStringProperty(key, null);
    // Unlike the numeric getters, an unknown or unloadable class name falls back to defaultVal
    // without logging.
    if (propertyValue == null || (propertyValue.trim().length() < 1)) {
      retval = defaultVal;
    } else {
      try {
        retval = Class.forName(propertyValue);
      } catch (Exception e) {
        // Just use the default value and don't signal an error.
        retval = defaultVal;
      }
    }
    return retval;
  }

  /**
   * Return object closer to return type, for custom property value from user, system or defaults properties files.
   *
   * @param key
   * @param defaultVal
   * @return
   */
  @SuppressWarnings("unchecked")
  public static Object getInstanceOfClassProperty(String key, Object defaultVal) {
    Object retval = null;
    Class propertyValue = getClassProperty(key, null);
    if (propertyValue == null) {
      retval = defaultVal;
    } else {
      // newInstance needs an accessible no-argument constructor. Any Exception, including one
      // thrown by that constructor, yields defaultVal.
      try {
        retval = propertyValue.newInstance();
      } catch (Exception e) {
        // Cannot create an instance of the Class. Just use the default.
        retval = defaultVal;
      }
    }
    return retval;
  }

  /**
   * Store custom property value in user home directory entry.
   */
  public static void setUserProperty(String key, String value) throws ConfigurationException {

    synchronized (propsLock) {
      // Store existing or create new instance
      Properties userProperties = getInstance().getUserProperties();
      // With no user layer yet, a new one is installed so later lookups see this value.
      if (userProperties == null) {
        userProperties = new Properties();
        getInstance().userProperties = userProperties;
      }
      // The in-memory value is set before the write, so it stays in effect even when writing
      // throws ConfigurationException. The whole user layer is written, replacing the file.
      userProperties.setProperty(key, value);

      // write to disk
      writeUserProperties(userProperties);
    }
  }

  /**
   * Store custom property values in user home directory entry.
   */
  public static void setUserProperties(Map<String, String> properties) throws ConfigurationException {

    synchronized (propsLock) {
      // Store existing or create new instance
      Properties userProperties = getInstance().getUserProperties();
      if (userProperties == null) {
        userProperties = new Properties();
        getInstance().userProperties = userProperties;
      }
      // Properties is a Hashtable, so a null key or value throws NullPointerException. By then
      // earlier entries are already added, and nothing is written.
      userProperties.putAll(properties);

      // write to disk
      writeUserProperties(userProperties);
    }
  }

  /**
   * Store custom property values in user-specific config
   */
  public static void setUserProperties(Properties properties) throws ConfigurationException {
    synchronized (propsLock) {
      // Store existing or create new instance
      Properties userProperties = getInstance().getUserProperties();
      if (userProperties == null) {
        userProperties = new Properties();
        getInstance().userProperties = userProperties;
      }
      // A null key or value throws NullPointerException here as well, before anything is written.
      userProperties.putAll(properties);

      // write to disk
      writeUserProperties(userProperties);
    }
  }

  /**
   * Remove a sequence of User specific properties identified by their names
   *
   * @param propNames
   */
  public static void removeUserProperties(Set<String> propNames) throws ConfigurationException {
    synchronized (propsLock) {
      // Store existing or create new instance
      Properties userProperties = getInstance().getUserProperties();
      // Even with no user layer, an empty one is installed and written, so the file then exists
      // with no properties.
      if (userProperties == null) {
        userProperties = new Properties();
        getInstance().userProperties = userProperties;
      }

      // remove properties
      for (String propName : propNames) {
        userProperties.remove(propName);
      }

      // write to disk
      writeUserProperties(userProperties);
    }
  }

  /**
   * Callers hold propsLock, so writes from this class do not interleave. The file is overwritten
   * in full, and a failure closing the stream is ignored.
   */
  private static void writeUserProperties(Properties userProperties) throws ConfigurationException {
    OutputStream outputStream = null;
    File userPropsFile = getUserPropertiesFile();

    try {
      outputStream = new FileOutputStream(userPropsFile);
      userProperties.store(outputStream, "");
      LOG.log(Level.INFO, "User properties written to: " + userPropsFile);

    } catch (IOException e) {
      String msg = "Could not write user properties to: " + userPropsFile;
      throw new ConfigurationException(msg, e);

    } finally {
      if (outputStream != null) {
        try {
          outputStream.close();
        } catch (IOException e) {
        }
      }
    }
  }

  /**
   * System properties are only be set when the application starts.
   *
   * @param key
   * @param value
   */
  public static void setSystemProperty(String key, String value) {
    // Always throws. System properties come only from the file read at startup or from
    // setSystemProperties.
    throw new UnsupportedOperationException("Setting System properties is not supported.");
  }

  /**
   * Default values are statically contained in the application jar.
   *
   * @param key
   * @param value
   */
  public static void setDefaultProperty(String key, String value) {
    // Always throws. Defaults come only from the classpath resource.
    throw new UnsupportedOperationException("Setting System properties is not supported.");
  }

  /**
   * A missing file is allowed, since writing creates it. This throws only for a missing directory
   * that cannot be created, a parent that is not a directory, or an existing file that is not
   * writable.
   */
  protected static File getUserPropertiesFile() throws ConfigurationException {
    // Ensure that home directory exists
    String userPropsFileName = getUserPropsFileName();
    File userPropsFile = new File(userPropsFileName);
    File userPropsDir = userPropsFile.getParentFile();
    if (!userPropsDir.exists() && !userPropsDir.mkdirs()) {
      String msg = "Cannot create directory for User Properties: " + userPropsDir;
      throw new ConfigurationException(msg);
    }
    if (userPropsDir.exists() && !userPropsDir.isDirectory()) {
      String msg = "Cannot create User Properties file: " + userPropsFileName + "   Path is not a directory: " + userPropsDir;
      throw new ConfigurationException(msg);
    }

    if (userPropsFile.exists() && !userPropsFile.canWrite()) {
      String msg = "Cannot write to User Properties file: " + userPropsFileName + ". Check the permissions.";
      throw new ConfigurationException(msg);
    }
    return userPropsFile;
  }

  /**
   * Initialize and validate the system for starting up this application
   */
  public static void validateLaunchOK() {
    // Any failure during the launch checks or upgrade is printed and ends the JVM with status -1.
    try {
      validateLaunchOK(true);
    } catch (Exception e) {
      String msg = DBUtils.getErrorMessage("A fatal error occurred", e);
      LOG.log(Level.SEVERE, msg, e);
      System.err.println(msg);
      System.exit(-1);
    }
  }

  /**
   * Validate that launching this application is OK against a variety of business and environmental requirements. An inappropriate state should throw an exception and prevent starting the application.
   *
   * @param upgrade
   */
  public static void validateLaunchOK(boolean upgrade) throws Exception {
    // The #doUpgrade() method is called last.

    setupLogging();
    testUTF8Support();

    // check for another instance and fail if there's an issue
    validateSingleDMInstance();
    
    // The single-instance lock is taken before the upgrade, so only the process holding it can
    // change the database.
    if (upgrade) {
      doUpgrade();
    }
  }

  private static void setupLogging() {
    try {
      final Logger apacheLogger = Logger.getLogger("org.apache");
      // A null level means the logger inherits its level. Null, or any level finer than WARNING,
      // is raised to WARNING, while a stricter level such as SEVERE is kept.
      if (apacheLogger.getLevel() == null || apacheLogger.getLevel().intValue() < Level.WARNING.intValue()) {
        apacheLogger.setLevel(Level.WARNING);
      }
    } catch (Exception e) {
      LOG.log(Level.WARNING, "Error setting logger level on apache logger!", e);
    }
  }

  private static void testUTF8Support() {
    try {
      // A missing charset only logs a warning; launch continues.
      if (!Charset.isSupported(HCPMoverConstants.SUPPORTED_CHARSET)) {
        LOG.log(Level.WARNING, HCPMoverConstants.SUPPORTED_CHARSET + " Encoder not available.  Please consult the Java internationalization documentation.");
      }
    } catch (IllegalCharsetNameException e) {
      LOG.log(Level.WARNING, HCPMoverConstants.SUPPORTED_CHARSET + " Encoder not available.  Please consult the Java " + "internationalization documentation.", e);
    }
  }

  private static void validateSingleDMInstance() {

    final File file = new File(getSingleInstanceLockFileName());
    try {
      // create the lock file
      final RandomAccessFile lockFile = new RandomAccessFile(file, "rw");
      // tryLock returns null when another process holds the lock. It throws
      // OverlappingFileLockException when this JVM already holds it. Both cases end in the
      // IllegalStateException below.
      final FileLock fileLock = lockFile.getChannel().tryLock();
      
      if ( fileLock != null ) {
        
        // success, add the shutdown hook and continue
        final String msg = ManagementFactory.getRuntimeMXBean().getName();
        // The lock lasts only while the channel is open, so lockFile stays open until the shutdown
        // hook. The runtime name is written with writeChars, two bytes per character.
        lockFile.writeChars(msg);
        
        Runtime.getRuntime().addShutdownHook( new Thread() {
          @Override
          public void run() {
            try {
              // Release and close come before delete, since some platforms will not delete a file
              // that is still open.
              fileLock.release();
              lockFile.close();
              file.delete();
            } catch (Exception e) {
              LOG.log( Level.SEVERE, "Unable to remove lock file: " + file.getAbsolutePath(), e );
            }
          }
        });
        
        return;
      }
    } catch (Exception e ) {
      // A failure to open or lock the file is treated the same as another running instance.
      LOG.log( Level.SEVERE, "Unable to create and/or lock file: " + file.getAbsolutePath(), e );
    }
    
    throw new IllegalStateException( String.format( "An instance of %s is already running.", "HCP Data Migrator" ) );
  }

  private static void doUpgrade() throws DatabaseException {
    // check version and upgrade the database should there be one
    int compare = DatabaseResourceManager.compareCurrentVersionToDbVersion();

    // As used here, 0 means the versions match and nothing is done. A negative value means the
    // database is newer and launch stops. A positive value means the database is upgraded.
    if (compare != 0) {
      if (compare < 0) {
        // can't run because "downgrading" is not supported; only upgrading to the
        // current version supported by the application.
        throw new IllegalStateException(String.format(
                "The %1$s database has already been upgraded to a more recent version" +
                        " than is supported by this version of %1$s.  Please use a more recent version of %1$s.",
                "HCP Data Migrator"));
      }

      // upgrade the metadb to the current version
      System.out.print("Upgrading database ... ");
      // print adds no newline, so flushing shows the message before a possibly long upgrade.
      System.out.flush();
      try {
        DatabaseResourceManager.upgradeDatabase();
      } catch (NonFatalDatabaseException e) {
        // A partial failure is reported and launch continues. Any other DatabaseException
        // propagates and stops launch.
        String msg = DBUtils.getErrorMessage("A partial error occurred upgrading the database", e);
        msg += "\n\nOne or more saved jobs may not be usable.";
        LOG.log(Level.WARNING, msg, e);
        System.err.println(msg);
      }
      System.out.println("done upgrading database");
    }
  }

  private static void closeQuietly(Closeable c) {
    if (c != null) {
      try {
        c.close();
      } catch (IOException e) {
      }
    }
  }

  /**
   * Get the name of the user properties file, expanded for the current user.
   */
  private static String getUserPropsFileName() {
    // The user's home directory is inserted into the String
    // in place of its {0} placeholder.
    String homedir = System.getProperty("user.home");
    // For home "/home/u" and "/" as separator this yields
    // "/home/u/.hds/hcp-dm/hcpdm-user.properties".
    String result = MessageFormat.format(USER_PROPS_FILE, homedir);
    String dirName = MessageFormat.format(HCPDM_HOME_DIRECTORY, homedir);
    
    // create the directory if not there
    File dir = new File(dirName);
    // The directory is created as a side effect, and a mkdirs failure is ignored here.
    // getUserPropertiesFile reports it when writing.
    if ( !dir.exists() ) dir.mkdirs();
    
    return result;
  }

  private static String getSingleInstanceLockFileName() {
    String homedir = System.getProperty("user.home");
    // For home "/home/u" this yields "/home/u/.hds/hcp-dm/hcpdm.lock". The directory is created
    // first so RandomAccessFile can create the lock file.
    String result = MessageFormat.format( SINGLE_INSTANCE_LOCK_FILE, homedir );
    String dirName = MessageFormat.format( HCPDM_HOME_DIRECTORY, homedir );

    // create the directory if not there
    File dir = new File(dirName);
    if ( !dir.exists() ) dir.mkdirs();

    return result;
  }
}
