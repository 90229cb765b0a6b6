package com.lanbefen.clienttools.arcmover.gui.util;

import java.awt.Font;

import javax.swing.JLabel;

/**
 * A label that is always rendered in a plain (non-bold) font
 * 
 */
public class PlainFontLabel extends JLabel {
   
   public PlainFontLabel() {
      super();
      initFont();
   }
   
   public PlainFontLabel(String text) {
      super(text);
      initFont();
   }
   
   /**
    * Keeps the point size of the inherited font but switches the family to Dialog, plain style.
    */
   private void initFont() {
      Font regularFont = super.getFont();
      this.setFont(new Font("Dialog", Font.PLAIN, regularFont.getSize()));
   }

}
