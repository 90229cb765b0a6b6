package com.lanbefen.clienttools.arcmover.gui.util;

import com.lanbefen.clienttools.arcmover.gui.panels.FixedHeightPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Static helpers shared by the windows of the GUI.
 * 
 */
public final class GUIHelper {
   
   private static final Logger LOG = Logger.getLogger(GUIHelper.class.getName());
   
   public static final Icon REFRESH_ICON = new ImageIcon(GUIHelper.class.getResource("/images/refresh.gif"));
   public static final Icon HOME_ICON = UIManager.getIcon("FileChooser.homeFolderIcon");
   public static final Icon UP_DIR_ICON = UIManager.getIcon("FileChooser.upFolderIcon");
   public static final Icon DIRECTORY_ICON = UIManager.getIcon("FileView.directoryIcon");
   
   /** Title colors for TitledBorders of panels that are enabled or disabled. */
   public static final Color ENABLED_TITLE_COLOR = uiColor("TitledBorder.titleColor", Color.BLACK);
   public static final Color DISABLED_TITLE_COLOR = uiColor("Label.disabledForeground", Color.GRAY);
   
   /** Space added to a column's widest cell by autoResizeColWidth. */
   private static final int COLUMN_MARGIN = 10;
   
   private GUIHelper() {
   }
   
   private static Color uiColor(String key, Color defaultColor) {
      Color c = UIManager.getColor(key);
      return c != null ? c : defaultColor;
   }
   
   /**
    * Shows a modal message box. Safe to call from any thread: off the event dispatch thread the
    * box is shown on it and this call waits until it is dismissed.
    */
   public static void showMessageDialog(final Component parent, final String msg, final String title,
         final int messageType) {
      invokeAndWait(new Runnable() {
         public void run() {
            JOptionPane.showMessageDialog(parent, msg, title, messageType);
         }
      }, "show message dialog '" + title + "'");
   }
   
   /**
    * Shows a message box that closes itself after displayMs milliseconds; -1 (or any value below
    * 1) keeps it open until the user dismisses it. When modal is true this call returns only once
    * the box is gone.
    */
   public static void showMessageDialog(final int displayMs, final Component parent, final boolean modal,
         final String msg, final String title, final int messageType) {
      invokeAndWait(new Runnable() {
         public void run() {
            JOptionPane pane = new JOptionPane(msg, messageType);
            final JDialog dialog = pane.createDialog(parent, title);
            dialog.setModal(modal);
            if (displayMs > 0) {
               Timer timer = new Timer(displayMs, new ActionListener() {
                  public void actionPerformed(ActionEvent e) {
                     dialog.setVisible(false);
                     dialog.dispose();
                  }
               });
               timer.setRepeats(false);
               timer.start();
            }
            dialog.setVisible(true);
         }
      }, "show timed message dialog '" + title + "'");
   }
   
   /**
    * Runs r on the event dispatch thread and waits for it; runs it directly when already there.
    * Interruptions and exceptions thrown by r off the EDT are logged with the description.
    */
   public static void invokeAndWait(Runnable r, String description) {
      if (SwingUtilities.isEventDispatchThread()) {
         r.run();
         return;
      }
      try {
         SwingUtilities.invokeAndWait(r);
      } catch (InterruptedException e) {
         LOG.log(Level.WARNING, "Interrupted while waiting to " + description, e);
      } catch (InvocationTargetException e) {
         LOG.log(Level.WARNING, "Failed to " + description, e.getCause());
      }
   }
   
   /**
    * Centers the dialog over parent, or on the screen when parent is null.
    */
   public static void centerDialog(Component parent, Window dialog) {
      dialog.setLocationRelativeTo(parent);
   }
   
   /**
    * Enables or disables c and every component inside it.
    */
   public static void enableComponent(Component c, boolean enabled) {
      c.setEnabled(enabled);
      if (c instanceof Container) {
         for (Component child : ((Container) c).getComponents()) {
            enableComponent(child, enabled);
         }
      }
   }
   
   /**
    * Sets each column's width to fit its header and widest cell. When the columns together are
    * narrower than the table's viewport, the last column takes up the rest.
    */
   public static void autoResizeColWidth(JTable t) {
      int total = 0;
      int colCount = t.getColumnCount();
      JTableHeader header = t.getTableHeader();
      for (int col = 0; col < colCount; col++) {
         TableColumn column = t.getColumnModel().getColumn(col);
         int width = 0;
         TableCellRenderer headerRenderer = column.getHeaderRenderer();
         if (headerRenderer == null && header != null) {
            headerRenderer = header.getDefaultRenderer();
         }
         if (headerRenderer != null) {
            Component c = headerRenderer.getTableCellRendererComponent(t, column.getHeaderValue(), false, false, -1, col);
            width = c.getPreferredSize().width;
         }
         for (int row = 0; row < t.getRowCount(); row++) {
            Component c = t.prepareRenderer(t.getCellRenderer(row, col), row, col);
            width = Math.max(width, c.getPreferredSize().width);
         }
         width += COLUMN_MARGIN;
         column.setPreferredWidth(width);
         column.setWidth(width);
         total += width;
      }
      if (colCount > 0 && t.getParent() instanceof JViewport) {
         int extra = t.getParent().getWidth() - total;
         if (extra > 0) {
            TableColumn last = t.getColumnModel().getColumn(colCount - 1);
            last.setPreferredWidth(last.getPreferredWidth() + extra);
            last.setWidth(last.getPreferredWidth());
         }
      }
   }
   
   /**
    * One row of a form: the label in a column shared by labelGroup, a gap, then the value, which
    * fills the rest of the row. The last argument is not used; every caller passes false.
    */
   public static JPanel createNameValuePairPanel(String label, JComponent value, FixedWidthGroup labelGroup,
         boolean flag) {
      JPanel p = new FixedHeightPanel();
      p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
      p.add(new FixedWidthPanel(labelGroup, new JLabel(label)));
      p.add(Box.createHorizontalStrut(12));
      p.add(value);
      return p;
   }
}
