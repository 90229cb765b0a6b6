/*
 * Keeps a most-recent-first list of strings for each profile in the user configuration properties,
 * with one property per slot named from the profile id and slot index, up to COUNT slots.
 * openHistory reads the slots in order and drops empty and repeated values. addToHistory and
 * removeFromHistory edit that list and hand it to saveHistory, which stages every slot through
 * HistoryKey.set into the shared modifiedProperties and then persists the whole set. removeHistory
 * deletes a profile's slot properties through ConfigurationHelper directly. openKey builds a new
 * HistoryKey on every call, so no cached slot value carries over between calls.
 */
package com.lanbefen.clienttools.arcmover.gui;

import com.lanbefen.clienttools.arcutils.config.ConfigurationException;
import com.lanbefen.clienttools.arcutils.config.ConfigurationHelper;
import com.lanbefen.clienttools.arcutils.profile.AbstractProfileBase;
import com.lanbefen.clienttools.arcutils.utils.net.UrlUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HistoryManager
{
   public static final String PACKAGE_NAME = HistoryManager.class.getPackage().getName();
   public static final String CLASS_FULL_NAME = HistoryManager.class.getName();
   /**
    * Drops the package prefix and the dot after it, leaving the simple name "HistoryManager".
    */
   public static final String CLASS_NAME = CLASS_FULL_NAME.substring(PACKAGE_NAME.length() + 1);
   public static Logger LOG = Logger.getLogger(CLASS_FULL_NAME);
   /**
    * Number of slots per profile, default "25". HistoryKey caches its value after the first get,
    * so later changes to the property are not seen; a non-numeric value makes every getAsInt()
    * below throw NumberFormatException.
    */
   public static final HistoryKey COUNT = new HistoryKey("hcpdm.history.count", "25");

   /**
    * Shared by every HistoryKey.set across all profiles. Only removeHistory drops keys from it, so
    * each persist() writes every key staged so far that was not removed.
    */
   private static Properties modifiedProperties = new Properties();

   /**
    * Synchronized on the class, the same lock removeHistory takes before dropping keys. A write
    * failure is only logged, so callers carry on as if the save worked.
    */
   private static synchronized void persist()
   {
      try
      {
         ConfigurationHelper.setUserProperties(modifiedProperties);
      }
      catch (ConfigurationException e)
      {
         LOG.log(Level.WARNING, "Error writing profiles to user properties file.", e);
      }
   }

   /**
    * Keeps the first copy of each value in slot order, so slots "a", "", "b", "a" give ["a", "b"].
    * If every slot is empty, the result is an empty array.
    */
   public static String[] openHistory(AbstractProfileBase profile)
   {
      int id = profile.getId();
      List<String> history = new ArrayList<String>();
      for (int i = 0; i < COUNT.getAsInt(); i++)
      {
         HistoryKey key = openKey(id, i);
         String value = key.get();
         if (!"".equals(value) && !history.contains(value))
         {
            history.add(value);
         }
      }
      return history.toArray(new String[0]);
   }

   /**
    * The given prefix is always element 0, even if nothing is stored, and stored values that start
    * with it follow in slot order. With prefix "/d" and slots "/data", "/x", "/dev", the result is
    * ["/d", "/data", "/dev"]. A stored value equal to the prefix is not repeated, and an empty
    * prefix matches every non-empty slot.
    */
   public static String[] getHistoryBeginsWith(AbstractProfileBase profile, String historyKey)
   {
      int id = profile.getId();
      List<String> history = new ArrayList<String>();
      history.add(historyKey);
      for (int i = 0; i < COUNT.getAsInt(); i++)
      {
         HistoryKey key = openKey(id, i);
         String value = key.get();
         if (!"".equals(value) && !history.contains(value))
         {
            if (value.startsWith(historyKey))
            {
               history.add(value);
            }
         }
      }
      return history.toArray(new String[0]);
   }

   /**
    * The new entry goes first and an older copy is dropped from its old place. With 25 of 25 slots
    * full, the returned array has 26 entries, but saveHistory stores only the first 25, so the
    * oldest one is lost from storage.
    */
   public static String[] addToHistory(AbstractProfileBase profile, String historyKey)
   {
      List<String> list2Modify = new ArrayList<String>();
      list2Modify.add(historyKey);
      List<String> history = Arrays.asList(openHistory(profile));
      for (String string : history)
      {
         if (!list2Modify.contains(string))
         {
            list2Modify.add(string);
         }
      }

      // go ahead and save the information
      String[] historyStrings = list2Modify.toArray(new String[0]);
      saveHistory(profile, historyStrings);

      return historyStrings;
   }

   /**
    * Only the first equal entry is removed. Because openHistory has already removed repeats, the
    * value disappears entirely. If the value is absent, the unchanged list is written back anyway.
    */
   public static String[] removeFromHistory(AbstractProfileBase profile, String historyKey)
   {
      List<String> list2Modify = new ArrayList<String>();
      List<String> history = Arrays.asList(openHistory(profile));
      for (String string : history)
      {
         if (!list2Modify.contains(string))
         {
            list2Modify.add(string);
         }
      }
      // now remove the entry
      list2Modify.remove(historyKey);

      // go ahead and save the information
      String[] historyStrings = list2Modify.toArray(new String[0]);
      saveHistory(profile, historyStrings);

      return historyStrings;
   }

   private static HistoryKey openKey(int id, int i)
   {
      return new HistoryKey(getPropertyName(id, i), "");
   }

   /**
    * Writes entries 0 to min(length, COUNT) - 1 into the matching slots and blanks any later slot
    * that still holds a value. For example, 3 entries with COUNT 25 set slots 0 to 2 and clear
    * whichever of slots 3 to 24 are non-empty. A null element makes Properties.setProperty throw
    * NullPointerException.
    */
   public static void saveHistory(AbstractProfileBase profile, String[] history)
   {
      int id = profile.getId();
      int i;
      for (i = 0; i < history.length && i < COUNT.getAsInt(); i++)
      {
         HistoryKey key = new HistoryKey(getPropertyName(id, i), "");
         key.set(history[i]);
      }
      // Starts from the index where the first loop stopped, so only slots past the new list are
      // touched.
      for (; i < COUNT.getAsInt(); i++)
      {
         HistoryKey key = openKey(id, i);
         // Only slots that currently read non-empty are staged as "", so untouched empty slots add
         // no keys to the shared properties.
         if (!"".equals(key.get()))
         {
            key.set("");
         }
      }

      persist();
   }

   /**
    * Deletes all COUNT slot names directly through ConfigurationHelper and drops them from
    * modifiedProperties. A failure is logged, not thrown.
    */
   public static void removeHistory(AbstractProfileBase profile)
   {
      Set<String> propsToRemove = new HashSet<String>();
      int id = profile.getId();
      for (int i = 0; i < COUNT.getAsInt(); i++)
      {
         propsToRemove.add(getPropertyName(id, i));
      }
      // Uses the same lock as persist, so a save cannot run while staged keys are being dropped.
      synchronized (HistoryManager.class)
      {
         // Without this step, the next persist call from any profile would write these slots back
         // out.
         modifiedProperties.keySet().removeAll(propsToRemove);
      }
      try
      {
         ConfigurationHelper.removeUserProperties(propsToRemove);
      }
      catch (ConfigurationException e)
      {
         LOG.log(Level.WARNING, "Error removing profile history from user properties file.", e);
      }
   }

   /**
    * For example, id 7 and slot 3 give "hcpdm.profile.7.history.3".
    */
   private static String getPropertyName(int id, int i)
   {
      return "hcpdm.profile." + id + ".history." + i;
   }

   /**
    * Holds one named property with a default. get reads it once from the configuration and caches
    * it. set replaces the cached value and stages it in the shared modifiedProperties, but nothing
    * is written until persist runs.
    */
   public static class HistoryKey
   {
      private final String key;
      private final String defaultValue;
      private String value;

      protected HistoryKey(String key, String defaultValue)
      {
         // Only one trailing slash is trimmed, so "a/b/" becomes "a/b" and "a//" becomes "a/".
         if (key.endsWith("/"))
         {
            this.key = key.substring(0, key.length() - 1);
         }
         else
         {
            this.key = key;
         }
         this.defaultValue = defaultValue;
      }

      public synchronized String get()
      {
         // A null value means not yet read. After set, get returns the set value without looking
         // at the configuration again.
         if (value == null)
         {
            value = ConfigurationHelper.getStringProperty(key, defaultValue);
         }
         return value;
      }

      public synchronized URL getAsURL() throws MalformedURLException
      {
         return UrlUtils.makeURL("", get());
      }

      public synchronized int getAsInt()
      {
         return Integer.parseInt(get());
      }

      /**
       * Returns the argument when the stored text is not a number. The parameter and the local
       * variable hide the fields of the same names.
       */
      public synchronized int getAsInt(int defaultValue)
      {
         int value = defaultValue;
         try
         {
            value = Integer.parseInt(get());
         }
         catch (NumberFormatException e)
         {
            // silently accept default value
         }
         return value;
      }

      public synchronized boolean getAsBoolean()
      {
         // Boolean.valueOf ignores case, so the "True" written by set(boolean) reads back as true
         // and any other text reads as false.
         return Boolean.valueOf(get());
      }

      public synchronized void set(String newValue)
      {
         value = newValue;
         // Staged only; the value reaches the user properties file on the next persist().
         modifiedProperties.setProperty(key, value);
      }

      public synchronized void set(int newValue)
      {
         set(Integer.toString(newValue));
      }

      public synchronized void set(boolean newValue)
      {
         set(newValue ? "True" : "False");
      }
   }
}
