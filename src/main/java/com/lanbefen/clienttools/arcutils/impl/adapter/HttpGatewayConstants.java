/*
 * Shared string names for query parameters, XML attributes, mount paths and HTTP headers used when
 * talking to the storage gateway, grouped by the block comments. Interface fields are implicitly
 * public, static and final, so a class implementing this interface, directly or through a
 * superclass, can use them by bare name. All are compile-time constants, so their values are
 * copied into each class that uses them, and a change here takes effect only after those classes
 * are recompiled. Several names share one value, such as version or index, and each must be
 * changed separately.
 */
package com.lanbefen.clienttools.arcutils.impl.adapter;

public interface HttpGatewayConstants {
    /*
        QUERY/METHOD PARAMETERS
    */
    static final String MD_PARAM_CREATION_TIME = "creation-time";
    /**
     * Times here are hyphenated words, unlike the camelCase accessTime and modTime attribute names
     * further down.
     */
    static final String MD_PARAM_CTIME = "change-time";
    static final String MD_PARAM_MTIME = "update-time";
    static final String MD_PARAM_ATIME = "access-time";
    static final String MD_PARAM_PERMS_UID = "uid";
    static final String MD_PARAM_PERMS_GID = "gid";
    static final String MD_PARAM_PERMS = "mode";
    static final String MD_PARAM_SHRED = "shred";
    static final String MD_PARAM_REPLICATED = "replicated";
    static final String MD_PARAM_INDEX = "index";
    static final String MD_PARAM_TYPE = "object-type";
    static final String MD_TYPE = "type";
    /**
     * Same text as MD_AUTH_PARAM_VERSION and PARAM_VERSION, but these are separate constants, so
     * renaming one leaves the others unchanged.
     */
    static final String MD_VERSION = "version";
    static final String MD_PARAM_SIZE = "size";
    static final String MD_PARAM_DPL = "dpl";
    static final String MD_PARAM_HASH_SCHEME = "hash-scheme";
    static final String MD_PARAM_HASH = "hash-value";
    /**
     * The _FOR_DIR name is plain retention, which differs from MD_PARAM_RETENTION's
     * retention-value, so the two are not interchangeable.
     */
    static final String MD_PARAM_RETENTION_FOR_DIR = "retention";
    static final String MD_PARAM_RETENTION = "retention-value";
    static final String MD_PARAM_RETENTION_STRING = "retention-string";
    static final String MD_PARAM_HOLD = "retention-hold";
    static final String MD_PARAM_RETENTION_CLASS = "retention-class";
    /**
     * Camel-cased, unlike its hyphenated neighbours, and equal to MD_AUTH_PARAM_CUSTOM_METADATA.
     */
    static final String MD_PARAM_HAS_CUSTOM_METADATA = "customMetadata";
    static final String MD_PARAM_HAS_CUSTOM_METADATA_SIZE = "custom-metadata-size";
    static final String HD_PARAM_HIDDEN = "hidden";
    static final String MD_PARAM_LINK_TARGET = "symlink-target";
    /**
     * Hold flags are the words true and false, whereas the search-index and shred flags use the
     * digits 1 and 0.
     */
    static final String PARAM_REST_HOLD_TRUE = "true";
    static final String PARAM_REST_HOLD_FALSE = "false";
    static final String PARAM_SINDEX_TRUE = "1";
    static final String PARAM_SINDEX_FALSE = "0";
    static final String RENTENTION_TXT_HOLD = "Hold";
    /**
     * These .txt values are file names, not parameter names.
     */
    static final String RENTENTION_TXT = "retention.txt";
    static final String SHRED_TXT = "shred.txt";
    static final String INDEX_TXT = "index.txt";
    static final String FILE_TYPE = "fileType";
    static final String FILE_NAME = "name";

    // MD_AUTH_XXX are REST Gateway Authenticated Namespace parameters. These
    // parameters ride in the XML as attributes of various elements.
    static final String MD_AUTH_PARAM_VERSION = "version";
    static final String MD_AUTH_PARAM_STATE = "state";
    static final String MD_AUTH_PARAM_INJEST_TIME = "ingestTime";
    static final String MD_AUTH_PARAM_SIZE = "size";
    static final String MD_AUTH_PARAM_RETENTION = "retention";
    static final String MD_AUTH_PARAM_DPL = "dpl";
    static final String MD_AUTH_PARAM_SHRED = "shred";
    static final String MD_AUTH_PARAM_HOLD = "hold";
    static final String MD_AUTH_PARAM_INDEX = "index";
    static final String MD_AUTH_PARAM_CUSTOM_METADATA = "customMetadata";
    static final String MD_AUTH_PARAM_RENTENTION_CLASS = "retentionClass";
    static final String MD_AUTH_PARAM_HASH_SCHEME = "hashScheme";
    static final String MD_AUTH_PARAM_HASH = "hash";
    /**
     * The object name has two attribute names, urlName and utf8Name, kept as separate constants.
     */
    static final String MD_AUTH_FILE_NAME = "urlName";
    static final String MD_AUTH_FILE_UTF8_NAME = "utf8Name";
    static final String MD_AUTH_SYMLINK_TARGET = "symlinkTarget";
    /**
     * The MD_DEFAULT_PARAM_ names sit in this attribute block despite their prefix.
     */
    static final String MD_DEFAULT_PARAM_ATIME = "accessTime";
    static final String MD_DEFAULT_PARAM_MTIME = "modTime";
    static final String MD_HAS_ACL = "hasAcl";
    /**
     * Attribute read by the annotation adapter's XML path. Its value is a comma-space separated
     * list, and only the text before each entry's first semicolon is kept.
     */
    static final String MD_CM_ANNOTATIONS = "customMetadataAnnotations";

    static final String PARAM_VERSION = "version";
    static final String PARAM_SEARCH_INDEX = "index";
    static final String PARAM_RETENTION_HOLD = "hold";
    /**
     * Shred uses 1 and 0, matching PARAM_SINDEX_TRUE and PARAM_SINDEX_FALSE.
     */
    static final String PARAM_SHRED_TRUE = "1";
    static final String PARAM_SHRED_FALSE = "0";
    /**
     * Retention markers are strings, so checks against them must be textual, e.g.
     * "-1".equals(value), and 0, -1 and -2 are three distinct values.
     */
    static final String PARAM_RETENTION_NONE = "0";
    static final String PARAM_RETENTION_FOREVER = "-1";
    static final String PARAM_RETENTION_INITIAL_UNSPECIFIED = "-2";
    /**
     * Query pieces combine as separator, name, value: ? + version + = + 3 + & + hold + = + true
     * gives ?version=3&hold=true.
     */
    static final String QUERY_STRING_SEPARATOR = "?";
    static final String QUERY_PARAMETER_SEPARATOR = "&";
    static final String QUERY_VALUE_SEPARATOR = "=";
    static final String PARAM_PERMS_FILE = "file_permissions";
    static final String PARAM_PERMS_DIR = "directory_permissions";
    static final String PARAM_PERMS = "permissions";
    static final String PARAM_PERMS_UID = "uid";
    static final String PARAM_PERMS_GID = "gid";
    static final String PARAM_RETENTION = "retention";
    static final String PARAM_RETENTION_CLASS = "retention_class";
    static final String PARAM_SCHEME = "scheme";
    static final String PARAM_HTTP_ENABLED = "http_enabled";
    static final String PARAM_HTTPS_ENABLED = "https_enabled";
    static final String PARAM_SHRED = "shred";
    static final String PARAM_ACL = "acl";
    static final String PARAM_CTIME = "ctime";
    static final String PARAM_ATIME = "atime";
    static final String PARAM_MTIME = "mtime";
    static final String PARAM_DEFAULT = "default";
    /**
     * Bracketed literal text. It is an ordinary string value, not null.
     */
    static final String PARAM_RETENTION_CLASS_NOT_SPECIFIED = "[None]";
    static final String PARAM_INDEX_STATE = "index";
    /**
     * Uppercase LIST, unlike the lowercase parameter names around it.
     */
    static final String PARAM_ALL_VERSIONS_LIST_CMD = "LIST";
    static final String PARAM_HOLD = "hold";
    static final String PARAM_TYPE = "type";
    static final String PARAM_PURGE = "purge";
    static final String PARAM_PRIVILEGED = "privileged";

    static final String PARAM_REASON = "reason";
    static final String PARAM_WEBDAV_AUTH_USERNAME = "webdav_auth_username";
    static final String PARAM_WEBDAV_AUTH_PASSWORD = "webdav_auth_password";
    static final String PARAM_WEBDAV_AUTH_PASSWORD2 = "webdav_auth_password2";
    static final String PARAM_WEBDAV_USE_CM = "webdav_use_cm";
    static final String PARAM_WEBDAV_USE_BASIC_AUTH = "webdav_use_basic_auth";
    static final String PARAM_OWNER = "owner";
    static final String PARAM_DOMAIN = "domain";

    /*
    Mounts and mount points
    */
    static final String URL_PATH_DELIMITOR = "/";
    static final String METADATA_MOUNT_URL = "fcfs_metadata";
    /**
     * Built from METADATA_MOUNT_URL with a leading slash, so it follows any change to that name
     * and gives /fcfs_metadata.
     */
    static final String METADATA_MOUNT_URL_DIR = "/" + METADATA_MOUNT_URL;
    static final String DATA_MOUNT_URL = "fcfs_data";
    static final String REST_URL = "rest";
    static final String PROC_URL = "proc";
    /*
             HTTP Headers
    */
    static final String HEADER_LOCATION = "Location";

    static final String HEADER_RETRIEVAL_KEY = "X-RetrievalKey";
    static final String HEADER_REQUEST_ID = "X-RequestId";
    /**
     * Two error-message headers exist, X-ArcErrorMessage and X-HCP-ErrorMessage, so error handling
     * must read the one its response sends.
     */
    static final String HEADER_ERROR_MESSAGE_DEF = "X-ArcErrorMessage";
    static final String HEADER_ERROR_MESSAGE_AUTH = "X-HCP-ErrorMessage";
    static final String HEADER_PERMISSIONS_UID_GID = "X-ArcPermissionsUidGid";
    static final String HEADER_HASH = "X-ArcHash";
    /**
     * One header per hash algorithm, from MD5 to RIPEMD160, mirrored by the _ANS set below.
     */
    static final String HEADER_HASH_MD5 = "X-ArcMD5Hash";
    static final String HEADER_HASH_SHA_1 = "X-ArcSHA-1Hash";
    static final String HEADER_HASH_SHA_256 = "X-ArcSHA-256Hash";
    static final String HEADER_HASH_SHA_384 = "X-ArcSHA-384Hash";
    static final String HEADER_HASH_SHA_512 = "X-ArcSHA-512Hash";
    static final String HEADER_HASH_RIPEMD160 = "X-ArcRIPEMD160Hash";
    static final String HEADER_CLUSTER_TIME = "X-ArcClusterTime";
    static final String HEADER_POSIX_TIMES = "X-ArcTimes";
    static final String HEADER_AVAILABLE_CAPACITY = "X-ArcAvailableCapacity";
    static final String HEADER_TOTAL_CAPACITY = "X-ArcTotalCapacity";
    static final String HEADER_FORM_SUBMIT_MESSAGE = "X-FormSubmitMessage";
    static final String HEADER_ACCESS_ACL = "X-ArcAccessACL";
    static final String HEADER_DEFAULT_ACL = "X-ArcDefaultACL";
    static final String HEADER_ERROR_ACL = "X-Arc_ERROR_ACL_MESSAGE";

    /*
        REST Gateway specific headers for authenticated namespace
     */
    static final String HEADER_CLUSTER_TIME_ANS = "X-HCP-Time";
    static final String HEADER_OBJ_TYPE_ANS = "X-HCP-Type";
    static final String HEADER_OBJ_CREATE_TIME_ANS = "X-HCP-IngestTime";
    static final String HEADER_RETENTION_LONG_TIME_ANS = "X-HCP-Retention";
    static final String HEADER_RETENTION_STRING_TIME_ANS = "X-HCP-RetentionString";
    static final String HEADER_RETENTION_CLASS_ANS = "X-HCP-RetentionClass";
    static final String HEADER_RETENTION_HOLD_BOOLEAN_ANS = "X-HCP-RetentionHold";
    static final String HEADER_SHRED_BOOLEAN_ANS = "X-HCP-Shred";
    static final String HEADER_DPL_VALUE_ANS = "X-HCP-DPL";
    static final String HEADER_OBJ_SIZE_ANS = "X-HCP-Size";
    static final String HEADER_HASH_ANS = "X-HCP-Hash";
    static final String HEADER_OBJ_VERSION_ANS = "X-HCP-VersionId";
    static final String HEADER_INDEX_VALUE_ANS = "X-HCP-Index";
    static final String HEADER_CUST_METADATA_BOOLEAN_ANS = "X-HCP-Custom-Metadata";
    /**
     * Read by the annotation adapter's response path. When it is absent, getFirstHeader returns
     * null and no annotation list is set.
     */
    static final String HEADER_ANNOTATIONS_ANS = "X-HCP-CustomMetadataAnnotations";
    static final String HEADER_REPLICATED_CSL_ANS = "X-HCP-Replicated";
    static final String HEADER_HASH_MD5_ANS = "X-HCP-MD5Hash";
    static final String HEADER_HASH_SHA_1_ANS = "X-HCP-SHA-1Hash";
    static final String HEADER_HASH_SHA_256_ANS = "X-HCP-SHA-256Hash";
    static final String HEADER_HASH_SHA_384_ANS = "X-HCP-SHA-384Hash";
    static final String HEADER_HASH_SHA_512_ANS = "X-HCP-SHA-512Hash";
    static final String HEADER_HASH_RIPEMD160_ANS = "X-HCP-RIPEMD160Hash";
    static final String HEADER_ACL_BOOLEAN_ANS = "X-HCP-ACL";
    /**
     * These four lack the _ANS suffix but are X-HCP headers like the rest of the block.
     */
    static final String HEADER_OWNER = "X-HCP-Owner";
    static final String HEADER_DOMAIN = "X-HCP-Domain";
    static final String HEADER_UID = "X-HCP-UID";
    static final String HEADER_GID = "X-HCP-GID";
    static final String HEADER_LINK_ANS = "X-HCP-SymlinkTarget";

    static final String REST_DELETED = "deleted";
    /**
     * Standard HTTP header names and the XML media type.
     */
    static final String ACCEPT = "Accept";
    static final String CONTENT_TYPE = "Content-Type";
    static final String XML_CONTENT_TYPE = "application/xml";
}
