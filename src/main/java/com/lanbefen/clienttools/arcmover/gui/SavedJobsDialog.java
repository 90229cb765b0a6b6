/*
 * Shows the managed jobs from ArcMoverFactory in a sortable table and lets the user open one or
 * delete several, keeping at most one live dialog in the static instance field.
 * openSavedJobsDialog creates the instance on first use and shows it modally; dialogClosing hides
 * and disposes it and clears the field, so the next call builds a fresh dialog that reloads the
 * list. Deletion runs on a SwingWorker. The event dispatch thread sets the background-task flag
 * and locks the controls, the worker removes the jobs and refetches the list, and done() refills
 * the table model and clears the flag. Button enablement follows the table selection only while no
 * task runs.
 */
package com.lanbefen.clienttools.arcmover.gui;

import com.lanbefen.clienttools.arcmover.gui.panels.FixedHeightPanel;
import com.lanbefen.clienttools.arcmover.gui.util.FixedWidthButton;
import com.lanbefen.clienttools.arcmover.gui.util.FixedWidthPanel;
import com.lanbefen.clienttools.arcmover.gui.util.GUIHelper;
import com.lanbefen.clienttools.arcutils.api.ArcMoverFactory;
import com.lanbefen.clienttools.arcutils.api.JobNotFoundException;
import com.lanbefen.clienttools.arcutils.api.jobs.ManagedJobSummary;
import com.lanbefen.clienttools.arcutils.utils.database.DBUtils;
import com.lanbefen.clienttools.arcutils.utils.database.DatabaseException;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

/**
 * The dialog that shows a list of saved jobs and allows user to open and remove them.
 */
public class SavedJobsDialog extends JDialog
{
	public static Logger LOG = Logger.getLogger(SavedJobsDialog.class.getName());

	// UI components
	private JButton openJobButton = new FixedWidthButton("Open", 100);
	private JButton removeJobButton = new FixedWidthButton("Delete", 100);
	private JButton closeDialogButton = new FixedWidthButton("Close", 100);
	private JobsTableModel jobsTableModel = new JobsTableModel();
	private JTable jobsTable = new JTable(jobsTableModel);
	/**
	 * Shared by openSavedJobsDialog and dialogClosing under the class lock; null whenever no
	 * dialog is live.
	 */
	private static SavedJobsDialog instance;
	/**
	 * Read and written only on the event dispatch thread, as the accessors assert; true from the
	 * delete confirmation until the worker's done() finishes.
	 */
	private boolean isBackgroundTaskInProgress;

	/**
	 * The constructor loads the job list, so DatabaseException can come only from building a new
	 * instance. On a modal dialog, setVisible returns only after the dialog is hidden.
	 */
	public static void openSavedJobsDialog() throws DatabaseException
	{
		synchronized(SavedJobsDialog.class)
		{
			if(instance == null)
			{
				instance = new SavedJobsDialog();
			}

			instance.setModal(true);
			instance.setVisible(true);
		}
	}

	private SavedJobsDialog() throws DatabaseException
	{
		super(HCPDataMigrator.getInstance());

		createComponents();

		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE); // closing is handled by the window listener below
		addWindowListener(
				new WindowAdapter()
				{
					@Override
					public void windowClosing(WindowEvent e)
					{
						// A close request is ignored while a delete runs, so the dialog stays open
						// until the worker has unlocked it.
						if(!isBackgroundTaskInProgress())
						{
							dialogClosing();
						}
					}
				}
		);

		// hook up all listeners
		removeJobButton.addActionListener(
				new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent e)
					{
						removeJobs();
					}
				}
		);

		openJobButton.addActionListener(
				new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						try
						{
							// The wait cursor covers the synchronous open in viewJob; finally
							// restores the default cursor even if viewJob throws.
							setCursor(HCPDataMigrator.waitCursor);
							viewJob();
						}
						finally
						{
							setCursor(null);
						}
					}
				}
		);

		closeDialogButton.addActionListener(
				new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						dialogClosing();
					}
				}
		);

		// enable/disable buttons based on jobs table selections
		jobsTable.getSelectionModel().addListSelectionListener(
				new ListSelectionListener()
				{
					@Override
					public void valueChanged(ListSelectionEvent e)
					{
						// Open needs exactly one selected row and Delete at least one; see
						// setButtonStates.
						setButtonStates();
					}
				}
		);

		setMinimumSize(new Dimension(650, 350));
		// Rows are loaded before pack and the column resize, so both act on the filled table.
		populateJobsList();
		setButtonStates();
		pack();
		GUIHelper.autoResizeColWidth(jobsTable);
		setLocationRelativeTo(HCPDataMigrator.getInstance());
	}

	/**
	 * Places the table beside a vertical Open/Delete column, puts Close at the bottom right, and
	 * binds Escape to closing.
	 */
	private void createComponents()
	{
		setTitle("Saved Jobs");

		// Job buttons
		JPanel jobButtonsPanel = new FixedWidthPanel();
		jobButtonsPanel.setLayout(new BoxLayout(jobButtonsPanel, BoxLayout.Y_AXIS));
		jobButtonsPanel.add(openJobButton);
		jobButtonsPanel.add(Box.createVerticalStrut(12));
		jobButtonsPanel.add(removeJobButton);
		jobButtonsPanel.add(Box.createVerticalGlue());

		// Jobs list
		jobsTable.setRowSelectionAllowed(true);
		jobsTable.setFillsViewportHeight(true);
		// With sorting on, view rows differ from model rows, so every lookup in this class maps
		// view indexes through convertRowIndexToModel.
		jobsTable.setAutoCreateRowSorter(true);
		JScrollPane jobsListScrollPane = new JScrollPane(jobsTable);
		jobsListScrollPane.setPreferredSize(new Dimension(300, 200));

		JPanel jobsPanel = new JPanel();
		jobsPanel.setLayout(new BoxLayout(jobsPanel, BoxLayout.X_AXIS));
		jobsPanel.add(jobsListScrollPane);
		jobsPanel.add(Box.createHorizontalStrut(12));
		jobsPanel.add(jobButtonsPanel);

		// button panel at bottom
		JPanel bottomButtonPanel = new FixedHeightPanel();
		bottomButtonPanel.setLayout(new BoxLayout(bottomButtonPanel, BoxLayout.X_AXIS));
		bottomButtonPanel.add(Box.createHorizontalGlue());
		bottomButtonPanel.add(closeDialogButton);

		// layout all components in single panel to which padding space is applied
		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
		p.add(jobsPanel);
		p.add(Box.createVerticalStrut(25));
		p.add(bottomButtonPanel);
		p.setBorder(new EmptyBorder(12, 12, 17, 12)); // leaves spacing along dialog border

		getContentPane().add(p);

		// WHEN_IN_FOCUSED_WINDOW makes Escape fire whichever child component has focus.
		p.registerKeyboardAction(
				new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						dialogClosing();
					}
				},
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_IN_FOCUSED_WINDOW);

	}

	/**
	 * While a task runs, the buttons are left as setBackgroundTaskInProgress set them. Example:
	 * two selected rows disable Open and enable Delete.
	 */
	private void setButtonStates()
	{
		if(!isBackgroundTaskInProgress())
		{
			int[] selectedRows = jobsTable.getSelectedRows();
			openJobButton.setEnabled(selectedRows.length == 1);
			removeJobButton.setEnabled(selectedRows.length > 0);
		}
	}

	private void populateJobsList() throws DatabaseException
	{
		jobsTableModel.setJobs(ArcMoverFactory.getInstance().getAllManagedJobs());
	}

	private ManagedJobSummary getSelectedJob()
	{
		// getSelectedRow gives the first selected view row, which is mapped to its model index
		// before the job is read. Only the Open action, enabled for exactly one selected row,
		// reaches this.
		return jobsTableModel.getJob(jobsTable.convertRowIndexToModel(jobsTable.getSelectedRow()));
	}

	/**
	 * Set or clear status indicating that background task is currently being performed.
	 */
	private void setBackgroundTaskInProgress(boolean inProgress)
	{
		assert SwingUtilities.isEventDispatchThread(); // only EDT thread is allowed to modify flag

		isBackgroundTaskInProgress = inProgress;

		// The visible glass pane carries the wait cursor over the whole dialog.
		Component glassPane = getGlassPane();
		if(inProgress)
		{
			// lock all buttons and show wait cursor in glass pane while background task is
			// being performed.
			glassPane.setCursor(HCPDataMigrator.waitCursor);
			glassPane.setVisible(true);
			openJobButton.setEnabled(false);
			removeJobButton.setEnabled(false);
			closeDialogButton.setEnabled(false);
			jobsTable.setEnabled(false);

		}

		else
		{
			glassPane.setCursor(null);
			glassPane.setVisible(false);
			// Open and Delete are not enabled here; they are set again by setButtonStates when the
			// selection changes.
			closeDialogButton.setEnabled(true);
			jobsTable.setEnabled(true);

		}
	}

	private boolean isBackgroundTaskInProgress()
	{
		assert SwingUtilities.isEventDispatchThread(); // only EDT thread is allowed to read flag
		return isBackgroundTaskInProgress;
	}

	/**
	 * Opens the job in JobDialog, closes this dialog, then shows the job dialog. If the job is not
	 * found, the list is reloaded so the missing job drops out of the table.
	 */
	private void viewJob()
	{
		try
		{
			ManagedJobSummary selectedJob = getSelectedJob();
			JobDialog.openExistingJob(selectedJob.getJobId(), selectedJob.getJobType());
			dialogClosing();
			JobDialog.showJob();
		}
		catch(JobAlreadyOpenException jaoe)
		{
			JOptionPane.showMessageDialog(SavedJobsDialog.this, "Another job is already open.\nOnly one job may be open at a time.", "Error", javax.swing.JOptionPane.ERROR_MESSAGE);
			JobDialog.showJob(); // show already open job
		}
		catch(JobNotFoundException jnfe)
		{
			JOptionPane.showMessageDialog(this, "Job does not exist", "Error Opening Job", javax.swing.JOptionPane.ERROR_MESSAGE);

			try
			{
				populateJobsList();
			}
			catch(Exception exc)
			{
				String errMsg = DBUtils.getErrorMessage("An error occurred retrieving the list of jobs", exc);
				LOG.log(Level.SEVERE, errMsg, exc);
				GUIHelper.showMessageDialog(this, errMsg, "Error", JOptionPane.ERROR_MESSAGE);
			}
		}
		catch(Exception e)
		{
			String msg = DBUtils.getErrorMessage("An error occurred opening job", e);
			GUIHelper.showMessageDialog(this, msg, "Error Opening Job", javax.swing.JOptionPane.ERROR_MESSAGE);
			LOG.log(Level.SEVERE, msg, e);
		}
	}

	private void removeJobs()
	{
		// The selected view rows are turned into model jobs up front because the worker works from
		// this final array while the table model is replaced later.
		int[] indexes = jobsTable.getSelectedRows();
		final ManagedJobSummary[] selectedJobs = new ManagedJobSummary[indexes.length];
		int cnt = 0;
		for(int selectedIndex : indexes)
		{
			selectedJobs[cnt++] = jobsTableModel.getJob(jobsTable.convertRowIndexToModel(selectedIndex));
		}


		int jobCount = selectedJobs.length;
		if(jobCount > 0)
		{
			String confirmationMessage = null;
			// Example: three selected rows give "Are you sure you want to delete the 3 selected
			// jobs?".
			if(jobCount == 1)
			{
				confirmationMessage = "Are you sure you want to delete the selected job?";
			}
			else if(jobCount > 1)
			{
				confirmationMessage = String.format("Are you sure you want to delete the %d selected jobs?", jobCount);
			}

			int confirmation = JOptionPane.showConfirmDialog(this, confirmationMessage, "Delete Jobs", JOptionPane.YES_NO_OPTION, javax.swing.JOptionPane.WARNING_MESSAGE);
			if(confirmation == JOptionPane.YES_OPTION)
			{
				// Set on the event dispatch thread before the worker starts, so the controls are
				// locked before any removal runs.
				setBackgroundTaskInProgress(true);

				SwingWorker<Object, Object> worker = new SwingWorker<Object, Object>()
				{
					String errMsg;
					String errMsg2;
					List<ManagedJobSummary> remainingJobs;

					@Override
					public Object doInBackground()
					{
						ManagedJobSummary job = null;
						try
						{
							// A job that is already gone is skipped; any other exception ends this
							// loop and later jobs in the selection are not attempted.
							for(ManagedJobSummary selectedJob : selectedJobs)
							{
								job = selectedJob;
								try
								{
									ArcMoverFactory.getInstance().removeManagedJob(job.getJobId(), job.getJobType());
								}
								catch(JobNotFoundException e)
								{
									// no op, since the job was already removed
								}
							}
						}
						catch(Exception e)
						{
							errMsg = "An error occurred removing job";
							// job holds the job that was being removed when the failure happened,
							// so the message can name it.
							if(job != null)
							{
								errMsg += " " + job.getJobName();
							}
							errMsg = DBUtils.getErrorMessage(errMsg, e);
							LOG.log(Level.SEVERE, errMsg, e);

						}
						finally
						{
							// The list is refetched even after a failure, so the table shows which
							// jobs were actually removed.
							try
							{
								remainingJobs = ArcMoverFactory.getInstance().getAllManagedJobs(); // model is regenerated in done
							}
							catch(Exception e)
							{
								errMsg2 = DBUtils.getErrorMessage("An error occurred retrieving the list of jobs", e);
								LOG.log(Level.SEVERE, errMsg2, e);
							}
						}

						return null;
					}

					@Override
					protected void done()
					{
						try
						{
							// remainingJobs stays null if the refetch failed, which leaves the old
							// rows in place; setJobs would reject null.
							if(remainingJobs != null)
							{
								jobsTableModel.setJobs(remainingJobs);
							}
							// Messages are shown after the table refresh, and each of the two
							// errors gets its own dialog.
							if(errMsg != null && errMsg.trim().length() > 0)
							{
								GUIHelper.showMessageDialog(SavedJobsDialog.this, errMsg.trim(), "Error Removing Job", javax.swing.JOptionPane.ERROR_MESSAGE);
							}
							if(errMsg2 != null && errMsg2.trim().length() > 0)
							{
								GUIHelper.showMessageDialog(SavedJobsDialog.this, errMsg2.trim(), "Error", javax.swing.JOptionPane.ERROR_MESSAGE);
							}
						}
						catch(Exception e)
						{
							// no op - catch this just to make sure background task flag is updated
						}
						finally
						{
							// Runs even if showing a message throws, so the controls are unlocked
							// after every delete.
							setBackgroundTaskInProgress(false);
						}
					}
				};

				worker.execute();
			}
		}
	}

	/**
	 * The static field is cleared only if it still points at this dialog, so closing an older
	 * dialog cannot drop a newer one.
	 */
	private void dialogClosing()
	{
		synchronized(SavedJobsDialog.class)
		{
			this.setVisible(false);

			if(instance == this)
			{
				instance = null;
			}

			dispose();
		}
	}

	/**
	 * Backs the table with a list that setJobs replaces as a whole; row numbers are model indexes
	 * into that list.
	 */
	private static class JobsTableModel extends AbstractTableModel
	{
		private enum JobColumn
		{
			NAME("Name"),
			TYPE("Job Type"),
			STATE("State"),
			// keep job id last, as it may not appear on UI
			ID("Job ID");

			private JobColumn(String uiValue)
			{
				this.uiValue = uiValue;
			}

			private String uiValue;
		}

		/**
		 * A column index is a position in this array, so getColumnCount is 3 and the ID column is
		 * not displayed.
		 */
		private static final JobColumn[] jobColumns = {JobColumn.NAME,
		                                               JobColumn.TYPE,
		                                               JobColumn.STATE
		};

		private List<ManagedJobSummary> jobs = new ArrayList<ManagedJobSummary>();

		public JobsTableModel()
		{
		}

		public ManagedJobSummary getJob(int row)
		{
			return jobs.get(row);
		}

		public void setJobs(List<ManagedJobSummary> jobs)
		{
			// Rejecting null keeps getRowCount from failing. The list is stored by reference, not
			// copied.
			if(jobs == null)
			{
				throw new IllegalArgumentException("Null jobs");
			}

			this.jobs = jobs;

			fireTableDataChanged();
		}

		@Override
		public String getColumnName(int column)
		{
			// Indexes outside 0..2 throw instead of falling back to default column names.
			if(column >= 0 && column < jobColumns.length)
			{
				return jobColumns[column].uiValue;
			}

			throw new IllegalArgumentException("Unsupported column index " + column);
		}

		@Override
		public int getRowCount()
		{
			return jobs.size();
		}

		@Override
		public int getColumnCount()
		{
			return jobColumns.length;
		}

		@Override
		public Object getValueAt(int row, int column)
		{
			ManagedJobSummary job = jobs.get(row);
			return getValue(job, column);
		}

		/**
		 * column is a position in jobColumns, not a JobColumn ordinal; for example, column 1 maps
		 * to TYPE and returns the job type's UI name.
		 */
		public String getValue(ManagedJobSummary job, int column)
		{
			if(column >= 0 && column < jobColumns.length)
			{
				switch(jobColumns[column])
				{
					case NAME:
						return job.getJobName();

					case TYPE:
						return job.getJobType().getUiName();

					case STATE:
						return job.getJobStatus().toString();

					case ID:
						// Formats the numeric job id as decimal text.
						return String.format("%d", job.getJobId().getId());
				}
			}

			throw new IllegalArgumentException("Unsupported column index " + column);
		}
	}

}
