package com.lanbefen.clienttools.arcmover.cli;

import com.lanbefen.clienttools.arcutils.api.ArcMoverFactory;
import com.lanbefen.clienttools.arcutils.api.JobException;
import com.lanbefen.clienttools.arcutils.api.jobs.ManagedJobSummary;
import com.lanbefen.clienttools.arcutils.config.ConfigurationHelper;
import com.lanbefen.clienttools.arcutils.utils.database.DatabaseException;

import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.lang.text.StrBuilder;

/*
 * CLI for managing the job list.  Allows for deleting saved jobs and showing saved jobs.
 */
public class ArcJobMgr extends AbstractArcCli {
    public static final String PACKAGE_NAME = ArcJobMgr.class.getPackage().getName();
    public static final String CLASS_FULL_NAME = ArcJobMgr.class.getName();
    /**
     * This strips the package prefix and the dot after it, leaving the simple class name.
     */
    public static final String CLASS_NAME = CLASS_FULL_NAME.substring(PACKAGE_NAME.length() + 1);
    public static Logger LOG = Logger.getLogger(CLASS_FULL_NAME);

    // Help text
    private static String HELP_USAGE_LINE;
    private static final String HELP_HEADER = "Deletes, or displays information about saved jobs.\n" +
            "To rerun a job use hcpdm copy --rerun <job_name> or hcpdm delete --rerun <job_name>\n\n";
    private static final String HELP_FOOTER = "";
    private static Options cliOptions = null;

    // Command line arg values
    private static String jobName = null;
    private static JobMgrAction cmdAction;
    private static final String JOB_NAME_LABEL = "Name";
    private static final String JOB_TYPE_LABEL = "Job Type";
    private static final String JOB_STATE_LABEL = "State";
    private static final String COL_SEP = "  ";


    // Enumerated types of commands
    enum JobMgrAction {
        LIST("list", "l", null, "Displays the list of saved jobs."),

        DELETE("delete", "d", "job_name", "Deletes the job from the job list."),

        HELP("help", "h", null, "Displays this help text (the default behavior).");

        //members
        String cmdLineLongOpt;
        String cmdLineShortOpt;
        String argName;
        String description;

        // Construct our JobMgrAction.
        JobMgrAction(String cmdLineLongOpt, String cmdLineShortOpt, String argName, String description) {
            this.cmdLineLongOpt = cmdLineLongOpt;
            this.cmdLineShortOpt = cmdLineShortOpt;
            this.argName = argName;
            this.description = description;
        }

        public String getCmdLineLongOpt() {
            return cmdLineLongOpt;
        }

        public String getCmdLineShortOpt() {
            return cmdLineShortOpt;
        }

        public String getArgName() {
            return argName;
        }

        public String getDescription() {
            return description;
        }
    }

    @SuppressWarnings("static-access")
    public ArcJobMgr(String args[]) {
        super(args);
        // This static field is filled in per instance because it depends on commandName, which is
        // read after super(args).
        HELP_USAGE_LINE = this.commandName + " job -d <job_name> | -l";
    }

    // Set up options.
    @SuppressWarnings("static-access")
    @Override
    public Options getOptions() {
        // The options are built once and cached in a static field, so every instance shares the
        // same Options object.
        if (cliOptions == null) {
            Options options = new Options();
            addOption(options, JobMgrAction.HELP);   // Help is the default... its just help.
            addOption(options, JobMgrAction.LIST);   // List the saved jobs.
            addOption(options, JobMgrAction.DELETE);   // delete a job

            // Save the options once they've been created.
            cliOptions = options;
        }
        return cliOptions;
    }

    // Helper method to help create options as it always happens the same
    @SuppressWarnings("static-access")
    private void addOption(Options options, JobMgrAction action) {
        if (action.getArgName() != null) {
            // OptionBuilder keeps its settings in static state until create() consumes them, so
            // each chain must end in create() before the next option is started. The argument is
            // optional, so "-d" given with no name leaves jobName null.
            OptionBuilder.hasOptionalArg();
            OptionBuilder.withArgName(action.getArgName());
            OptionBuilder.withDescription(action.getDescription());
            OptionBuilder.withLongOpt(action.getCmdLineLongOpt());
            options.addOption(OptionBuilder.create(action.getCmdLineShortOpt()));
        } else {
            OptionBuilder.withDescription(action.getDescription());
            OptionBuilder.withLongOpt(action.getCmdLineLongOpt());
            options.addOption(OptionBuilder.create(action.getCmdLineShortOpt()));
        }


    }

    @Override
    public String getHelpFooter() {
        return HELP_FOOTER;
    }

    @Override
    public String getHelpHeader() {
        return HELP_HEADER;
    }

    @Override
    public String getHelpUsageLine() {
        return HELP_USAGE_LINE;
    }

    public static void main(String args[]) {
        ArcJobMgr arcJobMgr = null;

        ConfigurationHelper.validateLaunchOK();

        try {
            // Parse args from command line and setup this tool to use it.
            arcJobMgr = new ArcJobMgr(args);
            arcJobMgr.parseArgs();

            // Simple check to see if they want help.
            if (cmdAction == JobMgrAction.HELP) {
                // display the help screen
                System.out.println(arcJobMgr.helpScreen());
            } else {
                // Run the requested job command.  Let execute handle
                // printing out any error message it wants to print.
                arcJobMgr.execute(new PrintWriter(System.out), new PrintWriter(System.err));
            }
        }
        catch (ParseException pe) {
            // Catch problems with the arguments as those should just spit out the help text.
            System.out.println("Error: " + pe.getMessage());
            System.out.println();
            // Only parseArgs throws ParseException, and it runs after the constructor has
            // returned, so arcJobMgr is set here.
            System.out.println(arcJobMgr.helpScreen());
            arcJobMgr.setExitCode(EXIT_CODE_OPTION_PARSE_ERROR);
            return;
        } catch (Exception e) {
            // All other exceptions should result in a stack trace.
            LOG.log(Level.SEVERE, "Unexpected Exception.", e);
            System.out.println();
            System.out.println("Failed to create a new profile " + e.getMessage());
            arcJobMgr.setExitCode(EXIT_CODE_DM_ERROR);
            return;
        } finally {
            if (arcJobMgr != null) {
                // This runs after the return in either catch, so exit() sees the exit code set
                // there.
                arcJobMgr.exit();
            }
        }
    }

    // Step through the command line options and determine what the user wants to do.
    @Override
    protected void parseArgs() throws ParseException {
        CommandLineParser parser = new PosixParser();
        CommandLine cmdLine = parser.parse(getOptions(), getArgs());

        // Figure out what action the user wants.
        cmdAction = JobMgrAction.HELP;

        // The checks run in this order, so when several actions are given, list wins over delete
        // and delete wins over help.
        if (cmdLine.hasOption(JobMgrAction.LIST.getCmdLineLongOpt())) {
            cmdAction = JobMgrAction.LIST;
        } else if (cmdLine.hasOption(JobMgrAction.DELETE.getCmdLineLongOpt())) {
            cmdAction = JobMgrAction.DELETE;
            jobName = cmdLine.getOptionValue(JobMgrAction.DELETE.getCmdLineShortOpt());
        } else if (cmdLine.hasOption(JobMgrAction.HELP.getCmdLineLongOpt())) {
            cmdAction = JobMgrAction.HELP;
        } else {
            // Any command line with none of the three options lands here, including an empty one,
            // instead of keeping the HELP default set above. main then prints the error and the
            // help screen, and sets exit code 1.
            throw new ParseException("Illegal options passed in.");
        }
    }

    @Override
    public void execute(PrintWriter out, PrintWriter err) {
        StrBuilder output = new StrBuilder();

        try {
            if (cmdAction == JobMgrAction.LIST) {
                output.append(createJobListing());
            } else if (cmdAction == JobMgrAction.DELETE) {
                deleteJob(jobName);
                output.append("Job " + jobName + " was deleted.");
            } else {
                // Catch all in case any other JOBMGRACTIONS get added.
                // This shouldn't actually ever happen.
                output.append(helpScreen());
            }
        } catch (DatabaseException e) {
            // Failures are written to out along with normal output, and err is only flushed. The
            // exit code is left unchanged.
            output.append("Database Exception while trying to execute command: " + e.getMessage());
        } catch (JobException e) {
            output.append("Job Exception while trying to execute command: " + e.getMessage());
        }

        out.println(output.toString());
        out.flush();
        err.flush();
    }

    private void deleteJob(String jobName) throws DatabaseException, JobException {
        boolean jobFound = false;
        List<ManagedJobSummary> jobsList = ArcMoverFactory.getInstance().getAllManagedJobs();
        // Jobs are removed by id, so look up the first job with a matching name.
        for (ManagedJobSummary job : jobsList) {
            // The match is case-sensitive. When names repeat, only the first job in the list is
            // removed. A null jobName matches nothing and ends in the not-found exception below.
            if (getValue(job,JOB_NAME_LABEL).equals(jobName)) {
                ArcMoverFactory.getInstance().removeManagedJob(job.getJobId(), job.getJobType());
                jobFound = true;
                break;
            }
        }

        if (!jobFound) {
            throw new JobException("Job was not deleted because job " + jobName + " was not found.");
        }
    }

    private String createJobListing() throws DatabaseException {
        StrBuilder sb = new StrBuilder();

        // Go get list of jobs from the ArcMover.
        List<ManagedJobSummary> jobsList = ArcMoverFactory.getInstance().getAllManagedJobs();

        // Create the columns header.
        Map<String, Integer> columnWidths = calcColumnWidths(jobsList);
        for (Map.Entry<String,Integer> entry : columnWidths.entrySet()) {
            // The column order follows LinkedHashMap insertion order, which is the same order as
            // the per-row appends below. Every cell, including the last, is followed by COL_SEP.
            sb.appendFixedWidthPadRight(entry.getKey(),entry.getValue(),' ')
                    .append(COL_SEP);
        }
        sb.append(NEWLINE);

        // For each job create a line.
        for (ManagedJobSummary job : jobsList) {
            // Widths are the maxima over this same list, so no value is cut off.
            // appendFixedWidthPadRight drops the right-hand side of anything longer than the
            // width.
            sb.appendFixedWidthPadRight(getValue(job, JOB_NAME_LABEL), columnWidths.get(JOB_NAME_LABEL), ' ')
                    .append(COL_SEP);
            sb.appendFixedWidthPadRight(getValue(job, JOB_TYPE_LABEL), columnWidths.get(JOB_TYPE_LABEL), ' ')
                    .append(COL_SEP);
            sb.appendFixedWidthPadRight(getValue(job, JOB_STATE_LABEL), columnWidths.get(JOB_STATE_LABEL), ' ')
                    .append(COL_SEP);
            sb.append(NEWLINE);
        }
        return sb.toString();
    }

    private Map<String, Integer> calcColumnWidths(List<ManagedJobSummary> jobsList) {
        Map<String, Integer> columnWidths = new LinkedHashMap<String,Integer>();

        // Initialize columns to their header text width.
        columnWidths.put(JOB_NAME_LABEL,JOB_NAME_LABEL.length());
        columnWidths.put(JOB_TYPE_LABEL,JOB_TYPE_LABEL.length());
        columnWidths.put(JOB_STATE_LABEL,JOB_STATE_LABEL.length());

        // Adjust columns to their actual values if those values are wider.
        for (ManagedJobSummary job : jobsList) {
            // Each width is the longer of the header and the values. For example, "Name" (4)
            // against a job named "nightly-copy" (12) gives 12. An empty list keeps the header
            // widths, and the listing is then just the header line.
            columnWidths.put(JOB_NAME_LABEL, Math.max(columnWidths.get(JOB_NAME_LABEL),getValue(job,JOB_NAME_LABEL).length()));
            columnWidths.put(JOB_TYPE_LABEL, Math.max(columnWidths.get(JOB_TYPE_LABEL),getValue(job,JOB_TYPE_LABEL).length()));
            columnWidths.put(JOB_STATE_LABEL, Math.max(columnWidths.get(JOB_STATE_LABEL),getValue(job,JOB_STATE_LABEL).length()));
        }

        return columnWidths;
    }

    private String getValue(ManagedJobSummary job,String key) {
        if (JOB_NAME_LABEL.equals(key)) {
            return job.getJobName();
        } else if (JOB_TYPE_LABEL.equals(key)) {
            return job.getJobType().getUiName();
        } else if (JOB_STATE_LABEL.equals(key)) {
            return job.getJobStatus().toString();
        } else {
            // A new column needs a branch here, an entry in calcColumnWidths and an append in
            // createJobListing.
            throw new IllegalArgumentException("Unsupported column index " + key);
        }
    }
}
