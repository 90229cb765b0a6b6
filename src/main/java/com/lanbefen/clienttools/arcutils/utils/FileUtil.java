package com.lanbefen.clienttools.arcutils.utils;

import java.io.File;

import javax.swing.filechooser.FileSystemView;

public class FileUtil {


    /**
     * Make our Directories atomically
     * @param dirName
     * @return boolean telling how things went
     */
    public static synchronized boolean mkdirs(String dirName) {
        File dirPath = new File(dirName);
        return dirPath.exists() || dirPath.mkdirs();
    }

    public static String[] splitFilenameFromPath(String pathPlusName){
        String[] retval = new String[2];
        Character fileSeparator = '/';

        retval[0] =  pathPlusName.substring(0, Math.max(0, pathPlusName.lastIndexOf(fileSeparator)));
        retval[1] = pathPlusName.substring(pathPlusName.lastIndexOf(fileSeparator) + 1);
        return retval;
    }

    public static String getPath(String pathPlusName) {


        Character fileSeperator = null;
        String retval = pathPlusName;

        if (pathPlusName.lastIndexOf(File.separatorChar) >= 0){
            fileSeperator = File.separatorChar;
        } else if (pathPlusName.lastIndexOf('/') >= 0){
            fileSeperator = '/';
        } else if(pathPlusName.lastIndexOf('\\') >= 0){
            fileSeperator = '\\';
        }

        if (fileSeperator != null){
            retval = pathPlusName.substring(0, pathPlusName.lastIndexOf(fileSeperator));
        }

        return retval;
    }
    
    public static String getFilename(String pathPlusName, String pathSeparator){
        return pathPlusName.substring(pathPlusName.lastIndexOf(pathSeparator) + 1);
    }

    /**
     * Finds a reasonable starting directory: the default directory, else the home
     * directory, else the root of the filesystem.
     */
    public static String getStartPath() {

        // Starting path
        String path;

        // Get a file system view, used to get default or home directories
        FileSystemView fileSystemView = FileSystemView.getFileSystemView();

        // Get the default directory (roots on Win, home on Solaris and
        // Linux,
        // some other directory on Mac OS X, or null)
        File startDirectory = fileSystemView.getDefaultDirectory();

        // Check default directory for existance
        if (startDirectory == null || !startDirectory.exists()) {

            // Get the default home directory
            startDirectory = fileSystemView.getHomeDirectory();
        }

        // Check home directory for existance
        if (startDirectory == null || !startDirectory.exists()) {

            // All platforms should have fallback of root of filesystem
            // (This will be something like "/" on Solaris and Linux and will
            // be
            // "&lt;drive&gt;:\" on Windows)
            startDirectory = new File(java.io.File.separator);
        }

        // Update the path to the selected starting point
        path = startDirectory.getPath();

        return path;
    }
    public static String resolvePath(String basePath, String filename, String fileSeparator) {
        String firstPart = basePath;
        String secondPart = filename;

        assert filename.indexOf(":\\") < 0; // unreplaced windows path

        // no base...resolve to just the filename
        if (basePath == null) return filename;

        // ensure we have appropriate separators between parts
        if (!firstPart.endsWith(fileSeparator)) firstPart = firstPart + fileSeparator;
        if (secondPart.indexOf(fileSeparator) == 0) secondPart = secondPart.substring(1);
        return firstPart + secondPart;
    }

    /**
     * If the filename has a trailing slash, trim it off
     * @param filename
     * @return filename without trailing slash
     */
    public static String trimTrailingSlash(String filename) {
        if(hasTrailingSlash(filename)) {
            filename = filename.substring(0,filename.length()-1);
        }
        return filename;
    }

    /**
     * @param filename
     * @return true if the filename has a trailing slash or backslash
     */
    public static boolean hasTrailingSlash(String filename) {
        boolean result = false;

        if(filename != null && !filename.equals("")) {
            int size = filename.length();

            if((filename.lastIndexOf("/") == (size - 1))
                || (filename.lastIndexOf("\\") == (size - 1))) {
                result = true;
            }
        }
        return result;
    }

    public static String converWindowsPathToUnix(String path, String fileSeparator) {
        if (fileSeparator.equals("\\")) {
            if (path.indexOf('\\') >= 0 ) {
                // assume forward slashes are not valid windows path chars
                path = path.replaceAll("\\\\", "/");
            }
        }
        return path;
    }
}
