/*
 * Shows and edits a LoadSchedule in Swing. Two radio buttons choose between the normal limits at
 * all times and reduced limits during a daily window. Text fields hold per-system and per-node
 * operation limits for each schedule, and two spinners hold the reduced window's start and end.
 * The constructor lays out the widgets, then attaches listeners so that every radio click, text
 * edit or spinner change calls the owning JobDialog's fieldChanged, and then loads the schedule
 * into the widgets. getLoadSchedule reads the widgets back into a new LoadSchedule and throws
 * IllegalArgumentException for text that is not an integer.
 */
package com.lanbefen.clienttools.arcmover.gui.panels;

import com.lanbefen.clienttools.arcmover.gui.JobDialog;
import com.lanbefen.clienttools.arcmover.gui.util.FixedWidthGroup;
import com.lanbefen.clienttools.arcmover.gui.util.GUIHelper;
import com.lanbefen.clienttools.arcutils.model.LoadSchedule;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerDateModel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Panel for viewing / editing load schedules.
 */
public class LoadSchedulePanel extends JPanel {
  public static Logger LOG = Logger.getLogger(LoadSchedulePanel.class.getName());

  // labels
  private static final String MAX_CONS_PER_SYSTEM_TEXT = "Maximum Operations per System";
  private static final String MAX_CONS_PER_NODE_TEXT = "Maximum Operations per Node";
  // radio buttons
  private JRadioButton normalLoadRadio = new JRadioButton("Use normal load schedule at all times");
  private JRadioButton lowLoadRadio = new JRadioButton("Use reduced load schedule during specified times and normal load schedule the rest of the time");
  // text fields
  private JTextField normalLoadConsPerSystemField = new JTextField(10);
  private JTextField normalLoadConsPerNodeField = new JTextField(10);
  private JTextField lowLoadConsPerSystemField = new JTextField(10);
  private JTextField lowLoadConsPerNodeField = new JTextField(10);
  // spinners
  private JSpinner lowLoadStartTimeSpinner = new JSpinner();
  private JSpinner lowLoadEndTimeSpinner = new JSpinner();
  // sections
  private JPanel lowLoadPanel;
  private JPanel normalLoadPanel;
  // section titles
  private TitledBorder lowLoadTitle = new TitledBorder("Reduced Load");
  private TitledBorder normalLoadTitle = new TitledBorder("Normal Load");
  // misc
  SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
  // flags
  private boolean bothSchedulesEnabled;
  /**
   * Dialog told about every edit through fieldChanged; may be null, as in main, in which case
   * edits are not reported anywhere.
   */
  private JobDialog jobDialog;

  /**
   * Creates a load schedule panel
   *
   * @param jobDialog          job dialog that instantiated this panel
   * @param loadSchedule       load schedule initially to display
   * @param bothSchedulesAreOn if true then both schedules are always running so
   *                           there's no sense in disabling the ui when the
   *                           low load sched is off.
   */
  public LoadSchedulePanel(JobDialog jobDialog, LoadSchedule loadSchedule, boolean bothSchedulesAreOn) {
    // Both fields are set first because the listeners and the closing setLoadSchedule call read
    // them: fieldChanged uses jobDialog and enableLowLoadUIComponents uses the flag.
    this.jobDialog = jobDialog;
    this.bothSchedulesEnabled = bothSchedulesAreOn;

    // layout stuff
    layoutGuiComponents();

    // radio buttons
    ButtonGroup buttonGroup = new ButtonGroup();
    // Grouping makes the two choices mutually exclusive, so selecting one clears the other.
    buttonGroup.add(lowLoadRadio);
    buttonGroup.add(normalLoadRadio);
    // One listener serves both buttons: it always enables or disables the reduced section from the
    // reduced button's state, then reports the edit, whichever button was clicked.
    ActionListener radioListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        enableLowLoadUIComponents(lowLoadRadio.isSelected());
        fieldChanged();
      }
    };
    lowLoadRadio.addActionListener(radioListener);
    normalLoadRadio.addActionListener(radioListener);

    // listener for the text input fields
    DocumentListener docListener = new DocumentListener() {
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
    // All four fields share one listener, so the dialog learns that something changed but not
    // which field.
    normalLoadConsPerSystemField.getDocument().addDocumentListener(docListener);
    normalLoadConsPerNodeField.getDocument().addDocumentListener(docListener);
    lowLoadConsPerSystemField.getDocument().addDocumentListener(docListener);
    lowLoadConsPerNodeField.getDocument().addDocumentListener(docListener);

    // listener for the low load time spinners
    ChangeListener changeListener = new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        fieldChanged();
      }
    };
    // Listeners sit on the spinners, not on their models, so they keep working after
    // setLoadSchedule swaps in new models.
    lowLoadStartTimeSpinner.addChangeListener(changeListener);
    lowLoadEndTimeSpinner.addChangeListener(changeListener);

    // inject load schedule
    setLoadSchedule(loadSchedule);
  }

  /**
   * Null check lets the panel run without a dialog, as the test bed in main does.
   */
  private void fieldChanged() {
    if (jobDialog != null) {
      jobDialog.fieldChanged();
    }
  }

  /**
   * Builds a vertical stack with 25-pixel outer padding: the two radio rows, a 25-pixel gap, then
   * the normal and reduced sections separated by another 25-pixel gap.
   */
  private void layoutGuiComponents() {
    // radio buttons
    JPanel radioPanel = new FixedHeightPanel();
    radioPanel.setLayout(new BoxLayout(radioPanel, BoxLayout.Y_AXIS));
    FixedHeightPanel row = new FixedHeightPanel();
    row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
    row.add(normalLoadRadio);
    // Glue after the button takes the row's spare width, keeping the button at the left edge.
    row.add(Box.createHorizontalGlue());
    radioPanel.add(row);
    row = new FixedHeightPanel();
    row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
    row.add(lowLoadRadio);
    row.add(Box.createHorizontalGlue());
    radioPanel.add(row);

    // panels for the schedules themselves
    FixedWidthGroup labelGroup = new FixedWidthGroup();
    normalLoadPanel = new JPanel();
    normalLoadPanel.setLayout(new BoxLayout(normalLoadPanel, BoxLayout.Y_AXIS));
    // The titled border is kept in a field, rather than built inline, so the reduced section's
    // title color can be changed later; the inner empty border adds 12 pixels of padding inside
    // the frame.
    normalLoadPanel.setBorder(new CompoundBorder(normalLoadTitle, new EmptyBorder(12, 12, 12, 12)));
    normalLoadPanel.add(GUIHelper.createNameValuePairPanel(MAX_CONS_PER_SYSTEM_TEXT, normalLoadConsPerSystemField, labelGroup, false));
    normalLoadPanel.add(GUIHelper.createNameValuePairPanel(MAX_CONS_PER_NODE_TEXT, normalLoadConsPerNodeField, labelGroup, false));
    normalLoadPanel.add(Box.createVerticalGlue());
    // A fresh group is started, so the reduced-section labels are grouped only among themselves
    // and not with the normal-section labels.
    labelGroup = new FixedWidthGroup();
    lowLoadPanel = new JPanel();
    lowLoadPanel.setLayout(new BoxLayout(lowLoadPanel, BoxLayout.Y_AXIS));
    lowLoadPanel.setBorder(new CompoundBorder(lowLoadTitle, new EmptyBorder(12, 12, 12, 12)));
    lowLoadPanel.add(GUIHelper.createNameValuePairPanel(MAX_CONS_PER_SYSTEM_TEXT, lowLoadConsPerSystemField, labelGroup, false));
    lowLoadPanel.add(GUIHelper.createNameValuePairPanel(MAX_CONS_PER_NODE_TEXT, lowLoadConsPerNodeField, labelGroup, false));
    lowLoadPanel.add(GUIHelper.createNameValuePairPanel("Start Time", lowLoadStartTimeSpinner, labelGroup, false));
    lowLoadPanel.add(GUIHelper.createNameValuePairPanel("End Time", lowLoadEndTimeSpinner, labelGroup, false));
    lowLoadPanel.add(Box.createVerticalGlue());
    JPanel loadPanel = new FixedHeightPanel();
    loadPanel.setLayout(new BoxLayout(loadPanel, BoxLayout.Y_AXIS));
    loadPanel.add(normalLoadPanel);
    loadPanel.add(Box.createVerticalStrut(25));
    loadPanel.add(lowLoadPanel);

    // main panel layout
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    setBorder(new EmptyBorder(25, 25, 25, 25));
    add(radioPanel);
    add(Box.createVerticalStrut(25));
    add(loadPanel);
  }

  /**
   * Each int getter can throw IllegalArgumentException, so the caller gets either a schedule built
   * from every widget or an exception and no schedule.
   */
  public LoadSchedule getLoadSchedule() {
    return new LoadSchedule(
        getNormalLoadMaxConn(),
        getNormalLoadMaxConnPerNode(),
        isLowLoadEnabled(),
        getLowLoadMaxConn(),
        getLowLoadMaxConnPerNode(),
        getLowLoadStartTime(),
        getLowLoadEndTime());
  }

  /**
   * Runs at the end of the constructor after the listeners exist, so the setText calls here fire
   * document events and notify the dialog as well.
   */
  public void setLoadSchedule(LoadSchedule schedule) {
    // A null schedule falls back to the default one instead of failing.
    if (schedule == null) {
      schedule = LoadSchedule.getDefaultLoadSchedule();
    }
    lowLoadRadio.setSelected(schedule.isLowLoadEnabled());
    // Setting the normal button to the opposite of the reduced one leaves exactly one button
    // selected.
    normalLoadRadio.setSelected(!lowLoadRadio.isSelected());
    normalLoadConsPerSystemField.setText("" + schedule.getNormalLoadMaxConnCount());
    normalLoadConsPerNodeField.setText("" + schedule.getNormalLoadMaxConnPerNodeCount());
    lowLoadConsPerSystemField.setText("" + schedule.getLowLoadMaxConnCount());
    lowLoadConsPerNodeField.setText("" + schedule.getLowLoadMaxConnPerNodeCount());
    Date startTime = schedule.getLowLoadStartTime();
    // No lower or upper bound; HOUR_OF_DAY is the model's step field, so the arrows change the
    // hour unless the editor picks another field. A new model replaces the old one on each call.
    SpinnerDateModel startModel = new SpinnerDateModel(startTime, null, null, Calendar.HOUR_OF_DAY);
    lowLoadStartTimeSpinner.setModel(startModel);
    // The editor shows only hours and minutes; the date part of the Date is kept in the model but
    // hidden.
    lowLoadStartTimeSpinner.setEditor(new JSpinner.DateEditor(lowLoadStartTimeSpinner, "HH:mm"));
    Date endTime = schedule.getLowLoadEndTime();
    SpinnerDateModel endModel = new SpinnerDateModel(endTime, null, null, Calendar.HOUR_OF_DAY);
    lowLoadEndTimeSpinner.setModel(endModel);
    lowLoadEndTimeSpinner.setEditor(new JSpinner.DateEditor(lowLoadEndTimeSpinner, "HH:mm"));
    // setSelected fires no action event, so the radio listener never runs here and the reduced
    // section's enabled state must be refreshed by hand.
    enableLowLoadUIComponents(lowLoadRadio.isSelected());
  }

  public int getNormalLoadMaxConn() throws IllegalArgumentException {
    return intFromField(normalLoadConsPerSystemField,
        LoadSchedule.NORMAL_LOAD_CONNECTIONS_PER_SYSTEM_NAME,
        LoadSchedule.MAX_CONS_PER_SYSTEM_INT);
  }

  /**
   * Passing the per-system name adds a "may not exceed" clause to the error text; the per-system
   * getters leave it out.
   */
  public int getNormalLoadMaxConnPerNode() throws IllegalArgumentException {
    return intFromField(normalLoadConsPerNodeField,
        LoadSchedule.NORMAL_LOAD_CONNECTIONS_PER_NODE_NAME,
        LoadSchedule.MAX_CONS_PER_NODE_INT,
        LoadSchedule.NORMAL_LOAD_CONNECTIONS_PER_SYSTEM_NAME);
  }

  public int getLowLoadMaxConn() throws IllegalArgumentException {
    return intFromField(lowLoadConsPerSystemField,
        LoadSchedule.LOW_LOAD_CONNECTIONS_PER_SYSTEM_NAME,
        LoadSchedule.MAX_CONS_PER_SYSTEM_INT);
  }

  public int getLowLoadMaxConnPerNode() throws IllegalArgumentException {
    return intFromField(lowLoadConsPerNodeField,
        LoadSchedule.LOW_LOAD_CONNECTIONS_PER_NODE_NAME,
        LoadSchedule.MAX_CONS_PER_NODE_INT,
        LoadSchedule.LOW_LOAD_CONNECTIONS_PER_SYSTEM_NAME);
  }

  private int intFromField(JTextField field, String fieldName, int max) throws IllegalArgumentException {
    return intFromField(field, fieldName, max, null);
  }

  /**
   * Parses the field text as is; empty text or text with spaces, such as " 5", fails to parse. For
   * "abc" in the normal per-node field, the message names that field, states the 1 to max range
   * from LoadSchedule, then adds " and may not exceed " plus the normal per-system name. Parsable
   * numbers are returned without any range check in this method.
   */
  private int intFromField(JTextField field, String fieldName, int max, String maxFieldName) throws IllegalArgumentException {
    String value = field.getText();
    try {
      return Integer.parseInt(value);
    } catch (NumberFormatException e) {
      String maxMessage;
      if (maxFieldName == null) {
        maxMessage = "";
      } else {
        maxMessage = " and may not exceed " + maxFieldName;
      }
      throw new IllegalArgumentException(String.format("Invalid value for %s:  Must be an integer between 1 and %d%s.", fieldName, max, maxMessage));
    }
  }

  /**
   * The cast holds because setLoadSchedule, which the constructor always calls, installs a
   * SpinnerDateModel.
   */
  public Date getLowLoadStartTime() {
    return (Date) lowLoadStartTimeSpinner.getModel().getValue();
  }

  public Date getLowLoadEndTime() {
    return (Date) lowLoadEndTimeSpinner.getModel().getValue();
  }

  /**
   * The reduced schedule counts as on exactly when its radio button is selected.
   */
  public boolean isLowLoadEnabled() {
    return lowLoadRadio.isSelected();
  }

  /**
   * When both schedules run all the time, the reduced section stays enabled whatever the radio
   * state. The title color is set separately because the border is not a component and takes no
   * enabled state.
   */
  private void enableLowLoadUIComponents(boolean enable) {
    if (!bothSchedulesEnabled) {
      GUIHelper.enableComponent(lowLoadPanel, enable);
      lowLoadTitle.setTitleColor(enable ? GUIHelper.ENABLED_TITLE_COLOR : GUIHelper.DISABLED_TITLE_COLOR);
    }
  }

  /**
   * Enables or disables this panel - basically like a call to setEnabled()
   *
   * @param enable true or false
   */
  public void enablePanel(boolean enable) {
    // Turns the whole panel on or off, radio buttons included.
    GUIHelper.enableComponent(this, enable);
    if (enable) {
      // If we are enabling this panel some of the subcomponents may be
      // disabled from previous action.  Refresh them now so they look right.
      enableLowLoadUIComponents(lowLoadRadio.isSelected());
    }
  }

  //test bed
  public static void main(String[] args) {
    // Standalone harness: the null dialog means edits go nowhere, and passing true keeps the
    // reduced section enabled whichever radio is chosen.
    LoadSchedulePanel panel = new LoadSchedulePanel(null, LoadSchedule.getDefaultLoadSchedule(), true);
    JFrame frame = new JFrame();
    frame.add(panel);
    frame.pack();
    frame.setLocation(100, 800);
    // Setting the size after pack replaces the packed size with 800 by 500.
    frame.setSize(new Dimension(800, 500));
    frame.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        // Closing the window ends the JVM, since nothing else owns this frame.
        System.exit(0);
      }
    });
    frame.setVisible(true);
  }
}
