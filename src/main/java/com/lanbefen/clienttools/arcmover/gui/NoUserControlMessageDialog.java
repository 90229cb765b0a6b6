package com.lanbefen.clienttools.arcmover.gui;

import java.awt.BorderLayout;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.EmptyBorder;

/**
 * A modal "please wait" message without buttons that the user cannot close. Whoever shows it
 * hides it when the work is done, typically from SwingWorker.done(); until then setVisible(true)
 * blocks.
 */
public class NoUserControlMessageDialog extends JDialog {

    public NoUserControlMessageDialog(Window owner, String title, String message) {
        super(owner, title, ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        JProgressBar progressBar = new JProgressBar();
        progressBar.setIndeterminate(true);

        JPanel p = new JPanel(new BorderLayout(0, 12));
        p.setBorder(new EmptyBorder(25, 25, 25, 25));
        p.add(new JLabel(message), BorderLayout.CENTER);
        p.add(progressBar, BorderLayout.SOUTH);
        getContentPane().add(p);

        setResizable(false);
        pack();
        setLocationRelativeTo(owner);
    }
}
