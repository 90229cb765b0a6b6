/*
 * A JTable over FileListTableModel set up for whole-row, multi-interval selection, drops between
 * rows, no grid lines and no automatic column resizing. Cell renderers are attached by column
 * name, and names the model lacks are skipped, so one setup serves any subset of columns.
 * setListData swaps the model's rows and then fits the column widths; setFileFont replaces the two
 * renderers that use a font.
 */
package com.lanbefen.clienttools.arcmover.gui.util;

import com.lanbefen.clienttools.arcutils.model.ArcMoverFile;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.util.List;

import javax.swing.DropMode;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableCellRenderer;

public class FileListTable extends JTable {
    /**
     * Null until setFileFont runs, so calling setColumnCellRenderers first gives the Name and
     * Owner renderers a null font.
     */
    private Font fileFont;
    
    public FileListTable(FileListTableModel dm) {
        super(dm);
        
        setShowVerticalLines(false);
        setShowHorizontalLines(false);
        setCellSelectionEnabled(false);
        setColumnSelectionAllowed(false);
         // row selection ok, but now also the only option
        setRowSelectionAllowed(true);
        setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        // allow drop between rows
        setDropMode(DropMode.INSERT_ROWS);

        setIntercellSpacing(new Dimension(0, 0));
        setBackground(Color.WHITE);
        setFillsViewportHeight(true);

        setGridColor(new Color(0xFFFFFF));

        // With auto-resize off, column widths come from GUIHelper.autoResizeColWidth in
        // setListData rather than from the viewport width.
        setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    }
    
    
    /**
     * Mode, UID and GID get no renderer here and fall back to JTable's default for their model
     * column class.
     */
    public void setColumnCellRenderers() {
      setColumnCellRenderer(FileListTableModel.COL_NAME, new FileNameCellRenderer(fileFont));
      setColumnCellRenderer(FileListTableModel.COL_VERSION, new StringCellRenderer());
      setColumnCellRenderer(FileListTableModel.COL_SIZE, new FileSizeCellRenderer());
      setColumnCellRenderer(FileListTableModel.COL_MTIME, new FileLastModifiedTimeCellRenderer());
      setColumnCellRenderer(FileListTableModel.COL_INGESTED, new FileLastModifiedTimeCellRenderer());
      setColumnCellRenderer(FileListTableModel.COL_HAS_CM, new BooleanCellRenderer());
      setColumnCellRenderer(FileListTableModel.COL_RETENTION_STRING, new StringCellRenderer());
      setColumnCellRenderer(FileListTableModel.COL_SHRED, new BooleanCellRenderer());
      setColumnCellRenderer(FileListTableModel.COL_INDEX, new BooleanCellRenderer());
      setColumnCellRenderer(FileListTableModel.COL_RETENTION_HOLD, new BooleanCellRenderer());
      setColumnCellRenderer(FileListTableModel.COL_HAS_ACL, new BooleanCellRenderer());
      setColumnCellRenderer(FileListTableModel.COL_OWNER, new EncodedStringCellRenderer(fileFont));
      setColumnCellRenderer(FileListTableModel.COL_DOMAIN, new StringCellRenderer());

    }

   private void setColumnCellRenderer(String colName, TableCellRenderer r) {
      try {
         // JTable.getColumn throws IllegalArgumentException for a name not in the column model;
         // the catch turns that into a no-op, as for a table built without "Owner".
         getColumn(colName).setCellRenderer(r);
      } catch (Exception e) {
         // column doesn't exist
      }
   }    
    
    public void setListData(List<ArcMoverFile> fileList) {
        getModel().setFileList(fileList);
        // The model is updated first so that column widths are measured against the new rows.
        GUIHelper.autoResizeColWidth(this);
    }
    
    @Override
   public FileListTableModel getModel() {
       return (FileListTableModel)super.getModel();
    }
    
    public void setFileFont(Font f) {
        fileFont = f;
        setColumnCellRenderer(FileListTableModel.COL_NAME, new FileNameCellRenderer(fileFont));
        setColumnCellRenderer(FileListTableModel.COL_OWNER, new EncodedStringCellRenderer(fileFont));

    }
}
