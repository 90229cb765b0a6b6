/*
 * Serves as the base class for the namespace wizard steps. Its constructor builds the subclass's
 * UI through setupUI, attaches a completion listener to each text field returned by getTextFields,
 * and binds Escape anywhere in the step's window to closing the wizard held by the model's parent
 * dialog. The framework's init call supplies the shared WizardModel, and prepare shows the content
 * panel before letting the subclass fill in its fields.
 */
package com.lanbefen.clienttools.arcmover.gui.namespacewizard;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.pietschy.wizard.AbstractWizardStep;

public abstract class NamespaceWizardStep extends AbstractWizardStep {

    protected WizardModel model;

    protected JPanel content;

    public final Component getContentPane() {
        return content;
    }

    /**
     * Null means the step has no text fields to watch.
     */
    protected JTextField[] getTextFields() {
        return null;
    }

    public NamespaceWizardStep(String name, String summary) {
        super(name, summary);
        // Runs the subclass override before the subclass's own field initializers and constructor
        // body, so setupUI must not rely on subclass state and must assign content.
        setupUI();
        
        if (getTextFields() != null) {
            for (JTextField field : getTextFields()) {
                field.getDocument().addDocumentListener(WizardUtils.createCompletionDocumentListener(this));
            }
            
        }

        final NamespaceWizardStep step = this;

        // model is still null at this point. It is read only when Escape is pressed, after init
        // has set it.
        this.content.registerKeyboardAction(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                step.model.parent.getWizard().close();
            }
        }, WizardUtils.getEscapeKeystroke(), JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    public final void updateComplete() {
        setComplete(isComplete());
    }

    public final void init(org.pietschy.wizard.WizardModel model) {
        // Casts to this package's WizardModel, so any other model type fails with a
        // ClassCastException.
        this.model = (WizardModel)model;
    }

    public final void prepare() {
        setView(content);
        prepareFields();
    }

    protected abstract void prepareFields();

    public final Dimension getPreferredSize() {
        return content.getPreferredSize();
    }

    public abstract boolean isComplete();

    protected abstract void setupUI();
}
