/*
 * Reads a plain-text list of file paths, one per line, and turns it into copy work items.
 * validateFile is the pre-check: the list must exist, be readable and be non-empty, each line must
 * fit within a byte allowance left over after the target path, and on a Windows local source every
 * drive-lettered line must use the source path's drive. parseFile turns each non-empty line into
 * source and target paths under the job's roots. It buffers the items and flushes them to the job
 * schema in batches of 1000; when there is no schema it keeps them in testList instead. main
 * drives both methods against temporary list files.
 */
package com.lanbefen.clienttools.arcutils.utils;

import com.lanbefen.clienttools.arcutils.api.jobs.CopyJob;
import com.lanbefen.clienttools.arcutils.api.jobs.DeleteJob;
import com.lanbefen.clienttools.arcutils.api.jobs.ManagedJob;
import com.lanbefen.clienttools.arcutils.api.jobs.SetMetadataJob;
import com.lanbefen.clienttools.arcutils.model.ArcCopyFile;
import com.lanbefen.clienttools.arcutils.model.ArcMoverFile;
import com.lanbefen.clienttools.arcutils.model.ArcProcessFile;
import com.lanbefen.clienttools.arcutils.profile.AbstractProfileBase;
import com.lanbefen.clienttools.arcutils.profile.ProfileManager;
import com.lanbefen.clienttools.arcutils.utils.database.DatabaseException;
import com.lanbefen.clienttools.arcutils.utils.database.ManagedJobSchema;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FileListParser {

    /**
     * Set only by parseFile calls made without a schema, and shared by every caller; testParseFile
     * reads it right after its own parseFile call.
     */
    private static List<ArcProcessFile> testList;
    /**
     * Byte limit for a whole target path; validateFile subtracts the target path's bytes from it
     * to get the allowance for each line.
     */
    private static int DM_MAX_CHAR_LIMIT_FOR_FILE = 4095;

    private static final String relativeTestFileName = "/temp/path-test/testing1-rel";
    private static final String absoluteTestFileName = "/temp/path-test/testing1-abs";
    private static final String windowsTestFileName = "/temp/path-test/testing1-windows";
    /**
     * main sets newline and useForwardSlash from File.separator, and the list-writing helpers read
     * them, so main must set them before those helpers run.
     */
    private static String newline;
    private static boolean useForwardSlash;

    /**
     * Checks if this file has only legal lines.
     *
     * @param sourcePath Note this may be a relative or absolute path
     */
    public static void validateFile(File file, AbstractProfileBase sourceProfile, String sourcePath, String targetPath)
            throws IOException, FileListParserException {

        // Existence and readability are checked before opening, so the caller gets these specific
        // messages rather than the reader's own exception.
        if (!file.exists()) {
            throw new IOException("Input file does not exist");
        }
        if (!file.canRead()) {
            throw new IOException("Cannot open input file for reading");
        }
        BufferedReader inFile = null; // Line reader
        try {
            // Open input file for buffered reading
            inFile = new BufferedReader(new FileReader(file));
            // Read first line from input file
            String fileName = inFile.readLine();
            // Only a missing first line fails here; blank lines later in the file pass, because an
            // empty line is within the length allowance.
            if (fileName == null) {
               throw new IOException("Input file is empty");
            }
            // Drive checks apply only to the profile named "Local File System" with a backslash
            // separator; for any other profile the loop checks lengths only.
            boolean isWindows = sourceProfile.getName().equals("Local File System") &&
                    sourceProfile.getPathSeparator().equals("\\");
            // Start with an invalid windows drive letter that should match the one in every path if this is windows
            char lowerCaseWinDriveLetter = ':';
            if (isWindows) { // make sure all src paths on the file list match the srcPath they passed in
                // The source path needs a colon at index 1, e.g. "C:" or "C:\\data"; null, "" or
                // "data" throws before any further line is read.
                if (sourcePath == null || sourcePath.length() < 2 || sourcePath.charAt(1) != ':') {
                    throw new FileListParserException("Source path on windows at least required to have a drive " +
                            "letter in the form C:");
                }
                // convert the srcPath to unix $DRIVELETTER/path so we can pull out the drive letter and use it
                String srcPath = FileUtil.converWindowsPathToUnix(sourcePath, sourceProfile.getPathSeparator());
                // After backslashes become slashes, index 0 still holds the drive letter, e.g.
                // "C:\\data" becomes "C:/data" and yields 'c'. Lower-casing makes "c:" and "C:"
                // compare equal.
                lowerCaseWinDriveLetter = Character.toLowerCase(srcPath.charAt(0));
            }

            // Bytes use the platform default charset; e.g. targetPath "/test/temp" (10 bytes)
            // leaves 4085 bytes for each line.
            int maxFileNameLength = DM_MAX_CHAR_LIMIT_FOR_FILE - targetPath.getBytes().length;

            while (fileName != null) {

                // The comparison counts bytes rather than characters, so each multi-byte character
                // uses up more than one unit of the allowance.
                if (fileName.getBytes().length > maxFileNameLength) {
                    throw new FileListParserException("Cannot create a file with greater than " + DM_MAX_CHAR_LIMIT_FOR_FILE + " bytes in its name.");
                }

                // Only lines longer than two characters with a colon at index 1 are drive-checked,
                // so relative lines pass. For example, with source "C:\\", the line
                // "D:\\temp\\test4" throws and the message names the expected drive c.
                if (isWindows && fileName.length() > 2 && fileName.charAt(1) == ':') {
                    char driveLetter = fileName.charAt(0);
                    char lowercaseDriveLetter = Character.toLowerCase(driveLetter);
                    if (lowerCaseWinDriveLetter != lowercaseDriveLetter) {
                        throw new FileListParserException("All files in the file list must be from " +
                                lowerCaseWinDriveLetter + ":   Found: " + fileName);
                    }
                }
                // The loop stops at the first line that fails, so the exception describes that
                // line alone.
                fileName = inFile.readLine();
            }
        } finally {
            // Closing the reader in finally releases it both when the loop ends normally and when
            // a check throws.
            if (inFile != null) {
                inFile.close();
            }
        }
    }

    public static void parseFile(File file, ManagedJob job, ManagedJobSchema jobSchema)
            throws IOException, DatabaseException {

        List<ArcProcessFile> fileList = new ArrayList<ArcProcessFile>();

        AbstractProfileBase sourceProfile = job.getSourceProfile();
        AbstractProfileBase targetProfile = job.getTargetProfile();
        String rootTargetPath = job.getTargetPath();
        String rootSourcePath = job.getSourcePath();

        // Null roots become "", so resolvePath adds only a leading separator: root "" with
        // "temp/a" and separator "/" gives "/temp/a".
        if (null == rootTargetPath) {
            rootTargetPath = "";
        }
        if (null == rootSourcePath) {
            rootSourcePath = "";
        }


        // Each checked job type needs a source profile, because the loop reads its separator and
        // encodes names with it; a copy job also needs a target profile.
        if (job instanceof CopyJob &&
                (null == sourceProfile || null == targetProfile)) {

            // this should be a programmer error, not a user error...
            throw new IllegalArgumentException("Null profile for copy job");
        }

        if (job instanceof DeleteJob &&
                null == sourceProfile) {

            // this should be a programmer error
            throw new IllegalArgumentException("Null sourceProfile for DeleteJob");
        }

		if (job instanceof SetMetadataJob && null == sourceProfile) {
			// this should be a programmer error
			throw new IllegalArgumentException("Null sourceProfile for metadata job");
		}

        BufferedReader inFile = null; // Line reader
        try {
            // Open input file for buffered reading
            inFile = new BufferedReader(new FileReader(file));
            // Read first line from input file
            String fileName = inFile.readLine();
            // Process remaining lines

            while (fileName != null) {

                // Blank lines are skipped entirely and produce no entry.
                if (!fileName.isEmpty()) {

                  // Backslashes become slashes only when the source profile's separator is a
                  // backslash, e.g. "C:\\temp\\a" becomes "C:/temp/a".
                  fileName = FileUtil.converWindowsPathToUnix(fileName, sourceProfile.getPathSeparator());
                  String sourceFileName = fileName;
                  // The source name loses its drive only when the root source path also has one,
                  // so the drive is not lost when the root lacks it.
                  if (sourceFileName.indexOf(":") == 1 && rootSourcePath.indexOf(":") == 1) {
                      // indexOf == 1 is a clever way of checking that there is a colon, and the thing before it must be a
                      // drive letter
                      // strip out the C: from C:/somedir1/somedir2
                      sourceFileName = sourceFileName.substring(2);
                  }

                  // strip out the first drive letter
                  String targetFileName = fileName;
                  // The target name always loses a leading drive, because the target root supplies
                  // its location: "C:/temp/a" becomes "/temp/a".
                  if (fileName.indexOf(":") == 1) { // index == 1 is a clever way of checking that there is a colon, and the thing before it must be a drive letter
                      targetFileName = targetFileName.substring(2);
                  }

                  // Each name is encoded by its own profile before it is joined to that profile's
                  // root with that profile's separator.
                  sourceFileName = sourceProfile.encode(sourceFileName);
                  String completeSourcePath = FileUtil.resolvePath(rootSourcePath, sourceFileName, sourceProfile.getPathSeparator());

                  String completeTargetPath = null;
                  if (null != targetProfile) {
                      targetFileName = targetProfile.encode(targetFileName);
                      completeTargetPath = FileUtil.resolvePath(rootTargetPath, targetFileName, targetProfile.getPathSeparator());
                  }

                  // Every entry is an ArcCopyFile whatever the job type; with no target profile,
                  // its target path stays null.
                  ArcMoverFile source = ArcMoverFile.getFileInstance(sourceProfile, completeSourcePath, null);
                  fileList.add(new ArcCopyFile(source, targetProfile, completeTargetPath, null));

                  // if we've reached our batch size, feed it to the DB
                  if (fileList.size() == 1000 && jobSchema != null) {
                        // Flushing and clearing every 1000 entries keeps memory bounded. Without a
                        // schema nothing is flushed, and the list keeps every line.
                        jobSchema.insertFilesToDiscover(fileList, true);
                        fileList.clear();
                  }
                }

                // get the next line
                fileName = inFile.readLine();
            }
        } finally {
            // The reader is closed before the final flush, and also when a flush inside the loop
            // throws DatabaseException.
            if (inFile != null) {
                inFile.close();
            }
        }

        // feed any remaining to the DB
        if (fileList.size() > 0 && jobSchema != null) {
            // Flushes the remainder; e.g. 2500 lines give flushes of 1000 and 1000 inside the
            // loop, then 500 here.
            jobSchema.insertFilesToDiscover(fileList, true);
            fileList.clear();
        }

        // without a schema (testing), keep the parsed list for inspection
        if (jobSchema == null) testList = fileList;


    }

    /**
     * Calls parseFile with no schema, so the parsed list is left in testList and returned from
     * there.
     */
    private static List<ArcProcessFile> testParseFile(File file, ManagedJob job)
            throws IOException, DatabaseException {
        parseFile(file, job, null);
        return testList;
    }

    /**
     * Initializes profiles, picks platform-specific roots and newline, writes the list files,
     * parses the absolute and relative lists, then runs the Windows validation cases.
     */
    public static void main(String [] args) {
        // initialize our profile manager so we can use the default local file system profile
        ProfileManager.initialize(null);
        String absSourcePath;
        String relSourcePath;
        // A backslash separator selects backslash-style lines with CRLF, an absolute root of
        // "C:\\" and a relative root of "C:\\temp".
        if (File.separator.equals("\\")) {
            useForwardSlash = true;
            newline = "\r\n";
            absSourcePath = "C:\\" ;
            relSourcePath = "C:\\temp";
        } else {
            useForwardSlash = false;
            newline = "\n";
            absSourcePath = "/";
            relSourcePath = "/temp";
        }
        loadFileForTestingWindowsPaths();
        System.out.println("**************** TESTING ABSOLUTE *******************");
        testFile(absoluteTestFileName, absSourcePath);
        System.out.println("**************** TESTING RELATIVE *******************");
        testFile(relativeTestFileName, relSourcePath);
        System.out.println("**************** TESTING WINDOWS *******************");
        testWindows();
    }

    private static void loadFileForTestingWindowsPaths() {
        // Writes ten absolute and ten relative lines, test0 to test9, and creates empty files with
        // those names. createNewFile throws IOException if /temp/path-test does not exist; the
        // catch below prints it.
        int maxFiles = 10;

        try {
            File listFile = new File(absoluteTestFileName);
            listFile.createNewFile();

            FileWriter writerAbs = new FileWriter(listFile);

            listFile= new File(relativeTestFileName);
            listFile.createNewFile();

            FileWriter writerRel = new FileWriter(listFile);

            for (int i = 0; i < maxFiles; i++) {
                File f = new File("/temp/path-test/test" + i);
                if (useForwardSlash) {
                    writerAbs.write("C:\\temp\\path-test\\test" + i + newline);
                    writerRel.write("path-test\\test" + i + newline);
                }
                else {
                    writerAbs.write("/temp/path-test/test" + i + newline);
                    writerRel.write("path-test/test" + i + newline);
                }
                f.createNewFile();
            }
            writerAbs.close();
            writerRel.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void testFile(String testFileName, String sourcePath) {
        AbstractProfileBase srcProfile = ProfileManager.getProfileByName("Local File System");
        AbstractProfileBase dstProfile = ProfileManager.getProfileByName("d");

        CopyJob job = new CopyJob(srcProfile, dstProfile, new File(testFileName));
        // The target root is fixed at "/test", and the source root is set only when one is given,
        // so parseFile otherwise treats it as "".
        job.setTargetPath("/test");
        if (null != sourcePath) {
            job.setSourcePath(sourcePath);
        }

        File f = new File(testFileName);
        try {
            List <ArcProcessFile> results = testParseFile(f, job);
            // The cast holds because parseFile adds only ArcCopyFile entries.
            for (int i = 0; i < results.size(); i++) {
                System.out.println(results.get(i).getSourcePath() + " to " + ((ArcCopyFile) results.get(i)).getTargetPath());
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (DatabaseException e) {
            e.printStackTrace();
        }
    }

    private static void testWindows() {
        testMixedDrivesOnWindows();
        testNoSourceOnWindows();
    }

    /**
     * Writes six lines on drives C, D and E. With source "C:\\" and a backslash local profile,
     * validation throws at the D: line; with any other separator it returns without error.
     */
    private static void testMixedDrivesOnWindows() {

        try {
            File listFile = new File(windowsTestFileName);
            listFile.createNewFile();

            FileWriter writer = new FileWriter(listFile);

            writer.write("C:\\temp\\test1" + newline);
            writer.write("C:\\temp\\test2" + newline);
            writer.write("C:\\temp\\test3" + newline);
            writer.write("D:\\temp\\test4" + newline);
            writer.write("C:\\temp\\test5" + newline);
            writer.write("E:\\temp\\test6" + newline);
            writer.close();
            AbstractProfileBase srcProfile = ProfileManager.getProfileByName("Local File System");

            FileListParser.validateFile(listFile, srcProfile, "C:\\", "/test/temp");
        } catch (FileListParserException e) {
            System.out.println("Got FileListParserException: " + e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reuses the list written by testMixedDrivesOnWindows. On Windows the empty source path fails
     * the drive check before the loop begins.
     */
    private static void testNoSourceOnWindows() {

        try {
            File listFile = new File(windowsTestFileName);

            AbstractProfileBase srcProfile = ProfileManager.getProfileByName("Local File System");

            FileListParser.validateFile(listFile, srcProfile, "", "/test/temp");
        } catch (FileListParserException e) {
            System.out.println("Got FileListParserException: " + e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
