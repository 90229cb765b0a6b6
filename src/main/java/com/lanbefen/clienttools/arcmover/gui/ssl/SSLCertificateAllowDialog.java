/*
 * Builds the trust prompt from a message, the certificate tabs from
 * SSLCertificateDialog.createCertificatePane, and three answer buttons. Each button, and Escape,
 * goes through choose, which records an AllowSSLCert value in allowCert and then disposes. The
 * caller sets the warning text, calls setVisible(true), which blocks until the dialog is gone, and
 * then reads getAllowCert.
 */
package com.lanbefen.clienttools.arcmover.gui.ssl;

import com.lanbefen.clienttools.arcmover.gui.HCPDataMigrator;
import com.lanbefen.clienttools.arcmover.gui.panels.FixedHeightPanel;
import com.lanbefen.clienttools.arcmover.gui.util.GUIHelper;
import com.lanbefen.clienttools.arcutils.profile.AbstractProfileBase;
import com.lanbefen.clienttools.arcutils.profile.HCAPProfile;
import com.lanbefen.clienttools.arcutils.utils.net.SSLCertificateCallback.AllowSSLCert;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

/**
 * Asks whether to accept a certificate chain the JVM does not trust. Modal: getAllowCert() is
 * read once setVisible(true) returns. Closing the window or Escape means NO. The certificate
 * callback runs on the connecting thread, so setVisible moves itself onto the event thread.
 */
public class SSLCertificateAllowDialog extends JDialog {

    /**
     * Starts as NO, so any close that does not pass through choose, such as the window's close
     * button, answers NO.
     */
    private AllowSSLCert allowCert = AllowSSLCert.NO;
    private final JTextArea warningArea = new JTextArea(3, 60);

    /**
     * The profile's certificate chain must already be set (HCAP profiles only have one).
     */
    public SSLCertificateAllowDialog(AbstractProfileBase profile) {
        // The true makes the dialog modal, which is what lets setVisible(true) block until an
        // answer is made.
        super(HCPDataMigrator.getInstance(), true);
        // Any other profile type throws ClassCastException here.
        HCAPProfile hcapProfile = (HCAPProfile) profile;

        warningArea.setEditable(false);
        warningArea.setLineWrap(true);
        warningArea.setWrapStyleWord(true);
        // Not opaque, so the warning blends with the panel like label text while still wrapping by
        // word.
        warningArea.setOpaque(false);

        JPanel messagePanel = new JPanel(new BorderLayout(0, 6));
        messagePanel.add(new JLabel("The SSL certificate presented by " + hcapProfile.getHostname()
                                    + " for profile " + profile.getName() + " is not trusted:"), BorderLayout.NORTH);
        messagePanel.add(warningArea, BorderLayout.CENTER);
        messagePanel.add(new JLabel("Allow a security exception for this certificate?"), BorderLayout.SOUTH);

        JButton noButton = createButton("Do Not Allow", AllowSSLCert.NO);
        JPanel buttonPanel = new FixedHeightPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(createButton("Allow Permanently", AllowSSLCert.PERMANENTLY));
        buttonPanel.add(Box.createHorizontalStrut(12));
        buttonPanel.add(createButton("Allow This Session", AllowSSLCert.THIS_SESSION_ONLY));
        buttonPanel.add(Box.createHorizontalStrut(12));
        buttonPanel.add(noButton);

        JPanel contentPane = new JPanel(new BorderLayout(0, 12));
        contentPane.setBorder(new EmptyBorder(12, 12, 12, 12));
        contentPane.add(messagePanel, BorderLayout.NORTH);
        contentPane.add(SSLCertificateDialog.createCertificatePane(hcapProfile.getSSLCertChain()), BorderLayout.CENTER);
        contentPane.add(buttonPanel, BorderLayout.SOUTH);
        setContentPane(contentPane);
        // Enter presses "Do Not Allow", so an accidental Enter declines.
        getRootPane().setDefaultButton(noButton);

        // ESCAPE means NO, as does closing the window (allowCert starts as NO)
        contentPane.registerKeyboardAction(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                choose(AllowSSLCert.NO);
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        // Disposing on close ends the modal wait without a call to choose, so allowCert stays NO.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        pack();
    }

    private JButton createButton(String text, final AllowSSLCert value) {
        JButton button = new JButton(text);
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                choose(value);
            }
        });
        return button;
    }

    private void choose(AllowSSLCert value) {
        // Recorded before dispose, so the value is already set when setVisible returns to the
        // waiting caller.
        allowCert = value;
        dispose();
    }

    public void setWarningText(String warningString) {
        warningArea.setText(warningString);
        warningArea.setCaretPosition(0);
        // Packs again because wrapped text of a new length changes the preferred height.
        pack();
    }

    @Override
    public void setVisible(final boolean b) {
        // Waits for the Runnable to finish. For a modal dialog that means until it is closed, so
        // getAllowCert can be read right after setVisible.
        GUIHelper.invokeAndWait(new Runnable() {
            public void run() {
                SSLCertificateAllowDialog.super.setVisible(b);
            }
        }, "show the certificate dialog");
    }

    public AllowSSLCert getAllowCert() {
        return allowCert;
    }
}
