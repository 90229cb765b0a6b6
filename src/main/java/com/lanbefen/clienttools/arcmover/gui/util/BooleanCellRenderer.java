/*
 * Renders Boolean cells of the file table as a centered checkbox, or as a blank label when the
 * value is null. For each cell it looks up the row's file, builds a new component, gives it a
 * tooltip from the file and the model's column names, then sets its enabled state. Runtime
 * exceptions are logged at WARNING and rethrown.
 */
package com.lanbefen.clienttools.arcmover.gui.util;

import com.lanbefen.clienttools.arcutils.model.ArcMoverFile;

import java.awt.Color;
import java.awt.Component;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Generic Cell Renderer for boolean values. Uses a checkbox if a value exists,
 * otherwise uses a label.
 *
 */
public class BooleanCellRenderer extends AbstractFileListCellRenderer {

    private static final Logger LOG = Logger.getLogger(BooleanCellRenderer.class.getName());
    public static final String EMPTYSTR = "";
    public static final String PADDING = " ";

    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean cellHasFocus, int rowIndex, int colIndex) {
        try {

            JComponent c = null;

            // a checkbox is used for non-null java.lang.Boolean cells,
            // a label for null cells
            ArcMoverFile file = getFileAt(table, rowIndex);

            // A value that is not a Boolean fails this cast with ClassCastException, which the
            // catch below logs and rethrows.
            c = renderFileHasCustomMetadata(table, (Boolean) value, isSelected,
                    cellHasFocus, rowIndex, colIndex);

            // tool tip uses metadata to describe the row
            c.setToolTipText(FileNameCellRenderer.toolTipString(file,
                    ((FileListTable) table).getModel().getColumnNames()));
            if (table.isEnabled()) {
                c.setEnabled(true);
            } else {
                c.setEnabled(false);
            }

            // Disable the cell when the file's REST state is "deleted"
            if (file.getMetadata() != null && file.getMetadata().hasRestState()) {
                // The REST state overrides the table's setting: "deleted" disables the cell even
                // in an enabled table, and any other reported state enables it even in a disabled
                // table.
                String state = file.getMetadata().getRestState();
                if (!"deleted".equals(state)) {
                    c.setEnabled(true);
                } else {
                    c.setEnabled(false);
                }
            }

            return c;
        } catch (RuntimeException e) {
            LOG.log(Level.WARNING, "Unexpected Exception", e);
            throw e;
        }
    }

    /**
     * Builds a fresh component on each call rather than reusing one.
     */
    protected JComponent renderFileHasCustomMetadata(JTable table, Boolean value, boolean isSelected,
            boolean cellHasFocus, int rowIndex, int colIndex) {

        JComponent c = null;
        JCheckBox checkBox = null;
        DefaultTableCellRenderer label = new DefaultTableCellRenderer();

        // if no value is present, display a label
        if (value == null) {
            // An empty string passed through DefaultTableCellRenderer gives a blank cell that
            // still takes the table's selection colors.
            label.getTableCellRendererComponent(table, EMPTYSTR, isSelected,
                    cellHasFocus, rowIndex, colIndex);
            c = label;
        } else {
            checkBox = new JCheckBox();
            checkBox.setHorizontalAlignment(SwingConstants.CENTER);
            // Selected rows take the table's selection background and others white, matching the
            // background FileListTable sets.
            if (isSelected) {
                checkBox.setBackground(table.getSelectionBackground());
            } else {
                checkBox.setBackground(Color.WHITE);
            }
            checkBox.setSelected(value);
            checkBox.requestFocus(cellHasFocus);
            c = checkBox;

        }

        return c;

    }
}
