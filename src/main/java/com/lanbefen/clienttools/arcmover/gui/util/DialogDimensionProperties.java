/*
 * Keeps a dialog's width and height under a key. The constructor reads the configuration
 * properties "gui.<key>.width" and "gui.<key>.height", falling back to the given defaults, and
 * persist writes the public width and height fields back as user properties. Callers set those
 * fields before calling persist.
 */
package com.lanbefen.clienttools.arcmover.gui.util;

import com.lanbefen.clienttools.arcutils.config.ConfigurationException;
import com.lanbefen.clienttools.arcutils.config.ConfigurationHelper;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stores dialog dimensions so that a dialog can be instantiated with the last saved size
 *
 */
public class DialogDimensionProperties {
   public static Logger LOG = Logger.getLogger(DialogDimensionProperties.class.getName());
   private final String key;
   public int width;
   public int height;
   
   public DialogDimensionProperties(String key, int defaultWidth, int defaultHeight) {
      this.key = key;
      width = ConfigurationHelper.getIntegerProperty("gui." + key + ".width", defaultWidth);
      height = ConfigurationHelper.getIntegerProperty("gui." + key + ".height", defaultHeight);
   }
   
   /**
    * A ConfigurationException is logged and swallowed; if the width write throws, the height write
    * is skipped.
    */
   public synchronized void persist() {
      try {
         ConfigurationHelper.setUserProperty("gui." + key + ".width", Integer.toString(width));
         ConfigurationHelper.setUserProperty("gui." + key + ".height", Integer.toString(height));
      } catch (ConfigurationException e) {
         LOG.log(Level.WARNING, "An error occurred persisting dialog dimensions: " + e.getMessage(), e);         
      }
   }
}
