package com.lanbefen.clienttools.arcutils.utils.filesystem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Walks the given roots breadth first and hands out at most batchSize entries per directory
 * listing call. Root directories are listed but are not returned themselves. Roots that are not
 * directories are returned as they are.
 */
public class FSIterator {
   
   /**
    * Queue of directories still to be listed. Entries are taken from the front and subdirectories
    * are appended at the back, which gives breadth-first order.
    */
   private ArrayList<File> directories = new ArrayList<File>();
   private ArrayList<File> initialFiles = new ArrayList<File>();
   private FileFilterLimiter limiterFilter = null;
   private File currentDirectory = null;
   private HashMap<File, String> ioErrors = new HashMap<File, String>();
   private boolean traverseSubDirs = true;
   
   /**
    * Constructor. Sets up the iteration over all objects (directories, files, and symlinks)
    * under the passed file objects. Passed objects that are not directories are returned
    * in the first batch.
    * 
    * @param fsFileObjects List of File objects. Objects can be a directory or a file.
    * ** All File object in the list must be unique or there will be duplicates in
    *    the iteration.**
    * @param batchSize Defines the maximum number of objects to be returned per call to
    *                  getNextBatch().
    * @throws IllegalArgumentException Thrown if a null File List is passed.
    */
   public FSIterator(List<File> fsFileObjects, int batchSize) throws IllegalArgumentException {
      
      String errorMessage = null;
      
      if (fsFileObjects == null) {
         errorMessage = "Unable to construct hcpMoverUtils.filesystem.FSIterator because the passed File List is null.";
      }
      
      if (errorMessage != null) {
         throw new IllegalArgumentException(errorMessage);
      }
      
      primeCache(fsFileObjects);
      
      // Acquire the first directory.
      if (!directories.isEmpty()) {
         // The first queued root becomes the directory being listed. With no directory roots,
         // currentDirectory stays null and only the initial files are ever returned.
         currentDirectory = directories.remove(0);
      }
      
      limiterFilter = new FileFilterLimiter(batchSize);
   }
   
   /**
    * Convenience constructor. Sets up the iteration over the objects (directories, files, and
    * symlinks) directly inside the passed directory. Sub-directories are not traversed.
    * 
    * @param directory A directory File object to traverse. Must represent a directory.
    * @param batchSize Defines the maximum number of objects to be returned per call to
    *                  getNextBatch().
    * @throws IllegalArgumentException thrown if a null file object is passed or the File
    *                                  object does not represent a directory.
    */
   public FSIterator(File directory, int batchSize) throws IllegalArgumentException {
      
      String errorMessage = null;
      
      if (directory == null) {
         errorMessage = "Unable to construct hcpMoverUtils.filesystem.FSIterator because the passed File List is null.";
      } else if (directory.isFile()) {
         errorMessage = "File object \"directory\" param does not represent a directory. ";
      }
      
      if (errorMessage != null) {
         throw new IllegalArgumentException(errorMessage);
      }
      
      // Disable subdir traversing.
      traverseSubDirs = false;
      // Prime the cache with the single directory.
      List<File> directoryList = new ArrayList<File>(1);
      directoryList.add(directory);
      // primeCache queues the directory itself. With traverseSubDirs false, its subdirectories are
      // returned but never listed.
      primeCache(directoryList);
      
      // Acquire the first directory to iterate.
      if (!directories.isEmpty()) {
         currentDirectory = directories.remove(0);
      }
      
      limiterFilter = new FileFilterLimiter(batchSize);
   }
   
   
   /**
    * Retrieve the next batch of File objects in the traversed File List or 
    * sub-directories of that File List. The size of the result is limited
    * by batchSize set at object construction. Both files and directories are
    * returned; directories are also iterated to find their sub content.
    * @return The next batch of File objects. A zero size array indicates the
    * end of the iteration.
    */
   public File[] getNextBatch() {
      // Non-directory roots are all returned together on the first call, however many there are;
      // batchSize does not apply to them.
      File[] retVal = initialFiles.toArray( new File[0] );
      if (retVal.length > 0) {
         // This is the first time through and there are some files lying around.
         initialFiles.clear();
      } else if (currentDirectory == null) {
         // No directory left to iterate.
         retVal = new File[0];
      } else {
         // Each call lists the whole directory again; the filter skips the entries already
         // returned and accepts the next batchSize. With batchSize 3 and 7 entries, the calls
         // return entries 1-3, 4-6 and 7, then an empty array that moves on to the next directory.
         retVal = currentDirectory.listFiles(limiterFilter);
         // listFiles returns null when the directory cannot be read. The directory is recorded in
         // ioErrors and the rest of its entries are skipped.
         if (retVal == null) {
            // Stays "null" when the filter has seen no entry since its last reset.
            String filePath = "null";
            if (limiterFilter.getLastFileSeen() != null) {
               filePath = limiterFilter.getLastFileSeen().getAbsolutePath();
            }
            String msg = "IOException received while iterating directory: \""
                         + currentDirectory
                         + "\". Number of files iterated in directory: "
                         + limiterFilter.getNumberOfFilesIterated() + ". Last File object iterated "
                               + "in directory: " + filePath + ". Skipping"
                               + " this directory and all its contents. ";
            ioErrors.put(currentDirectory, msg);
            retVal = startIterationOfNextDirectory();
         } else {
            // Prepare the next batch.
            limiterFilter.resetForNextBatch(retVal.length);
            // Only accepted entries are inspected, so each subdirectory is queued once, on the
            // call that returns it.
            collectDirectories(retVal);
            
            // An empty batch means this directory is exhausted. The next directory's first batch
            // is returned instead, so an empty result only reaches the caller when no directory is
            // left.
            if (retVal.length == 0) {
               retVal = startIterationOfNextDirectory();
            } 
         }
      }
      
      return retVal;
   }
   
   /**
    * Retrieves a mapping of all directories with iteration
    * errors encountered to the reported error message. 
    * 
    * @return A HashMap of directory File objects mapped to the reported
    *         error message if there were any directories with IO errors.
    *         An empty map is returned if no error were detected.
    */
   public HashMap getIOExceptions () {
      // A copy, so callers cannot alter the iterator's own map.
      HashMap<File, String> retVal = new HashMap<File, String>();
      retVal.putAll(ioErrors);
      return retVal;
   }
   
   /**
    * Collects encountered directories for later iteration.
    * @param fileArray List of File objects obtained from listFiles() call.
    */
   private void collectDirectories(File[] fileArray) {
      if (traverseSubDirs) {
         for (File f : fileArray) {
            if (f.isDirectory()) {
               directories.add(f);
            }
         }
      }
   }
   
   private File getNextDirectory() {
      File retVal = null;
      
      if (!directories.isEmpty()) {
         retVal = directories.remove(0);
      }
      
      return retVal;
   }
   
   /**
    * Gets and starts the iteration of the next directory with contents to return.
    * The first batch from this next directory is returned in the return result.
    * 
    * If no more directories exist, a zero length return array is returned and
    * the iteration is complete.
    * 
    * @return Returns the first batch of the next directory with contents.
    * A zero length, non-null result is returned if no next directory exists.
    */
   private File[] startIterationOfNextDirectory() {
      
      File[] retVal = new File[0];
      
      currentDirectory = getNextDirectory();
      
      if (currentDirectory != null) {
         // A new directory must start accepting from its first entry.
         limiterFilter.reset();
         // Recursive: an empty or unreadable next directory leads on to the one after it.
         retVal = getNextBatch();
      }
      
      return retVal;
   }
   
   /**
    * Primes the cache: directories are queued for iteration, all other
    * File objects are kept to be returned directly.
    * 
    * @param fsList List containing File objects that form the root objects of the
    * file system that will be traversed.
    */
   private void primeCache(List<File> fsList) {
      
      for (File f : fsList) {
         // Root directories go only to the listing queue, never to the returned objects.
         if (f.isDirectory()) {
            directories.add(f);
         } else {
            initialFiles.add(f);
         }
      }
   }

}
