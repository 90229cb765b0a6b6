package com.lanbefen.clienttools.arcmover.gui.util;

import com.lanbefen.clienttools.arcutils.model.ArcMoverFile;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;

/**
 * Cell Renderer for the Size column of a Collection Mover table: right aligned, and empty for
 * directories
 * 
 */
public class FileSizeCellRenderer extends StringCellRenderer {
   
   public FileSizeCellRenderer() {
      super();
      setHorizontalAlignment(SwingConstants.RIGHT);
   }
   
   /**
    * The value is the size text the model already formatted with its unit.
    */
   @Override
   public Component getTableCellRendererComponent(JTable table, Object value,
         boolean isSelected, boolean cellHasFocus, int rowIndex, int colIndex) {
      ArcMoverFile file = getFileAt(table, rowIndex);
      if (file != null && file.isDirectory()) {
         value = null;
      }
      return super.getTableCellRendererComponent(table, value, isSelected, cellHasFocus, rowIndex, colIndex);
   }
}
