/*
 * Edits two logging settings, success and failure. Each is a three-way choice between no logging,
 * a periodic summary and every file, plus a summary period in seconds. The constructor maps a
 * TriState onto the radio buttons: YES selects every file, NO selects none, and any other value
 * selects periodic. The mode getters map the selection back, with periodic becoming DEFAULT. Each
 * period field is editable only while its periodic button is selected, and the period getters
 * return 60 for text that is unparsable or outside 1 to 3600.
 */
package com.lanbefen.clienttools.arcmover.gui.panels;

import com.lanbefen.clienttools.arcmover.gui.util.GUIHelper;
import com.lanbefen.clienttools.arcutils.config.HCPMoverConstants.TriState;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

public class LoggingSettingsPanel extends JPanel {
  public static Logger LOG = Logger.getLogger(LoggingSettingsPanel.class.getName());
  public LoggingSettingsPanel(TriState successType, int successPeriod, TriState failureType, int failurePeriod) {
    // Field initializers and the instance block run before this body, so every component already
    // exists here.
    this.successPeriodInput.setText(Integer.toString(successPeriod));
    this.failurePeriodInput.setText(Integer.toString(failurePeriod));
    // A null type makes the enum switch throw NullPointerException.
    switch (successType) {
      case YES:
        this.successRadioAll.setSelected(true);
        break;
      case NO:
        this.successRadioNone.setSelected(true);
        break;
      // Any value other than YES or NO lands here and selects the periodic summary.
      default:
        this.successRadioPeriodic.setSelected(true);
        break;
    }
    switch (failureType) {
      case YES:
        this.failureRadioAll.setSelected(true);
        break;
      case NO:
        this.failureRadioNone.setSelected(true);
        break;
      default:
        this.failureRadioPeriodic.setSelected(true);
        break;
    }
    // Layout runs after the selections are made because it ends by setting each period field's
    // editability from the periodic buttons.
    layoutGuiComponents();
  }
  // Success logging
  private TitledBorder successLoggingTitle = new TitledBorder("Success Logging");
  /**
   * These are created in the instance block below, not at declaration.
   */
  private JRadioButton successRadioNone;
  private JRadioButton successRadioPeriodic;
  private JRadioButton successRadioAll;
  private JTextField successPeriodInput;
  private JLabel successPeriodInputLabel;
  private JPanel successPanel;

  // Failure Logging
  private TitledBorder failureLoggingTitle = new TitledBorder("Failure Logging");
  private JRadioButton failureRadioNone;
  private JRadioButton failureRadioPeriodic;
  private JRadioButton failureRadioAll;
  private JTextField failurePeriodInput;
  private JLabel failurePeriodInputLabel;
  private JPanel failurePanel;

  {
    // Success logging
    successRadioNone = new JRadioButton("No logging");
    successRadioPeriodic = new JRadioButton("Log a summary every ");
    successRadioAll = new JRadioButton("Log every file");
    successPeriodInput = new JTextField();
    successPeriodInputLabel = new JLabel(" seconds (1 to 3600)");

    // Failure Logging
    failureRadioNone = new JRadioButton("No logging");
    failureRadioPeriodic = new JRadioButton("Log a summary every ");
    failureRadioAll = new JRadioButton("Log every file");
    failurePeriodInput = new JTextField();
    failurePeriodInputLabel = new JLabel(" seconds (1 to 3600)");
  }

  private void layoutGuiComponents() {
    FixedHeightPanel row = null;

    JPanel loggingPanel = new FixedHeightPanel();
    loggingPanel.setLayout(new BoxLayout(loggingPanel, BoxLayout.Y_AXIS));

    // The three success choices are mutually exclusive; the button chosen in the constructor stays
    // selected after grouping.
    ButtonGroup successButtonGroup = new ButtonGroup();
    successButtonGroup.add(successRadioNone);
    successButtonGroup.add(successRadioPeriodic);
    successButtonGroup.add(successRadioAll);
    successPanel = new JPanel();
    successPanel.setLayout(new BoxLayout(successPanel, BoxLayout.Y_AXIS));
    successPanel.setBorder(new CompoundBorder(successLoggingTitle, new EmptyBorder(12, 12, 12, 12)));

    row = new FixedHeightPanel();
    row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
    row.add(successRadioNone);
    row.add(Box.createHorizontalGlue());
    successPanel.add(row);
    row = new FixedHeightPanel();
    row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
    row.add(successRadioPeriodic);
    // The text field sits between the button text and the seconds label, so the row reads as one
    // sentence.
    row.add(successPeriodInput);
    row.add(successPeriodInputLabel);
    row.add(Box.createHorizontalGlue());
    successPanel.add(row);
    row = new FixedHeightPanel();
    row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
    row.add(successRadioAll);
    row.add(Box.createHorizontalGlue());
    successPanel.add(row);

    // Any click on the three buttons recomputes editability, so choosing none or every file locks
    // the period field.
    ActionListener successRadioListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        displaySuccessPeriodInput(successRadioPeriodic.isSelected());
      }

    };
    successRadioNone.addActionListener(successRadioListener);
    successRadioPeriodic.addActionListener(successRadioListener);
    successRadioAll.addActionListener(successRadioListener);

    ButtonGroup failureButtonGroup = new ButtonGroup();
    failureButtonGroup.add(failureRadioNone);
    failureButtonGroup.add(failureRadioPeriodic);
    failureButtonGroup.add(failureRadioAll);
    failurePanel = new JPanel();
    failurePanel.setLayout(new BoxLayout(failurePanel, BoxLayout.Y_AXIS));
    failurePanel.setBorder(new CompoundBorder(failureLoggingTitle, new EmptyBorder(12, 12, 12, 12)));

    row = new FixedHeightPanel();
    row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
    row.add(failureRadioNone);
    row.add(Box.createHorizontalGlue());
    failurePanel.add(row);
    row = new FixedHeightPanel();
    row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
    row.add(failureRadioPeriodic);
    row.add(failurePeriodInput);
    row.add(failurePeriodInputLabel);
    row.add(Box.createHorizontalGlue());
    failurePanel.add(row);
    row = new FixedHeightPanel();
    row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
    row.add(failureRadioAll);
    row.add(Box.createHorizontalGlue());
    failurePanel.add(row);

    ActionListener failureRadioListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        displayFailurePeriodInput(failureRadioPeriodic.isSelected());
      }

    };
    failureRadioNone.addActionListener(failureRadioListener);
    failureRadioPeriodic.addActionListener(failureRadioListener);
    failureRadioAll.addActionListener(failureRadioListener);

    loggingPanel.add(successPanel);
    loggingPanel.add(Box.createVerticalStrut(25));
    loggingPanel.add(failurePanel);

    // panel layout
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    setBorder(new EmptyBorder(25, 25, 25, 25));
    add(loggingPanel);
    // setSelected in the constructor fires no action events, so the starting editability has to be
    // applied here by hand.
    displaySuccessPeriodInput(successRadioPeriodic.isSelected());
    displayFailurePeriodInput(failureRadioPeriodic.isSelected());
  }

  private void displayFailurePeriodInput(boolean displayState) {
    // Uses editability rather than enabled state: the field stays visible and its text is still
    // read by getFailurePeriod in every mode.
    failurePeriodInput.setEditable(displayState);
  }

  private void displaySuccessPeriodInput(boolean displayState) {
    successPeriodInput.setEditable(displayState);
  }

  /**
   * Enables or disables this panel - basically like a call to setEnabled()
   *
   * @param isEnabled true or false
   */
  public void enablePanel(boolean isEnabled) {
    GUIHelper.enableComponent(this, isEnabled);
  }

  /**
   * For example, "120" gives 120, while "0", "3601" and "abc" each give 60. A parse error is
   * swallowed and leaves the starting 60, and an out-of-range number is replaced by 60.
   */
  public int getSuccessPeriod() {
    String str = successPeriodInput.getText();
    int intVal = 60;
    try {
      // Integer.valueOf returns an Integer that is unboxed into intVal; a null text returns 60
      // without parsing.
      intVal = (str == null) ? 60 : Integer.valueOf(str);
    } catch (NumberFormatException nfe) {
    }

    // adjust the value - only allowed values are 1-3600
    if (intVal < 1 || intVal > 3600) {
      intVal = 60;
    }

    return intVal;
  }

  /**
   * Same rules as getSuccessPeriod, applied to the failure field: unparsable or out-of-range text
   * gives 60.
   */
  public int getFailurePeriod() {
    String str = failurePeriodInput.getText();
    int intVal = 60;
    try {
      intVal = (str == null) ? 60 : Integer.valueOf(str);
    } catch (NumberFormatException nfe) {
    }

    // adjust the value - only allowed values are 1-3600
    if (intVal < 1 || intVal > 3600) {
      intVal = 60;
    }

    return intVal;
  }

  /**
   * Inverse of the constructor's mapping: none gives NO, every file gives YES, and periodic, or no
   * selection at all, gives DEFAULT.
   */
  public TriState getSuccessLoggingMode() {
    if (successRadioNone.isSelected()) {
      return TriState.NO;
    } else if (successRadioAll.isSelected()) {
      return TriState.YES;
    } else {
      return TriState.DEFAULT;
    }
  }

  /**
   * Same mapping as the success mode, read from the failure buttons.
   */
  public TriState getFailureLoggingMode() {
    if (failureRadioNone.isSelected()) {
      return TriState.NO;
    } else if (failureRadioAll.isSelected()) {
      return TriState.YES;
    } else {
      return TriState.DEFAULT;
    }
  }
}
