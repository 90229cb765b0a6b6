package com.lanbefen.clienttools.arcmover.gui.util;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.Timer;

/**
 * A tiny undecorated dialog that shows itself over a frame and disposes of itself a moment
 * later. Showing a window of the application makes the window system hand the focus to it, which
 * toFront() alone does not reliably do; the frame then keeps the focus.
 * 
 */
public class SelfDestructiveDialog extends JDialog {
   
   /** How long the dialog stays up before it disposes of itself. */
   private static final int LIFETIME_MS = 100;
   
   private SelfDestructiveDialog(Frame owner) {
      super(owner);
      setUndecorated(true);
      setSize(1, 1);
      setLocationRelativeTo(owner);
   }
   
   /**
    * Shows the dialog over owner without blocking, then disposes of it and brings owner to the
    * front.
    */
   public static void invoke(final Frame owner) {
      final SelfDestructiveDialog dialog = new SelfDestructiveDialog(owner);
      dialog.setVisible(true);
      Timer timer = new Timer(LIFETIME_MS, new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            dialog.dispose();
            owner.toFront();
            owner.requestFocus();
         }
      });
      timer.setRepeats(false);
      timer.start();
   }
}
