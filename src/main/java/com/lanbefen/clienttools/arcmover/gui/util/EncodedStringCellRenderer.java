/*
 * Renders a string cell after decoding it through the row's file profile, then leaves the display,
 * font included, to StringCellRenderer.
 */
package com.lanbefen.clienttools.arcmover.gui.util;

import com.lanbefen.clienttools.arcutils.model.ArcMoverFile;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;

/**
 * Extension of StringCellRenderer for strings that need to be decoded or translated before displaying
 * 
 */
public class EncodedStringCellRenderer extends StringCellRenderer {
   
   public EncodedStringCellRenderer(Font f) {
      super(f);
   }
   
   @Override
   public Component getTableCellRendererComponent(JTable table, Object value,
         boolean isSelected, boolean cellHasFocus, int rowIndex, int colIndex) {

      String decodedValue = null;
      // A null value is passed to the superclass as null without any file lookup.
      if (value != null) {
         ArcMoverFile file = getFileAt(table, rowIndex);
         // The decoded text, not the raw value, reaches the superclass.
         decodedValue = file.getProfile().decode(value.toString());
      }
      return super.getTableCellRendererComponent(table, decodedValue, isSelected, cellHasFocus, rowIndex, colIndex);
   }

}
