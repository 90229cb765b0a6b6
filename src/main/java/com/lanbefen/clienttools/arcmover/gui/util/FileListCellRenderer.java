/*
 * Renders files in a JList. It takes an ArcMoverFile directly or unwraps an ArcProcessFile to its
 * source file, chooses the display text, lets the default list renderer set it, then sets an icon
 * by file kind and a tooltip built by FileNameCellRenderer.
 */
package com.lanbefen.clienttools.arcmover.gui.util;

import com.lanbefen.clienttools.arcutils.model.ArcMoverDirectory;
import com.lanbefen.clienttools.arcutils.model.ArcMoverFile;
import com.lanbefen.clienttools.arcutils.model.ArcProcessFile;

import java.awt.Component;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JList;
import javax.swing.UIManager;

/**
 * List Cell Renderer for files; each cell includes an icon based on
 * the file type and a tooltip with metadata info
 *
 */
public class FileListCellRenderer extends DefaultListCellRenderer {

    public static final String EMPTYSTR = "";
    private static SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");

    private static final DecimalFormat decimalFormat = new DecimalFormat("0.00");

    public Component getListCellRendererComponent(JList list, Object value,
            int index, boolean isSelected, boolean cellHasFocus) {
        String displayValue = null;
        ArcMoverFile file;

        if (value instanceof ArcMoverFile) {
            file = (ArcMoverFile) value;
        } else if (value instanceof ArcProcessFile) {
            file = ((ArcProcessFile) value).getSourceArcMoverFile();
        } else {
            // Values of any other type return this component as the previous call left it.
            return this;
        }

        ArcMoverDirectory parentDir = file.getParent();
        // Inside a version list, a file with metadata shows its creation time as year.month.day
        // with 24-hour time, then a dash and its version number; a missing creation time leaves
        // just " - " and the number.
        if (parentDir != null && parentDir.isVersionList() && file.getMetadata() != null) {
            String ctime = "";
            if (file.getMetadata().getCreationTime() != null) {
                ctime = formatter.format(file.getMetadata().getCreationTime());
            }
            displayValue = ctime + " - " + file.getMetadata().getVersionNumber();
        } else {
            displayValue = file.getDisplayFileName();
        }

        // Selection and focus are passed as false, so rows never take the default selection
        // highlight.
        super.getListCellRendererComponent(list, displayValue, index, false, false);
        // Directory is tested before symlink, and any other entry gets the plain file icon.
        if (file.isDirectory()) {
            setIcon(UIManager.getIcon("FileView.directoryIcon"));
        } else if (file.isSymlink()) {
            setIcon(new ImageIcon(this.getClass().getResource("/images/symlink16x16.png")));
        } else {
            setIcon(UIManager.getIcon("FileView.fileIcon"));
        }

        // tool tip uses metadata to describe the row
        setToolTipText(FileNameCellRenderer.toolTipString(file));

        return this;
    }
}
