package com.lanbefen.clienttools.arcmover.gui.util;

import java.awt.Dimension;

import javax.swing.JButton;

/**
 * A button whose preferred, minimum and maximum widths are all the given width, so rows of
 * buttons line up. The height stays at the look and feel's default.
 * 
 */
public class FixedWidthButton extends JButton {
   
   private final int width;
   
   public FixedWidthButton(String text, int width) {
      super(text);
      this.width = width;
   }
   
   @Override
   public Dimension getPreferredSize() {
      return withWidth(super.getPreferredSize());
   }
   
   @Override
   public Dimension getMinimumSize() {
      return withWidth(super.getMinimumSize());
   }
   
   @Override
   public Dimension getMaximumSize() {
      return withWidth(super.getMaximumSize());
   }
   
   private Dimension withWidth(Dimension d) {
      return new Dimension(width, d.height);
   }
}
