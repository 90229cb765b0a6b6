/*
 * Runs a command-line copy, delete or metadata job: main picks the subclass from the first
 * argument, the subclass parses the options, and execute drives the job through the engine from
 * ArcMoverFactory. During parsing, getSharedOptions registers the common options, getLoadSchedule
 * folds connection limits and reduced-load times into a LoadSchedule, setUpExportListThread
 * prepares the result files, and handleRerunAndResume may load a stored job in place of a new one.
 * Parsing must leave managedJob, managedJobImpl and exportResults set, because execute reads all
 * three. execute tests both connections, starts the job and redraws a progress line every second
 * until it finishes. It then prints a summary, exports results, and removes the stored job if it
 * completed with no errors.
 */
package com.lanbefen.clienttools.arcmover.cli;

import com.lanbefen.clienttools.arcutils.api.ArcMoverEngine;
import com.lanbefen.clienttools.arcutils.api.ArcMoverFactory;
import com.lanbefen.clienttools.arcutils.api.JobException;
import com.lanbefen.clienttools.arcutils.api.JobId;
import com.lanbefen.clienttools.arcutils.api.JobNotFoundException;
import com.lanbefen.clienttools.arcutils.api.JobStatus;
import com.lanbefen.clienttools.arcutils.api.ManagedJobStats;
import com.lanbefen.clienttools.arcutils.api.jobs.ManagedJob;
import com.lanbefen.clienttools.arcutils.api.jobs.ManagedJobSummary;
import com.lanbefen.clienttools.arcutils.config.ConfigurationHelper;
import com.lanbefen.clienttools.arcutils.impl.adapter.ConnectionTestException;
import com.lanbefen.clienttools.arcutils.impl.adapter.StorageAdapter;
import com.lanbefen.clienttools.arcutils.impl.adapter.StorageAdapterMgr;
import com.lanbefen.clienttools.arcutils.impl.jobs.FileStats;
import com.lanbefen.clienttools.arcutils.impl.jobs.ManagedJobImpl;
import com.lanbefen.clienttools.arcutils.model.LoadSchedule;
import com.lanbefen.clienttools.arcutils.profile.AbstractProfileBase;
import com.lanbefen.clienttools.arcutils.utils.FileUtil;
import com.lanbefen.clienttools.arcutils.utils.database.DatabaseException;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang.StringUtils;

public abstract class ManagedCLIJob extends AbstractArcCli {
	public static final String PACKAGE_NAME = ArcCopy.class.getPackage().getName();
	public static final String CLASS_FULL_NAME = ArcCopy.class.getName();
	/**
	 * Strips the package and the following dot, so com.lanbefen.clienttools.arcmover.cli.ArcCopy
	 * becomes "ArcCopy". Every subclass shares this name and logger.
	 */
	public static final String CLASS_NAME = CLASS_FULL_NAME.substring(PACKAGE_NAME.length() + 1);

	public static Logger LOG = Logger.getLogger(CLASS_FULL_NAME);

	/**
	 * main passes 2 for each of the three commands.
	 */
	protected int numCmdLineArgs;

	/**
	 * Static and shared by all subclasses; it stays null until assigned, and getHelpUsageLine
	 * returns it as is.
	 */
	protected static String HELP_USAGE_LINE;

	protected static String HELP_HEADER = "";

	protected static String HELP_FOOTER = "";

	protected static String HELP_OPTION = "help";
	
	/**
	 * Long option names registered by getSharedOptions and read back by getLoadSchedule, which
	 * parses their values as integers or HH:mm times.
	 */
	protected static String MAX_CONNECTIONS = "max-sys-ops";
	protected static String MAX_NODE_CONNECTIONS = "max-node-ops";
	protected static String REDUCED_MAX_CONNECTIONS = "reduced-max-sys-ops";
	protected static String REDUCED_MAX_NODE_CONNECTIONS = "reduced-max-node-ops";
	protected static String REDUCED_START = "reduced-start";
	protected static String REDUCED_END = "reduced-end";
    
    /**
     * getSharedOptions registers only the path and prefix options; setUpExportListThread reads all
     * three from the parsed command line.
     */
    protected static String EXPORT_RESULTS_TYPE = "export-results";
    protected static String EXPORT_RESULTS_PATH = "export-results-path";
    protected static String EXPORT_RESULTS_PREFIX = "export-results-prefix";

    protected static String IGNORE_CONFLICTS = "ignore-conflicts";
    protected static String JOB_NAME = "job-name";
    /**
     * Read by handleRerunAndResume; each takes a job name as its value, and with no value
     * getLastJobID picks the job.
     */
    protected static String RERUN = "rerun";
    protected static String RESUME = "resume";

    /**
     * Compared with ManagedJob.Type.getUiName() in generateSummary to choose the object-count
     * label and whether KB totals are shown.
     */
    public static final String JOB_TYPE_METADATA = "Metadata";
    public static final String JOB_TYPE_DELETE = "Delete";
    public static final String JOB_TYPE_COPY = "Copy";

    /**
     * Engine used for every job operation here: start, stats, details, listing, loading and
     * removal.
     */
    ArcMoverEngine arcMover = ArcMoverFactory.getInstance();
    /**
     * handleRerunAndResume sets both for a stored job; execute sets managedJobImpl to null after
     * removing a job record or after a failed connection test.
     */
    ManagedJobImpl managedJobImpl = null;
    ManagedJob managedJob = null;
    /**
     * Becomes true only after handleRerunAndResume has loaded and checked a stored job; execute
     * then keeps that job when a connection test fails.
     */
    boolean loadedExistingJob = false;

    boolean printHelp = false;
    /**
     * Lets buildProgressString skip the carriage return before the first progress line, so only
     * later lines overwrite the previous one.
     */
    boolean isFirstStatusLine = true;
    /**
     * One static SimpleDateFormat shared by all instances; SimpleDateFormat is not thread-safe, so
     * parses from several threads at once would each need their own instance.
     */
    protected static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
        
    /**
     * Created by setUpExportListThread even when no list is requested; execute dereferences it
     * without a null check.
     */
    ExportResults exportResults;
    
    public ManagedCLIJob(String[] args, int numCmdLineArgs) {
        super(args);
        this.numCmdLineArgs = numCmdLineArgs;
    }

    public String getHelpFooter() {
        return HELP_FOOTER;
    }

    public String getHelpHeader() {
        return HELP_HEADER;
    }

    public String getHelpUsageLine() {
        return HELP_USAGE_LINE;
    }

    protected boolean shouldPrintHelp() {
        return printHelp;
    }

    /**
     * Names accepted, comma-separated, by the export-results option; ALL expands to the others,
     * and CONFLICT is allowed only where supportsConflictReports is true.
     */
    public static enum ExportListType {
        ALL,
        SUCCESS,
        FAILURE,
        JOBLIST,
        CONFLICT
    }

    // ------------------------------------------------------------------------
    // main()
    // ------------------------------------------------------------------------
    public static void main(String args[]) {
        // The argument dump is built only when FINE logging is on, so the loop costs nothing
        // otherwise.
        if (LOG.isLoggable(Level.FINE)) {
            StringBuffer sb = new StringBuffer();
            sb.append("Program Arguments").append(NEWLINE);
            for (int i = 0; i < args.length; i++) {
                sb.append("    ").append(i).append(": ").append(args[i]);
                sb.append(NEWLINE);
            }
            LOG.log(Level.FINE, sb.toString());
        }
        ConfigurationHelper.validateLaunchOK();

        ManagedCLIJob arcCmd = null;
        try {
            // With no arguments, args[0] throws. The generic handler then logs and exits with
            // status 4 directly, since arcCmd is still null.
            if (args[0].equals("copy")) {
                arcCmd = new ArcCopy(args, 2);
            } else if (args[0].equals("delete")) {
                arcCmd = new ArcDelete(args, 2);
            } else if (args[0].equals("metadata")) {
                arcCmd = new ArcMetadata(args, 2);
            } else {
                throw new RuntimeException("Unsupported operation: " + args[0]);
            }

            // parseArgs must set managedJob and exportResults; execute rejects a missing job with
            // ParseException, which the first catch below reports along with the help screen.
            arcCmd.parseArgs();
            if (arcCmd.shouldPrintHelp()) {
                // Help replaces execution entirely; no connection is tested and no job is started.
                System.out.println(arcCmd.helpScreen());
            } else {
                // These PrintWriters do not autoflush; execute flushes out after each progress
                // line and both writers at the end.
                arcCmd.execute(new PrintWriter(System.out), new PrintWriter(System.err));
            }

        } catch (org.apache.commons.cli.ParseException e) {
        	// Prints the parse message followed by the help screen and sets the option-parse exit
        	// code; the finally block still calls exit().
        	System.out.println("Error: " + e.getMessage());
        	System.out.println();
            System.out.println(arcCmd.helpScreen());
            arcCmd.setExitCode(EXIT_CODE_OPTION_PARSE_ERROR);
            return;
        } catch (Exception e) {
        	// Any other failure, including a JobException from a connection test, is logged at
        	// SEVERE with its stack trace and printed to stderr.
        	LOG.log(Level.SEVERE, e.getMessage(), e);
            System.out.println();
            System.err.println("Job failed.  " + e.getMessage());
            if (arcCmd != null) {
                arcCmd.setExitCode(EXIT_CODE_DM_ERROR);
            } else {
                System.exit(EXIT_CODE_DM_ERROR);
            }
            return;
        } finally {
            // Runs after either catch's return as well, so exit() is called for every command
            // object that was constructed.
            if (arcCmd != null) {
                arcCmd.exit();
            }
        }

    }

	/**
	 * Registers the options common to all three commands, each taking one argument. OptionBuilder
	 * keeps its settings in static state until create(), so each withArgName, hasArg,
	 * withDescription and withLongOpt group must be closed by create() before the next group
	 * begins.
	 */
	protected void getSharedOptions(Options options) {

        OptionBuilder.withArgName("results_path");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Directory in which to store the exported results lists.  If omitted, defaults to the current directory.");
        OptionBuilder.withLongOpt(EXPORT_RESULTS_PATH);
        options.addOption(OptionBuilder.create());

        OptionBuilder.withArgName("string");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Prefix for the results lists file names.  If omitted, results lists file names have no prefix.");
        OptionBuilder.withLongOpt(EXPORT_RESULTS_PREFIX);
        options.addOption(OptionBuilder.create());

        OptionBuilder.withArgName("integer");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Maximum number of connections per HCP system node.  Valid range is from 1 to 100.  If omitted, defaults to 25.");
        OptionBuilder.withLongOpt(MAX_NODE_CONNECTIONS);
        options.addOption(OptionBuilder.create());

        OptionBuilder.withArgName("integer");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Maximum number of connections to the HCP system.  Valid range is from 2 to 1000.  If omitted, defaults to 200");
        OptionBuilder.withLongOpt(MAX_CONNECTIONS);
        options.addOption(OptionBuilder.create());

        OptionBuilder.withArgName("integer");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Maximum number of connections per HCP system node during reduced load.  Valid range is from 1 to 100.  If omitted, defaults to 4.");
        OptionBuilder.withLongOpt(REDUCED_MAX_NODE_CONNECTIONS);
        options.addOption(OptionBuilder.create());

        OptionBuilder.withArgName("integer");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Maximum number of connections to the HCP system during reduced load.  Valid range is from 2 to 1000.  If omitted, defaults to 50.");
        OptionBuilder.withLongOpt(REDUCED_MAX_CONNECTIONS);
        options.addOption(OptionBuilder.create());

        OptionBuilder.withArgName("hh:mm");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Start time for the reduced load.  If omitted, defaults to 08:00.  If " + REDUCED_END + " is also omitted, reduced load is off.");
        OptionBuilder.withLongOpt(REDUCED_START);
        options.addOption(OptionBuilder.create());

        OptionBuilder.withArgName("hh:mm");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("End time for the reduced load.  If omitted, defaults to 20:00.  If " + REDUCED_START + " is also omitted, reduced load is off.");
        OptionBuilder.withLongOpt(REDUCED_END);
        options.addOption(OptionBuilder.create());

        OptionBuilder.withArgName("job_name");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("The name of the job.");
        OptionBuilder.withLongOpt(JOB_NAME);
        options.addOption(OptionBuilder.create());

        // testConnection's SSL failure message tells the user to pass --insecure.
        options.addOption(getInsecureSSLOption());
	}

	// ------------------------------------------------------------------------
	// execute()
	// ------------------------------------------------------------------------

	@Override
      public void execute(PrintWriter out, PrintWriter err) throws Exception {
          // Checks the state parsing should have left; throwing ParseException sends main to its
          // help-screen branch.
          if (managedJob == null || managedJob.getSourceProfile() == null) {
              throw new ParseException("Job not created during parsing of the commandline");
          }
    	// test connections
    	try {
    		// Both profiles are tested before the job starts. On any failure, a newly created job
    		// record that managedJobImpl points to is removed, the reference is cleared, and the
    		// original exception is rethrown. A job loaded for --rerun or --resume is kept.
    		testConnection(managedJob.getSourceProfile());
    		testConnection(managedJob.getTargetProfile());
    	} catch (Exception e) {
    	    try {
    		if (!loadedExistingJob) {
    		    arcMover.removeManagedJob(managedJobImpl.getJobId(), managedJob.getJobType());
    		}
	    	} catch (Exception ex) {
	    		LOG.log(Level.WARNING, "An error occurred removing job "
	    				+ managedJobImpl.getJob().getJobName() + ": " + ex.getMessage(), ex);
    	    }
            finally {
	            managedJobImpl = null;
	    }
    		throw e;
    	}
	    	
            // The warning appears only for copy jobs, and only when the source profile type's
            // isLesserApiVersion returns true for the target profile type.
            if (managedJob.getJobType() == ManagedJob.Type.COPY) {
            	if (managedJob.getSourceProfile().getType().isLesserApiVersion(managedJob.getTargetProfile().getType())) {
            		out.println(StringUtils.repeat("*",80));
            		out.println("Copying objects to an earlier release of HCP results in loss of metadata that is");
            		out.println("not supported by the earlier release.");
            		out.println(StringUtils.repeat("*",80));
            		out.println();
            	}
            }    		
	    	
	    	// start the job
            arcMover.startManagedJob(managedJobImpl);
            
            // if the job already reports being finished, wait 1 sec before reading its stats
            if (managedJobImpl.getStatus().isFinished()) {
                // The interrupt is swallowed, so an interrupted sleep only ends the pause early.
                try { Thread.sleep(1000); } catch (InterruptedException e) { }
            }
            
            ManagedJobStats jobStats = null;
            
            // Polls once per second until the job reports finished; each pass prints a fresh
            // progress line that overwrites the one before it.
            while (!managedJobImpl.getStatus().isFinished()) {
                jobStats = arcMover.getManagedJobStats(managedJobImpl);
                out.print(buildProgressString(jobStats));
                out.flush();
                LOG.fine("Job Stats                : " + jobStats);
                
                try { Thread.sleep(1000); } catch (InterruptedException e) { }
            }

            // One more fetch after the loop, so the last progress line shows the final counts;
            // this jobStats also decides the exit code and the removal below.
            jobStats = arcMover.getManagedJobStats(managedJobImpl);
            out.print(buildProgressString(jobStats));

            LOG.fine("Job Stats                : " + jobStats);

            // Details list each failed object and go only to the FINE log; the summary is logged
            // at INFO and also printed.
            String details = generateDetails(arcMover.getManagedJobDetails(managedJobImpl, true));
            // Fetches stats again instead of reusing jobStats, so the summary and the exit-code
            // decision come from separate reads.
            String summary = generateSummary(arcMover.getManagedJobStats(managedJobImpl), managedJob.getJobType());

            LOG.fine(details);
            LOG.info(summary);
            out.println(summary);
            
            // Export must come before the removal below: ExportResults.exportResults calls
            // managedJobImpl, which the removal sets to null.
            if(exportResults.shouldExportResults()) {
                out.println("Exporting results");
                exportResults.exportResults();
            }
            // A job with errors gets the failed-files exit code and keeps its stored record, so a
            // completed one can later be given to --rerun.
            if(jobStats.areErrors()) {
                setExitCode(EXIT_CODE_DM_FAILED_FILES);
            }
            
            // Only a COMPLETED job with no errors has its stored record removed; any other end
            // status keeps it for --resume or --rerun. A failed removal is only logged.
            if(jobStats.getStatus().equals(JobStatus.COMPLETED) && !jobStats.areErrors()) {
                try {
                    arcMover.removeManagedJob(jobStats.getJobId(), managedJob.getJobType());
                } catch (Exception e) {
                    LOG.log(Level.WARNING, "An error occurred removing job " + managedJobImpl.getJob().getJobName() + ": " + e.getMessage(), e);
                }
                finally {
                    managedJobImpl = null;
                }
            }

            
            out.flush();
            err.flush();
    }
    
    /**
     * Turns the export options into an ExportResults. The type value is either anything containing
     * ALL, which selects every list, or a comma list of enum names, each trimmed and matched
     * case-sensitively. Example: " SUCCESS, FAILURE" selects two lists, while ",SUCCESS" yields an
     * empty first item, valueOf throws, and a ParseException results. With no type option the list
     * stays empty, so no file is created and shouldExportResults returns false.
     */
    protected void setUpExportListThread(CommandLine cmdLine) throws ParseException {
        List<ExportListType> exportTypeList = new ArrayList<ExportListType>();
        String exportListPath = "";
        String exportListPrefix = "";
        
        if( cmdLine.hasOption(EXPORT_RESULTS_TYPE) ) {
            String resultsListStr = cmdLine.getOptionValue(EXPORT_RESULTS_TYPE);
            // This is contains, not equals: "SUCCESS,ALL" also selects everything, and ALL itself
            // is added to the list though no file maps to it.
            if( resultsListStr.contains("ALL") ) {
                for(ExportListType type : ExportListType.values()) {
                    if( (type != ExportListType.CONFLICT) || supportsConflictReports() ) {
                        exportTypeList.add(type);
                    }
                }
            }
            else {
                // String.split drops trailing empty items, so "SUCCESS," is accepted as just
                // SUCCESS.
                String[] resultsList = resultsListStr.split(",");
                for(String type : resultsList) {
                    try {
                        ExportListType listType = ExportListType.valueOf(type.trim());
                        if( (listType == ExportListType.CONFLICT) && !supportsConflictReports() ) {
                            // reject conflict reports if the job doesn't support them
                            throw new IllegalArgumentException();
                        }
                        exportTypeList.add(listType);
                    } catch (IllegalArgumentException e) {
                        // Covers both an unknown name from valueOf and the rejected CONFLICT case
                        // above.
                        throw new ParseException("Values provided for export-results does not match expected.");
                    }
                }
            }
        }
        if( cmdLine.hasOption(EXPORT_RESULTS_PATH) ) {
            exportListPath = cmdLine.getOptionValue(EXPORT_RESULTS_PATH);
        }
        if( cmdLine.hasOption(EXPORT_RESULTS_PREFIX) ) {
            exportListPrefix = cmdLine.getOptionValue(EXPORT_RESULTS_PREFIX);
        }
        try {
            // A path that cannot be written surfaces as ParseException, so main prints the help
            // screen and sets the parse exit code.
            exportResults = new ExportResults(exportListPath, exportListPrefix,
                    exportTypeList.contains(ExportListType.FAILURE), 
                    exportTypeList.contains(ExportListType.SUCCESS), 
                    exportTypeList.contains(ExportListType.JOBLIST), 
                    exportTypeList.contains(ExportListType.CONFLICT));

        } catch( IOException e ) {
            LOG.log(Level.WARNING, "IOException caught when trying to create export files.  Make sure path is valid and writable", e);
            throw new ParseException("IOException caught when trying to create export files.  Make sure path is valid and writable");
        }
        
    }
    
    /**
     * Overlays command-line load settings onto result, leaving each field whose option is absent
     * as it was; a null result is ignored. Any reduced-load option turns low load on, while the
     * normal-load limits do not. new Integer throws NumberFormatException for a non-numeric value,
     * and that passes through as is, not as ParseException. Example: passing only --reduced-start
     * 09:30 sets the start time and enables low load, and the end time and reduced limits keep
     * their earlier values.
     */
    protected void getLoadSchedule(CommandLine cmdLine, LoadSchedule result) throws ParseException {
        if( result == null ) {
            return;
        }
        
        if( cmdLine.hasOption(MAX_NODE_CONNECTIONS) ) {
            result.setNormalLoadMaxConnPerNodeCount(new Integer(cmdLine.getOptionValue(MAX_NODE_CONNECTIONS)));
        }
        if( cmdLine.hasOption(MAX_CONNECTIONS) ) {
            result.setNormalLoadMaxConnCount(new Integer(cmdLine.getOptionValue(MAX_CONNECTIONS)));
        }
        
        if( cmdLine.hasOption(REDUCED_MAX_NODE_CONNECTIONS) ) {
            result.setLowLoadMaxConnPerNodeCount(new Integer(cmdLine.getOptionValue(REDUCED_MAX_NODE_CONNECTIONS)));
            result.setLowLoadEnabled(true);
        }
        if( cmdLine.hasOption(REDUCED_MAX_CONNECTIONS) ) {
            result.setLowLoadMaxConnCount(new Integer(cmdLine.getOptionValue(REDUCED_MAX_CONNECTIONS)));
            result.setLowLoadEnabled(true);
        }

        if( cmdLine.hasOption(REDUCED_START) ) {
            try {
                // SimpleDateFormat is lenient by default and stops at the first unparsed
                // character, so "25:00" or "09:30pm" parse without error; only text it cannot
                // start parsing becomes ParseException.
                result.setLowLoadStartTime(timeFormat.parse(cmdLine.getOptionValue("reduced-start")));
                result.setLowLoadEnabled(true);
            } catch (java.text.ParseException e) {
                throw new ParseException("Invalid format for start time.  Excpeted HH:mm");
            }
        }
        if( cmdLine.hasOption(REDUCED_END)) {
            try {
                result.setLowLoadEndTime(timeFormat.parse(cmdLine.getOptionValue("reduced-end")));
                result.setLowLoadEnabled(true);
            } catch (java.text.ParseException e) {
                throw new ParseException("Invalid format for end time.  Excpeted HH:mm");
            }
        }
    }

    /**
     * The first call returns the stats text alone; each later call puts a carriage return in front
     * so the terminal writes the new text over the old line.
     */
    private String buildProgressString(ManagedJobStats stats) {
        StringBuilder sb = new StringBuilder();

        if (isFirstStatusLine) {
            isFirstStatusLine = false;
        }
        else {
            sb.append("\r");
        }
        sb.append(getFormattedJobStats(stats));

        return sb.toString();
    }

    /**
     * Builds the aligned summary block. Every label is padded to the width of the object-count
     * label, which is longer than any other label written here since "Total Objects to " alone is
     * 17 characters. Example: if getUiName returns Copy, that label is 21 characters, so "Status"
     * gets 15 spaces before " : ". KB totals appear only for the Copy type, and the Metadata type
     * uses the fixed label "Total Objects to Change".
     */
    private String generateSummary(ManagedJobStats jobStats, ManagedJob.Type jobType) {

        String totalObjectsLabel = "Total Objects to " + jobType.getUiName();

        if (JOB_TYPE_METADATA.equals(jobType.getUiName()))
            totalObjectsLabel = "Total Objects to Change";

        String longestLabel = totalObjectsLabel;
        StringBuilder pb = new StringBuilder();
        for (int i=0; i<longestLabel.length(); i++) {
            pb.append(" ");
        }
        String padding = pb.toString();

        StringBuilder sb = new StringBuilder();
        String newLine = NEWLINE;
        // Two spaces, placed before the comma that separates an object count from its KB total.
        String spaces = String.format("%2s", " ");

        sb.append(newLine).append(newLine);
        sb.append("Job Summary").append(newLine);
        sb.append(newLine);

        appendLabel(sb, "Status", padding).append(jobStats.getStatus()).append(newLine);
        appendLabel(sb, "Objects Found", padding).append(jobStats.getDiscoveredObjectCount()).append(newLine);
        appendLabel(sb, totalObjectsLabel, padding).append(jobStats.getTotalObjectCount());
        if (JOB_TYPE_COPY.equals(jobType.getUiName())) {
            sb.append(spaces + ", ");
            sb.append(jobStats.getTotalBytesInKB()).append(" KB");
        }
        sb.append(newLine);
        appendLabel(sb, "Successful", padding).append(jobStats.getCompletedObjectCount());
        if (JOB_TYPE_COPY.equals(jobType.getUiName())) {
            sb.append(spaces + ", ");
            sb.append(jobStats.getCompletedBytesInKB()).append(" KB");
        }
        sb.append(newLine);
        appendLabel(sb, "Errors", padding).append(jobStats.getErroredObjectCount());
        if (JOB_TYPE_COPY.equals(jobType.getUiName())) {
            sb.append(spaces + ", ");
            sb.append(jobStats.getErroredBytesInKB()).append(" KB");
        }
        sb.append(newLine);
        
        // Subclass rows go between Errors and Total Time and must use labels no longer than
        // padding.
        appendAdditionalOutput(jobStats, sb, padding);
                
        // Integer division truncates, so a run of 1999 ms prints as 1 seconds.
        appendLabel(sb, "Total Time", padding).append(jobStats.getRunTimeMs() / 1000).append(" seconds").append(newLine);
        
        // When the job carries an exception, its toString and full stack trace close the summary.
        if (jobStats.getJobException() != null) {
            sb.append(newLine);
            appendLabel(sb, "Exception", padding).append(jobStats.getJobException());
            StringWriter sw = new StringWriter();
            jobStats.getJobException().printStackTrace(new PrintWriter(sw));
            sb.append(newLine).append(sw.toString());
        }


        
        return sb.toString();
    }

    /**
     * Pads label to the length of padding, adds " : " and returns sb for chaining. A label longer
     * than padding makes substring throw StringIndexOutOfBoundsException.
     */
    protected static final StringBuilder appendLabel(StringBuilder sb, String label, String padding) {
        return sb.append(label).append(padding.substring(label.length())).append(" : ");
    }

    /**
     * Hook for subclass rows in the summary, written with appendLabel and the given padding.
     */
    protected abstract void appendAdditionalOutput(ManagedJobStats jobStats, StringBuilder sb, String padding);

    /**
     * Text of one progress line; buildProgressString adds the carriage return.
     */
    protected abstract String getFormattedJobStats(ManagedJobStats stats);

    /**
     * Placed between each failed object's path and its exception message in the details.
     */
    protected abstract String getErrorMessage();

    /**
     * Type used to match stored jobs by name and to load them for rerun or resume.
     */
    protected abstract ManagedJob.Type getJobType();

    /**
     * Used when --rerun or --resume has no job name; a NumberFormatException or a null result
     * becomes ParseException.
     */
    protected abstract JobId getLastJobID() throws NumberFormatException;

    /**
     * Decides whether ALL includes CONFLICT and whether CONFLICT is accepted when named.
     */
    protected abstract boolean supportsConflictReports();

    /**
     * Writes each failed object as its path, then getErrorMessage(), then the exception message
     * and a newline when an exception is present. With no failures it returns an empty string.
     */
    private String generateDetails(ManagedJobImpl.JobDetails jobDetails) {
        String newLine = NEWLINE;
        
        StringBuilder sb = new StringBuilder();
        List<FileStats> errors = jobDetails.getObjectsFailed(); 
        
        for (FileStats fileStats : errors) {
            sb.append(fileStats.getDisplayUriRelativeToBasePath());
            sb.append(getErrorMessage());
            Throwable e = fileStats.getException();
            if (e != null) {
                sb.append(e.getMessage());
                sb.append(newLine);
            }
        }

        if (sb.length() > 0) {
            // Each insert goes to index 0, so they apply in reverse reading order: the final text
            // begins with a newline, "Job Details ", and another newline.
            sb.insert(0, newLine).insert(0, "Job Details ").insert(0, newLine);
        }

        return sb.toString();
    }

    /**
     * Inner, non-static class: exportResults calls the outer managedJobImpl and the outer
     * setExitCode. It holds one File per selected list; an unselected list stays null.
     */
    protected class ExportResults {
        private File copyListFile;
        private File successesFile;
        private File failuresFile;
        private File conflictsFile;
        boolean exportResults = false;

        /**
         * Resolves each selected file against path, or against the current directory when path is
         * null or empty, and names it prefix plus a fixed suffix. Example: prefix "run1_" with
         * FAILURE selected gives run1_Failures.txt. Missing files are created empty and existing
         * ones are left as they are; an IOException from creation aborts the constructor.
         */
        public ExportResults(String path, String prefix,
                             boolean exportFailures, boolean exportSuccessess,
                             boolean exportJobList, boolean exportConflicts)
                throws IOException {

            if (exportFailures) {
                if( path == null || path.equals("") ) {
                    failuresFile = new File(prefix + "Failures.txt");
                }
                else {
                    failuresFile = new File(FileUtil.resolvePath(path, prefix + "Failures.txt", File.separator));
                }

                if( !failuresFile.exists()) {
                    failuresFile.createNewFile();
                }
            }
            if (exportSuccessess) {
                if( path == null || path.equals("") ) {
                    successesFile = new File(prefix + "Successes.txt");
                }
                else {
                    successesFile = new File(FileUtil.resolvePath(path, prefix + "Successes.txt", File.separator));
                }

                if( !successesFile.exists()) {
                    successesFile.createNewFile();
                }
            }
            if (exportJobList) {
                if( path == null || path.equals("") ) {
                    copyListFile = new File(prefix + "JobList.txt");
                }
                else {
                    copyListFile = new File(FileUtil.resolvePath(path, prefix + "JobList.txt", File.separator));
                }
                if( !copyListFile.exists() ) {
                    copyListFile.createNewFile();
                }
            }
            if (exportConflicts) {
                if( path == null || path.equals("") ) {
                    conflictsFile = new File(prefix + "Conflicts.txt");
                }
                else {
                    conflictsFile = new File( FileUtil.resolvePath(path, prefix + "Conflicts.txt", File.separator));
                }

                if( !conflictsFile.exists() ) {
                    conflictsFile.createNewFile();
                }
            }
            // True when at least one list was selected; execute checks it before exporting.
            exportResults = (copyListFile != null || successesFile != null || failuresFile != null || conflictsFile != null);
        }

        public boolean shouldExportResults() {
            return exportResults;
        }

        /**
         * Writes all selected lists in one call to the job, passing null for each unselected list.
         */
        public void exportResults() {
            try {
                managedJobImpl.exportResults(copyListFile, successesFile,
                        failuresFile, conflictsFile);
            }
            catch (DatabaseException e) {
                // A database failure during export is logged and sets exit code 4.
                LOG.log(Level.INFO, "Export Results Thread Stopping: DatabaseException", e);
                setExitCode(EXIT_CODE_DM_ERROR);
            }
        }
    }

    /**
     * Loads a stored job for --rerun or --resume, makes it the current job and returns true; with
     * neither option it returns false and leaves the job fields untouched. Rerun needs a COMPLETED
     * job with failed objects, while resume needs a job that is not COMPLETED. Lookup and load
     * failures all become ParseException.
     */
    protected boolean handleRerunAndResume(CommandLine cmdLine, LoadSchedule schedule) throws ParseException {
        boolean result = false;
        String whichCmd = null;
        
        //If we have both rerun and resume give the user a helpful error message.
        if( cmdLine.hasOption(RERUN) && cmdLine.hasOption(RESUME) ) {
            throw new ParseException("Cannot use both --resume and --rerun.  Please use just one.  Consult your manual if you have questions.");
        }
        
        //Get the job we are going to either rerun or resume..
        if( cmdLine.hasOption(RERUN)) {
            whichCmd = RERUN;
        } 
        else if( cmdLine.hasOption(RESUME)) {
            whichCmd = RESUME;
        }
        
        //If we are doing something with RERUN or RESUME get the options right.
        if( whichCmd != null ) {
            try {
                managedJobImpl = getManagedJobImplFromCmdLine(cmdLine, whichCmd);
                
                //a rerun needs a completed job that has failed objects
                if( whichCmd.equals(RERUN) ) {
                    // check if the job ran to completion
                    if (managedJobImpl.getStatus()  != JobStatus.COMPLETED ) {
                        // Rerun accepts only COMPLETED jobs with a nonzero failed count; the
                        // messages steer the user to --resume or explain that nothing failed.
                        throw new ParseException("The job with this job name: \"" + managedJobImpl.getJob().getJobName() + "\" has not completed.  Please run this job using --resume.");
                    } else if (managedJobImpl.getFailedObjectCount() == 0) {
                        throw new ParseException("The job with this job name: \"" + managedJobImpl.getJob().getJobName() + "\" has already run to completion and has no failed files.");
                    }
                }
                else if (whichCmd.equals(RESUME)) {
                    // check if the job ran to completion
                    if (managedJobImpl.getStatus() == JobStatus.COMPLETED) {
                        throw new ParseException("The job with this job name: \"" + managedJobImpl.getJob().getJobName() + "\" has already run to completion.  Please run that job with --rerun if there were failed files.");
                    }
                }
                
                // The stored schedule is kept, and getLoadSchedule changes only the fields given
                // on this command line.
                managedJob = managedJobImpl.getJob();
                if(cmdLine.hasOption(RERUN) || cmdLine.hasOption(RESUME)) {
                    LoadSchedule rerunResumeSchedule = managedJob.getLoadSchedule();
                    getLoadSchedule(cmdLine, rerunResumeSchedule);
                    managedJob.setLoadSchedule(rerunResumeSchedule);
                }
                else {
                    managedJob.setLoadSchedule(schedule);                    
                }
                
                // go ahead and read the job details
                arcMover.getManagedJobDetails(managedJobImpl, true);
                result = true;
                loadedExistingJob = true;
            } catch (JobNotFoundException e) {
                // Each lookup failure becomes ParseException naming rerun or resume, so main shows
                // the message with the help screen.
                throw new ParseException("JobNotFoundException which trying to " + whichCmd  + " a job.  Msg: " + e.getMessage());
            } catch (DatabaseException e) {
                throw new ParseException("DatabaseException trying to get job to " + whichCmd + " a job.  Msg: " + e.getMessage());
            } catch (JobException e) {
                throw new ParseException("JobException trying to initialize job to " + whichCmd + " .  Msg: " + e.getMessage());
            }
        }
        return result;
    }

    /**
     * Resolves the job to load: with a name, the first stored job with exactly that name is used
     * and must match getJobType(); without one, getLastJobID supplies the ID. Any miss ends in
     * ParseException before loadManagedJob is called.
     */
    private ManagedJobImpl getManagedJobImplFromCmdLine(CommandLine cmdLine,
            String whichCmd) throws ParseException, DatabaseException,
            JobException {
        JobId reRunJobID = null;
        String jobName = cmdLine.getOptionValue(whichCmd);
        // getOptionValue returns null when the option was given without a value, and that case
        // selects the last job.
        if(jobName != null) {
            List<ManagedJobSummary> jobList = arcMover.getAllManagedJobs();
            for(ManagedJobSummary job : jobList) {
                if( job.getJobName().equals(jobName) ) {
                    if( job.getJobType().equals(getJobType())) {
                        reRunJobID = job.getJobId();
                    }
                    else {
                        throw new ParseException("Job name: " + jobName + " provided is not of type " + getJobType().getUiName());
                    }
                    // Stops at the first name match, so a later job with the same name is never
                    // considered.
                    break;
                }
            }
            if( reRunJobID == null ) {
                throw new ParseException("Job name not found in job list.");
            }
        }
        else {
            try {
                reRunJobID = getLastJobID();
            } catch(NumberFormatException e) {
                throw new ParseException("Last job not found.  Either no jobs have been run or the job was deleted.");
            }
            if(reRunJobID == null) {
                throw new ParseException("Error determining the last job run.");
            }
        }
        return arcMover.loadManagedJob(reRunJobID, getJobType());
    }
    
    private void testConnection(AbstractProfileBase profile)
    		throws JobException {
    	
    	// Stays false unless testConnection() returns true, so a false result or an exception
    	// without a message both reach the generic failure below.
    	boolean result = false;
    	// A null profile is skipped with no error, so a job whose target profile is null passes
    	// this check.
    	if (profile != null) {
	  		try {
	  			StorageAdapter sourceAdapter =StorageAdapterMgr.getStorageAdapter(profile, null);
	  			result = sourceAdapter.testConnection();
	  		} catch (ConnectionTestException e) {
	  			// Example: a ConnectionTestException with no message but an
	  			// SSLPeerUnverifiedException cause yields "Cannot connect to profile: " plus the
	  			// name and a period, then the --insecure hint.
	  			String msg = null;
	  			if(e.getMessage() != null) {
	  				msg = e.getMessage();
	  			}
	  			if(e.getCause() != null && e.getCause() instanceof SSLPeerUnverifiedException) {
	  				msg = (msg != null ? msg : "Cannot connect to profile: " + profile.getName() + ".")
	  						+ "  If SSL is enabled make sure you are using the --insecure flag.";  				
	  			}
	  			
	  			// With no message and no SSL cause nothing is thrown here; result is still false,
	  			// so the check below throws the generic message.
	  			if(msg != null) {
		  			LOG.log(Level.WARNING, "Exception while connecting to profile: " + profile.getName() + ": " + msg, e);
		  			throw new JobException(msg);  				
	  			}	  			
	  		}
	  		
	  		if (!result) {
	  			throw new JobException("Cannot connect to profile: " + profile.getName() + ".");
	  		}
    	}
    }
}
