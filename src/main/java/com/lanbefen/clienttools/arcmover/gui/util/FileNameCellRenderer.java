package com.lanbefen.clienttools.arcmover.gui.util;

import com.lanbefen.clienttools.arcutils.model.ArcMoverDirectory;
import com.lanbefen.clienttools.arcutils.model.ArcMoverFile;
import com.lanbefen.clienttools.arcutils.model.FileMetadata;
import com.lanbefen.clienttools.arcutils.model.Owner;
import com.lanbefen.clienttools.arcutils.utils.StringUtils;

import org.apache.commons.lang.StringEscapeUtils;

import java.awt.Component;
import java.awt.Font;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.UIManager;

/**
 * Cell Renderer for the Name column of a Collection Mover table; each cell includes an icon
 * based on the file type and a tooltip with metadata info. The JList twin is FileListCellRenderer.
 * 
 */
public class FileNameCellRenderer extends AbstractFileListCellRenderer {
   
   private static final Logger LOG = Logger.getLogger(FileNameCellRenderer.class.getName());
   private static final Icon SYMLINK_ICON = new ImageIcon(FileNameCellRenderer.class.getResource("/images/symlink16x16.png"));
   private static SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
   private static final DecimalFormat decimalFormat = new DecimalFormat("0.00");
   
   /** null (before a file font is chosen) keeps the table's font. */
   private final Font fileFont;
   
   public FileNameCellRenderer(Font fileFont) {
      super();
      this.fileFont = fileFont;
   }
   
   /**
    * Ignores the cell value and renders the row's file. Runtime exceptions are logged, then
    * rethrown.
    */
   public Component getTableCellRendererComponent(JTable table, Object value,
         boolean isSelected, boolean cellHasFocus, int rowIndex, int colIndex) {
      try {
         ArcMoverFile file = getFileAt(table, rowIndex);
         super.getTableCellRendererComponent(table, getDisplayName(file), isSelected, cellHasFocus, rowIndex, colIndex);
         if (fileFont != null) {
            setFont(fileFont);
         }
         if (file.isDirectory()) {
            setIcon(UIManager.getIcon("FileView.directoryIcon"));
         } else if (file.isSymlink()) {
            setIcon(SYMLINK_ICON);
         } else {
            setIcon(UIManager.getIcon("FileView.fileIcon"));
         }
         // tool tip uses metadata to describe the row
         setToolTipText(toolTipString(file, ((FileListTable) table).getModel().getColumnNames()));
         setEnabled(StringCellRenderer.isCellEnabled(table, file));
         return this;
      } catch (RuntimeException e) {
         LOG.log(Level.WARNING, "Unexpected Exception", e);
         throw e;
      }
   }
   
   /**
    * Inside a version list, rows read "<creation time> - <version number>", as in
    * FileListCellRenderer; elsewhere the decoded file name.
    */
   private static String getDisplayName(ArcMoverFile file) {
      ArcMoverDirectory parentDir = file.getParent();
      if (parentDir != null && parentDir.isVersionList() && file.getMetadata() != null) {
         String ctime = "";
         if (file.getMetadata().getCreationTime() != null) {
            ctime = formatter.format(file.getMetadata().getCreationTime());
         }
         return ctime + " - " + file.getMetadata().getVersionNumber();
      }
      return file.getDisplayFileName();
   }
   
   /**
    * HTML tooltip with the file name and every metadata value the file has.
    */
   public static String toolTipString(ArcMoverFile file) {
      return toolTipString(file, null);
   }
   
   /**
    * HTML tooltip with the file name and the metadata values the file has, leaving out those
    * already shown in one of the given table columns (FileListTableModel.COL_* names; null
    * leaves out nothing). Returns null for a null file.
    */
   public static String toolTipString(ArcMoverFile file, List<String> columnNames) {
      if (file == null) {
         return null;
      }
      StringBuilder sb = new StringBuilder("<html><b>");
      sb.append(StringEscapeUtils.escapeHtml(file.getDisplayFileName())).append("</b>");
      if (file.isSymlink()) {
         appendLine(sb, "Symlink Target", file.getDisplaySymlinkTarget());
      }
      FileMetadata md = file.getMetadata();
      if (md != null) {
         if (!file.isDirectory() && !shown(columnNames, FileListTableModel.COL_SIZE)) {
            appendLine(sb, "Size", StringUtils.bytesToStringWithUnit(file.getSize(), decimalFormat));
         }
         if (md.hasVersionNumber() && !shown(columnNames, FileListTableModel.COL_VERSION)) {
            appendLine(sb, "Version", md.getVersionNumber());
         }
         if (!shown(columnNames, FileListTableModel.COL_INGESTED)) {
            appendDate(sb, "Ingested", md.getCreationTime());
         }
         if (!shown(columnNames, FileListTableModel.COL_MTIME)) {
            appendDate(sb, "Modified", md.getModTime());
         }
         if (md.hasRetention() && !shown(columnNames, FileListTableModel.COL_RETENTION_STRING)) {
            appendLine(sb, "Retention", md.getRetention().getUIValue());
         }
         if (md.hasRetentionHold() && !shown(columnNames, FileListTableModel.COL_RETENTION_HOLD)) {
            appendLine(sb, "Hold", md.isRetentionHold());
         }
         if (md.hasShred() && !shown(columnNames, FileListTableModel.COL_SHRED)) {
            appendLine(sb, "Shred", md.isShred());
         }
         if (md.hasSearchIndex() && !shown(columnNames, FileListTableModel.COL_INDEX)) {
            appendLine(sb, "Index", md.isSearchIndex());
         }
         if (!file.isDirectory() && md.hasCustomMetadata() && !shown(columnNames, FileListTableModel.COL_HAS_CM)) {
            appendLine(sb, "Custom Metadata", "Yes");
         }
         if (!file.isDirectory() && md.hasACL() && !shown(columnNames, FileListTableModel.COL_HAS_ACL)) {
            appendLine(sb, "ACL", "Yes");
         }
         if (md.getOwner() != null && !shown(columnNames, FileListTableModel.COL_OWNER)) {
            appendLine(sb, "Owner", ownerString(file, md.getOwner()));
         }
         if ((file.isDirectory() ? md.hasDirMode() : md.hasFileMode()) && !shown(columnNames, FileListTableModel.COL_MODE)) {
            appendLine(sb, "Mode", file.isDirectory() ? md.getDirModeForUnixLsDisplay() : md.getFileModeForUnixLsDisplay());
         }
         if (md.hasUid() && !shown(columnNames, FileListTableModel.COL_UID)) {
            appendLine(sb, "UID", md.getUid());
         }
         if (md.hasGid() && !shown(columnNames, FileListTableModel.COL_GID)) {
            appendLine(sb, "GID", md.getGid());
         }
         if (md.hasRestState() && "deleted".equals(md.getRestState())) {
            appendLine(sb, "State", "Deleted");
         }
      }
      sb.append("</html>");
      return sb.toString();
   }
   
   /**
    * "name" for local owners, "name@domain" for external ones, the owner type's UI name otherwise;
    * owner names are decoded with the file's profile.
    */
   static String ownerString(ArcMoverFile file, Owner owner) {
      switch (owner.getOwnerType()) {
         case LOCAL:
            return file.getProfile().decode(owner.getOwnerName());
         case EXTERNAL:
            return file.getProfile().decode(owner.getOwnerName()) + "@" + owner.getDomain();
         default:
            return owner.getOwnerType().getUIName();
      }
   }
   
   private static boolean shown(List<String> columnNames, String column) {
      return columnNames != null && columnNames.contains(column);
   }
   
   private static void appendDate(StringBuilder sb, String label, Date date) {
      if (date != null) {
         appendLine(sb, label, formatter.format(date));
      }
   }
   
   private static void appendLine(StringBuilder sb, String label, Object value) {
      sb.append("<br>").append(label).append(": ");
      sb.append(StringEscapeUtils.escapeHtml(String.valueOf(value)));
   }
}
