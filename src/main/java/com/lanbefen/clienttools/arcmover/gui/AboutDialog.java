/*
 * Shows a modal, non-resizable dialog holding a splash image, centred on its owner, that closes on
 * a mouse click or the Escape key. Because the constructor makes the dialog modal and then shows
 * it, the constructor call does not return until the dialog is disposed.
 */
package com.lanbefen.clienttools.arcmover.gui;

import com.lanbefen.clienttools.arcmover.gui.panels.SplashPanel;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JDialog;

public class AboutDialog extends JDialog implements KeyListener {
    public AboutDialog(Window owner, String version) {
        super(owner);
        addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                dispose();
            }
        });
        addKeyListener(this);
        setTitle("HCP Data Migrator");
        ClassLoader cl = getClass().getClassLoader();
        // The image is loaded as a classpath resource through this class's loader, so it must be
        // packaged alongside the classes.
        SplashPanel panel = new SplashPanel(new ImageIcon(cl.getResource("images/HCPDataMigratorSplashBackground.png")).getImage());
        getContentPane().add(panel);
        setModal(true);
        pack();
        setLocationRelativeTo(owner);
        setResizable(false);
        setVisible(true);
    }

    public void keyReleased(KeyEvent e) {
    }

    public void keyPressed(KeyEvent e) {
    }

    public void keyTyped(KeyEvent e) {
        if (e.getKeyChar() == KeyEvent.VK_ESCAPE) {
            dispose();
        }
    }
}
