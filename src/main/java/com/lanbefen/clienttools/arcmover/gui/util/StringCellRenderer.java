package com.lanbefen.clienttools.arcmover.gui.util;

import com.lanbefen.clienttools.arcutils.model.ArcMoverFile;

import java.awt.Component;
import java.awt.Font;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JTable;

/**
 * Cell Renderer for plain text columns of a Collection Mover table, with a tooltip containing
 * metadata info
 * 
 */
public class StringCellRenderer extends AbstractFileListCellRenderer {
   
   private static final Logger LOG = Logger.getLogger(StringCellRenderer.class.getName());
   public static final String PADDING = " "; // surrounds the displayed text
   
   /** null keeps the table's font. */
   private final Font font;
   
   public StringCellRenderer() {
      this(null);
   }
   
   public StringCellRenderer(Font f) {
      super();
      font = f;
   }
   
   /**
    * Shows the value padded with one space on each side, or an empty cell for null. The row
    * file supplies the tooltip and the deleted-state check; runtime exceptions are logged, then
    * rethrown.
    */
   public Component getTableCellRendererComponent(JTable table, Object value,
         boolean isSelected, boolean cellHasFocus, int rowIndex, int colIndex) {
      try {
         ArcMoverFile file = getFileAt(table, rowIndex);
         String displayValue = null;
         if (value != null) {
            displayValue = PADDING + value + PADDING;
         }
         super.getTableCellRendererComponent(table, displayValue, isSelected, cellHasFocus, rowIndex, colIndex);
         if (font != null) {
            setFont(font);
         }
         // tool tip uses metadata to describe the row
         setToolTipText(FileNameCellRenderer.toolTipString(file,
               ((FileListTable) table).getModel().getColumnNames()));
         setEnabled(isCellEnabled(table, file));
         return this;
      } catch (RuntimeException e) {
         LOG.log(Level.WARNING, "Unexpected Exception", e);
         throw e;
      }
   }
   
   /**
    * A cell follows the table's enabled state, except that the file's REST state wins when it
    * has one: "deleted" disables the cell, any other state enables it.
    */
   static boolean isCellEnabled(JTable table, ArcMoverFile file) {
      boolean enabled = table.isEnabled();
      if (file != null && file.getMetadata() != null && file.getMetadata().hasRestState()) {
         enabled = !"deleted".equals(file.getMetadata().getRestState());
      }
      return enabled;
   }
}
