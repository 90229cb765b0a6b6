/*
 * Base Swing dialog that shows one managed job, lets the user edit it before its first run, and
 * runs, pauses, cancels and exports it. The static openDialog field keeps at most one dialog
 * registered; openNewJob and openExistingJob pick the subclass from the job kind, and closeDialog
 * clears the field. While a job runs, a one-second Swing Timer polls the engine, refreshes the
 * status labels and progress bar, and on leaving an active status calls jobEnded to list failures.
 * runJob saves a never-run job on its first start, or updates it after edits, and then starts it;
 * stopJob pauses or cancels on a SwingWorker. updateControls derives button states and editability
 * from the timer, the stopping flag and whether the job has ever run.
 */
package com.lanbefen.clienttools.arcmover.gui;

import com.lanbefen.clienttools.arcmover.gui.panels.FixedHeightPanel;
import com.lanbefen.clienttools.arcmover.gui.panels.LoadSchedulePanel;
import com.lanbefen.clienttools.arcmover.gui.util.DialogDimensionProperties;
import com.lanbefen.clienttools.arcmover.gui.util.FileListCellRenderer;
import com.lanbefen.clienttools.arcmover.gui.util.FixedWidthButton;
import com.lanbefen.clienttools.arcmover.gui.util.FixedWidthGroup;
import com.lanbefen.clienttools.arcmover.gui.util.GUIHelper;
import com.lanbefen.clienttools.arcutils.api.ArcMoverEngine;
import com.lanbefen.clienttools.arcutils.api.ArcMoverFactory;
import com.lanbefen.clienttools.arcutils.api.JobException;
import com.lanbefen.clienttools.arcutils.api.JobId;
import com.lanbefen.clienttools.arcutils.api.JobStatus;
import com.lanbefen.clienttools.arcutils.api.ManagedJobStats;
import com.lanbefen.clienttools.arcutils.api.jobs.CopyJob;
import com.lanbefen.clienttools.arcutils.api.jobs.DeleteJob;
import com.lanbefen.clienttools.arcutils.api.jobs.ManagedJob;
import com.lanbefen.clienttools.arcutils.api.jobs.ManagedJobWithMetadata;
import com.lanbefen.clienttools.arcutils.impl.jobs.CopyJobImpl;
import com.lanbefen.clienttools.arcutils.impl.jobs.DeleteJobImpl;
import com.lanbefen.clienttools.arcutils.impl.jobs.FileStats;
import com.lanbefen.clienttools.arcutils.impl.jobs.ManagedJobImpl;
import com.lanbefen.clienttools.arcutils.model.LoadSchedule;
import com.lanbefen.clienttools.arcutils.profile.AbstractProfileBase;
import com.lanbefen.clienttools.arcutils.utils.database.DBUtils;
import com.lanbefen.clienttools.arcutils.utils.database.DatabaseException;
import com.lanbefen.clienttools.arcutils.utils.database.ManagedJobsSchema;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

/**
 * Base of the copy, delete and metadata job dialogs. Only one job dialog is open at a time. It is
 * not modal, so the main window stays usable while the job runs. The job can be edited only while
 * it has never run.
 */
public abstract class JobDialog extends JDialog {
    /**
     * Logs start, stop and polling failures at WARNING level.
     */
    private static final Logger LOG = Logger.getLogger(JobDialog.class.getName());

    /**
     * With this one-second interval, the check on ticksSinceStart ends polling of a job that never
     * showed as active on about the third tick.
     */
    private static final int POLL_MILLIS = 1000;

    /**
     * Set by register and cleared in closeDialog; checkNotOpen tests it, so a second dialog cannot
     * be opened while one is registered.
     */
    private static JobDialog openDialog;

    /**
     * Applied to the Files list only when set before a dialog is built; later changes do not
     * affect an open dialog.
     */
    private static Font fileFont;

    private final ArcMoverEngine engine = ArcMoverFactory.getInstance();

    /**
     * Size under the key "jobDialog", defaulting to 800 by 700; closeDialog writes the current
     * size back and persists it.
     */
    private final DialogDimensionProperties dimensions = new DialogDimensionProperties("jobDialog", 800, 700);

    private JTextField jobNameField = new JTextField(30);

    private LoadSchedulePanel loadSchedulePanel;

    private JLabel statusLabel = new JLabel(" ");

    private JLabel progressLabel = new JLabel(" ");

    private JProgressBar progressBar = new JProgressBar(0, 100);

    /**
     * Filled by jobEnded after each run and cleared when a new run starts, so it shows only the
     * latest run's failures.
     */
    private DefaultListModel<String> failuresModel = new DefaultListModel<String>();

    private JButton runButton = new FixedWidthButton("Run", 100);

    private JButton pauseButton = new FixedWidthButton("Pause", 100);

    private JButton cancelButton = new FixedWidthButton("Cancel", 100);

    private JButton exportButton = new FixedWidthButton("Export Results", 130);

    private JButton closeButton = new FixedWidthButton("Close", 100);

    /**
     * Swing Timer, which fires on the event dispatch thread, so poll can update components
     * directly.
     */
    private Timer pollTimer;

    /**
     * Job specification shown and edited here; for a new job it is saved only when first run.
     */
    private ManagedJob job;

    /** Null until the job is saved by createManagedJob. */
    private ManagedJobImpl jobImpl;

    /** Set once the job was started from this dialog. */
    private boolean started;

    /** Set while a pause or cancel waits for the job threads to end. */
    private boolean stopping;

    /** Polling state: whether the job was seen running since the last start, and ticks since then. */
    private boolean sawActive;

    /**
     * Counts polls since the last start, so a status that is not yet active is not taken as the
     * end of the job.
     */
    private int ticksSinceStart;

    /** Set by edits after construction; a saved job that never ran is then updated before it starts. */
    private boolean fieldsChanged;

    /**
     * Opens a saved job.
     */
    protected JobDialog(ManagedJobImpl jobImpl) throws DatabaseException, JobException {
        // The specification is taken from the stored implementation, so the dialog shows the saved
        // settings.
        this(jobImpl.getJob(), jobImpl);
    }

    /**
     * Opens a new job, which is saved only when it is first run.
     */
    protected JobDialog(ManagedJob job) throws DatabaseException, JobException {
        this(job, null);
    }

    /**
     * Shared setup: the main window is the owner, so the dialog is not modal yet stays tied to it.
     */
    private JobDialog(ManagedJob job, ManagedJobImpl jobImpl) throws DatabaseException, JobException {
        super(HCPDataMigrator.getInstance());
        this.job = job;
        this.jobImpl = jobImpl;
        setTitle(getTitlePrefix() + " Job");
        if (HCPDataMigrator.appImageIcon != null) {
            setIconImage(HCPDataMigrator.appImageIcon.getImage());
        }
        // The window close button is routed to closeDialog by the listener, which refuses to close
        // while a job is running or stopping.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

        pollTimer = new Timer(POLL_MILLIS, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                poll();
            }
        });
        // Layout must come first because updateControls below uses loadSchedulePanel, which is
        // created there.
        layoutGuiComponents();
        setupListeners();

        if (jobImpl != null) {
            // Only reached for a saved job, because showStats reads jobImpl's status.
            showStats(engine.getManagedJobStats(jobImpl));
            // A job still running in this process (its dialog was closed) is followed again.
            if (isActive(jobImpl.getStatus())) {
                started = true;
                sawActive = true;
                pollTimer.start();
            }
        }
        // Sets the button labels and editability for the state found above before the dialog is
        // shown.
        updateControls();
        // The panels report their initial values while they are built; only later edits count.
        fieldsChanged = false;

        // Sized from the persisted dimensions and then centred on the main window.
        setSize(dimensions.width, dimensions.height);
        setLocationRelativeTo(getOwner());
    }

    // ------------------------------------------------------------------ static API

    public static void openNewJob(ManagedJob job) throws DatabaseException, JobException {
        // Fails with JobAlreadyOpenException before any dialog is built when one is already
        // registered.
        checkNotOpen();
        JobDialog dialog;
        if (job instanceof CopyJob) {
            dialog = new CopyJobDialog((CopyJob) job);
        } else if (job instanceof DeleteJob) {
            dialog = new DeleteJobDialog((DeleteJob) job);
        } else {
            // Any job that is neither copy nor delete must be a ManagedJobWithMetadata, or the
            // cast throws ClassCastException.
            dialog = new MetadataJobDialog((ManagedJobWithMetadata) job);
        }
        register(dialog);
        // A new job is shown right away, unlike openExistingJob, which leaves showing it to the
        // caller.
        showJob();
    }

    /**
     * Loads a saved job into a new dialog; the caller shows it with showJob.
     */
    public static void openExistingJob(JobId id, ManagedJob.Type type) throws DatabaseException, JobException {
        checkNotOpen();
        // The job is loaded from storage before any dialog exists, so a load failure leaves
        // nothing registered.
        ManagedJobImpl impl = ArcMoverFactory.getInstance().loadManagedJob(id, type);
        JobDialog dialog;
        switch (type) {
            case COPY:
                dialog = new CopyJobDialog((CopyJobImpl) impl);
                break;
            case DELETE:
                dialog = new DeleteJobDialog((DeleteJobImpl) impl);
                break;
            default:
                // Every type other than COPY and DELETE opens a metadata dialog from the same
                // loaded implementation.
                dialog = new MetadataJobDialog(impl);
        }
        register(dialog);
    }

    /**
     * Brings the open job dialog to the front; does nothing when none is open.
     */
    public static void showJob() {
        // Reads the static field once, so the null check and the calls use the same dialog.
        JobDialog dialog = openDialog;
        if (dialog != null) {
            dialog.setVisible(true);
            dialog.toFront();
            dialog.requestFocus();
        }
    }

    public static boolean isOpen() {
        return openDialog != null;
    }

    public static void setFileFont(Font font) {
        fileFont = font;
    }

    private static void checkNotOpen() throws JobAlreadyOpenException {
        if (isOpen()) {
            throw new JobAlreadyOpenException();
        }
    }

    /**
     * Registers the dialog and, when the main window exists, calls its updateLockable.
     */
    private static void register(JobDialog dialog) {
        openDialog = dialog;
        if (HCPDataMigrator.getInstance() != null) {
            HCPDataMigrator.getInstance().updateLockable();
        }
    }

    // ------------------------------------------------------------------ hooks

    protected abstract void addJobSpecificTabs(JTabbedPane tabbedPane, ManagedJob managedJob)
            throws DatabaseException, JobException;

    protected abstract String getTitlePrefix();

    protected abstract void updateJobSpecificTabsState(boolean neverRun);

    protected abstract void updateJobSpecForSpecificJob() throws DatabaseException, JobException;

    protected abstract boolean hasTargetProfile();

    /**
     * Called by the panels whenever one of their fields changes.
     */
    public void fieldChanged() {
        // Only edits after construction matter, because the constructor resets the flag once the
        // panels are built.
        fieldsChanged = true;
    }

    // ------------------------------------------------------------------ layout

    private void layoutGuiComponents() throws DatabaseException, JobException {
        JTabbedPane tabbedPane = new JTabbedPane();
        tabbedPane.addTab("General", createGeneralPanel());
        tabbedPane.addTab("Files", createFilesPanel());
        // The panel starts from the job's stored schedule; updateJobSpec reads it back and
        // validates it before a run.
        loadSchedulePanel = new LoadSchedulePanel(this, job.getLoadSchedule(), false);
        tabbedPane.addTab("Load Schedule", loadSchedulePanel);
        // Subclass tabs are added after the three common tabs, so they always appear last.
        addJobSpecificTabs(tabbedPane, job);

        // status
        progressBar.setStringPainted(true);
        JList<String> failuresList = new JList<String>(failuresModel);
        JScrollPane failuresScrollPane = new JScrollPane(failuresList);
        failuresScrollPane.setPreferredSize(new Dimension(300, 100));
        JPanel statusPanel = new JPanel();
        statusPanel.setLayout(new BoxLayout(statusPanel, BoxLayout.Y_AXIS));
        statusPanel.setBorder(new CompoundBorder(new TitledBorder("Status"), new EmptyBorder(5, 12, 12, 12)));
        statusPanel.add(createRow(statusLabel));
        statusPanel.add(Box.createVerticalStrut(5));
        statusPanel.add(progressBar);
        statusPanel.add(Box.createVerticalStrut(5));
        statusPanel.add(createRow(progressLabel));
        statusPanel.add(Box.createVerticalStrut(5));
        statusPanel.add(createRow(new JLabel("Failures")));
        statusPanel.add(failuresScrollPane);

        // buttons
        JPanel buttonPanel = new FixedHeightPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        buttonPanel.add(runButton);
        buttonPanel.add(Box.createHorizontalStrut(12));
        buttonPanel.add(pauseButton);
        buttonPanel.add(Box.createHorizontalStrut(12));
        buttonPanel.add(cancelButton);
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(exportButton);
        buttonPanel.add(Box.createHorizontalStrut(12));
        buttonPanel.add(closeButton);

        JPanel bottomPanel = new JPanel();
        bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.Y_AXIS));
        bottomPanel.add(Box.createVerticalStrut(12));
        bottomPanel.add(statusPanel);
        bottomPanel.add(Box.createVerticalStrut(12));
        bottomPanel.add(buttonPanel);

        JPanel p = new JPanel(new BorderLayout());
        p.setBorder(new EmptyBorder(12, 12, 12, 12));
        p.add(tabbedPane, BorderLayout.CENTER);
        p.add(bottomPanel, BorderLayout.SOUTH);
        getContentPane().add(p);

        // Escape goes through closeDialog, so it is refused the same way as the Close button while
        // the job is active.
        p.registerKeyboardAction(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                closeDialog();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    private JPanel createGeneralPanel() {
        FixedWidthGroup group = new FixedWidthGroup();
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setBorder(new EmptyBorder(25, 25, 25, 25));
        // Pre-filled with the job's current name; updateJobSpec writes the edited name back only
        // when it differs.
        jobNameField.setText(job.getJobName());
        p.add(GUIHelper.createNameValuePairPanel("Job Name", jobNameField, group, false));
        p.add(Box.createVerticalStrut(12));
        addProfileRows(p, group, "Source", job.getSourceProfile(), job.getSourcePath());
        // Delete-style jobs without a target show only the source rows.
        if (hasTargetProfile()) {
            addProfileRows(p, group, "Destination", job.getTargetProfile(), job.getTargetPath());
        }
        if (job.getListFile() != null) {
            p.add(GUIHelper.createNameValuePairPanel("Import File", new JLabel(job.getListFile().getPath()), group, false));
        }
        p.add(Box.createVerticalGlue());
        return p;
    }

    private void addProfileRows(JPanel p, FixedWidthGroup group, String label, AbstractProfileBase profile, String path) {
        // Empty strings keep the rows present when no profile is set.
        String name = "";
        String displayPath = "";
        if (profile != null) {
            name = profile.getName();
            // Paths are stored in the profile's encoded form, so they are decoded for display; a
            // null path shows as empty.
            displayPath = (path == null) ? "" : profile.decode(path);
        }
        p.add(GUIHelper.createNameValuePairPanel(label + " Profile", new JLabel(name), group, false));
        p.add(Box.createVerticalStrut(5));
        p.add(GUIHelper.createNameValuePairPanel(label + " Path", new JLabel(displayPath), group, false));
        p.add(Box.createVerticalStrut(12));
    }

    private JComponent createFilesPanel() {
        // Shows the job's initial discovery list, fixed at construction time.
        JList<Object> fileList = new JList<Object>(job.getInitialDiscoveryList().toArray());
        fileList.setCellRenderer(new FileListCellRenderer());
        if (fileFont != null) {
            fileList.setFont(fileFont);
        }
        JScrollPane scrollPane = new JScrollPane(fileList);
        scrollPane.setBorder(new CompoundBorder(new EmptyBorder(12, 12, 12, 12), scrollPane.getBorder()));
        return scrollPane;
    }

    private static JPanel createRow(JComponent c) {
        JPanel row = new FixedHeightPanel();
        row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
        row.add(c);
        row.add(Box.createHorizontalGlue());
        return row;
    }

    private void setupListeners() {
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                closeDialog();
            }
        });
        runButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                runJob();
            }
        });
        pauseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                stopJob(false);
            }
        });
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Cancelling requires a Yes in the confirmation dialog, while pausing runs at
                // once.
                if (JOptionPane.showConfirmDialog(JobDialog.this, "Cancel the job?", "Cancel Job",
                        JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                    stopJob(true);
                }
            }
        });
        exportButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The Export button is enabled only when the job has run, so jobImpl is set here.
                ExportResultsDialog dialog = new ExportResultsDialog(jobImpl);
                dialog.setLocationRelativeTo(JobDialog.this);
                dialog.setVisible(true);
            }
        });
        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                closeDialog();
            }
        });
    }

    // ------------------------------------------------------------------ run control

    private boolean isNeverRun() {
        // True with no saved job, or with a saved job still NEW that was not started from this
        // dialog; once started is set, it stays false for the rest of the dialog's life.
        return jobImpl == null || (!started && jobImpl.getStatus() == JobStatus.NEW);
    }

    private static boolean isActive(JobStatus status) {
        // PREPARING_FOR_RESTART counts as active, so polling and the running button states
        // continue through it.
        return status == JobStatus.RUNNING || status == JobStatus.PREPARING_FOR_RESTART;
    }

    /**
     * Copies the common fields and the job specific tabs into the job.
     */
    private void updateJobSpec() throws DatabaseException, JobException {
        // Subclass fields are copied first; a failure there stops before the name and schedule are
        // checked.
        updateJobSpecForSpecificJob();
        String name = jobNameField.getText().trim();
        if (name.length() == 0) {
            // The IllegalArgumentException is caught as a RuntimeException in runJob and shown in
            // the start-error dialog.
            throw new IllegalArgumentException("You must enter a job name.");
        }
        // The length is checked after trimming, so surrounding spaces do not count toward the
        // limit.
        if (name.length() > ManagedJob.MAXIMUM_JOB_NAME_LENGTH) {
            throw new IllegalArgumentException("The job name may not be longer than "
                    + ManagedJob.MAXIMUM_JOB_NAME_LENGTH + " characters.");
        }
        if (!name.equals(job.getJobName())) {
            job.setUserDefinedJobName(name);
        }
        LoadSchedule schedule = loadSchedulePanel.getLoadSchedule();
        // validate runs before the schedule is stored, so an invalid schedule never reaches the
        // job.
        schedule.validate();
        job.setLoadSchedule(schedule);
    }

    /**
     * Run for a job that never ran (saving it first), Resume for a paused job, Run Again for a
     * finished one.
     */
    private void runJob() {
        try {
            setCursor(HCPDataMigrator.waitCursor);
            // Edits are copied into the job only before the first run; a paused or finished job is
            // restarted as it stands.
            if (isNeverRun()) {
                updateJobSpec();
                if (jobImpl == null) {
                    // First run: createManagedJob saves the job and returns the implementation
                    // used from here on.
                    jobImpl = engine.createManagedJob(job);
                } else if (fieldsChanged) {
                    // A saved but never-run job is rewritten only when a field was edited after
                    // the dialog opened.
                    ManagedJobsSchema.getInstance().updateJob(jobImpl.getJobId(), job);
                }
                fieldsChanged = false;
            }
            // If the start throws, the polling state below is left unchanged and the finally block
            // still restores the cursor and controls.
            engine.startManagedJob(jobImpl);
            started = true;
            // Reset so that poll waits for this run to be seen active, or for its grace ticks,
            // before ending.
            sawActive = false;
            ticksSinceStart = 0;
            failuresModel.clear();
            pollTimer.start();
        } catch (JobException e) {
            showStartError(e);
        } catch (DatabaseException e) {
            showStartError(e);
        } catch (RuntimeException e) {
            showStartError(e);
        } finally {
            // Runs on both paths, so the wait cursor never stays after an error.
            setCursor(null);
            updateControls();
        }
    }

    private void showStartError(Exception e) {
        String msg = DBUtils.getErrorMessage("An error occurred starting the job", e);
        LOG.log(Level.WARNING, msg, e);
        GUIHelper.showMessageDialog(this, msg, "Error Starting Job", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Pausing and cancelling wait for the job threads to end, so they run off the EDT. Polling
     * notices the new status.
     */
    private void stopJob(final boolean cancel) {
        // The flag disables Pause, Cancel, Run and Close until done clears it.
        stopping = true;
        updateControls();
        new SwingWorker<Void, Void>() {
            protected Void doInBackground() throws Exception {
                if (cancel) {
                    // jobImpl is set here because Pause and Cancel are enabled only while the
                    // timer runs, and the timer only starts with a saved job.
                    jobImpl.cancel();
                } else {
                    jobImpl.stop();
                }
                return null;
            }

            protected void done() {
                // done runs on the event dispatch thread, so the flag and the controls are changed
                // there.
                stopping = false;
                try {
                    get();
                } catch (Exception e) {
                    // get wraps a failure from doInBackground in ExecutionException, so its cause
                    // is unwrapped for the message.
                    Throwable cause = (e.getCause() != null) ? e.getCause() : e;
                    String msg = DBUtils.getErrorMessage("An error occurred stopping the job", cause);
                    LOG.log(Level.WARNING, msg, cause);
                    GUIHelper.showMessageDialog(JobDialog.this, msg, "Error", JOptionPane.ERROR_MESSAGE);
                }
                updateControls();
            }
        }.execute();
    }

    private void poll() {
        try {
            // Stats are shown on every tick, including the last one, so the final counts are
            // displayed.
            showStats(engine.getManagedJobStats(jobImpl));
            boolean active = isActive(jobImpl.getStatus());
            // Stays true once the run is seen active, until runJob resets it.
            sawActive |= active;
            ticksSinceStart++;
            // Right after a start the job thread may not have set RUNNING yet, so an inactive
            // status ends the polling only once the job was seen running or a moment has passed.
            if (!active && (sawActive || ticksSinceStart > 2)) {
                pollTimer.stop();
                jobEnded();
            }
        } catch (RuntimeException e) {
            LOG.log(Level.WARNING, "Unexpected Exception", e);
        }
    }

    private void jobEnded() {
        // Each failed object is listed by its path relative to the base path, followed by the
        // exception message when there is one.
        for (FileStats fileStats : engine.getManagedJobDetails(jobImpl, true).getObjectsFailed()) {
            Throwable e = fileStats.getException();
            failuresModel.addElement(fileStats.getDisplayUriRelativeToBasePath() + (e == null ? "" : ": " + e.getMessage()));
        }
        updateControls();
        HCPDataMigrator migrator = HCPDataMigrator.getInstance();
        if (migrator != null) {
            // Refreshes the main window's panel for the profile the job wrote to, or the source
            // profile when there is no target.
            migrator.refreshProfilePanel(hasTargetProfile() ? job.getTargetProfile() : job.getSourceProfile());
        }
    }

    private void showStats(ManagedJobStats stats) {
        // Reads the status separately from the stats, so the label and the counts can come from
        // slightly different moments.
        JobStatus status = jobImpl.getStatus();
        String text = "Status: " + status + "    Run time: " + stats.getRunTime();
        // The remaining-time estimate is shown only while the job is active.
        if (isActive(status)) {
            text += "    Estimated time remaining: " + stats.getEstimatedTimeRemaining();
        }
        if (status == JobStatus.FAILED && stats.getJobException() != null) {
            text += "    " + stats.getJobException().getMessage();
        }
        statusLabel.setText(text);
        // The bar's range is 0 to 100, matching a percentage of completed objects.
        progressBar.setValue(stats.getPercentObjectsCompleted());
        progressLabel.setText(String.format("%,d objects found, %,d of %,d processed, %,d failed",
                stats.getDiscoveredObjectCount(), stats.getCompletedObjectCount(), stats.getTotalObjectCount(),
                stats.getErroredObjectCount()));
    }

    private void updateControls() {
        // The timer runs only while a started job is being followed, so it is the dialog's notion
        // of running.
        boolean running = pollTimer.isRunning();
        boolean neverRun = isNeverRun();
        boolean idle = !running && !stopping;
        if (neverRun) {
            runButton.setText("Run");
        } else if (jobImpl.getStatus() == JobStatus.PAUSED) {
            runButton.setText("Resume");
        } else {
            runButton.setText("Run Again");
        }
        runButton.setEnabled(idle);
        // Pause and Cancel need a running job with no stop already in progress.
        pauseButton.setEnabled(running && !stopping);
        cancelButton.setEnabled(running && !stopping);
        exportButton.setEnabled(idle && !neverRun);
        closeButton.setEnabled(idle);

        // Editing is allowed only while idle and before the first run; the subclass tabs follow
        // the same flag.
        boolean editable = idle && neverRun;
        jobNameField.setEditable(editable);
        loadSchedulePanel.enablePanel(editable);
        updateJobSpecificTabsState(editable);
    }

    private void closeDialog() {
        // The Close button is enabled exactly when idle, so its state decides whether the dialog
        // may close.
        if (!closeButton.isEnabled()) {
            JOptionPane.showMessageDialog(this, "The job must be paused or cancelled before the dialog is closed.",
                    "Job Running", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The current size is saved before disposing, so the next dialog opens at this size.
        dimensions.width = getWidth();
        dimensions.height = getHeight();
        dimensions.persist();
        dispose();
        // Cleared after dispose so that checkNotOpen allows the next dialog.
        openDialog = null;
        // Brings the main window back to the front; this also refreshes its locked buttons and menus.
        if (HCPDataMigrator.getInstance() != null) {
            HCPDataMigrator.showMigratorInstance();
        }
    }
}
