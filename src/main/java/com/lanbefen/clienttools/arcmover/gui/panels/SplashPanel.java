/*
 * Draws a fixed-size splash screen: a background image painted at its natural size with three
 * blocks of text over it in fixed positions, fonts and colours. The constructor sizes the panel
 * from the image and reads the version string once. paintComponent draws the image first and the
 * text after it, so the text lands on top.
 */
package com.lanbefen.clienttools.arcmover.gui.panels;

import com.lanbefen.clienttools.arcmover.gui.HCPDataMigrator;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

public class SplashPanel extends JPanel {

    private static final Font TITLE_FONT = new Font("SansSerif", Font.BOLD, 25);
    private static final Font SUBTITLE_FONT = new Font("SansSerif", Font.BOLD, 20);
    private static final Font VERSION_FONT = new Font("SansSerif", Font.PLAIN, 11);
    private static final Color TITLE_COLOR = new Color(0xffffff);
    private static final Color SUBTITLE_COLOR = new Color(0xfcd6c1);
    private static final Color VERSION_COLOR = new Color(0xffffff);

    private Image img;
    private String version;


    /**
     * ImageIcon loads the image fully before returning, so the other constructor can read its
     * width and height.
     */
    public SplashPanel(String img) {
        this(new ImageIcon(img).getImage());
    }

    public SplashPanel(Image img) {
        this.img = img;
        // The preferred, minimum, maximum and current size are all set to the image size, so
        // layout managers cannot stretch or shrink the panel. A null layout is used because
        // nothing is laid out as a child; all text is painted directly.
        Dimension size = new Dimension(img.getWidth(null), img.getHeight(null));
        setPreferredSize(size);
        setMinimumSize(size);
        setMaximumSize(size);
        setSize(size);
        setLayout(null);

        // This is the Specification-Version from the manifest of the package that holds
        // HCPDataMigrator. When that attribute is absent it is null, and the version line then
        // reads "Version: null".
        version = HCPDataMigrator.class.getPackage().getSpecificationVersion();
    }

    public void paintComponent(Graphics g) {
        super.paintComponent(g);

        // This is the left margin shared by every text line.
        int x = 30;

        g.drawImage(img, 0, 0, null);

        Graphics2D g2d = (Graphics2D) g;
        g2d.setFont(TITLE_FONT);
        g2d.setColor(TITLE_COLOR);
        g2d.drawString("Hitachi Content Platform", x, 60);

        g2d.setFont(SUBTITLE_FONT);
        g2d.setColor(SUBTITLE_COLOR);
        g2d.drawString("Data Migrator", x, 90);


        g2d.setFont(VERSION_FONT);
        g2d.setColor(VERSION_COLOR);
        int y = 195;
        FontMetrics fm = g2d.getFontMetrics();
        int lineHeight = fm.getHeight();
        g2d.drawString("Version: " + version, x, y);
        y += lineHeight * 2;
        g2d.drawString("\u00a9  2013 Example Corporation.  All rights reserved.", x, y);

    }


}
