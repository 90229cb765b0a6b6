package com.lanbefen.clienttools.arcutils.utils.filesystem;

import java.io.File;
import java.io.FileFilter;

// This class is *not* thread-safe. It is meant to be used by one thread at a time.
// Resets must be done appropriately per iteration pass.
public class FileFilterLimiter implements FileFilter {
   
   private int batchSize = 0;      // The max number of files objects to accept per call.
                                   // Also the max number to allow through this filter per
                                   // batch.
   private int numberAccepted = 0; // Number of File objects accepted per batch.
   private int whereToStartAccepting = 0;  // The ordinal number of the relative
                                   // iterator peer within the iterator's
                                   // files/subdirs to start accepting
                                   // files.
   private int numberFiltered = 0; // The accumulative number of File objects that
                                   // have been submitted to this filter since last
                                   // reset call.
   private File lastFileSeen = null; // The last File object seen by the filter.
                             
   FileFilterLimiter(int batchSize) throws IllegalArgumentException {
      // With batchSize 0 nothing would be accepted, so every directory would yield an empty first
      // batch and look exhausted.
      if (batchSize == 0) {
         throw new IllegalArgumentException("Programming Error: BATCH_SIZE == 0 not allowed.");
      }
      this.batchSize = batchSize;
   }
   
   /**
    * File Filter that accepts only batchSize or less files per iteration call. 
    */
   @Override
   public boolean accept(File pathname) {
      boolean retVal = false; // Default to reject.
      
      // Recorded before the range check, so rejected entries also show up in error reports.
      lastFileSeen = pathname;
      
      numberFiltered++;
      
      // numberFiltered counts entries from 1. With whereToStartAccepting 6 and batchSize 3,
      // entries 7, 8 and 9 are accepted and all others are rejected.
      if (numberFiltered > whereToStartAccepting) {
         // Only accept files in this range.
         if (numberAccepted < batchSize) {
            retVal = true;
            numberAccepted++;
         }
      }
      
      return retVal;
   }
   
   /**
    * Resets contained stats and accumulators and moves the accept start
    * point past the last batch. Meant for use by an iterator.
    */
   void resetForNextBatch(int sizeOflastBatch) {
      internalReset();
      // whereToStartAccepting accumulates across batches and is only cleared by reset(), when a
      // new directory starts.
      whereToStartAccepting += sizeOflastBatch;
   }
   
   /**
    * Like resetForNextBatch, but restarts the internal file accept start
    * point at zero. 
    */
   void reset() {
      internalReset();
      whereToStartAccepting  = 0;
   }
   
   /**
    * Gets the number of files iterated. Useful for diagnostic
    * purposes.
    * @return The number of files/directories iterated in the current
    * directory at time of the call.
    */
   int getNumberOfFilesIterated() {
      return numberFiltered;
   }
   
   /**
    * Gets the last File object viewed by the filter. Useful when an
    * IOException has occurred.
    * 
    * @return The last File object viewed by the filter. May be null.
    * null may be returned in the case where reset() was called
    * immediately before this call.
    */
   File getLastFileSeen() {
      
      File retVal = null;
      // lastFileSeen is not cleared by resets, so it is only reported when the filter has seen an
      // entry since the last reset.
      if (numberFiltered > 0) {
         retVal = lastFileSeen;
      }
      
      return retVal;
   }
   
   private void internalReset() {
      numberFiltered = 0;
      numberAccepted = 0;  
   }
   
}
