package com.lanbefen.clienttools.arcmover.gui.panels;

import java.awt.Dimension;

import javax.swing.JPanel;

/**
 * A panel that never grows taller than its preferred height, so rows in a vertical BoxLayout keep
 * their height while still stretching sideways.
 * 
 */
public class FixedHeightPanel extends JPanel {
   
   public FixedHeightPanel() {
      super();
   }
   
   @Override
   public Dimension getMaximumSize() {
      return new Dimension(super.getMaximumSize().width, getPreferredSize().height);
   }
}
