/*
 * A Swing panel lets the user choose an owner type and, for local or external owners, type a user
 * name and domain, then turns those inputs back into an Owner. Each constructor lays out the combo
 * box and a CardLayout of per-type cards, wires the listeners, then sets the first selection from
 * an existing Owner. The combo index, the card position and the branches of getOwner share one
 * numbering: 0 profile, 1 public, 2 local, 3 external, and 4 leave unchanged in update mode only.
 * Each type change or text edit is passed on to the JobDialog when one was given.
 */
package com.lanbefen.clienttools.arcmover.gui.panels;

import com.lanbefen.clienttools.arcmover.gui.JobDialog;
import com.lanbefen.clienttools.arcutils.api.jobs.ManagedJobWithMetadata;
import com.lanbefen.clienttools.arcutils.model.FileMetadata;
import com.lanbefen.clienttools.arcutils.model.Owner;
import com.lanbefen.clienttools.arcutils.model.Owner.OwnerType;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class OwnerPanel extends JPanel
{
    /**
     * The ingest list has no fifth entry, so index 4 can never be selected in ingest mode.
     */
    private static final String[] INGEST_OWNER_TYPES = new String[] {
            Owner.OwnerType.PROFILE.getUIName(),
            Owner.OwnerType.PUBLIC.getUIName(),
            Owner.OwnerType.LOCAL.getUIName(),
            Owner.OwnerType.EXTERNAL.getUIName() };
    
    /**
     * The fifth string must match the card name added in layoutGuiComponents, because the selected
     * item's text is what picks the card to show.
     */
    private static final String[] UPDATE_OWNER_TYPES = new String[] {
        Owner.OwnerType.PROFILE.getUIName(),
        Owner.OwnerType.PUBLIC.getUIName(),
        Owner.OwnerType.LOCAL.getUIName(),
        Owner.OwnerType.EXTERNAL.getUIName(),
        "Leave value unchanged" };

    private JTextField localUserField = new JTextField();
    private JTextField domainField = new JTextField();
    private JTextField externalUserField = new JTextField();
    private JobDialog jobDialog;
    private JComboBox ownerTypeComboBox;
    private JPanel ownerCardPanel;
    private CardLayout ownerCardLayout;
    
    /**
     * These indices must agree with the order of both arrays above; getOwner compares against the
     * same values written as literals 0 to 4.
     */
    private final int profileUserIndex = 0;
    private final int publicUserIndex  = 1;
    private final int localUserIndex   = 2;
    private final int externalUserIndex = 3;
    private final int noChangeIndex   = 4;

    
    /**
     * In update mode a null owner is kept, so initState selects the leave-unchanged entry; in
     * ingest mode it becomes a PROFILE owner.
     */
    public OwnerPanel(JobDialog jobDialog, ManagedJobWithMetadata job, boolean useIngestSettings)
    {
        this.jobDialog = jobDialog;
        layoutGuiComponents(useIngestSettings);
        
        FileMetadata metadata = job.getIngestionMetadata();
        Owner owner = metadata.getOwner();
        
        // Translate null to PROFILE if it is intended for actual ingest
        if( (owner == null) && (useIngestSettings) )
            owner = new Owner(OwnerType.PROFILE);
        
        initState(owner, useIngestSettings);
    }

    /**
     * Always uses ingest settings and has no dialog, so a null owner makes initState throw
     * IllegalStateException.
     */
    public OwnerPanel(Owner owner)
    {
    	boolean useIngestSettings = true;
    	
        layoutGuiComponents(useIngestSettings);
        initState(owner, useIngestSettings);
    }

    /**
     * jobDialog stays null when the Owner-only constructor is used, so notifications are then
     * dropped.
     */
    private void fieldChanged()
    {
        if (jobDialog != null)
        {
            jobDialog.fieldChanged();
        }
    }

    private void layoutGuiComponents(boolean useIngestSettings)
    {
        ownerTypeComboBox = new JComboBox();
        ownerTypeComboBox.setEditable(false);
        ownerTypeComboBox.setModel(new DefaultComboBoxModel(useIngestSettings ? INGEST_OWNER_TYPES : UPDATE_OWNER_TYPES));

        ownerCardLayout = new CardLayout();
        ownerCardPanel = new JPanel(ownerCardLayout);
        
        JPanel profileOwnerPanel = newValuePanel("", new JLabel(""));
        // Each card is named by the same UI name that appears in the combo box, so CardLayout.show
        // can take the selected item directly.
        ownerCardPanel.add(profileOwnerPanel, OwnerType.PROFILE.getUIName(), profileUserIndex);
        
        JPanel publicOwnerPanel = newValuePanel("", new JLabel(""));
        ownerCardPanel.add(publicOwnerPanel, OwnerType.PUBLIC.getUIName(), publicUserIndex);
        
        JPanel localUserPanel = newValuePanel(OwnerType.LOCAL.getUIName(), localUserField);
        ownerCardPanel.add(localUserPanel, OwnerType.LOCAL.getUIName(), localUserIndex);

        // The external card stacks two labelled fields, user above domain, 12 pixels apart.
        JPanel externalUserPanel = new FixedHeightPanel();
        externalUserPanel.setLayout(new BoxLayout(externalUserPanel, BoxLayout.Y_AXIS));
        JPanel externalUserFieldPanel = newValuePanel("User", externalUserField);
        externalUserPanel.add(externalUserFieldPanel);
        externalUserPanel.add(Box.createVerticalStrut(12));
        JPanel externalDomainFieldPanel = newValuePanel("Domain", domainField);
        externalUserPanel.add(externalDomainFieldPanel);
        ownerCardPanel.add(externalUserPanel, OwnerType.EXTERNAL.getUIName(), externalUserIndex);
        
        // This card exists only in update mode, which keeps the card count equal to the number of
        // combo entries.
        if(!useIngestSettings){
        	JPanel noChangePanel = newValuePanel("", new JLabel(""));
        	ownerCardPanel.add(noChangePanel, "Leave value unchanged", noChangeIndex);
        }
        
        // layout description label
        JPanel labelPanel = new JPanel();
        JLabel titleLabel = new JLabel();
        titleLabel.setFont(new Font(titleLabel.getFont().getName(), Font.BOLD, 14));
        titleLabel.setText("Owner Type");
        
        JLabel descriptionLabel = new JLabel();
        descriptionLabel.setFont(new Font(descriptionLabel.getFont().getName(), descriptionLabel.getFont().getStyle(), 12));
        descriptionLabel.setText("These settings apply only to HCP 5.0 or later namespaces.");
        labelPanel.setLayout(new GridLayout(2, 1));
        labelPanel.add(titleLabel);
        labelPanel.add(descriptionLabel);

        // layout owner value panel (top level container for this panel)
        JPanel ownerValuePanel = new JPanel();
        ownerValuePanel.setLayout(new BoxLayout(ownerValuePanel, BoxLayout.Y_AXIS));
        ownerValuePanel.add(labelPanel);
        ownerValuePanel.add(Box.createVerticalStrut(12));
        ownerValuePanel.add(ownerTypeComboBox);
        ownerValuePanel.add(Box.createVerticalStrut(12));
        JPanel cardWrapper = new JPanel();
        cardWrapper.setLayout(new BoxLayout(cardWrapper, BoxLayout.Y_AXIS));
        cardWrapper.add(ownerCardPanel);
        ownerValuePanel.add(cardWrapper);
        
        // Vertical glue takes up the remaining space below the components.
        ownerValuePanel.add(Box.createVerticalGlue());

        // layout ownerPanel (this panel)
        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        this.setBorder(new EmptyBorder(12, 12, 12, 12));
        this.add(ownerValuePanel);
        this.add(Box.createVerticalGlue());

        // Listeners are attached here, before the constructors call initState, so filling text and
        // choosing the first selection also notify the dialog.
        initListeners();
    }

    private void onOwnerTypeChange(ItemEvent evt)
    {
        // JComboBox fires this for the deselected item and then for the selected one, so the card
        // shown last is the one for the new selection.
        ownerCardLayout.show(ownerCardPanel, (String)evt.getItem());
    }

    private void initListeners()
    {
        // listen for changes to each field on this panel
        ownerTypeComboBox.addItemListener(new ItemListener()
        {
            // Each selection change arrives as a deselect and a select event, so fieldChanged runs
            // twice for one user choice.
            public void itemStateChanged(ItemEvent e)
            {
                onOwnerTypeChange(e);
                fieldChanged();
            }
        });

        // One listener instance serves all three text documents, since every kind of edit only
        // needs to report a change.
        final DocumentListener docListener = new DocumentListener()
        {
            public void insertUpdate(DocumentEvent e)
            {
                fieldChanged();
            }

            public void removeUpdate(DocumentEvent e)
            {
                fieldChanged();
            }

            public void changedUpdate(DocumentEvent e)
            {
                fieldChanged();
            }
        };

        localUserField.getDocument().addDocumentListener(docListener);
        externalUserField.getDocument().addDocumentListener(docListener);
        domainField.getDocument().addDocumentListener(docListener);
    }

    /**
     * Builds a label row above the component row, with a 5-pixel gap; profile, public and
     * no-change cards pass an empty title and an empty label, so those cards look blank.
     */
    private JPanel newValuePanel(String title, Component c)
    {
        JPanel labelPanel = new FixedHeightPanel();
        labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.X_AXIS));
        labelPanel.add(new JLabel(title));
        labelPanel.add(Box.createHorizontalGlue());

        JPanel componentPanel = new FixedHeightPanel();
        componentPanel.setLayout(new BoxLayout(componentPanel, BoxLayout.X_AXIS));
        componentPanel.add(c);

        JPanel panel = new FixedHeightPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.add(labelPanel);
        panel.add(Box.createVerticalStrut(5));
        panel.add(componentPanel);
        panel.add(Box.createVerticalGlue());

        return panel;
    }

    /**
     * Only the three text fields are toggled; the owner type combo box keeps its enabled state.
     */
    public void enablePanel(boolean enabled)
    {
        localUserField.setEnabled(enabled);
        externalUserField.setEnabled(enabled);
        domainField.setEnabled(enabled);
    }

    /**
     * For local and external owners the text is filled in before the index is selected, so the
     * fields already hold their values when the matching card appears. Any owner type outside the
     * four known ones throws.
     */
    private void initState(Owner owner, boolean useIngestSettings)
    {
        if (owner == null)
        {
            if( useIngestSettings )
                throw new IllegalStateException("Owner Combobox set to an unexpected state");
            else
                ownerTypeComboBox.setSelectedIndex(noChangeIndex);
        }
        else if(owner.getOwnerType() == OwnerType.PROFILE)
        {
            ownerTypeComboBox.setSelectedIndex(profileUserIndex);
        }
        else if(owner.getOwnerType() == OwnerType.PUBLIC)
        {
            ownerTypeComboBox.setSelectedIndex(publicUserIndex);
        }
        else if(owner.getOwnerType() == OwnerType.LOCAL)
        {
            localUserField.setText(owner.getOwnerName());
            ownerTypeComboBox.setSelectedIndex(localUserIndex);
        }
        else if(owner.getOwnerType() == OwnerType.EXTERNAL)
        {
            externalUserField.setText(owner.getOwnerName());
            domainField.setText(owner.getDomain());
            ownerTypeComboBox.setSelectedIndex(externalUserIndex);
        }
        else
        {
            throw new IllegalStateException("Owner Combobox set to an unexpected state");
        }
    }

    /**
     * Reads the selected index rather than the item text. A local owner is built from the trimmed
     * user name alone, while an external owner is built from the trimmed user and domain: " user1
     * " with " corp " gives user1 and corp. Index 4 returns null, which callers receive as leave
     * unchanged.
     */
    public Owner getOwner()
    {
        if(ownerTypeComboBox.getSelectedIndex() == 0)
            return new Owner(OwnerType.PROFILE);
        else if(ownerTypeComboBox.getSelectedIndex() == 1)
            return new Owner(OwnerType.PUBLIC);
        else if(ownerTypeComboBox.getSelectedIndex() == 2)
            return new Owner(localUserField.getText().trim());
        else if(ownerTypeComboBox.getSelectedIndex() == 3)
            return new Owner(externalUserField.getText().trim(), domainField.getText().trim());
        else if(ownerTypeComboBox.getSelectedIndex() == 4)
        	return null;
        else
            throw new IllegalStateException("Owner Combobox set to an unexpected state");
    }
}
