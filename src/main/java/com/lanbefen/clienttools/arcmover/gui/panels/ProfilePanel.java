/*
 * Shows one profile's directory listing in a Swing table and lets the user navigate it and run
 * file actions on the selected rows. Picking a profile starts SetProfileWorker, and later
 * navigation goes through pathCombo.setSelectedItem, whose PathComboActionListener skips unchanged
 * paths unless forceRefresh is set and otherwise starts SetPathWorker. Both workers list the
 * directory off the event dispatch thread, then apply it on the EDT through setFileList and
 * setCurrentAux, which update currentDir, the history and the listener's last path and profile. A
 * nesting lock counter, raised before each worker starts and lowered in its done(), disables the
 * panel meanwhile. Paths starting with VERSION_PREFIX denote one file's version list.
 */
package com.lanbefen.clienttools.arcmover.gui.panels;

import com.lanbefen.clienttools.arcmover.gui.HCPDataMigrator;
import com.lanbefen.clienttools.arcmover.gui.HistoryManager;
import com.lanbefen.clienttools.arcmover.gui.JobAlreadyOpenException;
import com.lanbefen.clienttools.arcmover.gui.JobDialog;
import com.lanbefen.clienttools.arcmover.gui.MoverTransferHandler;
import com.lanbefen.clienttools.arcmover.gui.profileadapter.Hcp3AuthNamepaceProfilePanelAdapter;
import com.lanbefen.clienttools.arcmover.gui.profileadapter.ProfilePanelAdapter;
import com.lanbefen.clienttools.arcmover.gui.ssl.SSLCertificateDialog;
import com.lanbefen.clienttools.arcmover.gui.util.FileListTable;
import com.lanbefen.clienttools.arcmover.gui.util.FileListTableModel;
import com.lanbefen.clienttools.arcmover.gui.util.GUIHelper;
import com.lanbefen.clienttools.arcutils.api.ArcMoverEngine;
import com.lanbefen.clienttools.arcutils.api.ArcMoverFactory;
import com.lanbefen.clienttools.arcutils.api.jobs.DeleteJob;
import com.lanbefen.clienttools.arcutils.api.jobs.SetMetadataJob;
import com.lanbefen.clienttools.arcutils.config.HCPMoverProperties;
import com.lanbefen.clienttools.arcutils.impl.adapter.StorageAdapterException;
import com.lanbefen.clienttools.arcutils.impl.adapter.StorageAdapterLiteralException;
import com.lanbefen.clienttools.arcutils.model.ArcDeleteFile;
import com.lanbefen.clienttools.arcutils.model.ArcMoverDirectory;
import com.lanbefen.clienttools.arcutils.model.ArcMoverFile;
import com.lanbefen.clienttools.arcutils.model.ArcMoverFileDefaultComparator;
import com.lanbefen.clienttools.arcutils.model.ArcMoverVersionedFileComparator;
import com.lanbefen.clienttools.arcutils.model.ArcSetMetadataFile;
import com.lanbefen.clienttools.arcutils.profile.AbstractProfileBase;
import com.lanbefen.clienttools.arcutils.profile.FileSystemProfile;
import com.lanbefen.clienttools.arcutils.profile.HCAPProfile;
import com.lanbefen.clienttools.arcutils.profile.ProfileManager;
import com.lanbefen.clienttools.arcutils.profile.ProfileType;
import com.lanbefen.clienttools.arcutils.utils.FileUtil;
import com.lanbefen.clienttools.arcutils.utils.database.DBUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.swing.AbstractListModel;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ComboBoxEditor;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DropMode;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.basic.BasicComboBoxRenderer;
import javax.swing.table.JTableHeader;

/**
 * Displays the contents of a directory from a namespace.
 */
@SuppressWarnings("serial")
public class ProfilePanel extends JPanel {
   private static final Logger LOG = Logger.getLogger(ProfilePanel.class.getName());
   public static final String NEWLINE = System.getProperty("line.separator");
   /**
    * A path holding this prefix names the version list of the file whose path follows it:
    * versionPath adds it, filePath strips it and isVersioned tests for it, so "Versions for:
    * /a/b.txt" is loaded with getVersions("/a/b.txt") instead of getDirectory.
    */
   public final static String VERSION_PREFIX = "Versions for: ";

   /**
    * Read once when the class loads and passed to getFileList in setFileListToDirectory as the
    * number of entries to fetch for a listing.
    */
   public static final int UI_FIRST_BATCH_SIZE =
         HCPMoverProperties.UI_FIRST_BATCH_SIZE.getAsInt();

   /**
    * Serves as the browse button tooltip, the browse menu label and a pseudo-entry that
    * setCurrentAux puts at index 0 of the path combo for the local file system;
    * PathComboActionListener recognises a selection of that entry by this exact text at that
    * index.
    */
   private static final String BROWSE_LFS_TEXT = "Browse Local File System";

   /**
    * setFileList replaces this model on every listing, so row lookups must go through this field
    * rather than through a model reference kept from an earlier listing.
    */
   private FileListTableModel fileListModel;
   private FileListTable fileList;
   private JScrollPane fileListScrollPane;

   // Toolbar components
   private JButton refreshButton;
   /**
    * Items are encoded path strings; selecting one, from code or from the user, is what triggers a
    * directory load through pathComboActionListener.
    */
   private JComboBox pathCombo;                       // Directory Path drop down append history
   private PathComboActionListener pathComboActionListener;// listener for Path Combo Box
   /**
    * Holds both the selected profile and the adapter built for it; most actions ask it for the
    * adapter at call time rather than caching one.
    */
   private ProfileComboBoxModel profileModel;
   private JComboBox profileSelectionCombo;            // Namespace selection dropdown
   private JButton upDirectoryButton;                 // Up folder button for navigation
   private JButton browseDirectoryButton;
   private JButton sslButton;
   private JButton homeDirectoryButton;

   /**
    * Used directly only for rename and mkdir; listings go through the profile adapter instead.
    */
   private ArcMoverEngine arcMoverEngine = ArcMoverFactory.getInstance();

   /**
    * Assigned only in setCurrentAux, so it stays null until a worker has finished its first
    * listing; the up, refresh, browse and menu-update code dereferences it and so depends on that
    * listing having happened.
    */
   private ArcMoverDirectory currentDir;
   /**
    * Set by updateSelectedFile from JTable.getSelectedRow, which gives the lowest selected row, so
    * with rows 3 and 7 selected this holds the file of row 3; single-object actions read it.
    */
   private ArcMoverFile selectedFile = null;
   private boolean selectionIsReadOnly = false;
   /**
    * When true, PathComboActionListener reloads even if the selected path and profile match the
    * current ones; refresh, the browse entry and the error recovery in setPath raise it, and
    * setCurrentAux clears it after each applied listing.
    */
   private boolean forceRefresh = false;

   /**
    * Built once by initializeRightClickMenu; updateRightClickMenu re-enables its items for the
    * current selection just before it is shown.
    */
   private JPopupMenu rightClickMenu = new JPopupMenu();
   private JMenuItem openMenuItem;
   private JMenuItem deleteMenuItem;
   private JMenuItem setMetadataMenuItem;
   private JMenuItem renameMenuItem;
   private JMenuItem refreshMenuItem;
   private JMenuItem mkdirMenuItem;
   private JMenuItem browseMenuItem;
   private JMenuItem propertiesMenuItem;

   /**
    * This signals a block of GUI code that it should run in a non-EDT. The
    * assumption is that the thread that starts running the block will unlock
    * prior to finishing the block. Signals that are not a strict inverse of
    * lock are disallowed in all cases. These methods should therefore NOT be
    * public calls because you can easily misuse them if you are not VERY
    * careful.
    */
   private int lockCount = 0;

   /**
    * Listeners receive a property change under this name only on the transitions 0 to 1 and 1 to 0
    * of lockCount, not on nested lock or unlock calls.
    */
   public static String LOCK_PROPERTY = "locked";

   public boolean isLocked() {
      return lockCount > 0;
   }

   /**
    * Lock GUI
    */
   private void lock() {
      // The counter is not synchronized and the method touches Swing state, so it is confined to
      // the EDT; each launcher calls it on the EDT before execute() so the panel is disabled
      // before the worker can run.
      if (!SwingUtilities.isEventDispatchThread()) {
         String errMsg = "lock is not on the EDT but it should be";
         IllegalStateException ex = new IllegalStateException(errMsg);
         LOG.log(Level.SEVERE, errMsg, ex);
         throw ex;
      }
      // Locks nest: a second navigation started while one is running takes the count from 1 to 2
      // without firing another event, and the panel stays locked until both workers have unlocked.
      lockCount++;
      updateLockState();

      // only fire the event on the transition into the locked state
      if (lockCount == 1) {
         firePropertyChange(LOCK_PROPERTY, false, true);
      }
   }

   private void unlock() {
      if (!SwingUtilities.isEventDispatchThread()) {
         String errMsg = "unlock is not on the EDT but it should be";
         IllegalStateException ex = new IllegalStateException(errMsg);
         LOG.log(Level.SEVERE, errMsg, ex);
         throw ex;
      }
      // The count is decremented first and then checked, so an unlock with no matching lock is
      // detected as a count of -1 and throws instead of leaving the panel falsely unlocked.
      lockCount--;
      if (lockCount < 0) {
         String errMsg = "lockCount is less than zero: " + lockCount;
         IllegalStateException ex = new IllegalStateException(errMsg);
         LOG.log(Level.SEVERE, errMsg, ex);
         throw ex;
      }
      updateLockState();

      // only fire the event on the transition into the unlocked state
      if (lockCount == 0) {
         firePropertyChange(LOCK_PROPERTY, true, false);
      }
   }

   private void updateLockState() {
      if (!SwingUtilities.isEventDispatchThread()) {
         String errMsg = "updateLockState is not on the EDT but it should be";
         IllegalStateException ex = new IllegalStateException(errMsg);
         LOG.log(Level.SEVERE, errMsg, ex);
         throw ex;
      }
      // define "lock" as non-zero lockCount and "unlock" as 0
      boolean locked = isLocked();
      // The wait cursor is set before the components are disabled and cleared only after they are
      // re-enabled, so the cursor change brackets the whole disabled period.
      if (locked) {
         setCursor(HCPDataMigrator.waitCursor);
      }
      subSetEnabled(!locked);
      if (!locked) {
         setCursor(null);
      }
   }

   private void subSetEnabled(boolean enabled) {
      if (!SwingUtilities.isEventDispatchThread()) {
         String errMsg = "subSetEnabled is not on the EDT but it should be";
         IllegalStateException ex = new IllegalStateException(errMsg);
         LOG.log(Level.SEVERE, errMsg, ex);
         throw ex;
      }
      // enable dnd            
      enableDragAndDrop(enabled);

      // GUIHelper.enableComponent is applied to the whole panel, then setEnabled(true) keeps the
      // panel itself enabled; the SSL and browse buttons are then given their own stricter
      // conditions, overriding what the blanket call set.
      GUIHelper.enableComponent(this, enabled);
      setEnabled(true);
      // The certificate button needs an unlocked panel, an adapter, and an SSL certificate chain
      // from that adapter; showSSLCert casts the profile to HCAPProfile and relies on this gate.
      sslButton.setEnabled(enabled && profileModel.getProfileAdapter() != null
                        && profileModel.getProfileAdapter().getSSLCertChain() != null);
      // The browse button is only enabled for local file system profiles
      browseDirectoryButton.setEnabled(enabled
                                       && getSelectedProfile().getType() == ProfileType.FILESYSTEM);
      JTableHeader header = fileList.getTableHeader();
      // Column resizing is switched together with the rest of the panel, so widths cannot be
      // dragged while a listing is being replaced.
      if (header != null) {
         // don't let column widths change when locked
         header.setResizingAllowed(enabled);
      }
   }

   /**
    * Order matters: initGuiComponents creates the widgets that the listener, address bar and menu
    * setup then wire up, and initializeAddressBar creates pathComboActionListener, which
    * setProfile and setCurrentAux use later. No listing is loaded here; currentDir stays null
    * until a worker completes one.
    */
   public ProfilePanel() {
      initGuiComponents();
      initializeMouseListener();
      initializeActionListeners();
      initializeAddressBar();
      enableDragAndDrop(true);
      initializeRightClickMenu();
   }

   private void initGuiComponents() {
      fileListModel = new FileListTableModel();
      fileList = new FileListTable(fileListModel);
      // Enter opens the selected entry like a double click; consuming the event stops JTable's own
      // Enter key binding, which would otherwise move the selection to the next row.
      fileList.addKeyListener(new KeyAdapter() {
         @Override
         public void keyPressed(KeyEvent evt) {
            if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
               openSelectedFile();
               evt.consume();
            }
         }
      });
      fileList.setAutoCreateColumnsFromModel(true);
      // enableDragAndDrop, called later in the constructor, replaces this mode with INSERT_ROWS.
      fileList.setDropMode(DropMode.ON_OR_INSERT_ROWS);
      fileList.setFillsViewportHeight(true);
      // Color(-1) uses the low 24 bits 0xFFFFFF, so grid lines are painted white.
      fileList.setGridColor(new Color(-1));
      fileListScrollPane = new JScrollPane(fileList);
      fileListScrollPane.setAutoscrolls(false);
      fileListScrollPane.setBackground(UIManager.getColor("TableHeader.background"));
      fileListScrollPane.setPreferredSize(new Dimension(100, 128));
      fileListScrollPane.setEnabled(false);

      JToolBar toolBar1 = new JToolBar();
      toolBar1.setBorderPainted(false);
      toolBar1.setFloatable(false);
      toolBar1.setRollover(true);
      toolBar1.putClientProperty("JToolBar.isRollover", Boolean.TRUE);

      homeDirectoryButton = new javax.swing.JButton();
      homeDirectoryButton.setHorizontalAlignment(SwingConstants.LEFT);
      homeDirectoryButton.setIcon(GUIHelper.HOME_ICON);
      homeDirectoryButton.setMargin(new java.awt.Insets(3, 3, 3, 3));
      homeDirectoryButton.setText("");
      homeDirectoryButton.setToolTipText("Go to home directory");
      // The toolbar buttons start disabled and are switched on by subSetEnabled(true) when the
      // first worker unlocks the panel.
      homeDirectoryButton.setEnabled(false);
      toolBar1.add(homeDirectoryButton);

      refreshButton = new JButton();
      refreshButton.setHorizontalAlignment(SwingConstants.LEFT);
      refreshButton.setIcon(new ImageIcon(getClass().getResource("/images/refresh.gif"))); // NOI18N
      refreshButton.setMargin(new Insets(3, 3, 3, 3));
      refreshButton.setText("");
      refreshButton.setToolTipText("Refresh current directory listing");
      refreshButton.setEnabled(false);
      toolBar1.add(refreshButton);

      upDirectoryButton = new JButton();
      upDirectoryButton.setHideActionText(false);
      upDirectoryButton.setHorizontalAlignment(SwingConstants.LEFT);
      upDirectoryButton.setIcon(GUIHelper.UP_DIR_ICON);
      upDirectoryButton.setMargin(new Insets(3, 3, 3, 3));
      upDirectoryButton.setToolTipText("Up");
      upDirectoryButton.setEnabled(false);
      toolBar1.add(upDirectoryButton);

      browseDirectoryButton = new JButton();
      browseDirectoryButton.setHideActionText(false);
      browseDirectoryButton.setHorizontalAlignment(SwingConstants.LEFT);
      browseDirectoryButton.setIcon(GUIHelper.DIRECTORY_ICON);
      browseDirectoryButton.setMargin(new Insets(3, 3, 3, 3));
      browseDirectoryButton.setToolTipText(BROWSE_LFS_TEXT);
      browseDirectoryButton.setEnabled(false);
      toolBar1.add(browseDirectoryButton);

      profileModel = new ProfileComboBoxModel();
      profileSelectionCombo = new JComboBox(profileModel);
      profileSelectionCombo.setEnabled(false);
      profileSelectionCombo.setToolTipText("Select a namespace profile");
      //next line needed to force combo box to a consistent size
      profileSelectionCombo.setPrototypeDisplayValue("#");

      pathCombo = new JComboBox();
      // Editing is turned on by setCurrentAux after the first listing; until then setSelectedItem
      // on this non-editable combo ignores values that are not in its list.
      pathCombo.setEditable(false);
      pathCombo.setEnabled(false);
      pathCombo.setToolTipText("Current directory path");
      //next line needed to force combo box to a consistent size
      pathCombo.setPrototypeDisplayValue("#");

      sslButton = new JButton();
      sslButton.setAlignmentY(0.0F);
      sslButton.setBorderPainted(false);
      sslButton.setHorizontalAlignment(SwingConstants.LEFT);
      sslButton.setHorizontalTextPosition(SwingConstants.TRAILING);
      sslButton.setIcon(new ImageIcon(getClass().getResource("/images/lockedstate.gif"))); // NOI18N
      sslButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
      sslButton.setMaximumSize(new java.awt.Dimension(20, 20));
      sslButton.setMinimumSize(new java.awt.Dimension(20, 20));
      sslButton.setPreferredSize(new java.awt.Dimension(20, 20));
      sslButton.setText("");
      sslButton.setToolTipText("View certificate");
      sslButton.setEnabled(false);

      JPanel profileAndToolbarPanel = new FixedHeightPanel();
      profileAndToolbarPanel.setLayout(new BoxLayout(profileAndToolbarPanel, BoxLayout.X_AXIS));
      profileAndToolbarPanel.add(profileSelectionCombo);
      profileAndToolbarPanel.add(Box.createHorizontalStrut(25));
      profileAndToolbarPanel.add(toolBar1);

      JPanel pathPanel = new FixedHeightPanel();
      pathPanel.setLayout(new BoxLayout(pathPanel, BoxLayout.X_AXIS));
      pathCombo.setAlignmentY(0.5F);
      pathPanel.add(pathCombo);
      pathPanel.add(Box.createHorizontalStrut(5));
      sslButton.setAlignmentY(0.5F);
      pathPanel.add(sslButton);

      // Stacks the profile row, the path row and the table vertically with 5-pixel gaps inside a
      // 12-pixel empty border.
      setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
      add(profileAndToolbarPanel);
      add(Box.createVerticalStrut(5));
      add(pathPanel);
      add(Box.createVerticalStrut(5));
      add(fileListScrollPane);
      setBorder(new EmptyBorder(12, 12, 12, 12));
   }

   /**
    * The path combo and table share the font so paths appear the same in both; repaint applies the
    * change at once.
    */
   public void setFileFont(Font newFont) {
      pathCombo.setFont(newFont);
      fileList.setFileFont(newFont);
      repaint();
   }

   public Font getFileFont() {
      return fileList.getFont();
   }

   public void enableDragAndDrop(boolean flag) {
      // Dropping is refused while the selection is read-only, that is while a version list is
      // shown, even when the caller asks for it.
      flag = flag && !isSelectionReadOnly();

      // Each call builds and installs a fresh MoverTransferHandler; dragging out of the table
      // stays enabled in every case and only dropping is switched.
      MoverTransferHandler moveTransferHandler = new MoverTransferHandler(this);
      fileList.setTransferHandler(moveTransferHandler);
      fileList.setDragEnabled(true);
      fileList.setDropMode(DropMode.INSERT_ROWS);
      moveTransferHandler.setDropEnabled(flag);
   }

   private void initializeMouseListener() {
      // Fires for programmatic selection changes too, including the clearing that happens when
      // setFileList installs a new model.
      fileList.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
         @Override
         public void valueChanged(ListSelectionEvent e) {
            onFileListSelectionChangedAction(e);
         }
      });
      // Both press and release are checked because which of the two reports isPopupTrigger differs
      // between platforms.
      fileList.addMouseListener(new MouseAdapter() {
         @Override
         public void mousePressed(MouseEvent e) {
            onFileListMouseClicked(e);
         }

         @Override
         public void mouseReleased(MouseEvent e) {
            onFileListMouseClicked(e);
         }

         @Override
         public void mouseClicked(MouseEvent e) {
            // Only a click count of exactly 2 opens; a third quick click produces a count of 3 and
            // is ignored.
            if (e.getClickCount() == 2) { // double click
               onFileListMouseDoubleClicked();
            }
         }
      });
   }

   /**
    * A row index of -1 means nothing is selected and leaves selectedFile null, which the menu and
    * open code treat as no target.
    */
   private void updateSelectedFile() {
      int selection = fileList.getSelectedRow();
      if (selection >= 0) {
         selectedFile = fileListModel.getFileAt(selection);
      }
      else {
         selectedFile = null;
      }
   }

   /**
    * The main window is told about this panel only when a file is selected, but lockable state and
    * menu items are refreshed in every case so clearing the selection also updates them.
    * Exceptions end in a dialog instead of escaping the Swing listener.
    */
   private void onFileListSelectionChangedAction(ListSelectionEvent evt) {
      try {
         updateSelectedFile();
         if (selectedFile != null) {
            HCPDataMigrator.getInstance().selectionFromPanel(this);
         }
         HCPDataMigrator.getInstance().updateLockable();
         updateRightClickMenu();
      }
      catch (Exception e) {
         String msg = DBUtils.getErrorMessage("An error occurred selecting file", e);
         LOG.log(Level.WARNING, msg, e);
         GUIHelper.showMessageDialog(this, msg, "Error Selecting File", JOptionPane.ERROR_MESSAGE);
      }
   }

   /**
    * The open, delete, set metadata, rename and properties handlers set the wait cursor and clear
    * it in a finally block so an exception cannot leave it stuck; mkdir instead gets its cursor
    * from lock().
    */
   private void initializeRightClickMenu() {
      openMenuItem = new JMenuItem("Open");
      openMenuItem.addActionListener(new ActionListener() { // Menu options
         @Override
         public void actionPerformed(ActionEvent e) {
            try {
               setCursor(HCPDataMigrator.waitCursor);
               openSelectedRow();
            }
            finally {
               setCursor(null);
            }
         }
      });
      rightClickMenu.add(openMenuItem);
      rightClickMenu.addSeparator();

      deleteMenuItem = new JMenuItem("Delete");
      deleteMenuItem.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            try {
               setCursor(HCPDataMigrator.waitCursor);
               deleteSelectedRows();
            }
            finally {
               setCursor(null);
            }
         }
      });
      rightClickMenu.add(deleteMenuItem);

      setMetadataMenuItem = new JMenuItem("Set Metadata");
      setMetadataMenuItem.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            try {
               setCursor(HCPDataMigrator.waitCursor);
               setMetadataOnSelectedRows();
            }
            finally {
               setCursor(null);
            }
         }
      });
      rightClickMenu.add(setMetadataMenuItem);

      renameMenuItem = new JMenuItem("Rename");
      renameMenuItem.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            try {
               setCursor(HCPDataMigrator.waitCursor);
               renameSelectedRow();
            }
            finally {
               setCursor(null);
            }
         }
      });
      rightClickMenu.add(renameMenuItem);
      rightClickMenu.addSeparator();

      refreshMenuItem = new JMenuItem("Refresh");
      refreshMenuItem.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            refreshPathAndFileList();
         }
      });
      rightClickMenu.add(refreshMenuItem);

      mkdirMenuItem = new JMenuItem("New Directory");
      mkdirMenuItem.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            mkdirAction();
         }
      });
      rightClickMenu.add(mkdirMenuItem);

      browseMenuItem = new JMenuItem(BROWSE_LFS_TEXT);
      browseMenuItem.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            setPathToBrowseDirectory();
         }
      });
      rightClickMenu.add(browseMenuItem);
      rightClickMenu.addSeparator();

      propertiesMenuItem = new JMenuItem("Properties");
      propertiesMenuItem.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            try {
               setCursor(HCPDataMigrator.waitCursor);
               displaySelectedObjectProperties();
            }
            finally {
               setCursor(null);
            }
         }
      });
      rightClickMenu.add(propertiesMenuItem);
   }

   /**
    * The following utility methods indicate whether GUI elements related to the access of
    * the specified file should be enabled for the current profile adapter.
    */
   public boolean supportsOpenAction(ArcMoverFile file, boolean single) {
      ProfilePanelAdapter profileAdapter = profileModel.getProfileAdapter();
      return supportsOpenAction(file, single, profileAdapter);
   }

   public boolean supportsDeleteAction(ArcMoverFile file, boolean single) {
      ProfilePanelAdapter profileAdapter = profileModel.getProfileAdapter();
      return supportsDeleteAction(file, single, profileAdapter);
   }

   public boolean supportsSetMetadataAction(ArcMoverFile file, boolean single) {
      ProfilePanelAdapter profileAdapter = profileModel.getProfileAdapter();
      return supportsSetMetadataAction(file, single, profileAdapter);
   }

   public boolean supportsRenameAction(ArcMoverFile file, boolean single) {
      ProfilePanelAdapter profileAdapter = profileModel.getProfileAdapter();
      return supportsRenameAction(file, single, profileAdapter);
   }

   public boolean supportsRefreshAction(ArcMoverFile file, boolean single) {
      ProfilePanelAdapter profileAdapter = profileModel.getProfileAdapter();
      return supportsRefreshAction(file, single, profileAdapter);
   }

   public boolean supportsMkdirAction(ArcMoverFile file, boolean single) {
      ProfilePanelAdapter profileAdapter = profileModel.getProfileAdapter();
      return supportsMkdirAction(file, single, profileAdapter);
   }

   public boolean supportsPropertiesAction(ArcMoverFile file, boolean single) {
      ProfilePanelAdapter profileAdapter = profileModel.getProfileAdapter();
      return supportsPropertiesAction(file, single, profileAdapter);
   }
   
   private boolean supportsOpenAction(ArcMoverFile file, boolean single, ProfilePanelAdapter profileAdapter) {
      return profileAdapter != null && profileAdapter.supportsOpenAction(file, single);
   }
   
   private boolean supportsDeleteAction(ArcMoverFile file, boolean single, ProfilePanelAdapter profileAdapter) {
      return profileAdapter != null && profileAdapter.supportsDeleteAction(file, single);
   }
   
   private boolean supportsSetMetadataAction(ArcMoverFile file, boolean single, ProfilePanelAdapter profileAdapter) {
      return profileAdapter != null && profileAdapter.supportsSetMetadataAction(file, single);
   }
   
   private boolean supportsRenameAction(ArcMoverFile file, boolean single, ProfilePanelAdapter profileAdapter) {
      return profileAdapter != null && profileAdapter.supportsRenameAction(file, single);
   }
   
   private boolean supportsRefreshAction(ArcMoverFile file, boolean single, ProfilePanelAdapter profileAdapter) {
      return profileAdapter != null && profileAdapter.supportsRefreshAction(file, single);
   }
   
   private boolean supportsMkdirAction(ArcMoverFile file, boolean single, ProfilePanelAdapter profileAdapter) {
      return profileAdapter != null && profileAdapter.supportsMkdirAction(file, single);
   }
   
   private boolean supportsPropertiesAction(ArcMoverFile file, boolean single, ProfilePanelAdapter profileAdapter) {
      return profileAdapter != null && profileAdapter.supportsPropertiesAction(file, single);
   }
   
   /**
    * Must run on the EDT because it changes menu item state. When there is no adapter the item
    * states are left as they were and only the browse item is updated.
    */
   private void updateRightClickMenu() {
      if (!SwingUtilities.isEventDispatchThread()) {
         String errMsg = "updateRightClickMenu is not on the EDT but it should be";
         IllegalStateException ex = new IllegalStateException(errMsg);
         LOG.log(Level.SEVERE, errMsg, ex);
         throw ex;
      }
      
      ProfilePanelAdapter profileAdapter = profileModel.getProfileAdapter();
      
      if (profileAdapter != null) {
         boolean single;
         boolean showDelete;
         boolean showSetMetadata;
         boolean showRename;
         boolean showMkdir;
         // With three rows selected single is false and each adapter check decides whether its
         // action applies to a multiple selection; selectedFile is still the lowest selected row.
         single = getSelectedRowCount() == 1;
         openMenuItem.setEnabled(supportsOpenAction(selectedFile, single, profileAdapter));
         // Delete, set metadata and new directory are disabled while a version list is shown, and
         // delete, set metadata and rename also while a job dialog is open; open, refresh and
         // properties depend on the adapter alone.
         showDelete = !currentDir.isVersionList()
                      && supportsDeleteAction(selectedFile, single, profileAdapter)
                      && !JobDialog.isOpen();
         deleteMenuItem.setEnabled(showDelete);
         showSetMetadata = !currentDir.isVersionList()
                           && supportsSetMetadataAction(selectedFile, single, profileAdapter)
                           && !JobDialog.isOpen();
         setMetadataMenuItem.setEnabled(showSetMetadata);
         showRename = supportsRenameAction(selectedFile, single, profileAdapter) && !JobDialog.isOpen();
         renameMenuItem.setEnabled(showRename);
         refreshMenuItem.setEnabled(supportsRefreshAction(selectedFile, single, profileAdapter));
         showMkdir = !currentDir.isVersionList() && supportsMkdirAction(selectedFile, single, profileAdapter);
         mkdirMenuItem.setEnabled(showMkdir);
         
         propertiesMenuItem.setEnabled(supportsPropertiesAction(selectedFile, single, profileAdapter));
      }
      // Compared by identity with the shared local file system profile, the same test that
      // setCurrentAux uses to add the browse entry.
      browseMenuItem.setEnabled(FileSystemProfile.LOCAL_FILESYSTEM_PROFILE
                                == getSelectedProfile());
   }

   private void initializeActionListeners() {
      upDirectoryButton.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            setPathAndFileListUpDirectory();
         }
      });

      homeDirectoryButton.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            setPathAndFileListToHomeDirectory();
         }
      });

      refreshButton.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            refreshPathAndFileList();
         }
      });

      browseDirectoryButton.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            setPathToBrowseDirectory();
         }
      });

      profileSelectionCombo.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            onProfileSelected();
         }
      });

      sslButton.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            try {
               setCursor(HCPDataMigrator.waitCursor);
               showSSLCert();
            }
            finally {
               setCursor(null);
            }
         }
      });
   }

   /**
    * Display a {@link JFileChooser} dialog. Only valid when the profile type is
    * FILESYSTEM
    *
    * @return the selected path or null if the dialog was canceled
    */
   private String browseDirectory() {
      if (getSelectedProfile() != FileSystemProfile.LOCAL_FILESYSTEM_PROFILE) {
         return null;
      }
      String loadPath = currentDir.getPath();

      final JFileChooser chooser = new JFileChooser(loadPath);
      chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      int retVal = chooser.showOpenDialog(ProfilePanel.this);
      if (retVal == JFileChooser.APPROVE_OPTION) {
         return chooser.getSelectedFile().getAbsolutePath();
      }
      return null;
   }

   /**
    * Sets the path and file list panel using the result of the
    * {@link ProfilePanel#browseDirectory()} routine.
    */
   private void setPathToBrowseDirectory() {
      try {
         // assumes only called on the EDT
         String path = browseDirectory();
         if (path != null) {
            setPathAndFileListToDirectory(path);
         }
      }
      catch (Exception e) {
         String msg = DBUtils.getErrorMessage("An error occurred selecting a directory", e);
         LOG.warning(msg);
         GUIHelper.showMessageDialog(this, msg, "Error Selecting Directory",
                                     JOptionPane.ERROR_MESSAGE);
      }
   }

   /**
    * Locks on the EDT before starting the worker; the worker's done() runs on the EDT and makes
    * the matching unlock.
    */
   private void onProfileSelected() {
      lock();
      new SetProfileWorker().execute();
   }

   /**
    * Exceptions from setProfile are logged here so a failure still returns normally; done() then
    * unlocks whether or not the profile opened.
    */
   class SetProfileWorker extends SwingWorker {
      @Override
      protected Object doInBackground() throws Exception {
         try {
            setProfile();
         }
         catch (Exception e) {
            LOG.log(Level.WARNING, "Error during setProfile", e);
         }
         return null;
      }

      @Override
      protected void done() {
         unlock();
      }
   }

   /**
    * Runs on the SetProfileWorker thread. It tests the connection, opens the most recent history
    * path (or the home directory when the history is empty), and on a listing failure other than
    * an untrusted SSL peer falls back to home and drops the bad path from the history.
    */
   private void setProfile() {
      AbstractProfileBase profile = profileModel.getSelectedProfile();
      ProfilePanelAdapter profileAdapter = profileModel.getProfileAdapter();
      String[] paths = HistoryManager.openHistory(profile);
      try {
         if (!ArcMoverFactory.getInstance().testConnection(profile)) {
            throw new IllegalStateException(String.format("Cannot connect to profile %s.", profile.getName()));
         }

         // set the path to the top of the stack or home
         if (paths.length == 0) {
            // With no history, the adapter's home directory becomes the only entry, so paths has
            // one element from here on.
            paths = new String[]{profileAdapter.getHomeDirectory().getPath()};
         }

         String path = paths[0];
         boolean tryHome = false;
         ArcMoverDirectory dir = null;
         
         try {
            List<String> fileListColumns = profileAdapter.getFileListColumns();
            // A version path saved in history for a profile that no longer supports versioning
            // becomes its parent directory before the prefix test below.
            path = stripVersioningIfUnsupported(path);
            boolean isVersioned = isVersioned(path);
            if (isVersioned) {
               dir = profileAdapter.getVersions(filePath(path));   
               // Version paths reach this cast only when the profile supports versioning, and the
               // cast expects the adapter to be Hcp3AuthNamepaceProfilePanelAdapter.
               fileListColumns = ((Hcp3AuthNamepaceProfilePanelAdapter) profileAdapter)
                                 .getVersionListColumns();
            }
            else {
               dir = profileAdapter.getDirectory(path);
            }
            setFileListToDirectory(dir, fileListColumns);
         }
         catch (Exception e) {
            
            LOG.log(Level.WARNING,
                    "An error occurred opening directory " + path + " on profile "
                    + profile.getName(), e);
            // Walks to the innermost cause so an SSL failure wrapped in other exceptions is still
            // recognised.
            Throwable rootCause = e;
            while(rootCause.getCause() != null) {
              rootCause = rootCause.getCause();
            }
            // if it's not a SSL problem, we'll open the home directory
            if (rootCause instanceof SSLPeerUnverifiedException) {
               // An untrusted certificate is rethrown to the outer handler, which reports it,
               // because retrying the home directory on the same connection would hit the same
               // certificate.
               throw e;
            }
            else {
               tryHome = true;
            }
         }

         if (tryHome) {
            String badPath = path;
            dir = profileAdapter.getHomeDirectory();
            path = dir.getPath();
            setFileListToDirectory(dir, profileAdapter.getFileListColumns());

            // The failed path leaves the history and the home path is pushed, so the combo shows
            // the refreshed list returned by addToHistory.
            HistoryManager.removeFromHistory(profile, badPath);
            paths = HistoryManager.addToHistory(profile, path);
         }
         // Applies the listing on the EDT and blocks this worker until the combo, currentDir and
         // listener state are updated.
         setCurrent(dir, path, paths, profile);

         profileSelectionCombo.setToolTipText(profile.getName());
         HCPDataMigrator.getInstance().saveSelectedProfile(this, profile.getName());
      }
      catch (Exception e) {

         String msg = "An error occurred opening profile " + profile.getName();

         Throwable rootCause = e;
         while(rootCause.getCause() != null) {
            rootCause = rootCause.getCause();
         }
         // A 403 status gets a hint chosen by profile type; any other status, or none, shows the
         // root cause's own message.
         if (rootCause instanceof StorageAdapterLiteralException) {
            Integer statusCode = ((StorageAdapterLiteralException) rootCause).getStatusCode();
            if (statusCode != null && statusCode == 403) {
               switch (profile.getType()) {
                  case HCP60:
                  case HCP50:
                  case HCP:
                     msg += ": Access denied, please check that the proper protocols are enabled on the namespace and that the user has the correct permissions";
                     break;
                  case HCAP2:
                  case HCP_DEFAULT:
                     msg += ": Access denied, please check that the proper protocols are enabled";
                     break;
                  default:
                     msg += ": " + rootCause.getMessage();
               }
            }
            else {
               msg += ": " + rootCause.getMessage();
            }
         }
         else if (rootCause instanceof SSLPeerUnverifiedException) {

            // An untrusted certificate replaces the whole message rather than appending to it.
            msg =
                  String.format("SSL certificate is not trusted for profile %s.",
                                profile.getName());
         }

         // reset profile to the previous current, if available
         AbstractProfileBase currentProfile = pathComboActionListener.getCurrentProfile();
         if (currentProfile == null
             || currentProfile == profile) {
            currentProfile = FileSystemProfile.LOCAL_FILESYSTEM_PROFILE;
         }
         final AbstractProfileBase currentProfileR = currentProfile;
         // Selecting in the combo fires its action listener on the EDT, which locks again (count 1
         // to 2) and starts a new SetProfileWorker; this worker's done() removes only its own
         // lock.
         GUIHelper.invokeAndWait(new Runnable() {
            @Override
            public void run() {
               profileSelectionCombo.setSelectedItem(currentProfileR);
            }
         }, "reset the current profile after an error");

         GUIHelper.showMessageDialog(this, msg, "Error Opening Profile",
                                     JOptionPane.ERROR_MESSAGE);
         LOG.log(Level.SEVERE, msg, e);

      }
   }

   /**
    * Must be called off the EDT because it blocks with invokeAndWait until setCurrentAux has run
    * there; workers call it after their listing so the table and the path state change together.
    */
   private void setCurrent(final ArcMoverDirectory dir,
                           final String path,
                           final String[] paths,
                           final AbstractProfileBase profile) {
      if (SwingUtilities.isEventDispatchThread()) {
         String errMsg = "setCurrent is on the EDT but it should not be";
         IllegalStateException ex = new IllegalStateException(errMsg);
         LOG.log(Level.SEVERE, errMsg, ex);
         throw ex;
      }
      GUIHelper.invokeAndWait(new Runnable() {
         @Override
         public void run() {
            setCurrentAux(dir, path, paths, profile);
         }
      }, "set current state");
   }

   /**
    * Applies a finished listing to the combo and panel state; it is the only writer of currentDir.
    */
   private void setCurrentAux(ArcMoverDirectory dir,
                              String path,
                              String[] paths,
                              AbstractProfileBase profile) {
      if (!SwingUtilities.isEventDispatchThread()) {
         String errMsg = "setCurrentAux is not on the EDT but it should be";
         IllegalStateException ex = new IllegalStateException(errMsg);
         LOG.log(Level.SEVERE, errMsg, ex);
         throw ex;
      }
      // when the selected profile is the local filesystem,
      // add the special command for opening a browse dialog
      if (getSelectedProfile() == FileSystemProfile.LOCAL_FILESYSTEM_PROFILE) {
         String[] pathsPlus = new String[paths.length + 1];
         pathsPlus[0] = BROWSE_LFS_TEXT;
         System.arraycopy(paths, 0, pathsPlus, 1, paths.length);
         paths = pathsPlus;
      }

      pathCombo.setModel(new DefaultComboBoxModel(paths));
      // Editable from now on so typed paths and paths outside the history can be selected.
      pathCombo.setEditable(true);

      currentDir = dir;

      // we need to change it on the action listener
      pathComboActionListener.setCurrentPath(path);
      pathComboActionListener.setCurrentProfile(profile);
      
      profile.setDisplayPath(path);

      forceRefresh = false;

      // causes event
      pathCombo.setSelectedItem(path);
      // The combo stores encoded paths; the tooltip shows the decoded form a user would type.
      pathCombo.setToolTipText(profile.decode(path));

      HCPDataMigrator.getInstance().updateLockable();
      updateRightClickMenu();
   }

   /**
    * At the root getParent returns null and the button does nothing. Otherwise the parent path is
    * selected in the combo and loaded by the worker it starts.
    */
   private void setPathAndFileListUpDirectory() {
      if (!SwingUtilities.isEventDispatchThread()) {
         String errMsg = "setPathAndFileListUpDirectory is not on the EDT but it should be";
         IllegalStateException ex = new IllegalStateException(errMsg);
         LOG.log(Level.SEVERE, errMsg, ex);
         throw ex;
      }
      try {
         ArcMoverDirectory parent = currentDir.getParent();
         if (parent != null) {
            setPathAndFileListToDirectory(parent.getPath());
         }
      }
      catch (Exception e1) {
         JOptionPane.showMessageDialog(this, "An error occurred opening directory.  See logs for more information.", "Error Opening Directory", JOptionPane.ERROR_MESSAGE);
         LOG.log(Level.WARNING, "An error occurred getting a directory listing: " + e1.toString(), e1);
      }
   }

   /**
    * Goes through the combo like other navigation, so a home directory that is already shown is
    * not reloaded.
    */
   private void setPathAndFileListToHomeDirectory() {
      if (!SwingUtilities.isEventDispatchThread()) {
         String errMsg = "setPathAndFileListToHomeDirectory is not on the EDT but it should be";
         IllegalStateException ex = new IllegalStateException(errMsg);
         LOG.log(Level.SEVERE, errMsg, ex);
         throw ex;
      }
      try {
         ProfilePanelAdapter profileAdapter = profileModel.getProfileAdapter();
         setPathAndFileListToDirectory(profileAdapter.getHomeDirectory().getPath());
      }
      catch (Exception e) {
         String errMsg = DBUtils.getErrorMessage("An error occurred opening home directory", e);
         GUIHelper.showMessageDialog(this, errMsg,
                                     "Error Opening Directory", JOptionPane.ERROR_MESSAGE);
         LOG.log(Level.WARNING, "An error occurred getting the home directory listing: " + e.toString(), e);
      }
   }

   /**
    * Public entry used by the refresh controls and after jobs; must run on the EDT because it
    * selects in the path combo.
    */
   public void refreshPathAndFileList() {
      if (!SwingUtilities.isEventDispatchThread()) {
         String errMsg = "refreshPathAndFileList is not on the EDT but it should be";
         IllegalStateException ex = new IllegalStateException(errMsg);
         LOG.log(Level.SEVERE, errMsg, ex);
         throw ex;
      }
      try {
         // this will cause a reload even though the path is the same
         forceRefresh = true;
         if (currentDir.isVersionList()) {
            // A version list is reloaded through its prefixed path built from currentDir, since
            // selecting the plain path would load it as a directory.
            setPathAndFileListToDirectory(versionPath(currentDir));
         }
         else {
            setPathAndFileListToDirectory(currentDir.getPath());
         }
      }
      catch (Exception e1) {
         JOptionPane.showMessageDialog(this, "An error occurred refreshing the directory listing.  See logs for more information.", "Error Reloading Directory", JOptionPane.ERROR_MESSAGE);
         LOG.log(Level.WARNING, "An error occurred refreshing a directory listing: " + e1.toString(), e1);
      }
   }

   /**
    * Set the path to the specified directory. This causes the file list to be
    * updated. Note that if the path matches the current path, no action is
    * taken unless a refresh has been forced.
    *
    * @param path
    */
   private void setPathAndFileListToDirectory(String path) {
      if (!SwingUtilities.isEventDispatchThread()) {
         String errMsg = "setPathAndFileListToDirectory is not on the EDT but it should be";
         IllegalStateException ex = new IllegalStateException(errMsg);
         LOG.log(Level.SEVERE, errMsg, ex);
         throw ex;
      }
      // Selecting the item is the whole mechanism: the combo fires its action event and
      // PathComboActionListener decides whether to start a SetPathWorker.
      pathCombo.setSelectedItem(path);
   }

   /**
    * Loads and sorts the listing of the directory off the EDT, then sets the
    * file list on the EDT.
    *
    * @param dir
    */
   private void setFileListToDirectory(ArcMoverDirectory dir,
                                       List<String> colsToDisplay) throws Exception {
      if (SwingUtilities.isEventDispatchThread()) {
         String errMsg = "setFileListToDirectory is on the EDT but it should not be";
         IllegalStateException ex = new IllegalStateException(errMsg);
         LOG.log(Level.SEVERE, errMsg, ex);
         throw ex;
      }
      List<ArcMoverFile> files = dir.getFileList(UI_FIRST_BATCH_SIZE);
      // Read after getFileList so it reports entries skipped by that listing; setFileList warns
      // about them.
      int badElementCnt = dir.getFileListBadElementCnt();

      List<ArcMoverFile> sortedDirs = new ArrayList();
      List<ArcMoverFile> sortedFiles = new ArrayList();
      List<ArcMoverFile> sortedSymlinks = new ArrayList();
      ArcMoverFile mostRecentVersion = null;
      boolean isVersionList = dir.isVersionList();
      for (ArcMoverFile f : files) {
         
         if (f.isDirectory()) {
            sortedDirs.add(f);
         }
         else if (f.isSymlink()) {
            sortedSymlinks.add(f);
         }
         else {     
            // separate the most recent versions from older versions
            if (mostRecentVersion == null) {               
               if (f.getMetadata().hasVersionNumber()) {
                  mostRecentVersion = f;
               }                     
            }
            else if (isVersionList
                     && f.getMetadata().hasVersionNumber()) {
               mostRecentVersion.setLatestVersion(false);
               if (f.getMetadata().getVersionNumber()
                   > mostRecentVersion.getMetadata().getVersionNumber()) {
                  mostRecentVersion = f;
               }
            }
            // Every regular file is kept in the list; versions only change which one carries the
            // latest flag.
            sortedFiles.add(f);
         }
      }
      
      if (mostRecentVersion != null) {
         mostRecentVersion.setLatestVersion(true);
      }
      
      // sort each list
      Collections.sort(sortedDirs);
      Collections.sort(sortedSymlinks);
      // Version lists use the versioned comparator and other listings the default one; directories
      // and symlinks use their natural ordering.
      if (isVersionList) {
         Collections.sort(sortedFiles, ArcMoverVersionedFileComparator.getInstance());
      }
      else {
         Collections.sort(sortedFiles, ArcMoverFileDefaultComparator.getInstance());
      }
      
      // replace unsorted file list with sorted file list
      files.clear();
      files.addAll(sortedDirs);
      files.addAll(sortedSymlinks);
      files.addAll(sortedFiles);
      
      // Blocks until the table shows the new listing, so the caller's following setCurrent finds
      // the table already updated.
      GUIHelper.invokeAndWait(
            getFileListRunner(colsToDisplay, files,
                              isVersionList, badElementCnt, dir.getPath()),
            "get file list");
   }

   /**
    * Sets the file list on the EDT.
    */
   private void setFileList(List<String> colsToDisplay,
                            List<ArcMoverFile> files,
                            boolean isVersionList,
                            int badElementCnt,
                            String dirPath) {

      fileListModel = new FileListTableModel(new ArrayList(colsToDisplay));
      fileList.setModel(fileListModel);
      fileList.setColumnCellRenderers();

      fileList.setListData(new ArrayList<ArcMoverFile>(files));
      // Version lists allow one row at a time, matching the read-only handling of version lists
      // elsewhere; other listings allow several ranges.
      if (isVersionList) {
         fileList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      }
      else {
         fileList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
      }

      // Skipped entries are always logged, and shown in a dialog only when the display-warnings
      // property is on.
      if (badElementCnt > 0) {
         String errMsg = String.format("Warning: omitted %d unsupported filename(s)"
                                       + " in directory listing for %s",
                                       badElementCnt,
                                       profileModel.getSelectedProfile().
                                             decode(dirPath));
         LOG.log(Level.WARNING, errMsg);
         if (HCPMoverProperties.DISPLAY_WARNINGS_FOR_BAD_ELEMENTS_IN_DIRECTORY_LISTINGS
               .getAsBoolean()) {
            GUIHelper.showMessageDialog(this, errMsg, "", JOptionPane.WARNING_MESSAGE);
         }
      }
   }

   /**
    * Wraps the arguments in a Runnable so setFileList can be run on the EDT by invokeAndWait.
    */
   private Runnable getFileListRunner(final List<String> colsToDisplay,
                                      final List<ArcMoverFile> files,
                                      final boolean isVersionList,
                                      final int badElementCnt,
                                      final String dirPath) {
      return new Runnable() {
         @Override
         public void run() {
            setFileList(colsToDisplay,
                        files,
                        isVersionList,
                        badElementCnt,
                        dirPath);
         }
      };
   }

   /**
    * The renderer shows items decoded and the editor turns typed text back into the encoded form
    * the combo stores, so the listener only ever receives encoded paths.
    */
   protected void initializeAddressBar() {
      pathComboActionListener = new PathComboActionListener();
      pathCombo.addActionListener(pathComboActionListener);
      pathCombo.setRenderer(new PathComboBoxRenderer());
      pathCombo.setEditor(new PathComboBoxEditor());
   }

   /**
    * Rebuilds the profile list and its adapters; the previous selection is kept when an equal
    * profile still exists, otherwise the local file system profile is selected.
    */
   public void refreshProfiles() {
      profileModel.loadProfiles();
   }

   /**
    * Selecting through the combo fires its action listener and so starts a SetProfileWorker,
    * unlike setting the model directly.
    */
   public void setSelectedProfile(AbstractProfileBase profile) {
      profileSelectionCombo.setSelectedItem(profile);
   }

   public AbstractProfileBase getSelectedProfile() {
      return profileModel.getSelectedProfile();
   }

   public ArcMoverDirectory getCurrentDirectory() {
      return currentDir;
   }

   /**
    * Turns an IndexOutOfBoundsException from the model into null, so callers holding a stale row
    * index get no file.
    */
   public ArcMoverFile getFileAt(int row) {
      ArcMoverFile moverFile;
      try {
         moverFile = this.fileListModel.getFileAt(row);
      }
      catch (IndexOutOfBoundsException e) {
         moverFile = null;
      }
      return moverFile;
   }

   public void resizeFileList() {
      GUIHelper.autoResizeColWidth(fileList);
   }

   public void clearSelection() {
      fileList.clearSelection();
   }

   /**
    * Returns the files which are currently selected in the this panel's file
    * listing. These are the files as displayed; files are not filtered by
    * whether or not they are currently deleted.
    */
   public ArcMoverFile[] getSelectedFiles() {
      int[] rows = fileList.getSelectedRows();
      ArcMoverFile[] files = new ArcMoverFile[rows.length];
      for (int i = 0; i < rows.length; i++) {
         files[i] = fileListModel.getFileAt(rows[i]);
      }
      return files;
   }

   public int getSelectedRowCount() {
      return fileList.getSelectedRowCount();
   }

   /**
    * Returns the number of selected files in the table which are not marked as
    * deleted.
    */
   public int getNonDeletedSelectedFileCount() {
      int count = 0;
      for (int i : fileList.getSelectedRows()) {
         ArcMoverFile file = fileListModel.getFileAt(i);
         if (!file.isDeleted()) {
            count++;
         }
      }
      return count;
   }

   /**
    * Used for both press and release. selectedFile is refreshed from the selection before the menu
    * items are re-enabled, and the menu opens at the click point in table coordinates.
    */
   private void onFileListMouseClicked(MouseEvent evt) {
      try {
         if (evt.isPopupTrigger()) {
            updateSelectedFile();
            updateRightClickMenu();
            rightClickMenu.show(fileList, evt.getX(), evt.getY());
         }
      }
      catch (Exception e1) {
         String msg = "Unexpected error showing right-click menu";
         LOG.log(Level.WARNING, msg, e1);
         JOptionPane.showMessageDialog(this,
                                       msg,
                                       "Error", JOptionPane.ERROR_MESSAGE);
      }
   }

   /**
    * Open the currently selected file. If it's a directory, the directory will
    * be opened. Open will only be called if the selected file is not a symbolic
    * link.
    */
   protected void openSelectedFile() {
      if (!SwingUtilities.isEventDispatchThread()) {
         String errMsg = "openSelectedFile is not on the EDT but it should be";
         IllegalStateException ex = new IllegalStateException(errMsg);
         LOG.log(Level.SEVERE, errMsg, ex);
         throw ex;
      }
      try {
         if (selectedFile != null) {
            if (selectedFile.isDirectory()) {
               ArcMoverDirectory newDir = (ArcMoverDirectory) selectedFile;
               if (!newDir.canRead()) {
                  GUIHelper.showMessageDialog(this,
                                              "An error occurred reading directory "
                                              + profileModel.getSelectedProfile().
                                                    decode(newDir.getPath()),
                                              "Error Reading Directory",
                                              JOptionPane.ERROR_MESSAGE);
               }
               else {
                  setPathAndFileListToDirectory(newDir.getPath());
               }
            }
            else if (!selectedFile.isSymlink()) {
               if (!selectedFile.getParent().isVersionList()
                   && profileModel.getSelectedProfile().supportsVersioning()) {
                  setPathAndFileListToDirectory(versionPath(selectedFile));
               }
               else {
                  openSelectedRow();
               }
            }
         }
      }
      catch (Exception e) {
         String msg = "Unexpected error";
         LOG.log(Level.WARNING, msg, e);
         JOptionPane.showMessageDialog(this,
                                       msg,
                                       "Error", JOptionPane.ERROR_MESSAGE);
      }

   }

   /**
    * Refreshes selectedFile first so the open acts on the row that was double-clicked, and updates
    * the menu afterwards since the listing may have changed.
    */
   protected void onFileListMouseDoubleClicked() {
      updateSelectedFile();
      openSelectedFile();
      updateRightClickMenu();
   }

   /**
    * Strips the prefix by length and expects it to be present: "Versions for: /a/b.txt" gives
    * "/a/b.txt".
    */
   private String filePath(String versionPath) {
      return versionPath.substring(VERSION_PREFIX.length());
   }

   private String versionPath(ArcMoverFile file) {
      return VERSION_PREFIX + file.getPath();
   }

   /**
    * Exactly one row must be selected; a selected directory is passed over silently, since
    * directories are opened by navigation.
    */
   public final void openSelectedRow() {
      if (getSelectedRowCount() != 1) {
         JOptionPane.showMessageDialog(this,
                                       "You may only open one object at a time",
                                       "", JOptionPane.INFORMATION_MESSAGE);
         return;
      }

      if (!selectedFile.isDirectory()) {
         OpenFileThread openFileThread = new OpenFileThread(selectedFile,
                                                            profileModel.getProfileAdapter());
         openFileThread.execute();
      }
   }

   /**
    * Asks for a name until it is non-empty and has no forward or backward slash; cancelling
    * returns without any change. The rename runs on the calling thread, and on success both this
    * panel and any other panel on the same profile are refreshed.
    */
   public final void renameSelectedRow() {
      try {
         if (getSelectedRowCount() != 1) {
            JOptionPane.showMessageDialog(this,
                                          "You may only rename one object at a time",
                                          "", JOptionPane.INFORMATION_MESSAGE);
            return;
         }

         String oldFileName = selectedFile.getFileName();
         String lSlug = selectedFile.isDirectory() ? "directory" : "file";
         String uSlug = selectedFile.isDirectory() ? "Directory" : "File";
         String newFileName;
         do {
            String message = String.format("New %s name", lSlug);
            String title = String.format("Rename %s", uSlug);
            newFileName = (String) JOptionPane.showInputDialog(
                  getParent(),
                  message,
                  title,
                  JOptionPane.QUESTION_MESSAGE,
                  null,
                  null,
                  selectedFile.getFileName());

            // A null result means the dialog was cancelled, while an empty string falls through to
            // the loop test and prompts again.
            if (newFileName == null) {
               LOG.info("Rename operation canceled");
               return;
            }

            // path separators are not allowed in the new name
            if (newFileName.contains("/") || newFileName.contains("\\")) {
               String errorMessage = String.format("Invalid %s name", lSlug);
               JOptionPane.showMessageDialog(getParent(),
                                             errorMessage,
                                             "Rename",
                                             JOptionPane.WARNING_MESSAGE);
               newFileName = null;
            }
         } while (newFileName == null || newFileName.length() <= 0);

         try {
            boolean success;
            success = arcMoverEngine.renameTo(
                  profileModel.getSelectedProfile(),
                  selectedFile.getParent().getPath(),
                  oldFileName,
                  newFileName);
            // A false result is turned into an IOException so the same catch block logs it and
            // shows the dialog.
            if (!success) {
               throw new IOException(String.format("Could not rename %s.", lSlug));
            }
            else {
               LOG.info("Renamed " + oldFileName + " to " + newFileName);
               // refresh both source panel and dest panels where profile matches
               HCPDataMigrator.getInstance().refreshMatchingPanels(
                     profileModel.getSelectedProfile(),
                     currentDir);
            }
         }
         catch (Exception e1) {
            String logErrorMsg = "Could not rename " + selectedFile.getPath() + " to " + newFileName;
            String uiErrorMsg = DBUtils.getErrorMessage("Error renaming " + selectedFile.getPath(), e1);
            LOG.log(Level.WARNING, logErrorMsg, e1);
            GUIHelper.showMessageDialog(getParent(), uiErrorMsg, "Rename", JOptionPane.ERROR_MESSAGE);
         }
      }
      catch (RuntimeException e1) {
         LOG.log(Level.WARNING, "Unexpected Exception", e1);
         throw e1;
      }
   }

   /**
    * Wraps each selected file in an ArcDeleteFile, creates one DeleteJob whose source path is the
    * current directory, and hands it to the job dialog; with no selection nothing happens. The
    * listing is refreshed once openNewJob returns.
    */
   public final void deleteSelectedRows() {
      try {
         ArcMoverFile[] selectedFiles = getSelectedFiles();
         if (selectedFiles.length > 0) {
            List<ArcDeleteFile> fileNameList = new ArrayList<>();
            for (ArcMoverFile nextFile : selectedFiles) {
               ArcDeleteFile nextDeleteFile = new ArcDeleteFile(nextFile);
               fileNameList.add(nextDeleteFile);
            }
            DeleteJob job = new DeleteJob(getSelectedProfile(), fileNameList);
            job.setSourcePath(getCurrentDirectory().getPath());
            JobDialog.openNewJob(job);
            refreshPathAndFileList();
         }
      }
      catch (JobAlreadyOpenException jaoe) {
         JOptionPane.showMessageDialog(this,
                                       "Another job is already open.\n"
                                       + "Only one job may be open at a time.",
                                       "Error",
                                       JOptionPane.ERROR_MESSAGE);
         JobDialog.showJob();
      }
      catch (Exception e) {
         String msg = DBUtils.getErrorMessage("An error occurred deleting selected items", e);
         LOG.log(Level.WARNING, msg, e);
         GUIHelper.showMessageDialog(this, msg, "Error", JOptionPane.ERROR_MESSAGE);
      }
   }

   /**
    * Mirrors deleteSelectedRows but builds ArcSetMetadataFile entries and a SetMetadataJob, with
    * the same single-job handling.
    */
   public final void setMetadataOnSelectedRows() {
      try {
         ArcMoverFile[] selectedFiles = getSelectedFiles();
         if (selectedFiles.length > 0) {
            List<ArcSetMetadataFile> fileNameList = new ArrayList<>();
            for (ArcMoverFile nextFile : selectedFiles) {
               ArcSetMetadataFile nextMdFile = new ArcSetMetadataFile(nextFile);
               fileNameList.add(nextMdFile);
            }
            SetMetadataJob job = new SetMetadataJob(getSelectedProfile(), fileNameList);
            job.setSourcePath(getCurrentDirectory().getPath());
            JobDialog.openNewJob(job);
            refreshPathAndFileList();
         }
      }
      catch (JobAlreadyOpenException jaoe) {
         JOptionPane.showMessageDialog(this,
                                       "Another job is already open.\n"
                                       + "Only one job may be open at a time.",
                                       "Error",
                                       JOptionPane.ERROR_MESSAGE);
         JobDialog.showJob();
      }
      catch (Exception e) {
         String msg = DBUtils.getErrorMessage("An error occurred setting metadata on selected items", e);
         LOG.log(Level.WARNING, msg, e);
         GUIHelper.showMessageDialog(this, msg, "Error", JOptionPane.ERROR_MESSAGE);
      }
   }

   public void displaySelectedObjectProperties() {
      if (getSelectedRowCount() != 1) {
         JOptionPane.showMessageDialog(this,
                                       "You may only display "
                                       + "properties for one object at a time",
                                       "", JOptionPane.INFORMATION_MESSAGE);
         return;
      }
      // The path is read before the adapter call so the error message can name the object when
      // display fails.
      String path = null;
      try {
         path = selectedFile.getPath();
         // let the profile adapter handle the display
         profileModel.getProfileAdapter().displayObjectProperties(selectedFile);
      }
      catch (Exception e) {
         String msg = DBUtils.getErrorMessage("An error occurred displaying properties for " +
                                      profileModel.getSelectedProfile().decode(path), e);
         LOG.log(Level.WARNING, msg, e);
         GUIHelper.showMessageDialog(this, msg, "Error Displaying Properties",
                                     JOptionPane.ERROR_MESSAGE);
      }
   }

   /**
    * Locks on the EDT and runs the prompt and creation on a worker; mkdirWorker's done() makes the
    * matching unlock.
    */
   public void mkdirAction() {
      lock();
      new mkdirWorker().execute();
   }

   class mkdirWorker extends SwingWorker {
      @Override
      protected Object doInBackground() throws Exception {
         mkdirActionAux();
         return null;
      }

      @Override
      protected void done() {
         unlock();
      }
   }

   /**
    * Asks for a name until it passes the separator and encoding checks, resolves it against the
    * current directory with the profile's separator, creates it through the engine, then refreshes
    * on the EDT. Cancelling returns without creating anything.
    */
   public void mkdirActionAux() {
      try {
         String newDirPath = null;
         String newDirName;
         do {
            newDirName = (String) JOptionPane.showInputDialog(
                  getParent(), "Name of new directory",
                  "New Directory",
                  JOptionPane.QUESTION_MESSAGE,
                  null, null, "directory name");
            if (newDirName == null) {
               LOG.info("Mkdir cancelled\n");
               return;
            }

            // do not allow the new dir to contain the path separator
            // separator for HCAP is &
            ProfileType type = getSelectedProfile().getType();
            // A forward slash is always refused, the platform file separator for FILESYSTEM
            // profiles, and "&" for HCAP2 profiles, which use it as their separator.
            if (newDirName.contains("/")
                || (type == ProfileType.FILESYSTEM && newDirName.contains(File.separator))
                || (type == ProfileType.HCAP2 && newDirName.contains("&"))) {
               JOptionPane.showMessageDialog(getParent(), "Invalid directory name",
                                             "Error", JOptionPane.WARNING_MESSAGE);
               newDirName = null;
            }
            else {
               // check to make sure can be encoded
               String encodedDirName = newDirName;
               try {
                  encodedDirName = profileModel.getSelectedProfile().encode(newDirName);
               }
               catch (Exception e) {
                  JOptionPane.showMessageDialog(getParent(),
                                                "An error occurred encoding the directory name",
                                                "Error", JOptionPane.WARNING_MESSAGE);
                  LOG.log(Level.WARNING,
                          String.format("An error occurred encoding directory <%s>",
                                        newDirName));
                  newDirName = null;
                  // continue jumps to the loop test, where the null name causes another prompt.
                  continue;
               }

               newDirPath = FileUtil.resolvePath(currentDir.getPath(),
                                                 encodedDirName,
                                                 profileModel.getSelectedProfile()
                     .getPathSeparator());
            }
         } while (newDirName == null || newDirName.length() <= 0
                  || newDirPath == null);

         LOG.info("Creating new directory " + newDirPath);
         try {
            // A false result from the engine is reported as a permission problem through the
            // shared catch block below.
            if (!arcMoverEngine.mkdir(profileModel.getSelectedProfile(), newDirPath)) {
               String msg = "Could not create directory: Permission Denied";
               throw new IOException(msg);
            }
            // The new directory is fetched and the result discarded; an exception here is reported
            // like a failed creation.
            profileModel.getProfileAdapter().getDirectory(newDirPath);

            // must be refreshed on EDT
            GUIHelper.invokeAndWait(new Runnable() {
               @Override
               public void run() {
                  refreshPathAndFileList();
                  // refresh both source panel and dest panels where profile matches
                  HCPDataMigrator.getInstance().refreshMatchingPanels(
                        profileModel.getSelectedProfile(),
                        currentDir);
               }
            }, "refresh after creating new directory");
         }
         catch (Exception e) {
            String logErrorMsg;
            String uiErrorMsg;

            // A StorageAdapterException message is shown as it stands; any other failure gets a
            // generic text naming the decoded path.
            if (e instanceof StorageAdapterException) {
               logErrorMsg = e.getMessage();
               uiErrorMsg = e.getMessage();
            }
            else {
               logErrorMsg = "Could not create directory: " + newDirPath;
               uiErrorMsg = DBUtils.getErrorMessage("Error creating directory " +
                                            profileModel.getSelectedProfile().decode(newDirPath), e);
            }

            LOG.log(Level.WARNING, logErrorMsg, e);

            GUIHelper.showMessageDialog(getParent(), uiErrorMsg, "Create Directory Error", JOptionPane.ERROR_MESSAGE);
         }
      }
      catch (RuntimeException e1) {
         LOG.log(Level.WARNING, "Unexpected Exception", e1);
         throw e1;
      }
   }

   /**
    * Assumes an HCAPProfile; subSetEnabled enables the button only when the adapter reports a
    * certificate chain.
    */
   private void showSSLCert() {
      new SSLCertificateDialog((HCAPProfile) getSelectedProfile()).setVisible(true);
   }

   public ArcMoverFile getSelectedFile() {
      return selectedFile;
   }

   /**
    * Whether the current selection must not be modified, e.g. while a version
    * list is displayed.
    */
   public boolean isSelectionReadOnly() {
      // With currentDir still null the result depends on the flag alone.
      return selectionIsReadOnly || (currentDir != null && currentDir.isVersionList());
   }

   /**
    * Receives every action event of the path combo and turns a real change of path or profile, or
    * a forced refresh, into a locked SetPathWorker. It also remembers the last applied path and
    * profile, which setProfile uses to fall back after a failure.
    */
   class PathComboActionListener implements ActionListener {
      private final static String CHANGE_COMMAND = "comboBoxChanged";

      private String currentPath = null;
      private AbstractProfileBase currentProfile = null;

      @Override
      public void actionPerformed(ActionEvent e) {
         // Only "comboBoxChanged" is handled; the "comboBoxEdited" event that JComboBox fires
         // after an edit is ignored, because the editor's own listener already selects the typed
         // value and so produces a change event.
         if (e.getActionCommand().equals(CHANGE_COMMAND)) {

            String newPath = null;
            // The browse entry counts only for the local file system profile at index 0 with the
            // exact text, so a real path can never trigger the chooser.
            if (getSelectedProfile() == FileSystemProfile.LOCAL_FILESYSTEM_PROFILE
                && pathCombo.getSelectedIndex() == 0
                && BROWSE_LFS_TEXT.equals(pathCombo.getSelectedItem())) {
               // the check for LFS is done here just in case something might
               // change the profile after the browse option is added
               newPath = browseDirectory();
               // we always refresh here because there was no way to verify
               // whether or not the user browsed for a different path--
               // the action listener works off the selected item, not the
               // "result of the action"
               forceRefresh = true;

               // reset back to old one if user cancels
               if (newPath == null) {
                  // Cancelling the chooser falls back to the current path, and because
                  // forceRefresh is already set the current directory is reloaded, which also puts
                  // the selection back on a real path.
                  newPath = currentPath;
               }
            }
            else {
               newPath = (String) pathCombo.getSelectedItem();
            }

            // JComboBox fires an action event even when the selected item has not changed, so this
            // returns early when both path and profile match the last applied ones: "/a" to "/a"
            // on the same profile does nothing unless a refresh was forced.
            if (!forceRefresh
                && ((currentPath != null && currentPath.equals(newPath)
                     && profileModel.getSelectedProfile() != null
                     && profileModel.getSelectedProfile().equals(currentProfile)))) {
               return;
            }

            lock();
            // The current path goes to the worker as the place to return to if the new one fails.
            new SetPathWorker(newPath, currentPath).execute();
         }
      }

      public void setCurrentPath(String path) {
         this.currentPath = path;
      }

      public void setCurrentProfile(AbstractProfileBase profile) {
         this.currentProfile = profile;
      }

      public AbstractProfileBase getCurrentProfile() {
         return this.currentProfile;
      }
   }

   /**
    * Combo items are encoded paths; each is decoded with the selected profile's rules for display,
    * and the tooltip shows the same decoded text so long paths can be read in full.
    */
   class PathComboBoxRenderer extends BasicComboBoxRenderer {
      @Override
      public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
         if (value != null && getSelectedProfile() != null) {
            value = getSelectedProfile().decode((String) value);
         }

         JComponent comp = (JComponent) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
         comp.setToolTipText(String.valueOf(value));
         return comp;
      }
   }

   /**
    * Keeps the encoded value in valueToReturn and shows the decoded text in the field. On Enter
    * the trimmed text is encoded again, leaving a version prefix as plain text and encoding only
    * the part after it, and the result is selected in the combo.
    */
   class PathComboBoxEditor implements ComboBoxEditor {
      private JTextField editField = new JTextField("", 9);
      private String valueToReturn;

      public PathComboBoxEditor() {
         editField.setBorder(null);
         editField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
               String path = editField.getText().trim();
               if (isVersioned(path)) {
                  String p = path.substring(VERSION_PREFIX.length());
                  valueToReturn = VERSION_PREFIX
                                  + getSelectedProfile().encode(p);
               }
               else {
                  valueToReturn = getSelectedProfile().encode(path);
               }
               pathCombo.setSelectedItem(valueToReturn);
            }
         });
      }

      @Override
      public Component getEditorComponent() {
         return editField;
      }

      @Override
      public void setItem(Object anObject) {
         // A null item leaves both the field text and the stored value as they were.
         if (anObject != null) {
            valueToReturn = anObject.toString();
            editField.setText(getSelectedProfile().decode(valueToReturn));
         }
      }

      @Override
      public Object getItem() {
         return valueToReturn;
      }

      @Override
      public void selectAll() {
         editField.selectAll();
      }

      @Override
      public void addActionListener(ActionListener l) {
         editField.addActionListener(l);
      }

      @Override
      public void removeActionListener(ActionListener l) {
         editField.removeActionListener(l);
      }
   }

   /**
    * Worker class to get directory listing in the background, as well as update
    * the ui
    */
   class SetPathWorker extends SwingWorker {
      String newPath;
      String oldPath;

      public SetPathWorker(String newPath, String oldPath) {
         this.newPath = newPath;
         this.oldPath = oldPath;
      }

      @Override
      protected void done() {
         unlock();
      }

      @Override
      protected Object doInBackground() throws Exception {
         setPath(newPath, oldPath);
         return null;
      }
   }

   private boolean isVersioned(String path) {
      return path.startsWith(VERSION_PREFIX);
   }

   /**
    * Versioning support is asked for only when the path carries the prefix. Without that support,
    * "Versions for: /dir/file.txt" becomes "/dir/", the text between the prefix and the last
    * slash, slash included.
    */
   private String stripVersioningIfUnsupported(String path) throws StorageAdapterException {
      boolean isVersioned = isVersioned(path);
      boolean supportsVersioning = isVersioned
                                   && getSelectedProfile().supportsVersioning();
      // in the case where we are displaying versions but current profile does not
      // support versioning, do the following:
      // remove version prefix, make path point to the file's parent directory;
      // and clear versions flag
      if (isVersioned
          && !supportsVersioning) {
         path = path.substring(VERSION_PREFIX.length(), path.lastIndexOf('/') + 1);
      }
      return path;
   }

   /**
    * Runs on a SetPathWorker thread. On success the listing is applied, the path is pushed onto
    * the history and the state is updated through setCurrent. On failure the path is reported and
    * dropped from the history, and the panel retreats to the previous directory, to the home
    * directory or to the local file system profile.
    */
   private void setPath(String newPath, String oldPath) {
      ProfilePanelAdapter adapter = profileModel.getProfileAdapter();

      try {
         ArcMoverDirectory dir = null;
         List<String> fileListColumns = adapter.getFileListColumns();

         newPath = stripVersioningIfUnsupported(newPath);
         boolean isVersioned = isVersioned(newPath);
         // Version paths reach this cast only when the profile supports versioning, and the cast
         // expects a Hcp3AuthNamepaceProfilePanelAdapter.
         if (isVersioned) {
            dir = adapter.getVersions(filePath(newPath));   
            fileListColumns = ((Hcp3AuthNamepaceProfilePanelAdapter) adapter)
                              .getVersionListColumns();
         }
         else {
            dir = adapter.getDirectory(newPath);
         }

         setFileListToDirectory(dir, fileListColumns);

         AbstractProfileBase selectedProfile = profileModel.getSelectedProfile();
         final String[] paths = HistoryManager.addToHistory(
               selectedProfile, newPath);
         setCurrent(dir, newPath, paths, selectedProfile);
      }
      catch (Exception e) {         
         String msg = "An error occurred reading directory "
                      + profileModel.getSelectedProfile().decode(newPath);
            
         // Only a StorageAdapterLiteralException adds its details to the message; other failures
         // show the plain text and leave the detail to the log.
         if (e instanceof StorageAdapterLiteralException) {
            msg = DBUtils.getErrorMessage(msg, e);
         }

         LOG.log(Level.WARNING, msg, e);

         // error event thread
         GUIHelper.showMessageDialog(this,
                                     msg,
                                     "Error Reading Directory",
                                     JOptionPane.ERROR_MESSAGE);
         // problem with path, always clean up history. must be done on different thread
         String[] paths = HistoryManager.removeFromHistory(
               profileModel.getSelectedProfile(), newPath);

         // always go home. if that fails, switch to lfs.
         ArcMoverDirectory homeDir = null;
         boolean retreat = true;
         try {
            homeDir = adapter.getHomeDirectory();
         }
         catch (Exception ie) {
            LOG.log(Level.WARNING, "Could not determine home directory", ie);
            retreat = false;
            // If even the home directory cannot be found, selecting the local file system profile
            // starts a new SetProfileWorker from the EDT.
            GUIHelper.invokeAndWait(new Runnable() {
               @Override
               public void run() {
                  profileSelectionCombo.setSelectedItem(
                        FileSystemProfile.LOCAL_FILESYSTEM_PROFILE);
               }
            }, "change to the local file system profile");
         }

         if (retreat) {
            final String homePath = homeDir.getPath();
            // if the new path is the old path and also the home path,
            // fall back to the local file system profile
            if (oldPath.equals(newPath) && oldPath.equals(homePath)) {
               forceRefresh = true;
               GUIHelper.invokeAndWait(new Runnable() {
                  @Override
                  public void run() {
                     profileSelectionCombo.setSelectedItem(
                           FileSystemProfile.LOCAL_FILESYSTEM_PROFILE);
                  }
               }, "change to the local file system profile");
            }
            else if (oldPath.equals(newPath)) {
               // The previous path failed on reload but home is different: setCurrent applies home
               // without a listing, and forceRefresh, raised after setCurrent cleared it, makes
               // the following selection of home actually load it.
               setCurrent(homeDir,
                          homePath,
                          paths,
                          getSelectedProfile());
               forceRefresh = true;
               // set current is not on the EDT            
               GUIHelper.invokeAndWait(new Runnable() {
                  @Override
                  public void run() {
                     pathCombo.setSelectedItem(homePath);
                  }
               }, "navigate to home directory");
            }
            else {
               // A new path failed, so the previous one is selected again; forceRefresh makes it
               // reload even though it matches the listener's remembered path.
               forceRefresh = true;
               // revert back to old             
               GUIHelper.invokeAndWait(new Runnable() {
                  @Override
                  public void run() {
                     pathCombo.setSelectedItem(oldPath);
                  }
               }, "return to previous directory");
            }
         }
      }
   }

   /**
    * Keeps profiles and adapters in parallel lists sharing indexes, with the local file system
    * profile always at index 0, and tracks the selected pair. It never fires selection events
    * itself; the JComboBox around it fires the action events.
    */
   private class ProfileComboBoxModel extends AbstractListModel implements ComboBoxModel {
      private List<AbstractProfileBase> profiles;
      private AbstractProfileBase selectedProfile;
      private ProfilePanelAdapter selectedAdapter;
      private List<ProfilePanelAdapter> adapters;

      public ProfileComboBoxModel() {
         loadProfiles();
      }

      /**
       * Adapters are rebuilt for every profile on each load, so an adapter taken earlier from
       * getProfileAdapter belongs to the previous load.
       */
      public void loadProfiles() {
         AbstractProfileBase oldProfile = selectedProfile;
         selectedProfile = null;
         selectedAdapter = null;

         profiles = ProfileManager.getProfiles();
         profiles.add(0, FileSystemProfile.LOCAL_FILESYSTEM_PROFILE);

         adapters = new ArrayList<>(profiles.size());
         for (AbstractProfileBase profile : profiles) {
            ProfilePanelAdapter adapter = profile.makeAdapter();
            adapters.add(adapter);
            // Matching uses equals, so an edited but equal profile keeps the selection while one
            // that is gone falls back to index 0.
            if (profile.equals(oldProfile)) {
               selectedProfile = profile;
               selectedAdapter = adapter;
            }
         }
         if (selectedProfile == null) {
            selectedProfile = profiles.get(0);
            selectedAdapter = adapters.get(0);
         }
         setSelectedItem(selectedProfile);
         // Contents are reported as changed so the combo redraws the rebuilt list.
         fireContentsChanged(this, 0, profiles.size());
      }

      @Override
      public int getSize() {
         return profiles.size();
      }

      @Override
      public Object getElementAt(int index) {
         return profiles.get(index);
      }

      /**
       * Finds the item by equals and selects the profile and adapter at the same index; null or
       * any item not in the list throws, so callers must pass a listed profile.
       */
      @Override
      public void setSelectedItem(Object anItem) {
         boolean foundProfile = false;
         for (int i = 0; i < profiles.size(); i++) {
            if (profiles.get(i).equals(anItem)) {
               selectedProfile = profiles.get(i);
               selectedAdapter = adapters.get(i);
               foundProfile = true;
               break;
            }
         }
         if (!foundProfile) {
            throw new RuntimeException("Profile " + anItem + " not found in list");
         }
      }

      @Override
      public Object getSelectedItem() {
         return selectedProfile;
      }

      public AbstractProfileBase getSelectedProfile() {
         return selectedProfile;
      }

      public ProfilePanelAdapter getProfileAdapter() {
         return selectedAdapter;
      }
   }
}
