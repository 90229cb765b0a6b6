/*
 * Table model whose rows are the files of one list and whose columns are picked by name at
 * construction. The constructor records each accepted name in order, together with the class
 * getColumnClass reports for it, and getValueAt finds a cell's value by taking the column's name
 * and reading from the file or its metadata. setFileList replaces the rows and notifies listeners,
 * and a null list means no rows. The static getModTime and getRetentionString helpers are also
 * used by renderers.
 */
package com.lanbefen.clienttools.arcmover.gui.util;

import com.lanbefen.clienttools.arcutils.model.ArcMoverFile;
import com.lanbefen.clienttools.arcutils.model.Owner;
import com.lanbefen.clienttools.arcutils.utils.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class FileListTableModel extends AbstractTableModel {
   /**
    * Null until setFileList is called; getRowCount reports zero rows then.
    */
   List<ArcMoverFile> fileList = null;
   public static final String EMPTYSTR = "";

   public static final String COL_NAME = "Name";
   public static final String COL_VERSION = "Version";
   public static final String COL_SIZE = "Size";
   public static final String COL_MTIME = "Modified Time";
   public static final String COL_INGESTED = "Ingested";
   public static final String COL_HAS_CM = "CM";
   public static final String COL_HAS_ACL = "ACL";
   public static final String COL_MODE = "Mode";
   public static final String COL_UID = "UID";
   public static final String COL_GID = "GID";

   public static final String COL_RETENTION_STRING = "Retention";
   public static final String COL_RETENTION_HOLD = "Hold";
   public static final String COL_SHRED = "Shred";
   public static final String COL_INDEX = "Index";
   public static final String COL_OWNER = "Owner";
   public static final String COL_DOMAIN = "Domain";


   /**
    * Parallel lists: entry i of each describes column i, so both are appended together.
    */
   private List<String> columnNameList = new ArrayList<String>();
   private List<Class> columnClassList = new ArrayList<Class>();

   /**
    * Leaves both lists empty, giving a model with no columns.
    */
   public FileListTableModel() {
      super();
   }

   public FileListTableModel(List<String> columns) {
      super();

      // Columns appear in the order given; a repeated name adds a repeated column, and an unknown
      // name throws RuntimeException. For example ["Name", "Hold"] gives two columns, of class
      // ArcMoverFile and Boolean.
      for (String col : columns) {
         if (COL_NAME.equals(col)) {
            columnNameList.add(col);
            columnClassList.add(ArcMoverFile.class);
         } else if (COL_SIZE.equals(col)) {
            // Size is String because getValueAt formats it with a unit.
            columnNameList.add(col);
            columnClassList.add(String.class);
         } else if (COL_MTIME.equals(col)) {
            columnNameList.add(col);
            columnClassList.add(Date.class);
         } else if (COL_INGESTED.equals(col)) {
            columnNameList.add(col);
            columnClassList.add(Date.class);
         } else if (COL_HAS_CM.equals(col) || COL_HAS_ACL.equals(col) || COL_SHRED.equals(col) || COL_INDEX.equals(col) ||
                    COL_RETENTION_HOLD.equals(col)) {
            columnNameList.add(col);
            // These columns get BooleanCellRenderer from FileListTable when it sets its renderers.
            columnClassList.add(Boolean.class);
         } else if (COL_MODE.equals(col) || COL_RETENTION_STRING.equals(col) || COL_OWNER.equals(col) || COL_DOMAIN.equals(col)) {
            columnNameList.add(col);
            columnClassList.add(String.class);
         }
         else if (COL_UID.equals(col) || COL_GID.equals(col)) {
        	 columnNameList.add(col);
             columnClassList.add(Integer.class);
         } else if (COL_VERSION.equals(col)) {
            columnNameList.add(col);
            columnClassList.add(Long.class);
         } else {
            throw new RuntimeException("Unrecognized column "+col);
         }
      }
   }

   public List<String> getColumnNames() {
      // Returns the internal list itself; renderers use it to build tooltips.
      return columnNameList;
   }

   public List<ArcMoverFile> getFileList() {
      return fileList;
   }

   public void setFileList(List<ArcMoverFile> fileList) {
      this.fileList = fileList;
      // Tells attached tables to re-read the row count and every cell.
      fireTableDataChanged();
   }

   /**
    * @see javax.swing.table.TableModel#getColumnCount()
    */
   public int getColumnCount() {
      return columnNameList.size();
   }

   /**
    * This type is used to determine how to render each item.
    *
    * @see javax.swing.table.AbstractTableModel#getColumnClass(int)
    */
   public Class<?> getColumnClass(int columnIndex) {
      return columnClassList.get(columnIndex);
   }

   /**
    *
    * @see javax.swing.table.TableModel#getColumnName(int)
    */
   public String getColumnName(int columnIndex) {
      return columnNameList.get(columnIndex);
   }

   /**
    * @see javax.swing.table.TableModel#getRowCount()
    */
   public int getRowCount() {
      int cnt = 0;
      if (getFileList() != null) {
         cnt = getFileList().size();
      }
      return cnt;
   }

   /**
    * @see javax.swing.table.TableModel#getValueAt(int, int)
    */
   public Object getValueAt(int row, int col) {
      ArcMoverFile moverFile;
      try {
         // A row outside the list, negative or past the end, gives null instead of an exception;
         // row 3 of a three-file list is one example.
         moverFile = getFileList().get(row);
      } catch (IndexOutOfBoundsException e) {
         return null;
      }
      // A null entry gives null for every column of that row.
      if (moverFile == null) {
         return null;
      }

      Object ret = null;

      // Lookup is by name, so values follow whatever column order the constructor built.
      String colName = columnNameList.get(col);
      if (COL_NAME.equals(colName)) {
         // The Name column yields the file itself, matching its ArcMoverFile column class.
         ret = moverFile;
      } else if (COL_VERSION.equals(colName)) {
         ret = moverFile.getMetadata().getVersionNumber();
      } else if (COL_SIZE.equals(colName)) {
         ret = StringUtils.bytesToStringWithUnit(moverFile.getSize());
      } else if (COL_MTIME.equals(colName)) {
         ret = getModTime(moverFile);
      } else if (COL_INGESTED.equals(colName)) {
         ret = moverFile.getMetadata().getCreationTime();
      } else if (COL_HAS_CM.equals(colName)) {
         // Directories give null here, which BooleanCellRenderer draws as a blank label instead of
         // a checkbox.
         if (!moverFile.isDirectory()) {
            ret = moverFile.getMetadata().hasCustomMetadata();
         }
      } else if (COL_HAS_ACL.equals(colName)) {
         if (!moverFile.isDirectory()) {
            ret = moverFile.getMetadata().hasACL();
         }
      } else if (COL_MODE.equals(colName)) {
        if (moverFile.isDirectory()) {
          ret = moverFile.getMetadata().getDirModeForUnixLsDisplay();
        }
        else {
          ret = moverFile.getMetadata().getFileModeForUnixLsDisplay();
        }
      } else if (COL_UID.equals(colName)) {
        ret = moverFile.getMetadata().getUid();
      } else if (COL_GID.equals(colName)) {
        ret = moverFile.getMetadata().getGid();
      } else if (COL_RETENTION_STRING.equals(colName)) {
        ret = getRetentionString(moverFile);
      } else if (COL_RETENTION_HOLD.equals(colName)) {       
        ret = moverFile.getMetadata().isRetentionHold();
      } else if (COL_SHRED.equals(colName)) {       
          ret = moverFile.getMetadata().isShred();
      } else if (COL_INDEX.equals(colName)) {       
          ret = moverFile.getMetadata().isSearchIndex();
      } else if (COL_OWNER.equals(colName)) {
    	  // The owner name shows only for EXTERNAL or LOCAL owners; no owner or another owner type
    	  // gives null.
    	  if(moverFile.getMetadata().getOwner() != null && (moverFile.getMetadata().getOwner().getOwnerType().equals(Owner.OwnerType.EXTERNAL) ||
    	     moverFile.getMetadata().getOwner().getOwnerType().equals(Owner.OwnerType.LOCAL))) {
    		  ret = moverFile.getMetadata().getOwner().getOwnerName();
    	  }
      } else if (COL_DOMAIN.equals(colName)) {        
        // The domain shows only for EXTERNAL owners.
        if(moverFile.getMetadata().getOwner() != null && moverFile.getMetadata().getOwner().getOwnerType().equals(Owner.OwnerType.EXTERNAL)) {
        	ret = moverFile.getMetadata().getOwner().getDomain();
        }
       } else {
         // The constructor accepts exactly the names handled above, so a model built through it
         // does not reach this branch.
         throw new RuntimeException("Unrecognized column "+colName);
       }
      return ret;
   }

   /**
    * Falls back to the creation time when no modification time is recorded; if both are missing
    * the result is null. The file's metadata must be non-null.
    */
   public static Date getModTime(ArcMoverFile moverFile) {
      Date d = moverFile.getMetadata().getModTime();
      if (d == null) {
         d = moverFile.getMetadata().getCreationTime();
      }
      return d;
   }

   /**
    * Returns an empty string when the file, its metadata or its retention is missing; otherwise it
    * returns the retention's UI value.
    */
   public static String getRetentionString(ArcMoverFile moverFile) {
      String ret="";
      if (moverFile!=null && moverFile.getMetadata() !=null && moverFile.getMetadata().getRetention()!=null) {
         ret = moverFile.getMetadata().getRetention().getUIValue();
      }
      return ret;
   }

   /**
    * Unlike getValueAt, a row outside the list throws IndexOutOfBoundsException here; renderers
    * call it through AbstractFileListCellRenderer.
    */
   public ArcMoverFile getFileAt(int row) {
      return fileList.get(row);
   }
}
