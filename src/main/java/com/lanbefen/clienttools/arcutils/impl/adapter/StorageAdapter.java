package com.lanbefen.clienttools.arcutils.impl.adapter;

import com.lanbefen.clienttools.arcutils.api.jobs.DeleteJob;
import com.lanbefen.clienttools.arcutils.model.ArcMoverDirectory;
import com.lanbefen.clienttools.arcutils.model.ArcMoverFile;
import com.lanbefen.clienttools.arcutils.model.FileMetadata;
import com.lanbefen.clienttools.arcutils.model.FileType;
import com.lanbefen.clienttools.arcutils.profile.AbstractProfileBase;

import java.io.InputStream;
import java.util.Iterator;

import javax.xml.stream.XMLStreamReader;

/**
 * Interface for objects which access some sort of storage. Since this is not
 * meant to be thread-safe, a separate storage adapter must be used simultaneously by
 * different threads in the same JVM.
 * <p/>
 * getInputStream and writeObjectFromStream are not thread-safe.
 *
 * Implementations throw a StorageAdapterException if there is a problem interacting with the "closest-to-bits" source data
 *  location.
 */
public interface StorageAdapter {

    /**
     * Returns the profile from which a StorageAdapterImpl was built.
     *
     * @return An AbstractProfileBase decendentobject
     */

    public AbstractProfileBase getProfile();


    /**
     * Reset the profile associated with the adapter. The profile is only intended to be used for other
     * session information within the context of the adapter. Caution in setting this.
     * @param profile
     */

    public void setProfile(AbstractProfileBase profile);

    /**
     * "Kill" the storage adapter. Do whatever it takes for all methods to stop as soon as possible.
     *
     */
    public void abortASAP();

    /**
     * Gets the name of the StorageAdapter for debugging purposes
     */
    public String getDebugName();

    /**
     * Make a directory
     *
     * @param path     The path, including the new directory
     * @param metadata Metadata to apply to the new directory, or null to skip
     */
    void mkdir(String path, FileMetadata metadata)
                throws StorageAdapterException;

    /**
     * Make a symlink
     *
     * @param path     The path, including the new symlink
     * @param target the target of the the new symlink
     */

	void mkSymlink(String path, String target)
			throws StorageAdapterException;

    /**
     * delete a file or directory. If a file, only the current version is deleted,
     *
     * @param path                 The fully qualified file or directory path.
     * @param isRecursive          True if delete should be applied to subdirectories
     * @param operation            Optional - the type of operation being performed (could be null), defaults to specified
     * @param migrationJobName     Optional - the name of the migration Job
     */
    void delete(String path, boolean isRecursive, DeleteJob.Operation operation, String migrationJobName)
                throws StorageAdapterException;

    /**
     * Stream an object from the storage into a passed in stream
     *
     * @param path    The fully qualified file path.
     * @param version The version (optional)
     * @return An input stream to the data
     */
    InputStream getInputStream(String path, String version)
                throws StorageAdapterException;

    /**
     * Stream a stream into a file. If the file is overwritable, a new version will be created.
     * If the file is not overwritable and the data in the stream is identical, no new version
     * will be created.
     *
     * @param path     The fully qualified file path
     * @param in       The stream to write from.
     * @param metadata Metadata to apply to the new file, or null to skip
     */
    void writeObjectFromStream(String path,
                                            InputStream in,
                                            FileMetadata metadata)
                throws StorageAdapterException;

    /**
     * set metadata for an object
     *
     * @param path     The fully qualified file path
     * @param metadata Metadata to apply to the new file, or null to skip
     */
    void setMetadata(String path,
                                 FileMetadata metadata)
                throws StorageAdapterException;

    /**
     * Rename a file or directory
     *
     * @param dirName  folders or prefixes part of the file. If null, file or
     *                 directory would exist in the root directory.
     * @param baseName file/dir (or base name) of the name to be changed
     * @param newName  new name of the folder or file.
     */
    void rename(String dirName, String baseName, String newName)
                throws StorageAdapterException;

    /**
     * Indicates whether a file or directory exists
     *
     * @param path the path to check
     *
     * @return true if the file/directory exists
     */

    boolean exists(String path) throws StorageAdapterException;

    /**
     * Gets a directory with just the listing of the contents of that directory  (it does not recurse to subdirectories)
     *
     * @param path The directory to fetch.
     * @param includeMetadata whether this query should also return metadata - this is an optimization. It is advised to
     *                        set this to true if any metadata is going to be needed (whether custom metadata or content metadata).
     * @return The ArcMoverDirectory object that represents the contents of the passed in directory.
     * @throws StorageAdapterException If the dir doesn't exist, or the profile is invalid.
     */
    ArcMoverDirectory getDirectory(String path, boolean includeMetadata)
                throws StorageAdapterException;

    /**
     * @param reader to parse
     * @param parent Directory to store the parsed element
     * @return a file descriptor matching the XML reader's current element
     * @throws StorageAdapterException on error
     */
    ArcMoverFile createArcMoverFileObject(XMLStreamReader reader, ArcMoverDirectory parent)
                throws StorageAdapterException;


    /**
     * Gets an iterator which can be used to list the files contained in a directory.
     * You may get directories in your iteration.
     *
     * @param directory The directory for which to create the iterator
     * @param doRecurse Whether the iterator should recurse to subdirectories
     * @param incVersions whether the iterator should include all the preserved versions of each file instead of just the current version
     * @return The ArcMoverFileListIterator
     * @throws UnsupportedOperationException if incVersions is specified on a non-versioning enabled storage
     */
    Iterator<ArcMoverFile> getFileListIterator(ArcMoverDirectory directory, boolean doRecurse, boolean incVersions)
                throws StorageAdapterException;

    /**
     * Gets a directory with just the listing of the contents of that directory including all preserved versions.
     * This method only works with storage that supports versioning, otherwise unsupportedOperationException will be thrown.
     *
     * @param path The directory to fetch.
     * @return The ArcMoverDirectory object that represents the contents of the passed in directory.
     * @throws StorageAdapterException If the dir doesn't exist, or the profile is invalid or the storage does not support versioning.
     */
    ArcMoverDirectory getVersions(String path)
                throws StorageAdapterException;

    /**
     * Get the size of a file
     *
     * @param file The file
     * @return size in bytes
     */
    long getFileSize(ArcMoverFile file)
                throws StorageAdapterException;

    /**
     * Returns a FileMetadata object with complete metadata for the object in storage
     * which corresponds the the path and version specified. If version is null it will return metadata for the
     * latest version.
     *
     * @param path        path to the object for which metadata is fetched
     * @param version     optional version if null metadata for latest version will be returned
     * @param fileType    the type of object  (file or directory)
     * @return  object's metadata
     */

    FileMetadata getMetadata(String path, String version, FileType fileType, boolean getAnnotationList)
                throws StorageAdapterException;

    /**
     * Gets the object's custom metadata
     *
     * @param path           the object path
     * @param version        the version of the object - used only in CAS NS
     * @param fileType       the file type (could be file or directory)
     */
    String getCustomMetadata(String path, Long version, FileType fileType)
                throws StorageAdapterException;

    /**
     * Sets the object's custom metadata from XML held in a String. Unlike the stream setters, it
     * takes no annotation name. Failures come back as StorageAdapterException.
     */
    void setCustomMetadata(String path, String customMetadataXml) throws StorageAdapterException;


    /**
     * Removes the object's custom metadata. It takes no version or annotation name, so the
     * implementation decides what is removed.
     */
    void deleteCustomMetadata(String path) throws StorageAdapterException;

    /**
     * Gets the object's custom metadata stream - this will return the latest version of the
     * custom metadata if it contains multiple versions
     *
     * @param path           the object path
     * @param version        the version of the object - used only in CAS NS
     * @param fileType       the file type (could be file or directory)
     * @return An InputStream containing the object's custom metadata
     * @throws StorageAdapterException on error
     */
    InputStream getCustomMetadataStream(String path, Long version, FileType fileType)
                throws StorageAdapterException;

    /**
     * Gets the object's named custom metadata stream - if null, the default (non-annotated) will be returned
     *
     * @param path           the object path
     * @param version        the version of the object - used only in CAS NS
     * @param fileType       the file type (could be file or directory)
     * @param annotationName Annotation name (null for default)
     * @return An InputStream containing the object's custom metadata
     * @throws StorageAdapterException on error
     */
      InputStream getCustomMetadataStream(String path, Long version, FileType fileType, String annotationName)
                throws StorageAdapterException ;


    /**
     * set object's custom metadata.
     * This assumes that all the custom-metadata associated with the object at the given path
     * will be overwritten
     *
     * @param path           the object path
     * @param customMetadataStream containing the custom data
     */
    void setCustomMetadataStream(String path, InputStream customMetadataStream)
                throws StorageAdapterException;
   /**
     * Sets named annotation as custom metadata for the object  -
    * note: if null, this will overwrite the default (non-annotated) custom metadata
     *
     * This assumes that all the custom-metadata associated with the object at the given path
     * will be overwritten.
     *
     * @param path the object path
     * @param customMetadataStream containing the custom data
     * @param annotationName non-null annotation to set
     * @throws StorageAdapterException on error
     */
    void setCustomMetadataStream(String path, InputStream customMetadataStream, String annotationName)
                throws StorageAdapterException ;


    /**
     * Returns an InputStream containing ACL information for the given path
     *
     * @param path           the object path
     * @return An InputStream containing the object's ACL or null if ACLs are not supported
     * @throws StorageAdapterException on error
     */
    InputStream getACLStream(String path) throws StorageAdapterException;

    /**
     * Sets ACL information for the given path.
     *
     * @param path           the object path
     * @param aclStream contain the ACL in the expected format (dependent upon the protocol).
     * @throws StorageAdapterException on error
     */
    void setACLFromStream(String path, InputStream aclStream) throws StorageAdapterException;

    /*
     * Try to cancel all reading/writing operations currently in progress, if possible. This is
     * intended to abort any long-running operations so they can be retried more easily.
     */
    public void cancel();

    /**
     * Cleanup method to be called when the storage adapter is to be destroyed.
     *
     */
    public void close();

    /**
     * Returns the maximum number of simultaneous http connections supported by the adapter.
     * If the adapter doesn't use http, zero should be returned.
     *
     * @param requested - non-zero value indicating max number connects requested
     * @return The maximum simultaneous http connections to use
     * <p> this may return zero - for non http or return less than the requested if the adapter doesn't support
     * that number of connections.
     *
     */
    public int getMaxNumSimultaneousHttpConnections(int requested) throws StorageAdapterLiteralException;

    //------------------------------------------------------
    // these methods are all allowed to to throw unsupportedoperationexceptions if the
    // adapter does not support them

    /**
     * Indicates whether versioning is enabled on the storage.
     *
     * @return true if enabled
     * @throws StorageAdapterException on error
     */
    boolean isVersioningEnabled() throws StorageAdapterException;

    /**
     * Tests the adapter connection to the content store
     *
     * @return - true if it successfully connected
     */

    boolean testConnection() throws ConnectionTestException;

    /*
     * Returns true if the copier should keep track of the list of copied directories so
     * that it can copy a directory's metadata at a later point in time instead of when the
     * directory is discovered. This is used when the metadata for a directory needs to know
     * things about the contents of that directory (access time)
     */

    public boolean copyDirMetadataWhenMigrating();


}
