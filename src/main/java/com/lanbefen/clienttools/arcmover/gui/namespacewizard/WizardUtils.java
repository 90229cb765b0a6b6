/*
 * Provides shared Swing helpers used by the namespace wizard's step forms. createWrapper builds
 * each step body: a fixed-height panel with a vertical box that the form fills. Spacers and struts
 * size the gaps between fields. The two listener factories connect field edits and item changes to
 * the step's updateComplete, so the step re-checks whether it is complete after each change.
 */
package com.lanbefen.clienttools.arcmover.gui.namespacewizard;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class WizardUtils {

    public static final Dimension MIN = new Dimension(0, 0);
    public static final Dimension MAX = new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);

    public static final int SPACER_SIZE = 12;
    private static final int MIN_HEIGHT = 432;  //Set the wizard body to 432px

    public static Component createSpacer() {
        // The minimum size is zero and the preferred and maximum sizes are unlimited, so the
        // filler takes up any spare room in a box layout.
        return new Box.Filler(MIN, MAX, MAX);
    }

    public static Wrapper createWrapper() {
        JPanel outer = new JPanel(new BorderLayout());
        // A blank label at the top leaves a gap one text line high above the content.
        outer.add(new JLabel(" "), BorderLayout.NORTH);
        Box inner = Box.createVerticalBox();
        outer.add(inner, BorderLayout.CENTER);
        // A preferred width of zero lets the surrounding layout choose the width, while the height
        // stays fixed.
        outer.setPreferredSize(new Dimension(0, MIN_HEIGHT));

        return new Wrapper(outer, inner);
    }

    public static class Wrapper {
        private JPanel panel;
        private Box box;

        public Wrapper(JPanel panel, Box box) {
            this.panel = panel;
            this.box = box;
        }

        public JPanel getPanel() {
            return panel;
        }

        public Box getBox() {
            return box;
        }
    }

    public static KeyStroke getEscapeKeystroke() {
        return KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
    }

    /**
     * Every kind of document change, including insert, remove and attribute change, triggers the
     * step's completion check.
     */
    public static DocumentListener createCompletionDocumentListener(final NamespaceWizardStep step) {
        return new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                step.updateComplete();
            }

            public void removeUpdate(DocumentEvent e) {
                step.updateComplete();
            }

            public void changedUpdate(DocumentEvent e) {
                step.updateComplete();
            }
        };
    }

    public static ItemListener createCompletionItemListener(final NamespaceWizardStep step) {
        return new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                step.updateComplete();
            }
        };
    }

    public static Component createVerticalStrut(JComponent first, JComponent second, Container container) {
        // The gap size comes from the look and feel's preferred spacing for related components
        // placed one above the other.
        int height =
                LayoutStyle.getInstance().getPreferredGap(
                        first, second, LayoutStyle.ComponentPlacement.RELATED, SwingConstants.SOUTH, container);
        return Box.createVerticalStrut(height);
    }

    public static Component createHorizontalStrut(JComponent first, JComponent second, Container container) {
        // This uses the same related-component spacing as the vertical strut, measured side by
        // side toward the east.
        int width =
                LayoutStyle.getInstance().getPreferredGap(
                        first, second, LayoutStyle.ComponentPlacement.RELATED, SwingConstants.EAST, container);
        return Box.createHorizontalStrut(width);
    }
}
