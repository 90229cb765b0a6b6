/*
 * Builds a Swing form for a job's indexing, shredding, retention hold and retention method
 * settings. It has two modes: ingest, where the choices offer the target's default, and modify,
 * where they offer leaving the value unchanged. A constructor first lays out the components and
 * attaches listeners, then initState picks radio buttons, installs the retention pulldown list and
 * loads any given Retention values. Edits to each control are forwarded to the owning JobDialog
 * through fieldChanged, when one was given. Callers read the results back through getIndex,
 * getShred, getHold and getRetention; getRetention checks the chosen method's inputs and throws
 * IllegalArgumentException on bad values.
 */
package com.lanbefen.clienttools.arcmover.gui.panels;

import com.lanbefen.clienttools.arcmover.gui.JobDialog;
import com.lanbefen.clienttools.arcmover.gui.util.BoldFontLabel;
import com.lanbefen.clienttools.arcmover.gui.util.FixedWidthPanel;
import com.lanbefen.clienttools.arcmover.gui.util.GUIHelper;
import com.lanbefen.clienttools.arcmover.gui.util.PlainFontLabel;
import com.lanbefen.clienttools.arcutils.model.FileMetadata;
import com.lanbefen.clienttools.arcutils.model.Retention;
import com.toedter.calendar.JDateChooser;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Date;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class PoliciesPanel extends JPanel {
	/**
	 * Label for the first pulldown item and the default radios in ingest mode. getRetention does
	 * not special-case it, so how it maps to a type is left to Retention.Type.fromUIName.
	 */
	private static final String TARGET_DEFAULT_TEXT = Retention.Type.DEFAULT.uiName();
	// Standard text for a pulldown to indicate no change.
	public static final String NO_CHANGE_TEXT = "Leave value unchanged";
	
	
    /**
     * Pulldown choices for ingest jobs on targets that support retention classes. Each string must
     * match a card name added in layoutGuiComponents, because the selected item is used directly
     * as the card key.
     */
    private static final String[] INGEST_RETENTION_TYPES = {
		TARGET_DEFAULT_TEXT,  
		Retention.Type.OFFSET.uiName(),
		Retention.Type.FIXED_DATE.uiName(), 
		Retention.Type.SPECIAL_VALUE.uiName(),
		Retention.Type.RETENTION_CLASS.uiName(), 
		Retention.Type.ADVANCED.uiName()
	};

	/**
	 * Same as the ingest list minus the retention class choice; initState picks it when the target
	 * doesn't support retention classes.
	 */
	private static final String[] INGEST_RESTRICTED_RETENTION_TYPES = {
		TARGET_DEFAULT_TEXT,  
		Retention.Type.OFFSET.uiName(),
		Retention.Type.FIXED_DATE.uiName(), 
		Retention.Type.SPECIAL_VALUE.uiName(),
		Retention.Type.ADVANCED.uiName()
	};
	
	/**
	 * Modify-job choices. The first entry, NO_CHANGE_TEXT, is mapped to Retention.Type.DEFAULT by
	 * getRetention rather than looked up by name.
	 */
	private static final String[] MODIFY_RETENTION_TYPES = {
		PoliciesPanel.NO_CHANGE_TEXT,  
		Retention.Type.OFFSET.uiName(),
		Retention.Type.FIXED_DATE.uiName(), 
		Retention.Type.SPECIAL_VALUE.uiName(),
		Retention.Type.RETENTION_CLASS.uiName(), 
		Retention.Type.ADVANCED.uiName()
	};
	
	/**
	 * Modify-job list without the retention class choice, for targets that lack retention classes.
	 */
	private static final String[] MODIFY_RESTRICTED_RETENTION_TYPES = {
		PoliciesPanel.NO_CHANGE_TEXT,  
		Retention.Type.OFFSET.uiName(),
		Retention.Type.FIXED_DATE.uiName(), 
		Retention.Type.SPECIAL_VALUE.uiName(),
		Retention.Type.ADVANCED.uiName()
	};
	
	/**
	 * Items of specialValueComboBox; getRetention maps the selected string back through
	 * SpecialValueType.fromUIName.
	 */
	private static final String[] SPECIAL_VALUES = {
		Retention.SpecialValueType.DELETION_ALLOWED.uiName(),
		Retention.SpecialValueType.DELETION_PROHIBITED.uiName(),
		Retention.SpecialValueType.INITIAL_UNSPECIFIED.uiName()
	};

    
// Need to know whether indexing is enabled for this target volume
    private boolean indexSettingsEnabled;
    
// Indexing components
    private JPanel indexPanel;
	/**
	 * Kept as a field so enableIndexFields can recolour the Indexing title whenever the section's
	 * enabled state changes.
	 */
	private TitledBorder indexTitle = new TitledBorder("Indexing");
	
	/**
	 * Created in layoutGuiComponents rather than here because its label depends on ingest versus
	 * modify mode; the same holds for shredDefaultRadio.
	 */
	private JRadioButton indexDefaultRadio;
	private JRadioButton indexYesRadio = new JRadioButton("True");
	private JRadioButton indexNoRadio = new JRadioButton("False");

// Shredding Components
	private JRadioButton shredDefaultRadio;
	private JRadioButton shredYesRadio = new JRadioButton("True");
	private JRadioButton shredNoRadio = new JRadioButton("False");	
    
// Retention Hold components
    private JRadioButton holdDefaultRadio = new JRadioButton(PoliciesPanel.NO_CHANGE_TEXT);
    private JRadioButton holdYesRadio = new JRadioButton("True");
    private JRadioButton holdNoRadio = new JRadioButton("False");

// Retention methods
	private JTextField offsetYearsField = new JTextField();
	private JTextField offsetMonthsField = new JTextField();
	private JTextField offsetDaysField = new JTextField();
	
	/**
	 * getRetention requires a non-null date from this chooser when fixed date retention is
	 * selected.
	 */
	private JDateChooser dateChooserField = new JDateChooser();
	
	/**
	 * Built in layoutGuiComponents from SPECIAL_VALUES, before initListeners registers on it.
	 */
	private JComboBox specialValueComboBox;
	
	private JTextField retentionClassField = new JTextField();
	
	private JTextField advancedField = new JTextField();
	
// Pulldown management containers
	private JComboBox retentionTypeComboBox;
	/**
	 * Shows one card of retentionCardPanel at a time, keyed by the same strings as the pulldown
	 * items.
	 */
	private CardLayout retentionCardLayout;
	private JPanel retentionCardPanel;
	

	/**
	 * Null when built through the six-argument constructor, in which case fieldChanged does
	 * nothing.
	 */
	private JobDialog jobDialog;
    
    /**
     * md must be non-null because its getters are called directly. jobDialog is assigned before
     * layout so the listeners attached there can reach it. As a result, the text and pulldown
     * values that initState loads also notify the dialog through document and item events.
     */
    public PoliciesPanel(JobDialog jobDialog, FileMetadata md, boolean indexSettingsEnabled, boolean supportsRetentionClasses, boolean useIngestSettings) {
    	this.jobDialog = jobDialog;
    	this.indexSettingsEnabled = indexSettingsEnabled;
    	layoutGuiComponents(useIngestSettings);
    	initState(indexSettingsEnabled, md.isSearchIndex(), md.isShred(), md.isRetentionHold(), md.getRetention(), supportsRetentionClasses, useIngestSettings);
    }
    
    /**
     * Always builds the ingest variant with no JobDialog, so change notifications are dropped. A
     * null index or shred selects the default radio, while a null hold falls back to False because
     * ingest mode has no no-change hold option.
     */
    public PoliciesPanel(boolean indexSettingsEnabled, Boolean index, Boolean shred, Boolean hold, Retention retention, boolean retentionClassesSupported) {
    	boolean isIngestJob = true;
    	layoutGuiComponents(isIngestJob);
    	initState(indexSettingsEnabled, index, shred, hold, retention, retentionClassesSupported, isIngestJob);
    }
    
	/**
	 * Single funnel for change notifications from every listener registered in initListeners.
	 */
	private void fieldChanged() {
		if (jobDialog != null) {
			jobDialog.fieldChanged();
		}		
	}
	
	/**
	 * Order matters: the default radios must exist before they are grouped and laid out, and
	 * initListeners runs last because it registers on components created here, such as
	 * specialValueComboBox and retentionTypeComboBox.
	 */
	private void layoutGuiComponents(boolean useIngestSettings) {
		
		// defaultLabel is the text of the index and shred default radios and also the name of the
		// empty retention card. It equals the first item of whichever pulldown list initState
		// installs, so that first item shows the empty card.
		String defaultLabel = useIngestSettings ? TARGET_DEFAULT_TEXT : PoliciesPanel.NO_CHANGE_TEXT;

// Indexing
		this.indexDefaultRadio = new JRadioButton(defaultLabel);
		this.shredDefaultRadio = new JRadioButton(defaultLabel);
		
		
		// The group makes the three index radios mutually exclusive; each getter checks only True
		// and False, so any other state reads as null.
		ButtonGroup buttonGroup = new ButtonGroup();
		buttonGroup.add(this.indexDefaultRadio);
		buttonGroup.add(this.indexYesRadio);
		buttonGroup.add(this.indexNoRadio);
		
		JPanel labelPanel = new FixedWidthPanel();
		labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.Y_AXIS));
		labelPanel.add(new PlainFontLabel("This setting applies only to HCP namespaces"));
		
		this.indexPanel = new JPanel();
		this.indexPanel.setLayout(new BoxLayout(this.indexPanel, BoxLayout.Y_AXIS));
		this.indexPanel.setBorder(new CompoundBorder(indexTitle, new EmptyBorder(5, 5, 5, 5)));
		this.indexPanel.add(labelPanel);
		this.indexPanel.add(Box.createVerticalStrut(17));
		this.indexPanel.add(this.indexDefaultRadio);
		this.indexPanel.add(this.indexYesRadio);
		this.indexPanel.add(this.indexNoRadio);
		this.indexPanel.add(Box.createVerticalGlue());		

// Shredding
	    buttonGroup = new ButtonGroup();
	    buttonGroup.add(this.shredDefaultRadio);
	    buttonGroup.add(this.shredYesRadio);
	    buttonGroup.add(this.shredNoRadio);
	    
	    JPanel shredPanel = new JPanel();
        shredPanel.setLayout(new BoxLayout(shredPanel, BoxLayout.Y_AXIS));
        shredPanel.setBorder(new CompoundBorder(new TitledBorder("Shredding"), new EmptyBorder(5, 5, 5, 5)));
        shredPanel.add(this.shredDefaultRadio);
        shredPanel.add(this.shredYesRadio);
        shredPanel.add(this.shredNoRadio);
        shredPanel.add(Box.createVerticalGlue());
	
//Overall Indexing + Shredding
        JPanel panel = new FixedHeightPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.add(this.indexPanel);
        panel.add(Box.createHorizontalStrut(25));
        panel.add(shredPanel);

//Retention
// Pulldown holding choices
        this.retentionTypeComboBox = new JComboBox();
        this.retentionTypeComboBox.setEditable(false);
        
// Container for the pulldown-dependant components holding the values for each pulldown choice
        this.retentionCardLayout = new CardLayout();
        this.retentionCardPanel = new JPanel(this.retentionCardLayout);
        
// Leave Unchanged pulldown choice
        JPanel cardPanel = newRetentionValuePanel("", new JLabel(""));
        // Registered under defaultLabel so that selecting the first pulldown item shows an empty
        // card with no value to enter.
        this.retentionCardPanel.add(cardPanel, defaultLabel);
        
// Offset pulldown choice
        JPanel fixedWidthPanel = new FixedHeightPanel();
        fixedWidthPanel.setLayout(new BoxLayout(fixedWidthPanel, BoxLayout.X_AXIS));
        JPanel gridPanel = new JPanel();
        // Two rows by three columns: the labels fill the first row and the Years, Months and Days
        // fields, later parsed by getOffsetRetention, sit beneath them.
        GridLayout gridLayout = new GridLayout(2, 3);
        gridLayout.setHgap(12);
        gridPanel.setLayout(gridLayout);
        gridPanel.add(new JLabel("Years"));
        gridPanel.add(new JLabel("Months"));
        gridPanel.add(new JLabel("Days"));
        gridPanel.add(this.offsetYearsField );
        gridPanel.add(this.offsetMonthsField);
        gridPanel.add(this.offsetDaysField);
        fixedWidthPanel.add(gridPanel);
        // Each card name from here on is the uiName of its Retention.Type, the same text the
        // pulldown items carry, which lets onRetentionTypeChange show a card from the item string
        // alone.
        this.retentionCardPanel.add(fixedWidthPanel, Retention.Type.OFFSET.uiName());
        
// Fixed Date pulldown choice
        cardPanel = newRetentionValuePanel(Retention.Type.FIXED_DATE.uiName(), this.dateChooserField);
        this.retentionCardPanel.add(cardPanel, Retention.Type.FIXED_DATE.uiName());
        
// Special Value pulldown choice
        this.specialValueComboBox = new JComboBox(SPECIAL_VALUES);
        cardPanel = newRetentionValuePanel(Retention.Type.SPECIAL_VALUE.uiName(), this.specialValueComboBox);
        this.retentionCardPanel.add(cardPanel, Retention.Type.SPECIAL_VALUE.uiName());
        
// Retention Class pulldown choice
        cardPanel = newRetentionValuePanel(Retention.Type.RETENTION_CLASS.uiName(), this.retentionClassField);
        this.retentionCardPanel.add(cardPanel, Retention.Type.RETENTION_CLASS.uiName());
        
// Advanced pulldown choice
        cardPanel = newRetentionValuePanel(Retention.Type.ADVANCED.uiName(), this.advancedField);
        this.retentionCardPanel.add(cardPanel, Retention.Type.ADVANCED.uiName());     
        
        
// Overall Retention panel
	    labelPanel = new JPanel();
	    labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.X_AXIS));
	    labelPanel.add(new BoldFontLabel("Retention Method"));
	    labelPanel.add(Box.createHorizontalGlue());
	    
	    JPanel columnPanel = new JPanel();
	    columnPanel.setLayout(new BoxLayout(columnPanel, BoxLayout.Y_AXIS));
	    columnPanel.add(labelPanel);
	    columnPanel.add(Box.createVerticalStrut(5));
	    columnPanel.add(this.retentionTypeComboBox);
	    columnPanel.add(Box.createVerticalStrut(12));
        
        
        JPanel widthAlignPanel = new JPanel();
        widthAlignPanel.setLayout(new BoxLayout(widthAlignPanel, BoxLayout.X_AXIS));
        widthAlignPanel.add(this.retentionCardPanel);
        columnPanel.add(widthAlignPanel);
        
	    columnPanel.add(Box.createVerticalGlue());
	    
	    JPanel retentionMethodPanel = columnPanel;
	    
	    // Hold
	    buttonGroup = new ButtonGroup();
	    // In ingest mode the no-change hold radio is neither grouped nor shown, so the user can
	    // only pick True or False.
	    if (!useIngestSettings) {
	    	buttonGroup.add(this.holdDefaultRadio);
	    }
	    buttonGroup.add(this.holdYesRadio);
	    buttonGroup.add(this.holdNoRadio);
	    columnPanel = new JPanel();
	    columnPanel.setLayout(new BoxLayout(columnPanel, BoxLayout.Y_AXIS));
	    columnPanel.add(new BoldFontLabel("Hold"));
	    columnPanel.add(Box.createVerticalStrut(5));
	    if (!useIngestSettings) {
	    	columnPanel.add(this.holdDefaultRadio);
	    }
	    columnPanel.add(this.holdYesRadio);
	    columnPanel.add(this.holdNoRadio);
	    columnPanel.add(Box.createVerticalGlue());
	    
	    JPanel retentionHoldPanel = columnPanel;
	    
	    fixedWidthPanel = new FixedHeightPanel();
	    fixedWidthPanel.setLayout(new BoxLayout(fixedWidthPanel, BoxLayout.X_AXIS));
	    fixedWidthPanel.setBorder(new CompoundBorder(new TitledBorder("Retention"), new EmptyBorder(12, 12, 12, 12)));
	    fixedWidthPanel.add(retentionMethodPanel);
	    fixedWidthPanel.add(Box.createHorizontalStrut(150));
	    fixedWidthPanel.add(retentionHoldPanel);
	    fixedWidthPanel.add(Box.createHorizontalStrut(25));
	    
// THIS PANEL
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
	    setBorder(new EmptyBorder(12, 12, 12, 12));
        add(panel);
	    add(Box.createVerticalStrut(25));
	    add(fixedWidthPanel);
	    add(Box.createVerticalGlue());
	    
	    // Listeners go on only after every component above exists; attaching them earlier would
	    // hit unassigned fields.
	    initListeners();
	}
	
	private void initListeners() {
		// JComboBox fires DESELECTED for the old item and then SELECTED for the new one, so the
		// new item's card is the one left showing; fieldChanged runs for both events.
		this.retentionTypeComboBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
		        onRetentionTypeChange(e);
		        fieldChanged();
			}
		});

		final ActionListener actionListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				fieldChanged();
			}	
		};

		this.indexDefaultRadio.addActionListener(actionListener);
		this.indexYesRadio.addActionListener(actionListener);
		this.indexNoRadio.addActionListener(actionListener);

		this.shredDefaultRadio.addActionListener(actionListener);
		this.shredYesRadio.addActionListener(actionListener);
		this.shredNoRadio.addActionListener(actionListener);

		this.holdDefaultRadio.addActionListener(actionListener);
		this.holdYesRadio.addActionListener(actionListener);
		this.holdNoRadio.addActionListener(actionListener);
		
		// Special value changes arrive as action events from the combo box rather than through a
		// document listener.
		this.specialValueComboBox.addActionListener(actionListener);

		// One listener serves every text field, so any insert, removal or attribute change in an
		// offset, class or advanced field counts as an edit.
		final DocumentListener docListener = new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				fieldChanged();
			}
			public void removeUpdate(DocumentEvent e) {
				fieldChanged();
			}
			public void changedUpdate(DocumentEvent e) {
				fieldChanged();
			}
		};

		this.offsetYearsField.getDocument().addDocumentListener(docListener);
		this.offsetMonthsField.getDocument().addDocumentListener(docListener);
		this.offsetDaysField.getDocument().addDocumentListener(docListener);

		this.retentionClassField.getDocument().addDocumentListener(docListener);

		this.advancedField.getDocument().addDocumentListener(docListener);

		// The date editor reports several properties; only "date" changes count as edits.
		final PropertyChangeListener propChangeListener = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				if ("date".equals(evt.getPropertyName())) {
					fieldChanged();
				}
			}	
		};
		this.dateChooserField.getDateEditor().addPropertyChangeListener(propChangeListener);
	}
	
	/**
	 * Puts a component under a left-aligned title inside fixed-height panels; an empty title
	 * leaves a blank label line above the component.
	 */
	private JPanel newRetentionValuePanel(String title, Component com) {
		FixedHeightPanel labelPanel = new FixedHeightPanel();
		labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.X_AXIS));
		labelPanel.add(new JLabel(title));
		labelPanel.add(Box.createHorizontalGlue());
		
		FixedHeightPanel componentPanel = new FixedHeightPanel();
		componentPanel.setLayout(new BoxLayout(componentPanel, BoxLayout.X_AXIS));
		componentPanel.add(com);
		
		JPanel panel = new FixedHeightPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.add(labelPanel);
		panel.add(Box.createVerticalStrut(5));
		panel.add(componentPanel);
		panel.add(Box.createVerticalGlue());
		return panel;
	}
	
	/**
	 * Index controls are enabled only when both flag and indexSettingsEnabled are true, so
	 * enablePanel(true) never re-enables indexing on a target where it is off.
	 */
	public void enablePanel(boolean flag) {
        enableIndexFields(flag && this.indexSettingsEnabled);

        this.shredDefaultRadio.setEnabled(flag);
		this.shredYesRadio.setEnabled(flag);
		this.shredNoRadio.setEnabled(flag);
        

		this.holdDefaultRadio.setEnabled(flag);
		this.holdYesRadio.setEnabled(flag);
		this.holdNoRadio.setEnabled(flag);
		
		this.offsetYearsField.setEnabled(flag);
		this.offsetMonthsField.setEnabled(flag);
		this.offsetDaysField.setEnabled(flag);

		this.dateChooserField.setEnabled(flag);
		
		this.specialValueComboBox.setEnabled(flag);
		this.retentionClassField.setEnabled(flag);
		this.advancedField.setEnabled(flag);
		this.retentionTypeComboBox.setEnabled(flag);
		
	}

	/**
	 * Passes the whole index panel and the flag to GUIHelper.enableComponent, then swaps the title
	 * colour to match.
	 */
	private void enableIndexFields(boolean flag) {
        GUIHelper.enableComponent(this.indexPanel, flag);
        
        this.indexTitle.setTitleColor(flag ? GUIHelper.ENABLED_TITLE_COLOR : GUIHelper.DISABLED_TITLE_COLOR);
	}
	
	/**
	 * Each radio trio follows the same rule: null picks the default radio, true picks True and
	 * false picks False, with the exceptions for disabled indexing and ingest-mode hold noted
	 * below.
	 */
	private void initState(boolean indexSettingsEnabled, Boolean index, Boolean shred, Boolean hold, Retention retention, boolean retentionClassesSupported, boolean useIngestSettings) {
      // indexing
        enableIndexFields(indexSettingsEnabled);
        // When indexing is off, no index radio is selected at all, so getIndex returns null.
        if (indexSettingsEnabled) {
        	if (index == null) {
        		this.indexDefaultRadio.setSelected(true);
        	}
        	else if (index.booleanValue()) {
        		this.indexYesRadio.setSelected(true);
        	}
        	else {
        		this.indexNoRadio.setSelected(true);
        	}
        }
        
	// shredding
        if (shred == null) {
            this.shredDefaultRadio.setSelected(true);
        }
        else if (shred.booleanValue()) {
        	this.shredYesRadio.setSelected(true);
        }
        else {
        	this.shredNoRadio.setSelected(true);
        }
        
    // hold
        if (!useIngestSettings && hold == null) {
        	this.holdDefaultRadio.setSelected(true);
        }
        else if (hold != null && hold.booleanValue()) {
        	this.holdYesRadio.setSelected(true);
        }
        else {
        	this.holdNoRadio.setSelected(true);
        }
        
    // retention
        if (retentionClassesSupported) {
          // supports retention classes
        	
        	if (useIngestSettings) {
        		// One of four lists is chosen by the two flags. A DefaultComboBoxModel built from
        		// an array selects its first item, so the pulldown starts on the default or
        		// no-change entry.
        		this.retentionTypeComboBox.setModel(new DefaultComboBoxModel(INGEST_RETENTION_TYPES));
        	}
        	else {
        		this.retentionTypeComboBox.setModel(new DefaultComboBoxModel(MODIFY_RETENTION_TYPES));
        	}
        }
        else {
        	// not supporting retention classes
    		
    		if (useIngestSettings) {
    			this.retentionTypeComboBox.setModel(new DefaultComboBoxModel(INGEST_RESTRICTED_RETENTION_TYPES));
    		}
    		else {
    			this.retentionTypeComboBox.setModel(new DefaultComboBoxModel(MODIFY_RESTRICTED_RETENTION_TYPES));
    		}
        }
        
        // With no retention the pulldown stays on its first item. Otherwise the type's uiName is
        // selected, which fires the item listener and switches the card. Only the value control
        // for that type is then filled; DEFAULT has no case and leaves every field empty.
        if (retention != null) {
        	Retention.Type retentionType = retention.getType();
            this.retentionTypeComboBox.setSelectedItem(retentionType.uiName());
            switch (retentionType) {
            	case SPECIAL_VALUE:
            		this.specialValueComboBox.setSelectedItem(retention.getUIValue());
            		break;
            	case FIXED_DATE:
            		this.dateChooserField.setDate(retention.getDate());
            		break;
            	case OFFSET:
	            	// Offsets are written as plain integers; for example 1 year, 6 months, 0 days
	            	// fills the fields with 1, 6 and 0, which getOffsetRetention parses back.
	            	this.offsetYearsField.setText(retention.getYears() + "");
	        		this.offsetMonthsField.setText(retention.getMonths() + "");
	        		this.offsetDaysField.setText(retention.getDays() + "");
	            	break;
            	case RETENTION_CLASS:
            		this.retentionClassField.setText(retention.getUIValue());
            		break;
            	case ADVANCED:
            		this.advancedField.setText(retention.getUIValue());
            		break;

            }
        }
	}
	

    private void onRetentionTypeChange(ItemEvent evt) {
        // The item string is used as the card name; CardLayout ignores a name with no matching
        // card and keeps the current one.
        this.retentionCardLayout.show(this.retentionCardPanel, (String)evt.getItem());
	}
		
    /**
     * Builds the Retention for the selected retention method.  If no method is selected
     * (default or no change), Retention.DEFAULT is returned.  Otherwise the values for the
     * selected method are fetched and an exception may be thrown if a problem is found.
     * 
     * @throws IllegalArgumentException
     * @return Retention
     */
    public Retention getRetention() throws IllegalArgumentException {
    	// NO_CHANGE_TEXT is mapped to DEFAULT directly; every other item goes through fromUIName.
    	// Any type without a case below falls back to Retention.DEFAULT.
    	String selectedRetentionStr = (String)this.retentionTypeComboBox.getSelectedItem();
    	Retention.Type type;
    	if (PoliciesPanel.NO_CHANGE_TEXT.equals(selectedRetentionStr)) {
    		type = Retention.Type.DEFAULT;
    	}
    	else {
    		type = Retention.Type.fromUIName(selectedRetentionStr);
    	}
    	Retention retention;
    	switch (type) {
    	case SPECIAL_VALUE:
    		// Any special value other than prohibited or initial unspecified, including deletion
    		// allowed itself, results in DELETION_ALLOWED.
    		Retention.SpecialValueType svType = Retention.SpecialValueType.fromUIName((String)this.specialValueComboBox.getSelectedItem());
    		switch (svType) {
    			case DELETION_PROHIBITED:
    				retention = Retention.DELETION_PROHIBITED;
    				break;
    			case INITIAL_UNSPECIFIED:
    				retention = Retention.INITIAL_UNSPECIFIED;
    				break;
    			default:
    				retention = Retention.DELETION_ALLOWED;
    		}
    		break;
    	case FIXED_DATE:
    		Date date = this.dateChooserField.getDate();
    		if (date == null) {
    			throw new IllegalArgumentException("You must enter a valid date for fixed date retention.");
    		}
    		retention = Retention.fromFixedDate(date);
    		break;
    	case OFFSET:
    		retention = getOffsetRetention();
    		break;
    	case RETENTION_CLASS:
    		// Whitespace-only names count as empty; for example "  " trims to length 0 and throws.
    		String className = this.retentionClassField.getText().trim();
    		if (className.length() == 0) {
    			throw new IllegalArgumentException("You must enter a retention class name.");
    		}
    		retention = Retention.fromRetentionClass(className);
    		break;
    	case ADVANCED:
    		// The trimmed text is used only for the emptiness check; createAdvanced receives the
    		// field's text as typed.
    		String advancedRetStr = this.advancedField.getText().trim();
    		if (advancedRetStr.length() == 0) {
    			throw new IllegalArgumentException("You must enter an advanced retention string.");
    		}
    		retention = Retention.createAdvanced(this.advancedField.getText());
    		break;
    	default:
    		retention = Retention.DEFAULT;
    	}
    	return retention;

    }
    
    /**
     * Blank fields count as zero. For example, "", "6", "" becomes 0, 6, 0 and yields a six-month
     * offset, while "0", "", "" throws because all three values are zero.
     */
    private Retention getOffsetRetention() throws IllegalArgumentException {
    	int years = offsetToInt(this.offsetYearsField.getText(), "Years");
    	int months = offsetToInt(this.offsetMonthsField.getText(), "Months");
    	int days = offsetToInt(this.offsetDaysField.getText(), "Days");
    	
    	// The zero check runs first, so an offset such as -1, 0, 0 gets past it and is rejected by
    	// the negative check below instead.
    	if (years == 0 && months == 0 && days == 0) {
			throw new IllegalArgumentException("At least one of the offset retention values (Years, Months, Days) must be a positive integer");
    	}
    	
    	if (years < 0 || months < 0 || days < 0) {
			throw new IllegalArgumentException("The offset retention values (Years, Months, Days) may not be negative values");
    	}
    	return Retention.fromOffset(years, months, days);
    }
    
    /**
     * Null or blank input gives 0. Surrounding spaces are trimmed, so " 5 " gives 5, and "abc" or
     * "1.5" throws an IllegalArgumentException that names the field.
     */
    private static int offsetToInt(String val, String fieldName) throws IllegalArgumentException {
    	if (val == null || val.trim().equals("")) {
    		return 0;
    	}
    	else {
    		try {
    			return Integer.parseInt(val.trim());
    		}
    		catch (NumberFormatException nfe) {
    			String msg = "The retention offset " + fieldName + " value is invalid.  It must be an integer";
    			throw new IllegalArgumentException(msg);
    		}
    	}
    }
    
    /**
     * Null means the default or no-change radio is selected.
     */
    public Boolean getShred() {
    	if (this.shredYesRadio.isSelected()) {
    		return Boolean.TRUE;
    	}
    	if (this.shredNoRadio.isSelected()) {
    		return Boolean.FALSE;
    	}
    	return null;
    }
    
    /**
     * Null when neither True nor False is selected, which is the state initState leaves when
     * indexing is disabled for the target.
     */
    public Boolean getIndex() {
    	if (this.indexYesRadio.isSelected()) {
    		return Boolean.TRUE;
    	}
    	if (this.indexNoRadio.isSelected()) {
    		return Boolean.FALSE;
    	}
    	return null;
    }
    
    /**
     * In ingest mode the no-change radio is not shown and initState selects True or False, so null
     * arises from the modify mode's no-change choice.
     */
    public Boolean getHold() {
    	if (this.holdYesRadio.isSelected()) {
    		return Boolean.TRUE;
    	}
    	if (this.holdNoRadio.isSelected()) {
    		return Boolean.FALSE;
    	}
    	return null;
    }
    
}
