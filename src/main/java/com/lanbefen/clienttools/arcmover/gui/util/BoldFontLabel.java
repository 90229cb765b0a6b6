package com.lanbefen.clienttools.arcmover.gui.util;

import java.awt.Font;

import javax.swing.JLabel;

/**
 * A label that is always rendered in bold (for use in table headers)
 * 
 */
public class BoldFontLabel extends JLabel {
   
   public BoldFontLabel() {
      super();
      initFont();
   }
   
   public BoldFontLabel(String text) {
      super(text);
      initFont();
   }
   
   /**
    * Keeps the point size of the inherited font but switches the family to Dialog in bold.
    */
   private void initFont() {
      Font regularFont = super.getFont();
      this.setFont(new Font("Dialog", Font.BOLD, regularFont.getSize()));
   }

}
