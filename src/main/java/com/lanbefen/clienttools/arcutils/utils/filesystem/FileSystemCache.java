package com.lanbefen.clienttools.arcutils.utils.filesystem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/*
 * Buffers the File objects of a file system traversal. A worker thread refills
 * the buffer in the background while callers take objects from the front.
 */
public class FileSystemCache {
   
   private int requestedSize = 0;
   private FSIterator fsIterator = null;
   private List<File> cache = null;
   private CacheFiller fillerThread = null;
   private final File initialSingleDir;
   private final List<File> initialFileList;
   private int batchSize = 0;
   
   /**
    * Runs until the traversal is exhausted. It tops the cache up while it is below requestedSize,
    * then sleeps until consumers have drained it below half of requestedSize.
    */
   private class CacheFiller extends Thread {
      @Override
      public void run() {
         
         while (true) {
            
            // Check for a need to fill the cache.
            if (cache.size() < requestedSize) {
               boolean moreObjectsToGet = fillCache();
               if (!moreObjectsToGet) {
                  // no more objects in tree so return
                  // but wake up a getNextFile()
                  // call thread first.
                  synchronized(this) {
                     // getNextFile() waits on this thread object, so it is woken here before the
                     // thread ends. It then finds the thread no longer alive and stops waiting.
                     notifyAll();
                  }
                  // No more objects.
                  // Return and quit the filler thread.
                  return;
               }
            } 
            
            // Waking consumers on every round lets a getNextFile() blocked on an empty cache take
            // the objects just added.
            synchronized(this) {
               // notify possible sleeping getNextFile()
               // calls
               notifyAll();
               
               // Wait here for the cache to be half empty.
               while (cache.size() >= requestedSize/2) {
                  try {
                     // An interrupt only cuts the wait short; the loop checks the cache size
                     // again. The thread is a daemon, so it does not keep the JVM alive.
                     this.wait(1000);
                  } catch(InterruptedException ie) {
                     // ignored.
                  }
               }
            }
            
         } // outer while (true)
         
      }
   }
   
   /**
    * Constructor. Primes and sets up the cache with the passed File objects.
    * 
    * @param size The desired cache size. There are
    *             no checks to prevent low and really low percentages of cache
    *             hits if a really small size is used. 
    * @param fsFileObjects File system objects to iterate over (includes all
    *                      file system objects under the roots of these File
    *                      objects). Cannot be null or contain any non-existent
    *                      File objects.
    * @throws IllegalArgumentException Thrown when a null fsFileObjects is passed or
    *           it contains a non-existent File object.
    */
   public FileSystemCache(int size, List<File> fsFileObjects) throws IllegalArgumentException {
      
      String errorMessage = null;
      
      if (fsFileObjects == null) {
         errorMessage = "Unable to construct hcpMoverUtils.file system.HCPMoverFileSystemCache because"
                        + " the passed File List is null.";
      } else {
         for (File f : fsFileObjects) {
            // Any non-existent entry rejects the whole list.
            if (!f.exists()) {
               errorMessage = "Non existent file reference passed in File list to FileSystemCache "
                              + "constructor.";
            }
         }
      }
      
      if (errorMessage != null) {
         throw new IllegalArgumentException(errorMessage);
      }
      
      initialFileList = fsFileObjects;
      initialSingleDir = null;
      // The batch size below is size/10. Size 10000 gives batches of 1000; any size under 10 gives
      // 0, which FileFilterLimiter rejects with IllegalArgumentException.
      requestedSize = size;
      // A synchronized list because the filler thread adds while callers remove. Each single add,
      // remove or size call is atomic.
      cache = Collections.synchronizedList( new ArrayList<File>(requestedSize) );
      // Batch size is a tenth of the cache size.
      batchSize = size/10;
      // Set up iterator.
      fsIterator = new FSIterator(fsFileObjects, batchSize);
      // The first fill runs on the calling thread, so the cache already holds objects when the
      // constructor returns.
      boolean moreObjectsToGet = fillCache();
      // Prepare the worker thread.
      fillerThread = new CacheFiller();
      
      // If the first fill already reached the end of the traversal, the thread is never started.
      // getNextFile() then sees it is not alive and does not wait.
      if (moreObjectsToGet) {
         // Start up the worker thread.
         fillerThread.setDaemon(true);
         fillerThread.start();
      }
      
   }
   
   /**
    * Convenience constructor. Primes and sets up the cache. 
    * 
    * @param size The desired cache size. There are
    *             no checks to prevent low and really low percentages of cache
    *             hits if a really small size is used. 
    * @param directory File object to traverse. Must represent a directory.
    * @throws IllegalArgumentException Thrown when a null directory is passed or
    *           it does not represent a directory.
    */
   public FileSystemCache(int size, File directory) throws IllegalArgumentException {
      
      String errorMessage = null;
      
      if (directory == null) {
         errorMessage = "Unable to construct hcpMoverUtils.file system.HCPMoverFileSystemCache"
                        + " because the passed File object is null.";
      } else if (!directory.isDirectory()) {
         errorMessage = "File object \"directory\" param does not represent a directory. ";
      }
      
      if (errorMessage != null) {
         throw new IllegalArgumentException(errorMessage);
      }
      
      initialFileList = null;
      initialSingleDir = directory;
      requestedSize = size;
      cache = Collections.synchronizedList( new ArrayList<File>(requestedSize) );
      // Batch size is a tenth of the cache size.
      batchSize = size/10;
      // Set up iterator.
      fsIterator = new FSIterator(directory, batchSize);
      boolean moreObjectsToGet = fillCache();
      // Prepare the worker thread.
      fillerThread = new CacheFiller();
      
      if (moreObjectsToGet) {
         // Start up the worker thread.
         fillerThread.setDaemon(true);
         fillerThread.start();
      }
      
   }
   
   /**
    * Factory method for replicating a cache. Starts its own worker thread. Could
    * be used to iterate over a file system twice in two different scans, for example.
    * 
    * @param existingCache Cache object to replicate.
    * @return Replica of passed cache with fresh contents.
    * @throws IllegalArgumentException Thrown when the replica cannot be constructed.
    */
   public static FileSystemCache create(FileSystemCache existingCache) throws IllegalArgumentException {
      
      FileSystemCache retVal = null;
      
      // The replica is built from the same constructor arguments, so it traverses the file system
      // afresh rather than copying cached objects.
      if (existingCache.initialFileList != null) {
         retVal = new FileSystemCache(existingCache.requestedSize, existingCache.initialFileList);
      } else {
         retVal = new FileSystemCache(existingCache.requestedSize, existingCache.initialSingleDir);
      }
      
      return retVal;
   }
   
   /**
    * Gets the next File object from the file system traversed by this traverser.
    * This call waits while the worker thread is still filling an empty cache.
    * 
    * @return The next file system File object in the series under the original
    * File objects passed at construction time or null if there are no
    * more objects in the file tree. 
    */
   public synchronized File getNextFile() {
      
      File retVal = null;
      
      // The lock order is this cache, then fillerThread. The filler thread only locks itself, so
      // the two never wait on each other's locks. wait() releases fillerThread's monitor but keeps
      // this cache locked, so other getNextFile() callers queue behind this one.
      if (cache.size() == 0) {
         // Wait for the worker thread to fill the cache.
         synchronized(fillerThread) {
            while ( fillerThread.isAlive() ) {
               if (cache.size() == 0) {
                  try {
                     // After each wake-up or 5 second timeout, the loop rechecks both the thread
                     // and the cache.
                     fillerThread.wait(5000);
                  } catch( InterruptedException ie ) {
                     // Keep the interrupt status and stop waiting.
                     Thread.currentThread().interrupt();
                     break;
                  }
               } else {
                  break;
               }
            }
         }
      }
      
      // Empty here only when the traversal has ended or the roots gave nothing.
      if (cache.size() > 0) {
         // The cache may still be empty if the worker thread quit
         // or the iteration had no objects.
         retVal = cache.remove(0);
      }
      
      return retVal;
   }
   
   /**
    * Gets all directories encountered with iteration errors
    * (IOExceptions) and the encountered error message mapped
    * to each directory with an error. 
    * 
    * @return A hash map of directory File objects that had I/O errors.
    *         Map is empty if no directories with I/O errors have been
    *         encountered.
    */
   public synchronized HashMap getAllEncounteredIOExceptions() {
      HashMap<File, String> retVal = new HashMap<File, String>();
      retVal.putAll(fsIterator.getIOExceptions());
      return retVal;
   }
   
   /**
    * Fills the internal cache with the desired number of File objects
    * or up to the last such object in the iteration.
    * 
    * @return Indicates if there are more objects to fill into the cache at the
    *         time of the last fill.
    */
   private boolean fillCache() {
      
      boolean moreObjects = true;
      
      File[] files = fsIterator.getNextBatch();
      
      while (files != null && files.length > 0) {
         
         // Whole batches are added, so the cache can end up above requestedSize by less than one
         // batch.
         cache.addAll( Arrays.asList(files) );
         
         if (cache.size() >= requestedSize) {
            break;
         }
         
         // Fetch the next batch.
         files = fsIterator.getNextBatch();
         
      } // inner loop
      
      // A zero length batch marks the end of the iteration.
      if (files.length == 0) {
         // A fill that stopped because the cache was full reports more objects even if the
         // traversal is actually done. The next fill then gets the empty batch and reports the
         // end.
         moreObjects = false;
      }
      
      return moreObjects;
   }
   
   /**
    * Test fixtures for main(). allTestFiles holds every object the cache is expected to return,
    * and each returned object is removed from it.
    */
   private static ArrayList<File> testDirs = new ArrayList<File>();
   private static ArrayList<File> allTestFiles = new ArrayList<File>();
   private static int numDirsPerDir = 10;
   
   private static void createDirContents(File directory, boolean singleDirectory) throws IOException {
      int numFilesPerDir = 500;
      
      String rootPath = directory.getAbsolutePath() + "/";
      
      for (int i = 0; i < numFilesPerDir; i++) {
         File newFile = new File(rootPath + "file_" + i );
         // Let's be kind.
         newFile.deleteOnExit();
         newFile.createNewFile();
         if (!singleDirectory) {
            // Note, when only doing iteration on a
            // single directory, we cannot have any
            // files in the directory expected to not
            // be found.
            allTestFiles.add(newFile);
         }
      }
      
      for (int i = 0; i < numDirsPerDir; i++) {
         File newFile = new File(rootPath + "dir_" + i );
         // Let's be kind.
         newFile.deleteOnExit();
         newFile.mkdir();
         testDirs.add(newFile);
         if (!singleDirectory) {
            allTestFiles.add(newFile);
         }
      }
      
   }
   
   private static List<File> createTestDirsAndFiles(boolean singleDirectory, List<File> outTopLevelRoot) throws IOException {
      
      List<File> retList = new ArrayList<File>();
      
      // Create the root directory. 
      // Directories below it start with dir_ and files with file_.
      
      String osName = System.getProperty("os.name");
      
      File rootDir = null;
      
      if (osName.startsWith("Windows")) {
         File firstPartOfRoot = new File("c:/testDir/");
         firstPartOfRoot.mkdir();
         outTopLevelRoot.add(firstPartOfRoot);
         rootDir = new File(firstPartOfRoot.getAbsolutePath() + "/testRootDir");
      } else {
         String userHome = System.getProperty("user.home");
         File firstPartOfRoot = new File(userHome + "/testDir");
         firstPartOfRoot.mkdir();
         outTopLevelRoot.add(firstPartOfRoot);
         rootDir = new File(firstPartOfRoot.getAbsolutePath() + "/testRootDir");
      }
      retList.add(rootDir);
      
      // In single directory mode the cache lists only testDir, whose entries are rootDir and the
      // initfile_ objects, so rootDir is expected here.
      if (singleDirectory) {
         allTestFiles.add(rootDir);
      }
      
      rootDir.deleteOnExit();
      rootDir.mkdir();
      
      // Add some files next to the root directory.
      String rootPathParentDir = rootDir.getParent() + "/";
      for (int i = 0; i < 10; i++) {
         File newFile = new File(rootPathParentDir + "initfile_" + i );
         // Let's be kind.
         newFile.deleteOnExit();
         newFile.createNewFile();
         allTestFiles.add(newFile);
         retList.add(newFile);
      }
      
      testDirs.add(rootDir);
      
      // Directories are filled in queue order: 200 directories get 500 files and 10 subdirectories
      // each, and the subdirectories beyond those 200 stay empty. Without single directory mode
      // that makes 200 * 510 + 10 initial files = 102,010 expected objects; rootDir itself is not
      // returned.
      int dirDepth = 20 * numDirsPerDir;
      
      for (int d = 0; d < dirDepth; d++) {
         createDirContents(testDirs.remove(0), singleDirectory);
      }
      
      return retList;
   }
   
   private static void validateFoundFileAgainstTestFiles(File fileObj) {
      
      // Exits the test on the first object that was not expected.
      
      if (fileObj != null) {
         // remove() both checks that the object was expected and catches an object returned twice,
         // since the second time it is already gone.
         boolean foundInList = allTestFiles.remove(fileObj);
         if (!foundInList) {
            System.err.println("Test failed. File: " + fileObj.getAbsolutePath() + " not found in test"
                               + " list.");
            System.exit(-1);
         }
      }
      
   }
   
   private static void runTest(boolean singleDirectory) throws Exception {
      
      try {
         
         int numFileObjectsRetrieved = 0;
         
         System.out.println("Creating test file system...");
         List<File> topLevelDir = new ArrayList<File>(1);
         List<File> fileObjects = createTestDirsAndFiles(singleDirectory, topLevelDir);
         System.out.println("Test file system created.");
         
         System.out.println("Creating HCPMoverFileCache...");
         long createStartTime = System.currentTimeMillis();
         FileSystemCache cache = null;         
         // The single directory cache is given the parent testDir, not the roots list.
         if (singleDirectory) {
            cache = new FileSystemCache(10000, topLevelDir.get(0) );
         } else {
            cache = new FileSystemCache(10000, fileObjects);
         }
         long createEndTime = (System.currentTimeMillis());
         System.out.println("HCPMoverFileCache created.");
         System.out.println("Total create time of cache: " + (createEndTime - createStartTime)/1000
                            + " seconds");
         long startTime = System.currentTimeMillis();
         File nextFile = cache.getNextFile();
         allTestFiles.size();
         validateFoundFileAgainstTestFiles(nextFile);
         while (nextFile != null) {
            numFileObjectsRetrieved++;
            nextFile = cache.getNextFile();
            validateFoundFileAgainstTestFiles(nextFile);
         }
         long endTime = System.currentTimeMillis();
         long totalTime = endTime - startTime;
         System.out.println("Test iteration time time: " + totalTime / 1000 + " seconds.");
         System.out.println("The number of File object retrieved is: " + numFileObjectsRetrieved);
         
         HashMap<File, String> ioExceptionsMap = cache.getAllEncounteredIOExceptions();
   
         int numberDirectoriesSkipped = ioExceptionsMap.size();
         System.out.println("\nThe total number of skipped directories is: " +
                            numberDirectoriesSkipped);
         if (numberDirectoriesSkipped > 0) {
            System.err.println("The found IOException follow:");
         }
         for (File f : ioExceptionsMap.keySet()) {
             System.err.println("Skipped Dir: " + f.getAbsolutePath() + ". Msg: " +
                                ioExceptionsMap.get(f));
         }
         
         // Anything left in the list was never returned by the cache.
         if (!allTestFiles.isEmpty()) {
            int numFilesNotFound = allTestFiles.size();
            System.err.println("Test failed. All fileObjects not found by iterator. Number "
                               + "fileObjects not found: " + numFilesNotFound);
            System.err.println("Files not found: ");
            for (int i = 0; i < numFilesNotFound; i++) {
               System.err.println(allTestFiles.get(i).getAbsolutePath());
            }
            System.exit(-1);
         }
      } catch (Exception e) {
         System.err.print("Exception caught in test main. Msg: " + e.getMessage());
         e.printStackTrace();
         System.exit(-1);
      }
      
      System.out.println("Test Passed. Test file system successfully iterated. Single directory: "
                         + singleDirectory);
      System.out.println("Removing test file system...");
      
   }
   
   public static void main(String[] args) {
      
      try {
         
         runTest(false);
         
         runTest(true);
      } catch (Exception e) {
         System.err.print("Exception caught in test main. Msg: " + e.getMessage());
         e.printStackTrace();
         System.exit(-1);
      }
   }
   
}
