/*
 * Shows a server's certificate chain read-only. The constructor builds a dialog around
 * createCertificatePane, which makes one text tab per certificate. The allow dialog in the same
 * package reuses that method. describe formats each certificate with fingerprint, and commonName
 * picks each tab title.
 */
package com.lanbefen.clienttools.arcmover.gui.ssl;

import com.lanbefen.clienttools.arcmover.gui.HCPDataMigrator;
import com.lanbefen.clienttools.arcmover.gui.panels.FixedHeightPanel;
import com.lanbefen.clienttools.arcmover.gui.util.FixedWidthButton;
import com.lanbefen.clienttools.arcutils.profile.HCAPProfile;
import com.lanbefen.clienttools.arcutils.utils.net.SSLCertChain;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

/**
 * Shows the SSL certificate chain a profile's server presented, one tab per certificate, server
 * certificate first.
 */
public class SSLCertificateDialog extends JDialog {

    private static final Logger LOG = Logger.getLogger(SSLCertificateDialog.class.getName());

    /**
     * Modal; positioned over the main window. The profile must have a certificate chain.
     */
    public SSLCertificateDialog(HCAPProfile profile) {
        // Titled with the profile name; the final true makes the dialog modal.
        super(HCPDataMigrator.getInstance(), "SSL Certificate - " + profile.getName(), true);

        JButton closeButton = new FixedWidthButton("Close", 100);
        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        JPanel buttonPanel = new FixedHeightPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(closeButton);

        JPanel contentPane = new JPanel(new BorderLayout(0, 12));
        contentPane.setBorder(new EmptyBorder(12, 12, 12, 12));
        contentPane.add(new JLabel("Certificate chain presented by " + profile.getHostname()), BorderLayout.NORTH);
        contentPane.add(createCertificatePane(profile.getSSLCertChain()), BorderLayout.CENTER);
        contentPane.add(buttonPanel, BorderLayout.SOUTH);
        setContentPane(contentPane);
        getRootPane().setDefaultButton(closeButton);

        // close on ESCAPE
        contentPane.registerKeyboardAction(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        pack();
        // Placed after pack so that the final size is known when the dialog is centred over its
        // owner.
        setLocationRelativeTo(getOwner());
    }

    /**
     * One tab per certificate of the chain, titled with the certificate's common name.
     */
    static JComponent createCertificatePane(SSLCertChain chain) {
        JTabbedPane tabs = new JTabbedPane();
        // Tabs follow the array order, so tab i shows certs[i].
        X509Certificate[] certs = chain.getCertificates();
        for (int i = 0; i < certs.length; i++) {
            JTextArea details = new JTextArea(describe(certs[i]), 12, 60);
            details.setEditable(false);
            details.setCaretPosition(0);
            // When the subject has no CN, or cannot be parsed, the tab is titled by its 1-based
            // position, such as "Certificate 1" for index 0.
            tabs.addTab(commonName(certs[i], "Certificate " + (i + 1)), new JScrollPane(details));
        }
        return tabs;
    }

    private static String describe(X509Certificate cert) {
        StringBuilder sb = new StringBuilder();
        // X500Principal.getName() gives the RFC 2253 form, with the most specific component first,
        // such as "CN=host,O=org".
        sb.append("Subject: ").append(cert.getSubjectX500Principal().getName()).append('\n');
        sb.append("Issuer: ").append(cert.getIssuerX500Principal().getName()).append('\n');
        // The serial is printed as upper-case hex without separators, so a serial of 255 appears
        // as "FF".
        sb.append("Serial Number: ").append(cert.getSerialNumber().toString(16).toUpperCase()).append('\n');
        // Dates use Date.toString, that is, the JVM's default time zone.
        sb.append("Valid From: ").append(cert.getNotBefore()).append('\n');
        sb.append("Valid Until: ").append(cert.getNotAfter()).append('\n');
        sb.append("Signature Algorithm: ").append(cert.getSigAlgName()).append('\n');
        sb.append("Public Key Algorithm: ").append(cert.getPublicKey().getAlgorithm()).append('\n');
        sb.append("SHA-1 Fingerprint: ").append(fingerprint(cert, "SHA-1")).append('\n');
        sb.append("SHA-256 Fingerprint: ").append(fingerprint(cert, "SHA-256")).append('\n');
        return sb.toString();
    }

    /**
     * Colon-separated upper-case hex digest of the encoded certificate.
     */
    private static String fingerprint(X509Certificate cert, String algorithm) {
        try {
            // Hashes the DER encoding from getEncoded. Both an unknown algorithm and an encoding
            // failure are GeneralSecurityExceptions and end in "unavailable".
            byte[] digest = MessageDigest.getInstance(algorithm).digest(cert.getEncoded());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                if (sb.length() > 0) {
                    sb.append(':');
                }
                // Formatter treats a negative byte as unsigned, so bytes 10 and -1 give "0A:FF". A
                // SHA-1 digest of 20 bytes becomes 59 characters.
                sb.append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (GeneralSecurityException e) {
            LOG.log(Level.WARNING, "Could not compute the " + algorithm + " fingerprint", e);
            return "unavailable";
        }
    }

    private static String commonName(X509Certificate cert, String defaultName) {
        try {
            // LdapName.getRdns lists RDNs from right to left. With several CN components, the one
            // nearest the end of the subject string is returned.
            for (Rdn rdn : new LdapName(cert.getSubjectX500Principal().getName()).getRdns()) {
                if ("CN".equalsIgnoreCase(rdn.getType())) {
                    return rdn.getValue().toString();
                }
            }
        } catch (InvalidNameException e) {
            // An unparsable subject only falls through to the default title; the dialog still
            // opens.
            LOG.log(Level.FINE, "Unparsable subject", e);
        }
        return defaultName;
    }
}
