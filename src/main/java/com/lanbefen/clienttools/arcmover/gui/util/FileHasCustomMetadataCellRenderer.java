/*
 * Renders a cell from the row's file rather than from the cell value: a file whose metadata has
 * custom metadata gets a centered checkbox, anything else a blank label. After building the
 * component it sets a tooltip from the file and the model's column names, then sets the enabled
 * state from the table and lets the file's REST state override it. Runtime exceptions are logged
 * at WARNING and rethrown.
 */
package com.lanbefen.clienttools.arcmover.gui.util;

import com.lanbefen.clienttools.arcutils.model.ArcMoverFile;

import java.awt.Color;
import java.awt.Component;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Cell Renderer showing whether a file has custom metadata,
 * with a tooltip containing metadata info
 * 
 */
public class FileHasCustomMetadataCellRenderer extends AbstractFileListCellRenderer {
   
   private static final Logger LOG = Logger.getLogger(FileHasCustomMetadataCellRenderer.class.getName());
   public static final String EMPTYSTR = "";
   public static final String PADDING = " ";

   public Component getTableCellRendererComponent(JTable table, Object value,
         boolean isSelected, boolean cellHasFocus, int rowIndex, int colIndex) {
      try {

         JComponent c = null;

         // a checkbox is used for files with custom metadata, a label otherwise
         ArcMoverFile file = getFileAt(table, rowIndex);

         // The supplied value is not used; only the file decides the component.
         c = renderFileHasCustomMetadata(table, file, isSelected, 
         cellHasFocus, rowIndex, colIndex);

         // tool tip uses metadata to describe the row
         c.setToolTipText(FileNameCellRenderer.toolTipString(file,
               ((FileListTable) table).getModel().getColumnNames()));
         if (table.isEnabled()) {
            c.setEnabled(true);
         } else {
            c.setEnabled(false);
         }

         // Disable the cell when the file's REST state is "deleted"
         if (file.getMetadata() != null && file.getMetadata().hasRestState()) {
            String state = file.getMetadata().getRestState();
            // A "deleted" state disables the cell even in an enabled table; any other reported
            // state enables it even in a disabled table.
            if (!"deleted".equals(state)) {
               c.setEnabled(true);
            } else {
               c.setEnabled(false);
            }
         }

         return c;
      } catch (RuntimeException e) {
         LOG.log(Level.WARNING, "Unexpected Exception", e);
         throw e;
      }
   }

   protected JComponent renderFileHasCustomMetadata(JTable table, ArcMoverFile file, boolean isSelected,
         boolean cellHasFocus, int rowIndex, int colIndex) {
      
      JComponent c = null;
      JCheckBox checkBox = null;
      DefaultTableCellRenderer label = new DefaultTableCellRenderer();

      // if the file has no custom metadata, display a label
      if (file != null && file.getMetadata() != null && file.getMetadata().hasCustomMetadata()) {
         // Reached only when the file, its metadata and its custom metadata are all present.
         checkBox = new JCheckBox();
         checkBox.setHorizontalAlignment(SwingConstants.CENTER);
         if (isSelected) {
            checkBox.setBackground(table.getSelectionBackground());
         } else {
            checkBox.setBackground(Color.WHITE);
         }
         // The tick reflects the custom metadata's load flag, not its presence: metadata present
         // with isLoad false gives an unticked box.
         checkBox.setSelected(file.getMetadata().getCustomMetadata().isLoad());
         checkBox.requestFocus(cellHasFocus);
         c = checkBox;
      } else {
         // A null file, null metadata or no custom metadata all end here as an empty label with
         // the table's selection colors.
         label.getTableCellRendererComponent(table, EMPTYSTR, isSelected,
               cellHasFocus, rowIndex, colIndex);
         c = label;
      }

      return c;

   }
}
