package com.lanbefen.clienttools.arcmover.gui.util;

import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A panel that never grows wider than its preferred width. With a FixedWidthGroup it wraps one
 * component and takes the group's width, so that the wrapped components of every panel in the
 * group line up.
 * 
 */
public class FixedWidthPanel extends JPanel {
   
   private FixedWidthGroup group = null;
   
   public FixedWidthPanel() {
      super();
   }
   
   /**
    * Wraps c, left aligned, and registers it with the group.
    */
   public FixedWidthPanel(FixedWidthGroup group, JComponent c) {
      super();
      this.group = group;
      group.add(c);
      setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
      add(c);
      add(Box.createHorizontalGlue());
   }
   
   @Override
   public Dimension getPreferredSize() {
      Dimension d = super.getPreferredSize();
      if (group != null) {
         d = new Dimension(group.getWidth(), d.height);
      }
      return d;
   }
   
   @Override
   public Dimension getMinimumSize() {
      return new Dimension(getPreferredSize().width, super.getMinimumSize().height);
   }
   
   @Override
   public Dimension getMaximumSize() {
      return new Dimension(getPreferredSize().width, super.getMaximumSize().height);
   }
}
