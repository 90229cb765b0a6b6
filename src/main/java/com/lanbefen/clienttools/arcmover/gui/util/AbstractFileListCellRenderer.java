/*
 * Lets table cell renderers fetch the file behind a row by casting the table's model to
 * FileListTableModel and asking it for that row index.
 */
package com.lanbefen.clienttools.arcmover.gui.util;

import com.lanbefen.clienttools.arcutils.model.ArcMoverFile;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Base class provides tools for custom cell renderers
 * 
 */
public abstract class AbstractFileListCellRenderer extends DefaultTableCellRenderer {
   public ArcMoverFile getFileAt(JTable table, int rowIndex) {
      return ((FileListTableModel) ((FileListTableModel) table.getModel())).getFileAt(rowIndex);
   }   
}
