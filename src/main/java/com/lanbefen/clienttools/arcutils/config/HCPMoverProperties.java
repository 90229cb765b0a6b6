/*
 * Defines a fixed set of named configuration entries, each pairing a key with a default string,
 * and gives callers typed ways to read and change them. The first read of an entry loads its value
 * from ConfigurationHelper, falling back to the entry's default, and caches it in the entry. Every
 * setter updates that cached value and also records the key and new text in one shared Properties
 * map of modified entries. persist() hands that map to ConfigurationHelper.setUserProperties and
 * empties it, so only keys changed since the last successful save are written.
 */
package com.lanbefen.clienttools.arcutils.config;

import com.lanbefen.clienttools.arcutils.model.Retention;
import com.lanbefen.clienttools.arcutils.utils.database.LifeCycleBasedCachedTableIterator;
import com.lanbefen.clienttools.arcutils.utils.net.UrlUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provides easier access to configuration values.  Initializes statically, so don't use if you need to alter the
 * properties lists for testing.
 */
public class HCPMoverProperties {
    /**
     * Used to log warnings for unparsable TriState text, null TriState assignments and failed
     * saves.
     */
    private static final Logger LOG = Logger.getLogger(HCPMoverProperties.class.getName());

    /**
     * The default is read from the user.home system property once, when this class initializes, so
     * later changes to that system property do not affect it.
     */
    public static final HCPMoverProperty ROOT_DB_DIR = new HCPMoverProperty("rootDBDir", System.getProperty("user.home"));

    /**
     * An empty default means get() can return "" for an unset key; the throwing getAsInt() then
     * fails on it, so such entries are safest read with getAsInt(int) or getAsLong(long).
     */
    public static final HCPMoverProperty PERMISSIONS_DIR_MODE = new HCPMoverProperty("archiveSetting.permissions.dirMode", "");
    public static final HCPMoverProperty PERMISSIONS_FILE_MODE = new HCPMoverProperty("archiveSetting.permissions.fileMode", "");
    public static final HCPMoverProperty PERMISSIONS_UID = new HCPMoverProperty("archiveSetting.permissions.uid", "");
    public static final HCPMoverProperty PERMISSIONS_GID = new HCPMoverProperty("archiveSetting.permissions.gid", "");

    /**
     * The default is stored as the default retention type's UI name, not as an enum constant name.
     */
    public static final HCPMoverProperty RETENTION_TYPE = new HCPMoverProperty("archiveSetting.retentionType", Retention.Type.DEFAULT.uiName());
    public static final HCPMoverProperty RETENTION_USER_INPUT = new HCPMoverProperty("archiveSetting.retentionUserInput", "");
    public static final HCPMoverProperty RETENTION_HCAP_VALUE = new HCPMoverProperty("archiveSetting.retentionHCAPValue", "");
    /**
     * getAsTriState() parses the stored text with TriState.valueOf, so values must match a
     * constant name; anything else falls back to DEFAULT with a warning.
     */
    public static final HCPMoverProperty RETENTION_HOLD_MODE = new HCPMoverProperty("archiveSetting.retentionHoldMode", HCPMoverConstants.TriState.DEFAULT.toString());
    public static final HCPMoverProperty SHRED_MODE = new HCPMoverProperty("archiveSetting.shredMode", HCPMoverConstants.TriState.DEFAULT.toString());
    public static final HCPMoverProperty INDEX_MODE = new HCPMoverProperty("archiveSetting.indexMode", HCPMoverConstants.TriState.DEFAULT.toString());

    public static final HCPMoverProperty OWNER = new HCPMoverProperty("archiveSetting.owner", "");

    //
    // Thread configuration parameters
    //
    public static final HCPMoverProperty MAXTHREADS_FILESYSTEM = new HCPMoverProperty("normalLoad.maxThreadsFilesystem", "512");
    /**
     * Upper limits for thread counts, kept apart from the normal and low load settings below,
     * which have empty defaults.
     */
    public static final HCPMoverProperty MAX_LOAD_MAXTHREADS = new HCPMoverProperty("load.maxAllowedThreads", "1000");
    public static final HCPMoverProperty MAX_LOAD_MAXTHREADS_PER_NODE = new HCPMoverProperty("load.maxAllowedThreadsPerNode", "100");
    public static final HCPMoverProperty NORMAL_LOAD_MAXTHREADS = new HCPMoverProperty("normalLoad.maxThreads", "");
    public static final HCPMoverProperty NORMAL_LOAD_MAXTHREADS_PER_NODE = new HCPMoverProperty("normalLoad.maxThreadsPerNode", "");
    public static final HCPMoverProperty LOW_LOAD_MAXTHREADS = new HCPMoverProperty("lowLoad.maxThreads", "");
    public static final HCPMoverProperty LOW_LOAD_MAXTHREADS_PER_NODE = new HCPMoverProperty("lowLoad.maxThreadsPerNode", "");
    public static final HCPMoverProperty LOW_LOAD_ENABLED = new HCPMoverProperty("lowLoad.enabled", "");
    public static final HCPMoverProperty LOW_LOAD_START_TIME = new HCPMoverProperty("lowLoad.startTime", "");
    public static final HCPMoverProperty LOW_LOAD_END_TIME = new HCPMoverProperty("lowLoad.endTime", "");


    //
    // Threshold values
    //
    public static final HCPMoverProperty DIR_LIST_METADATA_THRESHOLD_26 = new HCPMoverProperty("directoryList.loadMetadataWithList.threshold.26", "");
    public static final HCPMoverProperty DIR_LIST_METADATA_THRESHOLD_30_DEFAULTNS = new HCPMoverProperty("directoryList.loadMetadataWithList.threshold.30DefaultNamespace", "");


    //
    // Checkpoint settings
    //
    public static final HCPMoverProperty CHECKPOINT_FREQUENCY_MILLIS = new HCPMoverProperty("checkpoint.frequency_millis", "");
    public static final HCPMoverProperty CHECKPOINT_FREQUENCY_FILES = new HCPMoverProperty("checkpoint.file_count", "");


    //
    // Debugging Parameters.  Don't touch unless you know what you're doing
    //
    public static final HCPMoverProperty ENABLE_MONITOR_THREAD = new HCPMoverProperty("memory.monitor.thread.debug.enabled", "");
    public static final HCPMoverProperty FIND_FILES_THREADS = new HCPMoverProperty("findFiles.maxThreads", "");
    /**
     * Batch sizes are kept as text and only become numbers through the int or long getters, e.g.
     * "5000" gives 5000.
     */
    public static final HCPMoverProperty FIND_FILES_BATCH_SIZE = new HCPMoverProperty("findFiles.batch.size", "5000");
    public static final HCPMoverProperty PROCESS_FILES_BATCH_SIZE = new HCPMoverProperty("processFiles.batch.size", "5000");
    public static final HCPMoverProperty POSTPROCESS_FILES_BATCH_SIZE = new HCPMoverProperty("postProcessFiles.batch.size", "5000");
    public static final HCPMoverProperty PREPROCESS_FILES_BATCH_SIZE = new HCPMoverProperty("preProcessFiles.batch.size", "5000");
    public static final HCPMoverProperty CM_LOAD_LAST_DIRECTORY = new HCPMoverProperty("customMetadata.load.path", "");
    public static final HCPMoverProperty ACL_LOAD_LAST_DIRECTORY = new HCPMoverProperty("acl.load.path", "");
    /**
     * 1048576 is 1024 × 1024.
     */
    public static final HCPMoverProperty CM_MAX_IN_MEMORY_SIZE = new HCPMoverProperty("customMetadata.max_in_memory_size", "1048576");
    public static final HCPMoverProperty IMPORT_JOB_LAST_DIRECTORY = new HCPMoverProperty("import_job.path", "");
    public static final HCPMoverProperty UI_FIRST_BATCH_SIZE = new HCPMoverProperty("ui.first.batch.size", "");

    //
    // Logging Properties
    //
    public static final HCPMoverProperty LOGGING_SUCCESS_MODE = new HCPMoverProperty("logging.success.mode", HCPMoverConstants.TriState.DEFAULT.toString());
    /**
     * Numeric defaults are still kept as strings; Integer.toString(60) gives "60".
     */
    public static final HCPMoverProperty LOGGING_SUCCESS_PERIOD = new HCPMoverProperty("logging.success.period", Integer.toString(60));
    public static final HCPMoverProperty LOGGING_FAILURE_MODE = new HCPMoverProperty("logging.failure.mode", HCPMoverConstants.TriState.DEFAULT.toString());
    public static final HCPMoverProperty LOGGING_FAILURE_PERIOD = new HCPMoverProperty("logging.failure.period", Integer.toString(60));

    //
    // CLI Parameters
    //
    public static final HCPMoverProperty CLI_WIDTH = new HCPMoverProperty("cli.help.message.width", Integer.toString(120));
    /**
     * Read through getAsBoolean(), where only "true" in any letter case gives true; "", "yes" or
     * "1" all count as false.
     */
    public static final HCPMoverProperty CLI_OVERRIDE_MD = new HCPMoverProperty("cli.override_metadata", "false");


    //
    // Metadata properties
    //
    public static final HCPMoverProperty TRANSFER_DIR_METADATA = new HCPMoverProperty("metadata.transfer_dir_metadata", "true");

    //
    // Connection Settings
    //
    public static final HCPMoverProperty CONNECTION_TIMEOUT_MILLIS = new HCPMoverProperty("http.connection_timeout.millis", "30000");
    public static final HCPMoverProperty SOCKET_TIMEOUT_MILLIS = new HCPMoverProperty("http.socket_timeout.millis", "120000");
    public static final HCPMoverProperty CONNECTION_TEST_TIMEOUT_OVERRIDE_MS = new HCPMoverProperty("http.connection_timeout.test.millis", "10000");

    //
    // DB Settings
    //
    public static final HCPMoverProperty DERBY_LOG_STATEMENTS = new HCPMoverProperty("derby.language.logStatementText", "false");
    public static final HCPMoverProperty DERBY_LOG_QUERY_PLAN = new HCPMoverProperty("derby.language.logQueryPlan", "false");
    /**
     * The default is the text form of the INDEX_COLS update method constant.
     */
    public static final HCPMoverProperty DB_LIFE_CYCLE_UPDATE_METHOD = new HCPMoverProperty("db.life_cycle.update_method", LifeCycleBasedCachedTableIterator.UpdateMethod.INDEX_COLS.toString());
    public static final HCPMoverProperty DB_LIFE_CYCLE_REVERSE_ORDER_DO_SORT = new HCPMoverProperty("db.life_cycle.reverse_order.sort", "false");
    public static final HCPMoverProperty DB_LIFE_CYCLE_USE_SIMPLE_INDEX = new HCPMoverProperty("db.life_cycle.use_simple_index", "false");
    public static final HCPMoverProperty DB_CONNECTION_TRACKING = new HCPMoverProperty("db.connection_tracking", "false");

    //
    // Last job run settings
    //
    public static HCPMoverProperty LAST_COPY_JOB_RUN = new HCPMoverProperty("job.copy.last_job", "");
    public static HCPMoverProperty LAST_DELETE_JOB_RUN = new HCPMoverProperty("job.delete.last_job", "");
    public static HCPMoverProperty LAST_METADATA_JOB_RUN = new HCPMoverProperty("job.metadata.last_job", "");

    //
    // HTTP Connection settings
    //

    /** if a failure occurs, how long should the job pause before trying again? */
    public static final HCPMoverProperty HTTP_RETRY_FAILURE_WAIT = new HCPMoverProperty("http.retry.wait_time_ms", "30000");


    //
    // GUI Settings
    //
    public static final HCPMoverProperty DISPLAY_WARNINGS_FOR_BAD_ELEMENTS_IN_DIRECTORY_LISTINGS = new HCPMoverProperty("gui.dir_listings.display_warnings", "true");

    //
    // Advanced properties
    //
    public static final HCPMoverProperty PAUSE_WAIT_MILLIS = new HCPMoverProperty("job.pause_wait.millis", "5000");


    //
    // GUI Settings
    //
    public static final HCPMoverProperty FONT_FAMILY = new HCPMoverProperty("gui.font_family", "Dialog"); // Java logical font name
    /**
     * Stored as text, so "12" must be parsed with a numeric getter.
     */
    public static final HCPMoverProperty FONT_SIZE = new HCPMoverProperty("gui.font_size", "12");
    public static final HCPMoverProperty TOOLBAR_VISIBLE = new HCPMoverProperty("gui.toolbar_visible", "false");

    /**
     * One configuration entry with its key, its default and a cached current value. All methods
     * synchronize on the instance, so the lazy load in get() and the setters cannot interleave on
     * the same entry.
     */
    public static class HCPMoverProperty {
        private final String key;
        private final String defaultValue;
        /**
         * Null means not loaded yet; the next get() fills it from the configuration.
         */
        private String value;

        /**
         * The constructor is private, so the only instances are the constants declared in the
         * enclosing class.
         */
        private HCPMoverProperty(String key, String defaultValue) {
            this.key = key;
            this.defaultValue = defaultValue;
        }

        /**
         * Returns the key for this property
         */
        public String getKey() {
            return key;
        }

        /**
         * Returns the current value for this property.  If a value hasn't been set yet, it
         * is read from the configuration, falling back to the default value if not found.
         */
        public synchronized String get() {
            // The configuration is read only once per entry; later reads return the cached text,
            // so outside changes to the configuration are not seen after the first get().
            if (value == null) {
                value = ConfigurationHelper.getStringProperty(key, defaultValue);
            }
            return value;
        }

        /**
         * Returns the value as a URL.
         *
         * @throws MalformedURLException
         */
        public synchronized URL getAsURL() throws MalformedURLException {
            // Builds the URL with UrlUtils.makeURL from an empty first argument and the current
            // value; a MalformedURLException is passed on to the caller.
            return UrlUtils.makeURL("", get());
        }

        public synchronized int getAsInt() {
            String val = get();
            try {
                return Integer.parseInt(val);
            } catch (NumberFormatException nfe) { // make a nicer message
                // The new exception's message names both the key and the bad text, e.g.
                // "cli.help.message.width = abc", but it carries no cause.
                throw new NumberFormatException(key + " = " + val);
            }
        }

        /**
         * @param defaultValue the value to return on a parse error
         */
        public synchronized int getAsInt(int defaultValue) {

            // This local shadows the cached field. If the text does not parse, such as "" for an
            // unset entry, the fallback is returned, so getAsInt(4) on "" yields 4.
            int value = defaultValue;
            try {
                value = Integer.parseInt(get());
            } catch (NumberFormatException nfe) {
            }
            return value;
        }

        public synchronized long getAsLong() {
            // Unlike getAsInt(), a parse failure here surfaces as the plain NumberFormatException
            // without the key in its message.
            return Long.parseLong(get());
        }

        /**
         * @param defaultValue the value to return on a parse error
         */
        public synchronized long getAsLong(long defaultValue) {

            // Same pattern as getAsInt(int), but over the long range, so text such as "5000000000"
            // parses here while the int parser would reject it.
            long value = defaultValue;
            try {
                value = Long.parseLong(get());
            } catch (NumberFormatException nfe) {
            }
            return value;
        }

        public synchronized boolean getAsBoolean() {
            // Accepts the capitalized "True" and "False" written by set(boolean), because
            // Boolean.valueOf ignores letter case.
            return Boolean.valueOf(get());
        }

        public synchronized HCPMoverConstants.TriState getAsTriState() {
            HCPMoverConstants.TriState retval = HCPMoverConstants.TriState.DEFAULT;
            try {
                // The cached text is not changed on failure, so every later call on the same bad
                // value parses it again and warns again.
                retval = HCPMoverConstants.TriState.valueOf(get());
            }
            catch (IllegalArgumentException e) {
                // get() here returns the same cached text that failed to parse.
                LOG.log(Level.WARNING, "Could not parse value for TriState: `" + get() + "`", e);
            }
            return retval;
        }

        /**
         * Sets this property's new value.
         */
        public synchronized void set(Boolean newValue) {
            // Maps null to DEFAULT, true to YES and false to NO, then delegates so the change is
            // also recorded for persist().
            HCPMoverConstants.TriState triState = null;
            if (newValue == null) {
                triState = HCPMoverConstants.TriState.DEFAULT;
            } else {
                if (newValue) {
                    triState = HCPMoverConstants.TriState.YES;
                } else {
                    triState = HCPMoverConstants.TriState.NO;
                }
            }
            set(triState);
        }

        public synchronized void set(HCPMoverConstants.TriState newValue) {
            if (newValue == null) {
                // A null TriState resets the entry to its default, and that default is still
                // recorded as a user change below.
                value = defaultValue;
                LOG.log(Level.WARNING, "Attempted to set Property " + key + " to NULL.  Using defalut value `" + defaultValue + "` instead.");
            } else {
                value = newValue.toString();
            }
            // Keep track of the modified properties so that they can be persisted later
            synchronized (modifiedProperties) {
                // setProperty replaces any earlier entry for the key, so persist() writes only the
                // last value set. The lock order here is this entry first, then the shared map.
                modifiedProperties.setProperty(key, value);
            }
        }

        /**
         * Sets this property's new value.
         */
        public synchronized void set(String newValue) {
            // The text is stored without any check; parsing happens only in the typed getters, so
            // bad text shows up on a later read, not here.
            value = newValue;
            // Keep track of the modified properties so that they can be persisted later
            synchronized (modifiedProperties) {
                modifiedProperties.setProperty(key, value);
            }
        }

        /**
         * Sets this property's new value.
         */
        public synchronized void set(int newValue) {
            set(Integer.toString(newValue));
        }

        /**
         * Writes the capitalized "True" or "False" through set(String), so it is recorded like any
         * other change.
         */
        public synchronized void set(boolean newValue) {
            set(newValue ? "True" : "False");
        }
    }

    // This keeps track of all the HCPMoverProperties modified by the user.  This helps in persisting only the
    // "user" properties back to the user properties file.
    private static Properties modifiedProperties = new Properties();

    /**
     * Updates the user properties file with any HCPMoverProperties that have their value been modified
     * by the user. This is used to ensure that only the user's customized properties are stored in the user level
     * properties file, instead of saving the entire set of properties to the file.
     */
    public static synchronized void persist() {
        // Runs with the class lock held and then the map lock, so no setter can add to the map
        // while it is being saved and cleared.
        try {
            synchronized (modifiedProperties) {
                ConfigurationHelper.setUserProperties(modifiedProperties);
                // Clearing happens only after a successful save; if setUserProperties throws, the
                // recorded changes stay and are tried again on the next persist().
                modifiedProperties.clear();
            }
        } catch (ConfigurationException e) {
            // The failure is only logged; callers get no exception and no return value telling
            // them the save did not happen.
            LOG.log(Level.WARNING, "Error saving user properties: " + e.getMessage(), e);
        }
    }
}
