/*
 * Renders a column header through the default label rendering, adds a fixed "Custom Metadata"
 * tooltip, and greys the header out when the table is disabled. Runtime exceptions are logged at
 * WARNING and rethrown.
 */
package com.lanbefen.clienttools.arcmover.gui.util;

import java.awt.Component;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Header Cell Renderer 
 *
 */
public class CustomMetadataHeaderRenderer extends DefaultTableCellRenderer {

    private static final Logger LOG = Logger.getLogger(CustomMetadataHeaderRenderer.class.getName());
    public static final String EMPTYSTR = "";
    TableCellRenderer defaultRenderer = null;

    public CustomMetadataHeaderRenderer(TableCellRenderer defaultRenderer) {
        super();
        this.defaultRenderer = defaultRenderer;
    }

    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean cellHasFocus, int rowIndex, int colIndex) {
        try {
            // call superclass renderer
            super.getTableCellRendererComponent(table, value, isSelected,
                    cellHasFocus, rowIndex, colIndex);

            // tool tip describes the column
           setToolTipText("Custom Metadata");
            // Follows the table's enabled state so the header matches the table body.
            if (table.isEnabled()) {
                this.setEnabled(true);
            } else {
                this.setEnabled(false);
            }

            // The renderer returns itself, so one component paints every header cell it is
            // assigned to; its text, tooltip and enabled state are reset on each call.
            return this;
        } catch (RuntimeException e) {
            LOG.log(Level.WARNING, "Unexpected Exception", e);
            throw e;
        }
    }
}
