package com.lanbefen.clienttools.arcmover.gui.util;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

/**
 * Components that share one width: the widest preferred width of any member. Used by
 * FixedWidthPanel to line up a column of labels.
 * 
 */
public class FixedWidthGroup {
   
   private final List<Component> members = new ArrayList<Component>();
   
   public FixedWidthGroup() {
      super();
   }
   
   public void add(Component c) {
      members.add(c);
   }
   
   /**
    * Recomputed on every call, so members whose text or font changes are still covered.
    */
   public int getWidth() {
      int width = 0;
      for (Component c : members) {
         width = Math.max(width, c.getPreferredSize().width);
      }
      return width;
   }
}
