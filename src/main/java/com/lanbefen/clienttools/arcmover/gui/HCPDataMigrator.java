/*
 * Builds and runs the main window of a two-pane migration tool: a left and a right ProfilePanel
 * each browse a storage profile, and put and get buttons between them turn the selection in one
 * pane into a CopyJob aimed at the other pane's current directory. main sets the look and feel,
 * checks that launch is allowed, upgrades the database when its stored version is older, then
 * constructs the frame. The constructor registers the frame as the static instance, wires the SSL
 * certificate callbacks, builds menus, toolbar and listeners, and finally restores the profile
 * last shown in each pane. Button and menu enablement is recomputed on the event dispatch thread
 * from the panes' selections, their lock state and whether a JobDialog is open. Quitting persists
 * the window size, preferences and profiles before the database is shut down and the process
 * exits.
 */
package com.lanbefen.clienttools.arcmover.gui;

import com.lanbefen.clienttools.arcmover.gui.namespacewizard.NamespaceProfileMgrDialog;
import com.lanbefen.clienttools.arcmover.gui.panels.ProfilePanel;
import com.lanbefen.clienttools.arcmover.gui.settings.PreferencesDialog;
import com.lanbefen.clienttools.arcmover.gui.ssl.SSLCertificateAllowDialog;
import com.lanbefen.clienttools.arcmover.gui.util.DialogDimensionProperties;
import com.lanbefen.clienttools.arcmover.gui.util.FixedWidthPanel;
import com.lanbefen.clienttools.arcmover.gui.util.GUIHelper;
import com.lanbefen.clienttools.arcmover.gui.util.SelfDestructiveDialog;
import com.lanbefen.clienttools.arcutils.api.jobs.CopyJob;
import com.lanbefen.clienttools.arcutils.api.jobs.DeleteJob;
import com.lanbefen.clienttools.arcutils.api.jobs.JobSpec;
import com.lanbefen.clienttools.arcutils.api.jobs.ManagedJob;
import com.lanbefen.clienttools.arcutils.api.jobs.SetMetadataJob;
import com.lanbefen.clienttools.arcutils.config.ConfigurationException;
import com.lanbefen.clienttools.arcutils.config.ConfigurationHelper;
import com.lanbefen.clienttools.arcutils.config.HCPMoverProperties;
import com.lanbefen.clienttools.arcutils.impl.adapter.StorageAdapterException;
import com.lanbefen.clienttools.arcutils.model.ArcCopyFile;
import com.lanbefen.clienttools.arcutils.model.ArcMoverDirectory;
import com.lanbefen.clienttools.arcutils.model.ArcMoverFile;
import com.lanbefen.clienttools.arcutils.model.LoadSchedule;
import com.lanbefen.clienttools.arcutils.model.Owner;
import com.lanbefen.clienttools.arcutils.model.Retention;
import com.lanbefen.clienttools.arcutils.profile.AbstractProfileBase;
import com.lanbefen.clienttools.arcutils.profile.FileSystemProfile;
import com.lanbefen.clienttools.arcutils.profile.HCAPProfile;
import com.lanbefen.clienttools.arcutils.profile.ProfileManager;
import com.lanbefen.clienttools.arcutils.utils.FileListParser;
import com.lanbefen.clienttools.arcutils.utils.FileUtil;
import com.lanbefen.clienttools.arcutils.utils.UidGidUtil;
import com.lanbefen.clienttools.arcutils.utils.database.DBUtils;
import com.lanbefen.clienttools.arcutils.utils.database.DatabaseException;
import com.lanbefen.clienttools.arcutils.utils.database.DatabaseResourceManager;
import com.lanbefen.clienttools.arcutils.utils.database.NonFatalDatabaseException;
import com.lanbefen.clienttools.arcutils.utils.net.SSLCertChain;
import com.lanbefen.clienttools.arcutils.utils.net.SSLCertificateCallback;
import com.jgoodies.looks.plastic.PlasticLookAndFeel;
import com.jgoodies.looks.plastic.PlasticXPLookAndFeel;
import com.jgoodies.looks.plastic.theme.ExperienceBlue;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * The main class, to initialize the GUI for the application.
 */
public class HCPDataMigrator extends JFrame
{
   private static final String CLASS_FULL_NAME = HCPDataMigrator.class.getName();
   private static final Logger LOG = Logger.getLogger(CLASS_FULL_NAME);

   /**
    * Platform line separator read from the system property, for example "\n" on Unix systems and
    * "\r\n" on Windows.
    */
   public static final String NEWLINE = System.getProperty("line.separator");

   public static final String PRODUCT_NAME = "HCP Data Migrator";

   /**
    * User property keys under which saveSelectedProfile stores the name of the profile last chosen
    * in each pane, and from which loadProfilePanels reads it back.
    */
   private static final String LEFT_PROFILE_NAME = "hcpdm.profile.left.name";
   private static final String RIGHT_PROFILE_NAME = "hcpdm.profile.right.name";

   /**
    * UIManager keys whose label texts main rewrites without their colons.
    */
   private static final String FILE_CHOOSER_LOOK_IN_LABEL_TEXT_PROPERTY = "FileChooser.lookInLabelText";
   private static final String FILE_CHOOSER_FILE_NAME_LABEL_TEXT_PROPERTY = "FileChooser.fileNameLabelText";
   private static final String FILE_CHOOSER_FILES_OF_TYPE_LABEL_TEXT_PROPERTY = "FileChooser.filesOfTypeLabelText";

   public static final int COPYRIGHT_YEAR = 2013;

   /**
    * Splash shown during startup; the constructor calls its cleanUp once the frame is visible.
    */
   SplashDialog splashDialog;

   /**
    * Filled by initializeIcons during construction, so it stays null until the first frame has
    * been built.
    */
   public static ImageIcon appImageIcon;

   /**
    * Supplies the starting frame size through its width and height fields; quit copies the current
    * size back into them and persists it, so the stored size can size the next frame.
    */
   private DialogDimensionProperties dialogProperties = new DialogDimensionProperties(CLASS_FULL_NAME, 700, 550);

   /**
    * Shared cursors; normalCursor is null, and Component.setCursor(null) makes a component use its
    * parent's cursor, so setting it undoes the wait cursor.
    */
   public static Cursor waitCursor = new Cursor(Cursor.WAIT_CURSOR);
   public static Cursor normalCursor = null;

   /**
    * Set at the very start of the constructor so getInstance works for code triggered during
    * construction, such as the SSL exception callback; holds the most recently constructed frame.
    */
   private static HCPDataMigrator mainFrame;

   /**
    * Created in layoutGuiComponents; most methods dereference them without null checks, so they
    * must exist before listeners, menus or selection updates run.
    */
   private ProfilePanel leftProfilePanel;
   private ProfilePanel rightProfilePanel;

   /**
    * Put copies left to right and get copies right to left; only updateButtons changes whether
    * they are enabled.
    */
   protected JButton putButton;
   protected JButton getButton;

   /**
    * Object actions that updateFileMenu enables per selection; each starts disabled in
    * initializeMenuBar.
    */
   protected JMenuItem openMenuItem = null;
   protected JMenuItem deleteMenuItem = null;
   protected JMenuItem setMetadataMenuItem = null;
   protected JMenuItem renameMenuItem = null;
   protected JMenuItem propertiesMenuItem = null;
   private JMenuItem toolbarMenuItem = null;

   private JToolBar toolBar;
   /**
    * Font family and size choosers on the toolbar; both share one listener that calls setFont on
    * every change.
    */
   private JComboBox fontChooserCB;
   private JComboBox fontSizeCB;
   /**
    * Sizes offered in the size chooser; the stored size is clamped to the same 8 to 14 range on
    * startup.
    */
   private static final Integer[] FONT_SIZES = {8, 9, 10, 11, 12, 14};

   /**
    * The five File menu items (saved jobs, the three imports and the profile manager) that
    * updateFileMenu enables or disables as a group depending on the lock state.
    */
   private List<JMenuItem> lockableMenuItems = null;

   /**
    * Returns null until a frame has started construction.
    */
   public static HCPDataMigrator getInstance()
   {
      return mainFrame;
   }

   /**
    * Initialize the main window.
    * @param splash splash dialog.
    */
   public HCPDataMigrator(SplashDialog splash) throws StorageAdapterException
   {
      // Must come first: the SSL exception callback below centres its dialog on getInstance(), and
      // anything calling back into the frame during construction relies on the instance being set.
      mainFrame = this;

      LOG.fine("Initializing Splash Screen");
      initializeIcons();
   
      this.splashDialog = splash;
      setTitle(PRODUCT_NAME);

      LOG.fine("Initializing Application");
      LOG.fine("Initializing GUI");

      // Registers how certificate checks are answered: a valid chain is only stored on the
      // profile, while a chain that raised a warning is stored and then shown in an
      // SSLCertificateAllowDialog whose answer is returned as the decision.
      ProfileManager.initialize(new SSLCertificateCallback()
      {
         @Override
         public void validCertCallback(AbstractProfileBase profile, SSLCertChain certChain)
         {
            profile.setSSLCertChain(certChain);
            LOG.log(Level.FINE, "validCertCallback for profile " + profile + ": " + certChain);
         }

         @Override
         public AllowSSLCert exceptionCallback(AbstractProfileBase profile, SSLCertChain certChain,
               String warningString)
         {
            profile.setSSLCertChain(certChain);

            // getAllowCert is read right after setVisible returns and is handed back as the
            // callback's result.
            SSLCertificateAllowDialog sslCertificateAllowDialog = new SSLCertificateAllowDialog(profile);
            sslCertificateAllowDialog.setWarningText(warningString);
            sslCertificateAllowDialog.setTitle("Allow Security Exception");
            GUIHelper.centerDialog(HCPDataMigrator.getInstance(), sslCertificateAllowDialog);
            sslCertificateAllowDialog.setVisible(true);

            return sslCertificateAllowDialog.getAllowCert();
         }
      });

      // Builds the panels and buttons first; the menu bar, listeners and button handlers below all
      // reference these components.
      layoutGuiComponents();

      // let HCPDataMigrator handle the close operation
      setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

      // size the window based on the stored dialog dimensions
      setSize(new Dimension(dialogProperties.width, dialogProperties.height));

      // locate the window in the center of the screen
      setLocationRelativeTo(null);

      // Order matters: initializeMenuBar fills lockableMenuItems and the object menu items,
      // initializeWindowListeners registers on both panels, and initializeButtons attaches to the
      // buttons, all of which updateLockable then reads.
      initializeMenuBar();
      initializeWindowListeners();
      initializeButtons();

      // Runs on the event dispatch thread and waits, because selectionFromPanel ends in
      // updateFileMenu, which throws IllegalStateException on any other thread; passing null
      // clears both panes and sets the initial enablement.
      GUIHelper.invokeAndWait(new Runnable()
        {
           @Override
           public void run()
           {
              selectionFromPanel(null);
           }
        }, "clear selection during initialization");

      LOG.fine("Initialization complete");

      // Set after the initial size, so the user cannot shrink the frame below 650 by 500.
      setMinimumSize(new Dimension(650, 500));
      // The wait cursor covers the moment the frame first appears while the splash is being torn
      // down.
      setCursor(waitCursor);
      setVisible(true);

      splashDialog.cleanUp();
      setCursor(normalCursor);

      // Restoring the saved profiles comes last, after the frame is visible; each pane is set on
      // the event dispatch thread inside.
      loadProfilePanels();
   }

   /**
    * Places the left pane, a fixed-width column holding put and get centred by vertical glue with
    * 25 pixels between them, and the right pane in one row with 25 pixel gaps and a 12 pixel
    * border, below the font toolbar.
    */
   private void layoutGuiComponents()
   {
      getButton = new JButton();
      getButton.setIcon(new ImageIcon(getClass().getResource("/images/Rewind24.gif")));
      getButton.setText("");
      getButton.setToolTipText("Copy selected files from right to left.");

      putButton = new JButton();
      putButton.setIcon(new ImageIcon(getClass().getResource("/images/FastForward24.gif")));
      putButton.setText("");
      putButton.setToolTipText("Copy selected files from left to right.");

      JPanel moveButtonsPanel = new FixedWidthPanel();
      moveButtonsPanel.setLayout(new BoxLayout(moveButtonsPanel, BoxLayout.Y_AXIS));

      moveButtonsPanel.add(Box.createVerticalGlue());
      moveButtonsPanel.add(putButton);
      moveButtonsPanel.add(Box.createVerticalStrut(25));
      moveButtonsPanel.add(getButton);
      moveButtonsPanel.add(Box.createVerticalGlue());

      JPanel p = new JPanel();
      p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
      p.setBorder(new EmptyBorder(12, 12, 12, 12));

      leftProfilePanel = new ProfilePanel();
      p.add(leftProfilePanel);
      p.add(Box.createHorizontalStrut(25));
      p.add(moveButtonsPanel);
      p.add(Box.createHorizontalStrut(25));
      rightProfilePanel = new ProfilePanel();
      p.add(rightProfilePanel);

      // Built here, after both panels exist, because initializeToolBar reads the left panel's font
      // and setFont writes to both panels.
      initializeToolBar();
      JPanel mainPanel = new JPanel(new BorderLayout());
      mainPanel.add(toolBar, BorderLayout.NORTH);
      mainPanel.add(p, BorderLayout.CENTER);
      getContentPane().add(mainPanel);
   }

   /**
    * Builds the font toolbar from the installed font families and FONT_SIZES, then picks the
    * starting font from the stored preferences.
    */
   private void initializeToolBar()
   {
      GraphicsEnvironment e = GraphicsEnvironment.getLocalGraphicsEnvironment();
      String[] allFonts = e.getAvailableFontFamilyNames();
      fontChooserCB = new JComboBox(allFonts);
      fontSizeCB = new JComboBox(FONT_SIZES);
      ActionListener listener = new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            setFont();
         }
      };

      fontChooserCB.addActionListener(listener);
      fontSizeCB.addActionListener(listener);

      toolBar = new JToolBar("HCP Data Migrator File List Font");
      toolBar.add(new JLabel("Font:"));
      toolBar.addSeparator();
      toolBar.add(fontChooserCB);
      // Capping the maximum size at the preferred size stops the toolbar from stretching the combo
      // boxes across its width.
      fontChooserCB.setMaximumSize(fontChooserCB.getPreferredSize());
      toolBar.addSeparator();
      toolBar.add(fontSizeCB);
      fontSizeCB.setMaximumSize(fontSizeCB.getPreferredSize());
      toolBar.addSeparator();
      // Visibility follows the stored preference, the same one that sets the Font Toolbar check
      // box.
      toolBar.setVisible(HCPMoverProperties.TOOLBAR_VISIBLE.getAsBoolean());

      // Fallback when the stored family or size cannot be read: any exception in the block below
      // leaves this left-panel font in place.
      Font initialFont = leftProfilePanel.getFileFont();
      try
      {
         String fontFamily = HCPMoverProperties.FONT_FAMILY.get();
         int fontSize = HCPMoverProperties.FONT_SIZE.getAsInt();
         // Clamps the stored size into 8..14, so a stored 20 becomes 14 and a stored 6 becomes 8.
         fontSize = Math.max(fontSize, 8);
         fontSize = Math.min(fontSize, 14);
         initialFont = new Font(fontFamily, Font.PLAIN, fontSize);
      }
      catch (Exception e1)
      {
         // keep the panel's default font
      }

      // After selecting the starting values in both choosers, the explicit setFont call applies
      // and persists that font for both panes and the job dialog.
      fontChooserCB.setSelectedItem(initialFont.getFamily());
      fontSizeCB.setSelectedItem(initialFont.getSize());
      setFont();
   }

   /**
    * Reads both choosers and, when both have a selection, builds a plain font, stores its family
    * and size as preferences and hands it to both panes and to JobDialog; if either selection is
    * null nothing changes.
    */
   private void setFont()
   {
      String newFontName = (String)fontChooserCB.getSelectedItem();
      Integer newFontSize = (Integer)fontSizeCB.getSelectedItem();

      if (newFontName != null && newFontSize != null)
      {
         Font fileFont = new Font(newFontName, Font.PLAIN, newFontSize.intValue());
         // Family and size are read back from the Font object rather than the choosers, so what
         // gets stored is what the Font reports.
         HCPMoverProperties.FONT_FAMILY.set(fileFont.getFamily());
         HCPMoverProperties.FONT_SIZE.set(fileFont.getSize());

         leftProfilePanel.setFileFont(fileFont);
         rightProfilePanel.setFileFont(fileFont);

         JobDialog.setFileFont(fileFont);
      }
   }

   /**
    * Loads the 16x16 image used as the frame icon and keeps it in the public static appImageIcon.
    */
   private void initializeIcons()
   {
      URL appImageIconURL = HCPDataMigrator.class.getResource("/images/DataMigratorIcon16x16.png");
      appImageIcon = new ImageIcon(appImageIconURL);
      setIconImage(appImageIcon.getImage());
   }

   /**
    * Connects the put and get buttons; any exception while building or opening the copy job
    * becomes an error dialog plus a warning log entry instead of escaping the event handler.
    */
   private void initializeButtons()
   {
      putButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            try
            {
               copyLeftToRight();
            }
            catch (Exception ex)
            {
               String msg = DBUtils.getErrorMessage("An error occurred copying files", ex);
               GUIHelper.showMessageDialog(HCPDataMigrator.this, msg,
                     "Error Copying Files", JOptionPane.ERROR_MESSAGE);
               LOG.log(Level.WARNING, msg, ex);
            }
         }
      });
      getButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            try
            {
               copyRightToLeft();
            }
            catch (Exception ex)
            {
               String msg = DBUtils.getErrorMessage("An error occurred copying files", ex);
               GUIHelper.showMessageDialog(HCPDataMigrator.this, msg,
                     "Error Copying Files", JOptionPane.ERROR_MESSAGE);
               LOG.log(Level.WARNING, msg, ex);
            }
         }
      });
   }

   /**
    * Builds the File, Edit, View and Help menus. Items that start or manage jobs and profiles go
    * into lockableMenuItems; the object actions start disabled and are enabled later by
    * updateFileMenu.
    */
   private void initializeMenuBar() throws StorageAdapterException
   {
      JMenuBar menuBar = new JMenuBar();
      JMenu menu = new JMenu("File");
      menu.setMnemonic(KeyEvent.VK_F);
      menu.getAccessibleContext().setAccessibleDescription("File menu");
      menuBar.add(menu);

      lockableMenuItems = new ArrayList<JMenuItem>();

      JMenuItem menuItem = new JMenuItem("Saved Jobs", KeyEvent.VK_S);
      menuItem.getAccessibleContext().setAccessibleDescription("Manage saved jobs");
      menuItem.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            try
            {
               savedJobsMenuItemAction();
            }
            catch (Exception ex)
            {
               String errMsg = DBUtils.getErrorMessage("An error occurred getting the list of saved jobs", ex);
               LOG.log(Level.SEVERE, errMsg, ex);
               GUIHelper.showMessageDialog(HCPDataMigrator.this,
                     errMsg,
                     "Error Reading Jobs", JOptionPane.ERROR_MESSAGE);
            }
         }
      });
      menu.add(menuItem);
      lockableMenuItems.add(menuItem);

      menuItem = new JMenuItem("Import Copy Job from File", KeyEvent.VK_C);
      menuItem.getAccessibleContext().setAccessibleDescription("Load a Copy Job File");
      menuItem.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            loadCopyJobMenuItemAction();
         }
      });
      menu.add(menuItem);
      lockableMenuItems.add(menuItem);

      menuItem = new JMenuItem("Import Delete Job from File", KeyEvent.VK_I);
      menuItem.getAccessibleContext().setAccessibleDescription("Load a Delete Job File");
      menuItem.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            loadDeleteJobMenuItemAction();
         }
      });
      menu.add(menuItem);
      lockableMenuItems.add(menuItem);

      menuItem = new JMenuItem("Import Metadata Job from File", KeyEvent.VK_M);
      menuItem.getAccessibleContext().setAccessibleDescription("Load a Metadata Job File");
      menuItem.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            loadMetadataJobMenuItemAction();
         }
      });
      menu.add(menuItem);
      lockableMenuItems.add(menuItem);
      menu.addSeparator();

      menuItem = new JMenuItem("Namespace Profile Manager", KeyEvent.VK_N);
      menuItem.getAccessibleContext().setAccessibleDescription("Open the Namespace Profile Manager");
      menuItem.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            loadProfileManagerMenuItemAction();
         }
      });
      menu.add(menuItem);
      lockableMenuItems.add(menuItem);

      menu.addSeparator();

      // Open, Delete, Set Metadata, Rename and Properties all act on the selection of whichever
      // pane getActivePanel returns.
      openMenuItem = new JMenuItem("Open", KeyEvent.VK_O);
      openMenuItem.setEnabled(false);
      openMenuItem.getAccessibleContext().setAccessibleDescription("Open Object");
      openMenuItem.addActionListener(new ActionListener()
      {
           public void actionPerformed(ActionEvent e)
           {
              openObjectAction();
           }
      });
      menu.add(openMenuItem);

      deleteMenuItem = new JMenuItem("Delete", KeyEvent.VK_D);
      deleteMenuItem.setEnabled(false);
      deleteMenuItem.getAccessibleContext().setAccessibleDescription("Delete Object");
      deleteMenuItem.addActionListener(new ActionListener()
      {
           public void actionPerformed(ActionEvent e)
           {
              deleteObjectAction();
           }
      });
      menu.add(deleteMenuItem);

      setMetadataMenuItem = new JMenuItem("Set Metadata");
      setMetadataMenuItem.setEnabled(false);
      setMetadataMenuItem.getAccessibleContext().setAccessibleDescription("Set Metadata");
      setMetadataMenuItem.addActionListener(new ActionListener()
      {
           public void actionPerformed(ActionEvent e)
           {
              setMetadataObjectAction();
           }
      });
      menu.add(setMetadataMenuItem);

      renameMenuItem = new JMenuItem("Rename", KeyEvent.VK_R);
      renameMenuItem.setEnabled(false);
      renameMenuItem.getAccessibleContext().setAccessibleDescription("Rename Object");
      renameMenuItem.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            renameObjectAction();
         }
      });
      menu.add(renameMenuItem);

      propertiesMenuItem = new JMenuItem("Properties", KeyEvent.VK_P);
      propertiesMenuItem.setMnemonic(KeyEvent.VK_P);
      propertiesMenuItem.setEnabled(false);
      propertiesMenuItem.getAccessibleContext().setAccessibleDescription("Object Properties");
      propertiesMenuItem.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
           objectPropertiesAction();
        }
      });
      menu.add(propertiesMenuItem);
      menu.addSeparator();

      // Exit goes through quit, the same path as closing the window, so an open job blocks it as
      // well.
      menuItem = new JMenuItem("Exit", KeyEvent.VK_X);
      menuItem.setMnemonic(KeyEvent.VK_X);
      menuItem.getAccessibleContext().setAccessibleDescription("Exit this application");
      menuItem.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               quit();
            }
         });
      menu.add(menuItem);

      menu = new JMenu("Edit");
      menu.setMnemonic(KeyEvent.VK_E);
      menu.getAccessibleContext().setAccessibleDescription("Edit menu");
      menuBar.add(menu);

      menuItem = new JMenuItem("Preferences", KeyEvent.VK_P);
      menuItem.getAccessibleContext().setAccessibleDescription("Application preferences");
      menuItem.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               preferencesMenuItemAction();
            }
         });
      menu.add(menuItem);

      menu = new JMenu("View");
      menu.setMnemonic(KeyEvent.VK_V);
      menu.getAccessibleContext().setAccessibleDescription("View menu");
      menuBar.add(menu);

      menuItem = new JMenuItem("Refresh");
      menuItem.setMnemonic(KeyEvent.VK_R);
      // F5 refreshes both unlocked panes and then calls JobDialog.showJob.
      menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
      menuItem.getAccessibleContext().setAccessibleDescription("Refresh view");
      menuItem.setIcon(GUIHelper.REFRESH_ICON);
      menuItem.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            refreshPanels();
            JobDialog.showJob();
         }
      });
      menu.add(menuItem);

      toolbarMenuItem = new JCheckBoxMenuItem("Font Toolbar");
      toolbarMenuItem.getAccessibleContext().setAccessibleDescription("Display or Hide the Font Toolbar");
      toolbarMenuItem.setMnemonic(KeyEvent.VK_T);
      // The check box starts from the stored preference; toggling it shows or hides the toolbar
      // and stores the new state.
      toolbarMenuItem.setSelected(HCPMoverProperties.TOOLBAR_VISIBLE.getAsBoolean());
      toolbarMenuItem.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            toolBar.setVisible(toolbarMenuItem.isSelected());
            HCPMoverProperties.TOOLBAR_VISIBLE.set(toolbarMenuItem.isSelected());
         }
      });
      menu.add(toolbarMenuItem);

      // Build the Help menu.
      menu = new JMenu("Help");
      menu.setMnemonic(KeyEvent.VK_H);
      menu.getAccessibleContext().setAccessibleDescription("Help menu");
      menuBar.add(menu);

      menuItem = new JMenuItem("About", KeyEvent.VK_A);
      menuItem.getAccessibleContext().setAccessibleDescription("About this application");
      menuItem.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            aboutMenuItemAction();
         }
      });
      menu.add(menuItem);

      setJMenuBar(menuBar);
   }

   /**
    * Refuses to close while a JobDialog is open: the frame is shown, an error explains why, and
    * the job is shown again afterwards. Otherwise it stores the window size, preferences and
    * profiles and shuts down.
    */
   private void quit()
   {
      if (JobDialog.isOpen())
      {
         LOG.log(Level.INFO, "Trying to close with open Job Dialog.");
         showMigrator(true);
         JOptionPane.showMessageDialog(this, "The current job must be closed before closing the application.",
               "Error Closing Application",
               JOptionPane.ERROR_MESSAGE);

         // Queued with invokeLater so the job is shown only after the modal message dialog has
         // been dismissed and the current event has finished.
         SwingUtilities.invokeLater(new Runnable()
         {
            public void run()
            {
               JobDialog.showJob();
            }
         });
      }
      else
      {
         // The size is copied into dialogProperties before persist so the stored width and height
         // are the ones at exit.
         Dimension d = getSize();
         dialogProperties.width = d.width;
         dialogProperties.height = d.height;
         dialogProperties.persist();

         HCPMoverProperties.persist();

         // A failure to save profiles is logged but does not stop the exit.
         try
         {
            ProfileManager.saveProfiles();
         }
         catch (ConfigurationException e)
         {
            LOG.log(Level.WARNING, "Failed to save profiles on exit.", e);
         }

         shutdown();
      }
   }

   /**
    * Registers the window, resize and lock listeners; both panels must already exist.
    */
   private void initializeWindowListeners()
   {
      addWindowListener(new WindowAdapter()
            {
               // With DO_NOTHING_ON_CLOSE set in the constructor, this handler is what closes the
               // window, through quit.
               public void windowClosing(WindowEvent e)
               {
                  quit();
               }

               public void windowDeiconified(WindowEvent e)
               {
                  // focus window after un-minimizing
                  toFront();
                  requestFocus();
               }
            });

      // Lets each pane re-fit its file list to the new frame size; the null checks cover resize
      // events that arrive before the panels exist.
      addComponentListener(new ComponentAdapter()
          {
             public void componentResized(ComponentEvent evt)
             {
                if (leftProfilePanel != null)
                {
                   leftProfilePanel.resizeFileList();
                }

                if (rightProfilePanel != null)
                {
                   rightProfilePanel.resizeFileList();
                }
             }
          });
      // Recomputes buttons and menu enablement whenever either pane's lock property changes; off
      // the event dispatch thread it logs and throws IllegalStateException instead.
      PropertyChangeListener listener = new PropertyChangeListener()
      {
         public void propertyChange(PropertyChangeEvent e)
         {
            if (!SwingUtilities.isEventDispatchThread())
            {
               String errMsg = "propertyChange is not on the EDT but it should be";
               IllegalStateException ex = new IllegalStateException(errMsg);
               LOG.log(Level.SEVERE, errMsg, ex);
               throw ex;
            }

            updateLockable();
         }
      };
      leftProfilePanel.addPropertyChangeListener(ProfilePanel.LOCK_PROPERTY, listener);
      rightProfilePanel.addPropertyChangeListener(ProfilePanel.LOCK_PROPERTY, listener);
   }

   /** Update the buttons and menu items depending on what's available. */
   public void updateLockable()
   {
      // Both steps read the panes' lock state and JobDialog.isOpen; it must run on the event
      // dispatch thread, since updateFileMenu checks that and throws otherwise.
      updateButtons();
      updateFileMenu();
   }

   /** Refresh any panels that contain the given profile. */
   public void refreshProfilePanel(AbstractProfileBase profile)
   {
      // Panes are matched by reference equality with the given profile, so an equal but distinct
      // profile object does not trigger a refresh; both panes are refreshed when both show it.
      try
      {
         setCursor(waitCursor);

         if (leftProfilePanel.getSelectedProfile() == profile)
         {
            leftProfilePanel.refreshPathAndFileList();
         }
         if (rightProfilePanel.getSelectedProfile() == profile)
         {
            rightProfilePanel.refreshPathAndFileList();
         }
      }
      finally
      {
         // The finally block restores the cursor even when a refresh throws.
         setCursor(normalCursor);
      }
   }

   /** Refresh the profiles in the drop boxes of both panels. */
   public void refreshProfiles()
   {
      // Reloads each pane's profile list under a wait cursor and repaints afterwards, also when a
      // reload throws.
      try
      {
         setCursor(waitCursor);
         leftProfilePanel.refreshProfiles();
         rightProfilePanel.refreshProfiles();
      }
      finally
      {
         setCursor(normalCursor);
         repaint();
      }
   }

   /**
    * For each pane, uses the stored profile name if ProfileManager still knows it, otherwise the
    * local filesystem profile; each pane is updated on the event dispatch thread while this thread
    * waits.
    */
   private void loadProfilePanels()
   {
      try
      {
         setCursor(waitCursor);

         AbstractProfileBase profile = null;
         String profileName = ConfigurationHelper.getStringProperty(LEFT_PROFILE_NAME, null);
         if ((profileName != null) && ProfileManager.doesProfileNameExist(profileName))
         {
            profile = ProfileManager.getProfileByName(profileName);
         }
         // Covers an unset key, a name whose profile no longer exists, and a lookup that returns
         // null.
         if (profile == null)
         {
            profile = FileSystemProfile.LOCAL_FILESYSTEM_PROFILE;
         }
         final AbstractProfileBase leftProfile = profile;
         GUIHelper.invokeAndWait(new Runnable()
         {
            @Override
            public void run()
            {
               leftProfilePanel.setSelectedProfile(leftProfile);
            }
         }, "set left profile");

         // Reset so the right pane cannot inherit the left pane's profile when its own stored name
         // is missing.
         profile = null;
         profileName = ConfigurationHelper.getStringProperty(RIGHT_PROFILE_NAME, null);
         if ((profileName != null) && ProfileManager.doesProfileNameExist(profileName))
         {
            profile = ProfileManager.getProfileByName(profileName);
         }
         if (profile == null)
         {
            profile = FileSystemProfile.LOCAL_FILESYSTEM_PROFILE;
         }
         final AbstractProfileBase rightProfile = profile;
         GUIHelper.invokeAndWait(new Runnable()
         {
            @Override
            public void run()
            {
               rightProfilePanel.setSelectedProfile(rightProfile);
            }
         }, "set right profile");
      }
      finally
      {
         setCursor(normalCursor);
         repaint();
      }
   }

   /**
    * Get the jobspec file from the user to load.
    */
   public void loadCopyJobMenuItemAction()
   {
      // The three import actions differ only in the dialog passed, which fixes the job type that
      // startImportJob builds.
      startImportJob(new ImportCopyJobDialog());
   }

   /**
    * Get the jobspec file from the user to load.
    */
   public void loadDeleteJobMenuItemAction()
   {
      startImportJob(new ImportDeleteJobDialog());
   }

   /**
    * Get the jobspec file from the user to load.
    */
   public void loadMetadataJobMenuItemAction()
   {
      startImportJob(new ImportMetadataJobDialog());
   }

   /**
    * Display the import job dialog and get the job spec file to use.
    * @param importDialog The import dialog to use
    */
   public void startImportJob(ImportJobDialog importDialog)
   {
      // Everything below runs only when the dialog reports OK; otherwise the method does nothing
      // further.
      importDialog.setVisible(true);
      if (importDialog.okClicked())
      {
         String file = importDialog.getImportFilePath();
         AbstractProfileBase sourceProfile = importDialog.getSourceProfile();
         // Paths from the dialog are converted with each profile's encode before they go into the
         // job.
         String sourcePath = sourceProfile.encode(importDialog.getSourcePath());
         AbstractProfileBase targetProfile = null;
         // Stays empty for job types without a target, and is still passed to
         // FileListParser.validateFile in that case.
         String targetPath = "";
         ManagedJob.Type jobType = importDialog.getJobType();
         // The target profile and path are read only when the type reports a target; otherwise
         // targetProfile stays null, and only the COPY case below uses it.
         if (jobType.hasTarget())
         {
            targetProfile = importDialog.getTargetProfile();
            targetPath = targetProfile.encode(importDialog.getTargetPath());
         }

         // make blocking and use wait cursor
         getGlassPane().setCursor(waitCursor);
         // The glass pane is shown with the wait cursor over the frame while the job is built and
         // the file validated.
         getGlassPane().setVisible(true);
   
         // load file and check for error, if no error open new JobDialog
         File inputFile = new File(file);
         ManagedJob job;
         // Maps the chosen type to its job class; only COPY takes the target profile and path, and
         // any other type throws IllegalArgumentException.
         switch (jobType)
         {
            case DELETE:
               job = new DeleteJob(sourceProfile, inputFile);
               break;
            case SET_METADATA:
               job = new SetMetadataJob(sourceProfile, inputFile);
               break;
            case COPY:
               job = new CopyJob(sourceProfile, targetProfile, inputFile);
               ((CopyJob)job).setTargetPath(targetPath);
               break;
            default:
               throw new IllegalArgumentException(jobType.toString());
         }
         ((ManagedJob)job).setSourcePath(sourcePath);
         // Every imported job starts with the default load schedule.
         LoadSchedule schedule = LoadSchedule.getDefaultLoadSchedule();
         job.setLoadSchedule(schedule);
         try
         {
            // Checks the list file against the source and target paths; any exception is logged
            // and shown, and job becomes null so no dialog opens.
            FileListParser.validateFile(inputFile, sourceProfile, sourcePath, targetPath);
         }
         catch (Exception e)
         {
            String msg = DBUtils.getErrorMessage("An error occurred parsing file " + file, e);
            LOG.log(Level.WARNING, msg, e);
            GUIHelper.showMessageDialog(this, msg, "Error Reading Input File", JOptionPane.ERROR_MESSAGE);
            job = null;
         }

         // remove wait cursor, and unblock
         getGlassPane().setCursor(null);
         getGlassPane().setVisible(false);
   
         try
         {
            // Errors while opening the job are logged and shown in a dialog but not rethrown.
            if (job != null)
            {
               JobDialog.openNewJob(job);
            }
         }
         catch (Exception e)
         {
            String msg = DBUtils.getErrorMessage("An error occurred loading a new job", e);
            LOG.log(Level.WARNING, msg, e);
            GUIHelper.showMessageDialog(this, msg, "Error Loading Job", JOptionPane.ERROR_MESSAGE);
         }
   
         // The chosen file path is stored as the last import location whether or not the job
         // opened.
         HCPMoverProperties.IMPORT_JOB_LAST_DIRECTORY.set(file);
      }
   }

   private void savedJobsMenuItemAction() throws DatabaseException
   {
      SavedJobsDialog.openSavedJobsDialog();
   }

   private void loadProfileManagerMenuItemAction()
   {
      new NamespaceProfileMgrDialog().setVisible(true);
   }

   private void aboutMenuItemAction()
   {
      new AboutDialog(this, "3.0.14.12345");
   }

   private void preferencesMenuItemAction()
   {
      PreferencesDialog dialog = new PreferencesDialog();
      dialog.setLocationRelativeTo(this);
      dialog.setVisible(true);
   }

   /**
    * Turns the source pane's selection into a CopyJob: each selected file is paired with the
    * target profile and a path made of the target pane's current directory plus the file name,
    * joined with the target profile's separator.
    */
   private JobSpec getCurrentJob(ProfilePanel sourcePanel, ProfilePanel targetPanel) throws DatabaseException
   {
      AbstractProfileBase sourceProfile = sourcePanel.getSelectedProfile();
      AbstractProfileBase targetProfile = targetPanel.getSelectedProfile();
      ArcMoverFile[] selectedFiles = sourcePanel.getSelectedFiles();
      List<ArcCopyFile> fileNameList = new ArrayList<ArcCopyFile>();
      String targetPath = targetPanel.getCurrentDirectory().getPath();
      for(ArcMoverFile nextFile : selectedFiles)
      {
         String targetFilename = nextFile.getFileName();
   
         // convert the file name to the encoding the target profile uses
         if (sourceProfile.usesEncodedPaths() && !targetProfile.usesEncodedPaths())
         {
            targetFilename = sourceProfile.decode(targetFilename);
         }
         else if (!sourceProfile.usesEncodedPaths() && targetProfile.usesEncodedPaths())
         {
            targetFilename = targetProfile.encode(targetFilename);
         }
         ArcCopyFile nextCopyFile =
                   new ArcCopyFile(nextFile,
                                   targetPanel.getSelectedProfile(),
                                   FileUtil.resolvePath(targetPath,
                                                        targetFilename,
                                                        targetPanel.getSelectedProfile().getPathSeparator()));
         fileNameList.add(nextCopyFile);
      }

      // Source and target paths are the two panes' current directories rather than values taken
      // from the files.
      CopyJob job = new CopyJob(sourcePanel.getSelectedProfile(),
                                targetPanel.getSelectedProfile(),
                                fileNameList);
      job.setSourcePath(sourcePanel.getCurrentDirectory().getPath());
      job.setTargetPath(targetPath);

      return job;
   }

   /** Apply the permission, index, shred, retention and owner preferences to a job from a non-HCAP source. */
   public CopyJob configureJob(CopyJob job) throws DatabaseException
   {
      // Jobs whose source is an HCAPProfile are returned untouched; for other sources each
      // preference below is applied only when it is set.
      if (!(job.getSourceProfile() instanceof HCAPProfile))
      {
         // An empty UID or GID leaves the job's value alone; a value that UidGidUtil.validateId
         // rejects with NumberFormatException is logged and skipped, so one bad setting does not
         // stop the others.
         if (HCPMoverProperties.PERMISSIONS_UID.get().length()> 0)
         {
            try
            {
               job.setUid(UidGidUtil.validateId(HCPMoverProperties.PERMISSIONS_UID.get()));
            }
            catch(NumberFormatException exception)
            {
               LOG.warning("Ignoring invalid UID value: " + HCPMoverProperties.PERMISSIONS_UID.get());
            }
         }
      
         if (HCPMoverProperties.PERMISSIONS_GID.get().length()> 0)
         {
            try
            {
               job.setGid(UidGidUtil.validateId(HCPMoverProperties.PERMISSIONS_GID.get()));
            }
            catch(NumberFormatException exception)
            {
               LOG.warning("Ignoring invalid GID value: " + HCPMoverProperties.PERMISSIONS_GID.get());
            }
         }
      
         if (HCPMoverProperties.PERMISSIONS_FILE_MODE.get().length() > 0)
         {
            try
            {
               // A mode is applied only when its parsed value is 0 or more; a negative value is
               // skipped without a log entry, while a non-numeric one is logged.
               if (HCPMoverProperties.PERMISSIONS_FILE_MODE.getAsInt() >= 0)
               {
                  job.setFilePermissions(HCPMoverProperties.PERMISSIONS_FILE_MODE.getAsInt());
               }
            }
            catch(NumberFormatException exception)
            {
               LOG.warning("Ignoring invalid file mode value: " + HCPMoverProperties.PERMISSIONS_FILE_MODE.get());
            }
         }
         
         if (HCPMoverProperties.PERMISSIONS_DIR_MODE.get().length() > 0)
         {
            try
            {
               if (HCPMoverProperties.PERMISSIONS_DIR_MODE.getAsInt() >= 0)
               {
                  job.setDirPermissions(HCPMoverProperties.PERMISSIONS_DIR_MODE.getAsInt());
               }
            }
            catch(NumberFormatException exception)
            {
               LOG.warning("Ignoring invalid dir mode value: " + HCPMoverProperties.PERMISSIONS_DIR_MODE.get());
            }
         }
      
         // Index, shred and retention hold each come from a three-state preference converted with
         // toBoolean.
         job.setIndex(HCPMoverProperties.INDEX_MODE.getAsTriState().toBoolean());
         job.setShred(HCPMoverProperties.SHRED_MODE.getAsTriState().toBoolean());
         job.setRetentionHold(HCPMoverProperties.RETENTION_HOLD_MODE.getAsTriState().toBoolean());
         // Retention is built from the type looked up by its UI name plus the user's input and the
         // HCAP value, all read from preferences.
         job.setRetention(Retention.fromProperties(Retention.Type.fromUIName(HCPMoverProperties.RETENTION_TYPE.get()),
                          HCPMoverProperties.RETENTION_USER_INPUT.get(), HCPMoverProperties.RETENTION_HCAP_VALUE.get()));
         // An owner is set only when the preference string is non-empty.
         if (HCPMoverProperties.OWNER.get().length() > 0)
         {
            job.setOwner(Owner.createFromStringRepresentation(HCPMoverProperties.OWNER.get()));
         }
      }
      // Returns the same job it was given, changed in place.
      return job;
   }
   
   /**
    * Both buttons route through copyFiles(ProfilePanel, ProfilePanel), differing only in which
    * pane is the source.
    */
   private void copyLeftToRight() throws DatabaseException
   {
      copyFiles(leftProfilePanel, rightProfilePanel);
   }

   private void copyRightToLeft() throws DatabaseException
   {
      copyFiles(rightProfilePanel, leftProfilePanel);
   }

   /** Copy the given files to the profile of the target panel, then refresh that panel. */
   public void copyFiles(AbstractProfileBase sourceProfile, ProfilePanel targetPanel, List<ArcCopyFile> fileList)
      throws DatabaseException
   {
      // Copies an explicit list rather than a pane selection; fileList must hold at least one
      // entry, because the source path comes from the parent directory of its first file.
      CopyJob job = new CopyJob(sourceProfile,
                                targetPanel.getSelectedProfile(),
                                fileList);
      job.setSourcePath(fileList.get(0).getSourceFile().getParent().getPath());
      job.setTargetPath(targetPanel.getCurrentDirectory().getPath());
      configureJob(job);
      // In copyFiles(CopyJob, Object[]) the array is used only for its length; the target pane is
      // refreshed right after that call returns.
      copyFiles(job, fileList.toArray());
      targetPanel.refreshPathAndFileList();
   }

   // copies the files selected in the source panel to the target panel's current directory
   public void copyFiles(ProfilePanel sourcePanel, ProfilePanel targetPanel) throws DatabaseException
   {
      // The cast holds because getCurrentJob always builds a CopyJob.
      CopyJob job = (CopyJob)getCurrentJob(sourcePanel, targetPanel);

      configureJob(job);

      // With an empty selection the array is empty and no job dialog opens.
      copyFiles(job, sourcePanel.getSelectedFiles());
   }

   /** Pass the JobSpec to JobDialog.*/
   public void copyFiles(CopyJob job, Object[] selectedObjectArray)
   {
      // Opens the job dialog only for a non-empty array; JobAlreadyOpenException gets its own
      // message, any other exception is logged and shown, and the cursor is reset in every case.
      try
      {
         // pop up copy status frame
         if (selectedObjectArray.length > 0)
         {
            JobDialog.openNewJob(job);
         }
      }
      catch(JobAlreadyOpenException jaoe)
      {
         JOptionPane.showMessageDialog(this, "Another job is already open.\nOnly one job may be open at a time.",
                                       "Error", JOptionPane.ERROR_MESSAGE);
      }
      catch(Exception e1)
      {
         String msg = DBUtils.getErrorMessage("An unexpected error occurred", e1);
         LOG.log(Level.WARNING, msg, e1);
         GUIHelper.showMessageDialog(this, msg, "Error", JOptionPane.ERROR_MESSAGE);
      }
      finally
      {
         setCursor(normalCursor);
      }
   }

   /**
    * Main function for application.
    * @param args command-line args
    */
   public static void main(String[] args)
   {
      try
      {
         // Every system property is logged at INFO level at startup.
         for (Map.Entry<Object, Object> prop : System.getProperties().entrySet())
         {
            LOG.log(Level.INFO, "System Property: " + prop.getKey() + "=" + prop.getValue());
         }

         // The ExperienceBlue theme is set on both Plastic look-and-feel classes before the XP
         // variant is installed.
         PlasticXPLookAndFeel.setPlasticTheme(new ExperienceBlue());
         PlasticLookAndFeel.setPlasticTheme(new ExperienceBlue());
         UIManager.setLookAndFeel(new PlasticXPLookAndFeel());

         // Remove the colons from the file chooser labels.
         UIManager.put(FILE_CHOOSER_LOOK_IN_LABEL_TEXT_PROPERTY,
               UIManager.getString(FILE_CHOOSER_LOOK_IN_LABEL_TEXT_PROPERTY).replace(":", ""));
         UIManager.put(FILE_CHOOSER_FILE_NAME_LABEL_TEXT_PROPERTY,
               UIManager.getString(FILE_CHOOSER_FILE_NAME_LABEL_TEXT_PROPERTY).replace(":", ""));
         UIManager.put(FILE_CHOOSER_FILES_OF_TYPE_LABEL_TEXT_PROPERTY,
               UIManager.getString(FILE_CHOOSER_FILES_OF_TYPE_LABEL_TEXT_PROPERTY).replace(":", ""));
      }
      catch (Exception e)
      {
         // Any failure in look-and-feel setup ends startup with a RuntimeException before the
         // splash appears.
         LOG.warning("" + e);
         throw new RuntimeException(e);
      }

      // Startup order: the splash comes up, the launch check and the database upgrade run against
      // it, and only then is the frame built; a StorageAdapterException from construction is
      // rethrown as RuntimeException.
      SplashDialog splash = new SplashDialog();

      try
      {
         validateLaunchOK(splash);
         upgrade(splash);
         new HCPDataMigrator(splash);
      }
      catch (StorageAdapterException sae)
      {
         LOG.warning("" + sae);
         throw new RuntimeException(sae);
      }
   }

   /**
    * Compares the code's database version with the stored one: zero does nothing, a negative
    * result means the database is newer and the process exits with -1 after an error dialog, and a
    * positive result runs the upgrade in a SwingWorker behind a wait dialog.
    */
   private static void upgrade(final SplashDialog splashDialog)
   {
      String failureDialogTitle = PRODUCT_NAME + " Fatal Error";

      try
      {
         final int compare = DatabaseResourceManager.compareCurrentVersionToDbVersion();
         if (0 != compare)
         {
            if (compare < 0)
            {
               String msg = String.format("The %1$s database has already been upgraded to a " + "more recent version than is supported " + "by this version of %1$s.  Please use a more recent "
                                          + "version of %1$s.", PRODUCT_NAME);
               LOG.log(Level.SEVERE, msg);
               GUIHelper.showMessageDialog(splashDialog, msg, failureDialogTitle, JOptionPane.ERROR_MESSAGE);
               System.exit(-1);
            }
            else
            {
               // The splash stops being always on top so the wait dialog, which is set always on
               // top, shows above it; the splash gets that state back at the end.
               splashDialog.setAlwaysOnTop(false);

               final NoUserControlMessageDialog pleaseWaitDialog = new NoUserControlMessageDialog(splashDialog,
                     String.format("Upgrading %s Database", PRODUCT_NAME), String.format(
                     "Upgrading the %s database, please wait.", PRODUCT_NAME));
               pleaseWaitDialog.setAlwaysOnTop(true);

               SwingWorker sw = new SwingWorker()
               {
                  private String finishMsg = String.format("Completed upgrading the %s database", PRODUCT_NAME);
                  private String finishTitle = String.format("%s Upgrade Complete", PRODUCT_NAME);
                  private boolean isError = false;
                  // Display time handed to the completion message; a partial failure sets it to
                  // -1.
                  private int msgDisplayMs = 5000;

                  @Override
                  protected Object doInBackground() throws Exception
                  {
                     try
                     {
                        // Wait until the pleaseWaitDialog is visible.
                        while (true)
                        {
                           try
                           {
                              // Polls once a second, because the wait dialog is only made visible
                              // after execute() has already started this worker.
                              Thread.sleep(1000);
                           }
                           catch (Exception e)
                           {
                              // ignore
                           }
                           if (pleaseWaitDialog.isVisible())
                           {
                              break;
                           }
                        }
                        // The upgrade itself runs off the event dispatch thread.
                        DatabaseResourceManager.upgradeDatabase();
                     }
                     catch (NonFatalDatabaseException e)
                     {
                        // A NonFatalDatabaseException still ends as a normal finish: the message
                        // warns that some saved jobs may be unusable and startup continues.
                        finishMsg = DBUtils.getErrorMessage(String.format("A partial error occurred upgrading the %s "
                              + "database", PRODUCT_NAME), e);
                        finishMsg += "\n\nOne or more saved" + " jobs may not be usable.";
                        msgDisplayMs = -1;
                        LOG.log(Level.WARNING, finishMsg, e);
                     }
                     catch (Exception e)
                     {
                        // Any other exception is fatal: done() shows this message and exits with
                        // -1.
                        finishMsg = DBUtils.getErrorMessage(String.format("A fatal error occurred upgrading the %s "
                              + "database", PRODUCT_NAME), e);
                        finishMsg += "\n\nDelete the database to " + "use this version of HCP Data Migrator";
                        finishTitle = PRODUCT_NAME + " Fatal Error";
                        isError = true;
                        LOG.log(Level.SEVERE, finishMsg, e);
                     }
                     return null;
                  }

                  @Override
                  protected void done()
                  {
                     // done runs on the event dispatch thread after doInBackground returns and
                     // reads the message, title and flags it left behind.
                     if (isError)
                     {
                        GUIHelper.showMessageDialog(splashDialog, finishMsg, finishTitle,
                                                    JOptionPane.ERROR_MESSAGE);
                        System.exit(-1);
                     }
                     else
                     {
                        GUIHelper.showMessageDialog(msgDisplayMs, pleaseWaitDialog, true, finishMsg, finishTitle,
                                                    JOptionPane.INFORMATION_MESSAGE);
                        // The wait dialog is hidden only after the completion message call has
                        // returned.
                        pleaseWaitDialog.setVisible(false);
                     }
                  }
               };
               sw.execute();

               // Shown after execute so the worker's polling loop can see it become visible.
               pleaseWaitDialog.setVisible(true);

               splashDialog.setAlwaysOnTop(true);
            }
         }
      }
      catch (Exception e)
      {
         // Any exception from the version comparison or from starting the upgrade is treated as
         // fatal.
         String msg = "A fatal upgrade error occurred: " + e.getMessage();
         LOG.log(Level.SEVERE, msg, e);
         GUIHelper.showMessageDialog(splashDialog, msg, failureDialogTitle, JOptionPane.ERROR_MESSAGE);
         System.exit(-1);
      }
   }

   /**
    * Exits with -1 after an error dialog when ConfigurationHelper.validateLaunchOK throws, so
    * nothing else starts.
    */
   private static void validateLaunchOK(final SplashDialog splashDialog)
   {
      String failureDialogTitle = PRODUCT_NAME + " Fatal Error";

      try
      {
         ConfigurationHelper.validateLaunchOK(false);
      }
      catch (Exception e)
      {
         String msg = "A fatal error occurred: " + e.getMessage();
         LOG.log(Level.SEVERE, msg, e);
         GUIHelper.showMessageDialog(splashDialog, msg, failureDialogTitle, JOptionPane.ERROR_MESSAGE);
         System.exit(-1);
      }
   }

   /**
    * Shuts the database down before the JVM exits with status 0; within this class only quit calls
    * it.
    */
   private void shutdown()
   {
      DatabaseResourceManager.shutdownDB();
      System.exit(0);
   }

   ////////////////////// File Menu ////////////////////////////////

   protected void openObjectAction()
   {
      // Open, rename and properties act only when the active pane has exactly one selected row;
      // delete and set metadata accept any number of rows.
      ProfilePanel panel = getActivePanel();
      if (panel != null && doesFilePanelHaveSingleSelection(panel))
      {
         panel.openSelectedRow();
      }
   }

   protected void deleteObjectAction()
   {
      ProfilePanel panel = getActivePanel();

      if (panel != null && doesFilePanelHaveSelection(panel))
      {
         panel.deleteSelectedRows();
      }
   }

   protected void setMetadataObjectAction()
   {
      ProfilePanel panel = getActivePanel();

      if (panel != null && doesFilePanelHaveSelection(panel))
      {
         panel.setMetadataOnSelectedRows();
      }
   }

   protected void renameObjectAction()
   {
      ProfilePanel panel = getActivePanel();
      if (panel != null && doesFilePanelHaveSingleSelection(panel))
      {
         panel.renameSelectedRow();
      }
   }

   protected void objectPropertiesAction()
   {
      ProfilePanel panel = getActivePanel();
      if (panel != null && doesFilePanelHaveSingleSelection(panel))
      {
         panel.displaySelectedObjectProperties();
      }
   }

   /**
    * Called with the pane that gained a selection: the other pane loses its selection, so at most
    * one pane holds a selection afterwards, and null clears both. Buttons and menus are then
    * updated.
    */
   public void selectionFromPanel(final ProfilePanel panelWithSelection)
   {
      if (rightProfilePanel != panelWithSelection)
      {
         rightProfilePanel.clearSelection();
      }
      if (leftProfilePanel != panelWithSelection)
      {
         leftProfilePanel.clearSelection();
      }
      updateLockable();
   }

   /**
    * A copy button is enabled only with no lock and no open job, at least one non-deleted selected
    * file on its source side, and a target side whose selection is not read-only. Example: two
    * files selected on the left and a writable right pane enable put while get stays off.
    */
   private void updateButtons()
   {
      boolean locked = leftProfilePanel.isLocked() || rightProfilePanel.isLocked() || JobDialog.isOpen();

      boolean leftSelection = leftProfilePanel.getNonDeletedSelectedFileCount() > 0;
      putButton.setEnabled(!locked && leftSelection && !rightProfilePanel.isSelectionReadOnly());

      boolean rightSelection = rightProfilePanel.getNonDeletedSelectedFileCount() > 0;
      getButton.setEnabled(!locked && rightSelection && !leftProfilePanel.isSelectionReadOnly());
   }

   /**
    * Stores the profile name under the key for the given pane; any other panel is ignored, and a
    * ConfigurationException is only logged.
    */
   public void saveSelectedProfile(ProfilePanel panel, String profileName)
   {
      try
      {
         if (panel == leftProfilePanel)
         {
            ConfigurationHelper.setUserProperty(LEFT_PROFILE_NAME, profileName);
         }
         else if (panel == rightProfilePanel)
         {
            ConfigurationHelper.setUserProperty(RIGHT_PROFILE_NAME, profileName);
         }
      }
      catch (ConfigurationException e)
      {
         LOG.log(Level.WARNING, "Could not save selected profile", e);
      }
   }

   ////////////////////// File Menu ////////////////////////////////

   private void updateFileMenu()
   {
      // do some error checking to make sure that this is being called on the EDT
      if (!SwingUtilities.isEventDispatchThread())
      {
         String errMsg = "updateFileMenu is not on the EDT but it should be";
         IllegalStateException ex = new IllegalStateException(errMsg);
         LOG.log(Level.SEVERE, errMsg, ex);
         throw ex;
      }
      // The active pane is null when nothing is selected; the helpers below then disable every
      // object action.
      ProfilePanel panel = getActivePanel();

      ArcMoverFile selectedFile = null;
      if(panel != null)
      {
         selectedFile = panel.getSelectedFile();
      }

      // single is true only for exactly one selected row and is passed to each pane's supports
      // check.
      boolean single = doesFilePanelHaveSingleSelection(panel);
      setOpenMenuItemEnabled(panel, selectedFile, single);
      setDeleteMenuItemEnabled(panel, selectedFile, single);
      setSetMetadataMenuItemEnabled(panel, selectedFile, single);
      setRenameMenuItemEnabled(panel, selectedFile, single);
      setPropertiesMenuItemEnabled(panel, selectedFile, single);

      // Same lock rule as updateButtons; it governs the lockable items regardless of the
      // selection.
      boolean locked = leftProfilePanel.isLocked() || rightProfilePanel.isLocked() || JobDialog.isOpen();
      for (JMenuItem item : lockableMenuItems)
      {
         item.setEnabled(!locked);
      }
   }

   /**
    * Returns the left pane if it has selected rows, else the right one if it has, else null;
    * should both hold selections, the left one wins.
    */
   private ProfilePanel getActivePanel()
   {
      ProfilePanel activePanel = null;
      if (leftProfilePanel.getSelectedRowCount() > 0)
      {
         activePanel = leftProfilePanel;
      }
      else if (rightProfilePanel.getSelectedRowCount() > 0)
      {
         activePanel = rightProfilePanel;
      }
      return activePanel;
   }

   protected void setOpenMenuItemEnabled(ProfilePanel panel,
                                         ArcMoverFile selectedFile,
                                         boolean single)
   {
      // Open and properties stay available while a job is open; delete, set metadata and rename
      // below also require that no JobDialog is open.
      openMenuItem.setEnabled(panel!=null && !panel.isLocked() &&
                              panel.supportsOpenAction(selectedFile, single));
   }

   protected void setDeleteMenuItemEnabled(ProfilePanel panel,
                                           ArcMoverFile selectedFile,
                                           boolean single)
   {
      deleteMenuItem.setEnabled(!JobDialog.isOpen() && panel!=null && !panel.isLocked() &&
                                panel.supportsDeleteAction(selectedFile, single));
   }

   protected void setSetMetadataMenuItemEnabled(ProfilePanel panel,
                                                ArcMoverFile selectedFile,
                                                boolean single)
   {
      setMetadataMenuItem.setEnabled(!JobDialog.isOpen() && panel!=null && !panel.isLocked() &&
                                     panel.supportsSetMetadataAction(selectedFile, single));
   }

   protected void setRenameMenuItemEnabled(ProfilePanel panel,
                                           ArcMoverFile selectedFile,
                                           boolean single)
   {
      renameMenuItem.setEnabled(!JobDialog.isOpen() && panel!=null && !panel.isLocked() &&
                                panel.supportsRenameAction(selectedFile, single));
   }

   protected void setPropertiesMenuItemEnabled(ProfilePanel panel,
                                               ArcMoverFile selectedFile,
                                               boolean single)
   {
      propertiesMenuItem.setEnabled(panel!=null && !panel.isLocked() &&
                                    panel.supportsPropertiesAction(selectedFile, single));
   }

   protected boolean doesFilePanelHaveSelection(ProfilePanel profilePanel)
   {
      return (profilePanel != null) && (profilePanel.getSelectedRowCount() > 0);
   }

   /**
    * Null-safe: a null panel counts as having no selection.
    */
   private boolean doesFilePanelHaveSingleSelection(ProfilePanel profilePanel)
   {
      return (profilePanel != null) && (profilePanel.getSelectedRowCount() == 1);
   }

   /**
    * Needs an existing instance, since getInstance returns null before construction.
    */
   public static void showMigratorInstance()
   {
      getInstance().showMigrator();
   }

   public void showMigrator()
   {
      showMigrator(true);
   }

   /**
    * Refreshes enablement, makes the frame visible, restores it from minimized, brings it forward
    * and, when invoke is true, passes it to SelfDestructiveDialog.invoke; both callers in this
    * class pass true.
    */
   private void showMigrator(boolean invoke)
   {
      updateLockable();

      setVisible(true);

      if (getState() == ICONIFIED)
      {
         setState(NORMAL);
      }

      toFront();
      requestFocus();

      HCPDataMigrator migrator = this;

      if (invoke)
      {
         SelfDestructiveDialog.invoke(migrator);
      }
   }

   /** Refresh both panels and reload them. */
   public void refreshPanels()
   {
      // Locked panes are skipped, so this never reloads a pane while it is locked.
      if (!leftProfilePanel.isLocked())
      {
         leftProfilePanel.refreshPathAndFileList();
      }
      if (!rightProfilePanel.isLocked())
      {
         rightProfilePanel.refreshPathAndFileList();
      }
   }

   /** Only refreshes a panel if it shows the given profile and directory as the current directory.*/
   public void refreshMatchingPanels(AbstractProfileBase profile, ArcMoverDirectory directory)
   {
      // Load the <dir> path - or the parent directory if specifying a version.
      String dirPath;
      // A version list is compared by its parent's path. Example: if the given directory is a
      // version list whose parent is /docs, dirPath is /docs, and a pane showing /docs or a
      // version list under /docs is refreshed.
      if (directory.isVersionList())
      {
         dirPath = directory.getParent().getPath();
      }
      else
      {
         dirPath = directory.getPath();
      }

      // Unlike refreshProfilePanel, profiles are matched with equals here, and locked panes are
      // skipped.
      if (!leftProfilePanel.isLocked() &&
          profile.equals(leftProfilePanel.getSelectedProfile()))
      {
         // Obtain the current dir for the left panel.
         // Load the <dir> path - or the parent directory if specifying a version.
         String leftDirPath;
         ArcMoverDirectory leftDir = leftProfilePanel.getCurrentDirectory();
         if (leftDir.isVersionList())
         {
            leftDirPath = leftDir.getParent().getPath();
         }
         else
         {
            leftDirPath = leftDir.getPath();
         }
         
         // Refresh if the left panel shows the given directory.
         if (dirPath.equals(leftDirPath))
         {
            leftProfilePanel.refreshPathAndFileList();
         }
      }
      if (!rightProfilePanel.isLocked() &&
          profile.equals(rightProfilePanel.getSelectedProfile()))
      {
         String rightDirPath;

         // Obtain the current dir for the right panel.
         // Load the <dir> path - or the parent directory if specifying a version.
         ArcMoverDirectory rightDir = rightProfilePanel.getCurrentDirectory();
         if (rightDir.isVersionList())
         {
            rightDirPath = rightDir.getParent().getPath();
         }
         else
         {
            rightDirPath = rightDir.getPath();
         }
         
         // Refresh if the right panel shows the given directory.
         if (dirPath.equals(rightDirPath))
         {
            rightProfilePanel.refreshPathAndFileList();
         }
      }
   }
}
