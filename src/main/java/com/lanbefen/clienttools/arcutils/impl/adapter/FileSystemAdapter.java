/*
 * Carries out the storage-adapter operations on the local file system through java.io.File and
 * java.nio.file, passing most incoming paths through the profile's resolvePath first. Directory
 * listing runs from getFileListIterator through LocalFileSystemIterator, which takes a snapshot of
 * entry names and hands each one to createFile to build a file, symlink or directory object. The
 * streams opened by getInputStream, getOutputStream and writeObjectFromStream are kept in fields
 * so that close or cancel can shut them, and each field holds only the most recently opened
 * stream. setMetadata and XML population throw UnsupportedOperationException, while
 * custom-metadata writes, ACL handling and version lookups do nothing or return null or false.
 */
package com.lanbefen.clienttools.arcutils.impl.adapter;

import com.lanbefen.clienttools.arcutils.api.jobs.DeleteJob;
import com.lanbefen.clienttools.arcutils.config.HCPMoverProperties;
import com.lanbefen.clienttools.arcutils.model.ArcMoverDirectory;
import com.lanbefen.clienttools.arcutils.model.ArcMoverFile;
import com.lanbefen.clienttools.arcutils.model.ArcMoverSymlink;
import com.lanbefen.clienttools.arcutils.model.CustomMetadataTooLargeException;
import com.lanbefen.clienttools.arcutils.model.FileMetadata;
import com.lanbefen.clienttools.arcutils.model.FileType;
import com.lanbefen.clienttools.arcutils.profile.AbstractProfileBase;
import com.lanbefen.clienttools.arcutils.profile.FileSystemProfile;
import com.lanbefen.clienttools.arcutils.utils.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamReader;

public class FileSystemAdapter implements StorageAdapter
{

    /**
     * The log.
     */
    public static Logger LOG = Logger.getLogger(FileSystemAdapter.class.getName());

    /**
     * The input stream.
     */
    private InputStream inputStream = null;

    /**
     * The output stream.
     */
    private OutputStream outputStream = null;

    /**
     * The write stream.
     */
    private OutputStream writeStream = null;

    /**
     * The profile.
     */
    private AbstractProfileBase profile = FileSystemProfile.LOCAL_FILESYSTEM_PROFILE;

    @Override
    public String getDebugName()
    {
        return "FileSystemAdapter";
    }


    /**
     * @return the profile
     */
    @Override
    public AbstractProfileBase getProfile()
    {
        return profile;
    }


    /**
     * @param profile the profile to set
     */
    @Override
    public void setProfile(final AbstractProfileBase profile)
    {
        // Changes the profile used for path resolution in most methods; getDirectory still tags
        // its result with the local file-system profile.
        this.profile = profile;
    }


    /*
     * No work to do in this adapter.
     */
    @Override
    public void abortASAP()
    {
    }


    @Override
    public void mkdir(final String path, final FileMetadata ignored)
        throws StorageAdapterLiteralException
    {
        // Fails if anything already exists at the path as given; otherwise creates the directory
        // and any missing parents at the profile-resolved path. The metadata argument is ignored.
        File dirPath = new File(path);
        if (dirPath.exists())
        {
            throw new StorageAdapterLiteralException("Directory already exists");
        }

        if (!FileUtil.mkdirs(getProfile().resolvePath(path)))
        {
            throw new StorageAdapterLiteralException("Error creating a new directory");
        }
    }


    @Override
    public void mkSymlink(final String symlinkName, final String symlinkTarget)
        throws StorageAdapterException
    {
        // Creates any missing parent directories of the link first, then the link itself; the
        // target is stored as given and need not exist. Every failure, including a parent that
        // cannot be created, is logged and rethrown, e.g. "Error creating symlink a/l to target t:
        // the file already exists".
        try
        {
            File link = new File(symlinkName);
            File target = new File(symlinkTarget);
            mkParentDirs(link);

            Files.createSymbolicLink(link.toPath(), target.toPath());
        }
        catch (Exception e)
        {
            String errMsg = e.getMessage();
            if (e instanceof FileAlreadyExistsException)
            {
                errMsg = "the file already exists";
            }
            errMsg = String.format("Error creating symlink %s to target %s: %s",
                symlinkName, symlinkTarget, errMsg);
            LOG.log(Level.WARNING, errMsg, e);

            throw new StorageAdapterException(errMsg, e);
        }
    }


    @Override
    public void delete(final String path, final boolean isDirectory,
        final DeleteJob.Operation operation, final String reason)
        throws StorageAdapterLiteralException
    {
        // Uses only the path, taken as given. File.delete removes a file or an empty directory and
        // signals failure by returning false, which becomes an exception naming only the last path
        // element.
        File f = new File(path);
        boolean result = f.delete();

        if (!result)
        {
            throw new StorageAdapterLiteralException("Could not delete file "
                + f.getName());
        }
    }


    @Override
    public InputStream getInputStream(final String path, final String unused)
        throws StorageAdapterException
    {
        // Don't support versions in the FileSystemAdapter
        try
        {
            // The second argument is ignored. The target must be a readable regular file at the
            // resolved path. The opened stream is also stored in inputStream so close or cancel
            // can shut it, which means the caller and this adapter hold the same stream.
            File f = new File(getProfile().resolvePath(path));
            if (!f.isFile() || !f.canRead())
            {
                // Thrown outside the FileNotFoundException handler, so it reaches the caller
                // unchanged.
                throw new StorageAdapterException(
                    String.format("%s is not readable", path));
            }

            inputStream = new FileInputStream(f);
        }
        catch (FileNotFoundException e)
        {
            throw new StorageAdapterLiteralException("Error reading file " + path
                + "  from file system");
        }
        return inputStream;
    }


    public OutputStream getOutputStream(final String path)
        throws StorageAdapterException
    {
        // Uses the path exactly as given and creates missing parent directories first; opening an
        // existing file truncates it. The stream is stored in outputStream for close, replacing
        // any earlier reference.
        File f = new File(path);
        mkParentDirs(f);

        try
        {
            outputStream = new FileOutputStream(f);
        }
        catch (FileNotFoundException e)
        {
            throw new StorageAdapterLiteralException("Error creating file " + path
                + " on file system: " + e.getMessage());
        }
        return outputStream;
    }


    private void mkParentDirs(final File f) throws StorageAdapterLiteralException
    {
        // Does nothing when the name has no parent or the parent already exists. The mkdirs result
        // is not relied on; existence is checked again afterwards, so a directory created by
        // someone else in between still counts as success.
        File dir = f.getParentFile();
        if (dir != null && !dir.exists())
        {
            FileUtil.mkdirs(dir.getPath());
            if (!dir.exists())
            {
                throw new StorageAdapterLiteralException("Could not create directory: "
                    + dir.getPath());
            }
        }
    }


    public void writeStream(final String targetPath, final InputStream is)
        throws StorageAdapterException
    {
        // Don't support ingestionMetadata in this adapter
        writeObjectFromStream(targetPath, is, null);
    }


    @Override
    public void writeObjectFromStream(final String targetPath, final InputStream is,
        final FileMetadata ingestionMetadata) throws StorageAdapterException
    {
        // Don't support ingestionMetadata in this adapter
        writeStream = getOutputStream(getProfile().resolvePath(targetPath));
        // Copies the whole input to the resolved target in 1024-byte chunks until read returns -1.
        // The finally block closes both streams in every case, so the caller's input stream is
        // consumed and closed here. Errors on close are ignored, and a read or write error is
        // reported only after both streams are closed.
        byte[] buffer = new byte[1024];
        try
        {
            int bytesRead = is.read(buffer);
            while (bytesRead >= 0)
            {
                writeStream.write(buffer, 0, bytesRead);
                bytesRead = is.read(buffer);
            }
        }
        catch (IOException e)
        {
            throw new StorageAdapterLiteralException("Error writing file "
                + targetPath + " to file system: " + e.getMessage());
        }
        finally
        {

            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (IOException e)
                {
                    // ignore
                }
            }

            if (writeStream != null)
            {
                try
                {
                    writeStream.close();
                }
                catch (IOException e)
                {
                    // ignore
                }
            }
        }
    }


    @Override
    public void setMetadata(final String path, final FileMetadata metadata)
        throws StorageAdapterException
    {
        throw new UnsupportedOperationException();
    }


    @Override
    public void rename(final String parentDirectoryPath, final String oldName,
        final String newName) throws StorageAdapterException
    {

        // Each name is joined to the parent with the profile's separator and then resolved through
        // the profile before File.renameTo is called.
        String oldPath = getProfile().resolvePath(
            FileUtil.resolvePath(parentDirectoryPath, oldName, getProfile()
                .getPathSeparator()));

        String newPath = getProfile().resolvePath(
            FileUtil.resolvePath(parentDirectoryPath, newName, getProfile()
                .getPathSeparator()));

        File oldFile = new File(oldPath);
        File newFile = new File(newPath);
        boolean result = oldFile.renameTo(newFile);
        if (!result)
        {
            String slug = "file";
            // Checked after the failed rename, so the message says directory only if the old path
            // is still a directory; a missing old path reads as a file, e.g. "Could not rename
            // directory logs to archive ".
            if (oldFile.isDirectory())
            {
                slug = "directory";
            }
            throw new StorageAdapterLiteralException(String.format(
                "Could not rename %s %s to %s ", slug, oldFile.getName(),
                newFile.getName()));
        }
    }

    @Override
    public boolean exists(final String path)
    {
        return new File(getProfile().resolvePath(path)).exists();
    }


    @Override
    public ArcMoverDirectory getDirectory(final String path,
        final boolean forceGetAllMetadata) throws StorageAdapterException
    {
        // forceGetAllMetadata not yet implemented...

        File dir = new File(getProfile().resolvePath(path));

        // try retrieving the directory
        if (!dir.isDirectory())
        {
            throw new StorageAdapterLiteralException("Directory could not be found.");
        }

        // The object is built from the resolved path and tagged with the local file-system profile
        // rather than getProfile(); this adapter is passed along with it.
        ArcMoverDirectory arcDir = ArcMoverDirectory.getDirInstance(
            FileSystemProfile.LOCAL_FILESYSTEM_PROFILE, dir.getPath(), this);
        return arcDir;
    }


    @Override
    public ArcMoverFile createArcMoverFileObject(final XMLStreamReader xmlr,
        final ArcMoverDirectory caller) throws StorageAdapterException
    {
        /*
         * LFS adapter does not need DirectoryListingXmlParser
         */
        throw new UnsupportedOperationException(
            "LFS adapter does not support population from XML.");
    }

    /**
     * The names are read once in the constructor, so entries added later are not seen, and entries
     * removed later make next throw NoSuchElementException from createFile. The caller's path is
     * used as is, without profile resolution.
     */
    private class LocalFileSystemIterator implements Iterator<ArcMoverFile>
    {
        private Iterator<String> iterator;

        private ArcMoverDirectory caller;


        /**
         * Instantiates a new Local file system iterator.
         *
         * @param caller
         * @throws StorageAdapterException
         */
        LocalFileSystemIterator(final ArcMoverDirectory caller)
            throws StorageAdapterException
        {
            this.caller = caller;
            File startDir = new File(caller.getPath());
            if (!startDir.isDirectory())
            {
                throw new StorageAdapterException("Not a directory: "
                    + caller.getPath());
            }
            // File.list returns null when the directory cannot be read, and that becomes an
            // exception here rather than an empty listing; an empty directory gives an iterator
            // with no elements.
            String[] fileArray = startDir.list();
            if (fileArray == null)
            {
                throw new StorageAdapterException("Cannot access directory: "
                    + caller.getPath());
            }
            this.iterator = Arrays.asList(fileArray).iterator();
            // TODO: replace above with Files.newDirectoryStream (sorted)
        }


        /**
         * Returns <tt>true</tt> if the iteration has more elements. (In other words,
         * returns <tt>true</tt> if <tt>next</tt> would return an element rather than
         * throwing an exception.)
         * 
         * @return <tt>true</tt> if the iterator has more elements.
         */
        @Override
        public boolean hasNext()
        {
            return this.iterator.hasNext();
        }


        @Override
        public ArcMoverFile next()
        {
            // Each entry is built only when it is asked for, so this can throw
            // NoSuchElementException even after hasNext returned true, for an entry that vanished
            // or could not be read.
            return createFile(this.caller, iterator.next());
        }


        /**
         * Removes from the underlying collection the last element returned by the
         * iterator (optional operation). This method can be called only once per call to
         * <tt>next</tt>. The behavior of an iterator is unspecified if the underlying
         * collection is modified while the iteration is in progress in any way other than
         * by calling this method.
         * 
         * @throws UnsupportedOperationException if the <tt>remove</tt> operation is not
         *             supported by this iterator
         * @throws IllegalStateException if the <tt>next</tt> method has not yet been
         *             called, or the
         *             <tt>remove</tt> method has already been called after the last call
         *             to the
         *             <tt>next</tt> method.
         */
        @Override
        public void remove()
        {
            throw new UnsupportedOperationException();
        }
    }


    /**
     * Return an ArcMoverFile for the given file. Handles the following cases: <li>Regular
     * file <li>Regular directory <li>Symbolic link
     * 
     * @param caller containing directory
     * @param path name of file to create, relative to current directory
     * @return created ArcMoverFile
     * @throws NoSuchElementException if file cannot be created
     */
    // TODO: handle device special files, named pipes and such
    private ArcMoverFile createFile(final ArcMoverDirectory caller, final String path)
    {
        File file = new File(caller.getPath(), path);
        Path filePath = file.toPath();

        boolean isSymbolicLink = Files.isSymbolicLink(filePath);
        // File.exists follows links, so a dangling symlink fails that check; the NIO symlink test
        // does not follow links and keeps such entries.
        if (!file.exists() && !isSymbolicLink)
        {
            throw new NoSuchElementException("File does not exist; skipping: "
                + file.getAbsolutePath());
        }
        FileMetadata metadata = null;

        if (isSymbolicLink)
        {
            try
            {
                // The target is recorded exactly as it is stored in the link, so it may be a
                // relative path.
                final Path symlinkTarget = Files.readSymbolicLink(filePath);
                if (symlinkTarget == null)
                {
                    throw new NoSuchElementException("No target for symbolic link "
                        + filePath);
                }
                metadata = new FileMetadata(FileType.SYMLINK);
                metadata.setSymlinkTarget(symlinkTarget.toString());
            }
            catch (IOException e)
            {
                final String errMsg = "Error reading target of symbolic link " + filePath;
                LOG.log(Level.WARNING, errMsg, e);
                throw new NoSuchElementException(errMsg);
            }
        }
        else if (file.isDirectory())
        {
            metadata = new FileMetadata(FileType.DIRECTORY);
        }
        else
        {
            metadata = new FileMetadata(FileType.FILE);
            metadata.setSize(file.length());
        }
        // lastModified follows links and returns 0 for a missing target, so a dangling link gets a
        // modification time at the epoch.
        metadata.setModTime(new Date(file.lastModified()));
        metadata.setHidden(file.isHidden());
        ArcMoverFile arcFile = null;

        // The symlink test must come first because isDirectory follows links: a link to a
        // directory becomes an ArcMoverSymlink and is not treated as a directory.
        if (isSymbolicLink)
        {
            arcFile = new ArcMoverSymlink(getProfile(), caller, file.getName(),
                metadata, this);
        }
        else if (file.isDirectory())
        {
            // Directories are built by a fresh adapter, with its default local profile, from the
            // absolute path, and then receive the metadata gathered above. Any failure becomes
            // NoSuchElementException so it can pass through the iterator's next.
            FileSystemAdapter fsAdapter = new FileSystemAdapter();
            try
            {
                arcFile = fsAdapter.getDirectory(file.getAbsolutePath(), true);
                arcFile.setMetadata(metadata);
            }
            catch (StorageAdapterException e)
            {
                LOG.log(Level.WARNING, e.getMessage(), e);
                throw new NoSuchElementException("Exception while getting directory object: "
                    + e.getMessage());
            }
        }
        else
        {
            arcFile = ArcMoverFile.getFileInstance(getProfile(), caller, file.getName(),
                metadata);
        }
        return arcFile;
    }


    @Override
    public Iterator<ArcMoverFile> getFileListIterator(final ArcMoverDirectory caller,
        final boolean includeDeleted, final boolean supportsVersioning)
        throws StorageAdapterException
    {
        // includeDeleted and supportsVersioning are ignored; the directory listing is read at this
        // call.
        return new LocalFileSystemIterator(caller);
    }


    @Override
    public long getFileSize(final ArcMoverFile file) throws StorageAdapterException
    {
        File f = new File(getProfile().resolvePath(file.getPath()));
        // File.length returns 0 for a missing file rather than failing.
        return f.length();
    }


    @Override
    public FileMetadata getMetadata(final String path, final String queryString,
        final FileType fileType, final boolean isVersion)
        throws StorageAdapterException
    {
        // Only the path is used. Because isDirectory follows links, a symlink is typed by what it
        // points to, and a dangling one comes out as a FILE of size 0.
        File f = new File(getProfile().resolvePath(path));
        // symlinks are not reported as SYMLINK here

        boolean isDir = f.isDirectory();
        FileMetadata md = new FileMetadata(isDir ? FileType.DIRECTORY : FileType.FILE);
        md.setModTime(new Date(f.lastModified()));
        if (!isDir)
        {
            md.setSize(f.length());
        }
        md.setHidden(f.isHidden());
        return md;
    }


    @Override
    public String getCustomMetadata(final String path, final Long version,
        final FileType fileType) throws StorageAdapterException
    {
        // Logs a SEVERE entry with a stack trace on every call. Only the FILE type is read; any
        // other type returns an empty string.
        LOG.log(Level.SEVERE, "FileSystemAdapter.getCustomMetadata() in use",
            new Exception("For debugging purposes only"));
        final long maxCmdLength = HCPMoverProperties.CM_MAX_IN_MEMORY_SIZE.getAsLong();

        StringBuilder result = new StringBuilder();
        try
        {
            BufferedReader input = null;
            if (fileType == FileType.FILE)
            {
                try
                {
                    File cmFile = new File(getProfile().resolvePath(path));
                    input = new BufferedReader(new FileReader(cmFile));
                    String line = null;
                    while ((line = input.readLine()) != null)
                    {
                        // Every line, including the last, is followed by the platform line
                        // separator, and the limit is checked after each line is added. Example
                        // with a limit of 10 and "\n": the lines "abcdef" and "gh" bring the
                        // length to 7, then 10, and pass; any further line goes past 10 and
                        // throws.
                        result.append(line);
                        result.append(System.getProperty("line.separator"));
                        if (result.length() > maxCmdLength)
                        {
                            throw new CustomMetadataTooLargeException();
                        }
                    }
                }
                catch (FileNotFoundException e)
                {
                    throw new StorageAdapterLiteralException("Custom Metadata file not found "
                        + path, e);
                }
                finally
                {
                    if (input != null)
                    {
                        // A failure while closing the reader is caught by the outer handler and
                        // reported as an I/O error.
                        input.close();
                    }
                }
            }
        }
        catch (IOException e)
        {
            throw new StorageAdapterLiteralException(
                "IO Error reading custom metadata file: " + path, e);
        }

        return result.toString();
    }


    @Override
    public void setCustomMetadata(final String file, final String metadata)
        throws StorageAdapterException
    {
    }


    @Override
    public void deleteCustomMetadata(final String path) throws StorageAdapterException
    {
    }


    @Override
    public InputStream getCustomMetadataStream(final String path, final Long version,
        final FileType fileType) throws StorageAdapterException
    {
        return getCustomMetadataStream(path, version, fileType, null);
    }


    @Override
    public InputStream getCustomMetadataStream(final String path, final Long version,
        final FileType fileType, final String annotation) throws StorageAdapterException
    {
        // The version and annotation are ignored, and types other than FILE get null. Unlike
        // getInputStream, the opened stream is not kept in a field, so close and cancel leave it
        // open and the caller must close it.
        InputStream result = null;
        if (fileType == FileType.FILE)
        {
            try
            {
                result = new FileInputStream(getProfile().resolvePath(path));
            }
            catch (FileNotFoundException e)
            {
                throw new StorageAdapterException("Custom Metadata file not found "
                    + path, e);
            }
        }

        return result;
    }


    @Override
    public void setCustomMetadataStream(final String file, final InputStream metadata)
        throws StorageAdapterException
    {
        setCustomMetadataStream(file, metadata, null);
    }


    @Override
    public void setCustomMetadataStream(final String file, final InputStream metadata,
        final String annotation) throws StorageAdapterException
    {
        // The metadata stream is neither read nor closed.
        return;
    }


    @Override
    public InputStream getACLStream(final String path) throws StorageAdapterException
    {
        // Returns null rather than an empty stream, so callers must check for null.
        return null;
    }


    @Override
    public void setACLFromStream(final String path, final InputStream aclStream)
        throws StorageAdapterException
    {
    }


    @Override
    public void cancel()
    {
        // Cancelling here only closes the tracked streams.
        close();
    }


    @Override
    public void close()
    {
        // Each tracked stream is closed with errors ignored, and every field is cleared, so a
        // second call does nothing. After writeObjectFromStream, outputStream and writeStream
        // refer to the same stream, which has already been closed there.
        if (this.inputStream != null)
        {
            try
            {
                this.inputStream.close();
            }
            catch (Exception e)
            {
                // fair enough
            }
        }
        this.inputStream = null;

        if (this.outputStream != null)
        {
            try
            {
                this.outputStream.close();
            }
            catch (Exception e)
            {
                // fair enough
            }
        }
        this.outputStream = null;

        if (this.writeStream != null)
        {
            try
            {
                this.writeStream.close();
            }
            catch (Exception e)
            {
                // fair enough
            }
        }
        this.writeStream = null;
    }


    // return a thread limit for local filesystem addressing
    @Override
    public int getMaxNumSimultaneousHttpConnections(final int maxConnectionsPerRoute)
    {
        // maxConnectionsPerRoute is ignored; the limit comes from the file-system thread setting.
        return HCPMoverProperties.MAXTHREADS_FILESYSTEM.getAsInt();
    }


    /*
     * TODO: a good idea is to check if LFS exists
     * and check for read/write/execute access to the file system
     */
    @Override
    public boolean testConnection()
    {
        // Checks only that the profile resolves "/" to a path that exists.
        return exists("/");
    }


    @Override
    public boolean copyDirMetadataWhenMigrating()
    {
        return false;
    }


    @Override
    public ArcMoverDirectory getVersions(String path) throws StorageAdapterException
    {
        // Returns null rather than an empty directory, so callers must check for null.
        return null;
    }


    /*
     * isVersioningEnabled() returns false - FileSystemAdapter does not support versioning
     */
    @Override
    public boolean isVersioningEnabled() throws StorageAdapterException
    {
        return false;
    }
}
