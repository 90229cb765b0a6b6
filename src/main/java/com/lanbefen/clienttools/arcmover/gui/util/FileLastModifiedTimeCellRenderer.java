/*
 * Renders a time cell from the row's file, not from the cell value. It shows the file's
 * modification time, or its creation time when none is recorded, formatted as month/day/year with
 * a 12-hour clock and AM/PM marker and padded by one space on each side. The renderer is its own
 * component: it sets its text through DefaultTableCellRenderer, then the tooltip, then the enabled
 * state, with a "deleted" REST state disabling the cell. FileListTable assigns it to both the
 * Modified Time and Ingested columns.
 */
package com.lanbefen.clienttools.arcmover.gui.util;

import com.lanbefen.clienttools.arcutils.model.ArcMoverFile;

import java.awt.Component;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JTable;

/**
 * Cell Renderer for the Modification Time column of a Collection Mover table
 * 
 */
public class FileLastModifiedTimeCellRenderer extends AbstractFileListCellRenderer {
   
   private static final Logger LOG = Logger.getLogger(FileLastModifiedTimeCellRenderer.class.getName());
   /**
    * One formatter is shared by every instance of this renderer; a time of 15:05 shows as 03:05
    * PM.
    */
   private static SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy hh:mm aa");
   public static final String PADDING = " "; // surrounds the displayed time
   
   public Component getTableCellRendererComponent(JTable table, Object value,
         boolean isSelected, boolean cellHasFocus, int rowIndex, int colIndex) {
      try {
         ArcMoverFile file = getFileAt(table, rowIndex);
         renderModificationTime(table, file, isSelected, cellHasFocus, rowIndex, colIndex);
         // tool tip uses metadata to describe the row
         setToolTipText(FileNameCellRenderer.toolTipString(file,
               ((FileListTable) table).getModel().getColumnNames()));
         if (table.isEnabled()) {
            this.setEnabled(true);
         } else {
            this.setEnabled(false);
         }
         
      // Disable the cell when the file's REST state is "deleted"
      if (file.getMetadata() != null && file.getMetadata().hasRestState()) {
         String state = file.getMetadata().getRestState();
         if (!"deleted".equals(state)) {
            this.setEnabled(true);
         } else {
            this.setEnabled(false);
         }
      }
         
         return this;
      } catch (RuntimeException e) {
         LOG.log(Level.WARNING, "Unexpected Exception", e);
         throw e;
      }
   }
   
   protected void renderModificationTime(JTable table, ArcMoverFile file, boolean isSelected,
         boolean cellHasFocus, int rowIndex, int colIndex) {
      // if no File or time is present, display an empty cell
      String displayValue = null;
      if (file != null) {
         Date modTime = FileListTableModel.getModTime(file);
         if (modTime != null) {
            displayValue = PADDING + formatter.format(modTime)
            + PADDING;
         }
      }
      // A null display value leaves DefaultTableCellRenderer showing empty text, as for a null
      // file or a file with neither time.
      super.getTableCellRendererComponent(table, displayValue, isSelected, cellHasFocus, rowIndex, colIndex);
   }
}
