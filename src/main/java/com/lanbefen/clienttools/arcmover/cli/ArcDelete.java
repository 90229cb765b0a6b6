/*
 * Implements the delete subcommand: it parses the command line, checks the options against the
 * target profile, validates the list file and turns it into a delete job handed to the mover
 * engine. parseArgs either resumes or reruns an earlier job through the inherited
 * handleRerunAndResume, or builds a new job from a profile, an optional path, an operation and a
 * list file. setupDeleteJob fills the inherited managedJob field, which createManagedJob then
 * reads. The remaining overrides supply the job type, the last job id, the stats line and the
 * error message used by the inherited job handling.
 */
package com.lanbefen.clienttools.arcmover.cli;

import com.lanbefen.clienttools.arcutils.api.ArcMoverEngine;
import com.lanbefen.clienttools.arcutils.api.ArcMoverFactory;
import com.lanbefen.clienttools.arcutils.api.JobException;
import com.lanbefen.clienttools.arcutils.api.JobId;
import com.lanbefen.clienttools.arcutils.api.ManagedJobStats;
import com.lanbefen.clienttools.arcutils.api.jobs.DeleteJob;
import com.lanbefen.clienttools.arcutils.api.jobs.ManagedJob;
import com.lanbefen.clienttools.arcutils.config.HCPMoverProperties;
import com.lanbefen.clienttools.arcutils.model.LoadSchedule;
import com.lanbefen.clienttools.arcutils.profile.AbstractProfileBase;
import com.lanbefen.clienttools.arcutils.profile.Hcp3AuthNamespaceProfile;
import com.lanbefen.clienttools.arcutils.profile.ProfileManager;
import com.lanbefen.clienttools.arcutils.utils.FileListParser;
import com.lanbefen.clienttools.arcutils.utils.FileListParserException;
import com.lanbefen.clienttools.arcutils.utils.database.DatabaseException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;

public class ArcDelete extends ManagedCLIJob {

    public static final String PACKAGE_NAME = ArcDelete.class.getPackage().getName();
    public static final String CLASS_FULL_NAME = ArcDelete.class.getName();
    public static final String CLASS_NAME = CLASS_FULL_NAME.substring(PACKAGE_NAME.length() + 1);
    public static Logger LOG = Logger.getLogger(CLASS_FULL_NAME);

    private static String PROFILE_OPTION = "profile";
    private static String PATH_OPTION = "path";
    private static String OPERATION_OPTION = "operation";

    private static String REASON_OPTION = "reason";

    ArcMoverEngine arcMover = ArcMoverFactory.getInstance();

    /**
     * Built once by getOptions and reused by every later call and instance.
     */
    private static Options cliOptions;
    private static int cliOptionsCount = 0;

    static {
        addNextCLIOption(HELP_OPTION);

        addNextCLIOption(PROFILE_OPTION);
        addNextCLIOption(PATH_OPTION);
        addNextCLIOption(OPERATION_OPTION);
        addNextCLIOption(REASON_OPTION);

        addNextCLIOption(JOB_NAME);
        addNextCLIOption(MAX_CONNECTIONS);
        addNextCLIOption(MAX_NODE_CONNECTIONS);
        addNextCLIOption(REDUCED_MAX_CONNECTIONS);
        addNextCLIOption(REDUCED_MAX_NODE_CONNECTIONS);
        addNextCLIOption(REDUCED_START);
        addNextCLIOption(REDUCED_END);
        addNextCLIOption(EXPORT_RESULTS_TYPE);
        addNextCLIOption(EXPORT_RESULTS_PATH);
        addNextCLIOption(EXPORT_RESULTS_PREFIX);
        addNextCLIOption(RESUME);
        addNextCLIOption(RERUN);
        addNextCLIOption(INSECURE_OPTION);
    }

    /**
     * Post-increment gives the first option rank 0 and leaves the counter at the next free rank.
     */
    private static void addNextCLIOption(String option) {cliOrder.put(option, cliOptionsCount++);}


    /**
     * The usage line reads the static commandName, so it already reflects the non-Windows name
     * chosen in the superclass constructor.
     */
    public ArcDelete(String[] args, int numCmdLineArgs) {
        super(args, numCmdLineArgs);
        HELP_USAGE_LINE = commandName + " delete --profile <profile_name> [options] [list_file]";
        HELP_HEADER = "Deletes items from the specified location.  Items to delete are listed in the list_file.\n";
    }

    /**
     * Lazily builds and caches the option set. OptionBuilder keeps static builder state, so each
     * group of calls has to end with create before the next option starts, or settings would leak
     * into the next option.
     */
    @Override
    public Options getOptions() {
        if (ArcDelete.cliOptions == null) {
            Options options = new Options();

            OptionBuilder.withDescription("Displays this help text (the default behavior).");
            OptionBuilder.withLongOpt(HELP_OPTION);
            // Only help and profile get short names, "h" and "p"; the other options built here
            // exist only in long form.
            options.addOption(OptionBuilder.create("h"));

            OptionBuilder.withArgName("profile_name");
            OptionBuilder.hasArg();
            OptionBuilder.withDescription("Target location for the delete operation: " +
                    "either a namespace profile name or LFS for the local " +
                    "file system.");
            OptionBuilder.withLongOpt(PROFILE_OPTION);
            options.addOption(OptionBuilder.create("p"));

            OptionBuilder.withArgName("path");
            OptionBuilder.hasArg();
            OptionBuilder.withDescription("Directory in which to perform the delete operation.");
            OptionBuilder.withLongOpt(PATH_OPTION);
            options.addOption(OptionBuilder.create());

            OptionBuilder.withArgName("operation_type");
            OptionBuilder.hasArg();
            OptionBuilder.withDescription("Type of operation to perform: delete, purge, privileged-delete, or privileged-purge.  " +
                    "If omitted, defaults to delete.  " +
                    "Only supported for HCP namespaces.");
            OptionBuilder.withLongOpt(OPERATION_OPTION);
            options.addOption(OptionBuilder.create());

            OptionBuilder.withArgName("string");
            OptionBuilder.hasArg();
            OptionBuilder.withDescription("Specifies the reason for a privileged operation.  " +
                    "The string must be from one through 1024 characters long.  " +
                    "Required and only supported for a privileged operation.");
            OptionBuilder.withLongOpt(REASON_OPTION);
            options.addOption(OptionBuilder.create());

            OptionBuilder.withArgName("job_name");
            // The argument is optional, so a bare --rerun or --resume is accepted and the job to
            // use is left to the inherited rerun and resume handling.
            OptionBuilder.hasOptionalArg();
            OptionBuilder.withDescription("Reruns the delete job with the given job name if provide, if no name is provided" +
                    " it reruns the last delete job run.  When rerunning you can change the load and export settings.  " +
                    "Any changes to the profile, path, or operation-type will not change what is set in the job.");
            OptionBuilder.withLongOpt(RERUN);
            options.addOption(OptionBuilder.create());

            OptionBuilder.withArgName("job_name");
            OptionBuilder.hasOptionalArg();
            OptionBuilder.withDescription("Resumes the delete job from where it left off, if no name is provided" +
                    " it resumes the last delete job run.  When rerunning you can change the load and export settings.  " +
                    "Any changes to the profile, path, or operation-type will not change what is set in the job.");
            OptionBuilder.withLongOpt(RESUME);
            options.addOption(OptionBuilder.create());

            options.addOption(getInsecureSSLOption());

            OptionBuilder.withArgName("results_types");
            OptionBuilder.hasArg();
            OptionBuilder.withDescription("Types of results lists to export: either ALL or a comma-separated list that includes one or " +
                    "more of SUCCESS, FAILURE, and JOBLIST.  " +
                    "If omitted no results lists are exported.");
            OptionBuilder.withLongOpt(EXPORT_RESULTS_TYPE);
            options.addOption(OptionBuilder.create());

            // Receives the same Options instance, so anything it adds is cached together with the
            // options above.
            getSharedOptions(options);


            ArcDelete.cliOptions = options;
        }

        return ArcDelete.cliOptions;
    }

    @Override
    protected void parseArgs() throws ParseException {
        CommandLineParser parser = new PosixParser();
        CommandLine cmdLine;
        cmdLine = parser.parse(getOptions(), getArgs());

        // Help exits before profiles are initialized, so printing help never touches profile
        // setup.
        printHelp = cmdLine.hasOption("h");
        if (printHelp) {
            return;
        }

        // Must come before every profile lookup below, since it initializes ProfileManager with
        // the SSL policy taken from --insecure.
        initializeProfiles(cmdLine.hasOption("insecure"));

        List<String> argList = cmdLine.getArgList();

        // Starts from the default schedule, which getLoadSchedule then adjusts from the command
        // line; the same object is passed on to the rerun handling or to the new job.
        LoadSchedule schedule = LoadSchedule.getDefaultLoadSchedule();
        getLoadSchedule(cmdLine, schedule);

        setUpExportListThread(cmdLine);

        // A resumed or rerun job keeps its stored profile, path, operation and reason, so any of
        // those options, a job name or a list file is rejected rather than silently ignored.
        boolean rerunning = handleRerunAndResume(cmdLine, schedule);
        if(rerunning) {
            List<String> extraOptions = new ArrayList<String>();
            if (cmdLine.hasOption(PROFILE_OPTION)) {
                extraOptions.add(PROFILE_OPTION);
            }
            if (cmdLine.hasOption(PATH_OPTION)) {
                extraOptions.add(PATH_OPTION);
            }
            if (cmdLine.hasOption(OPERATION_OPTION)) {
                extraOptions.add(OPERATION_OPTION);
            }
            if (cmdLine.hasOption(REASON_OPTION)) {
                extraOptions.add(REASON_OPTION);
            }
            if (cmdLine.hasOption(JOB_NAME)) {
                extraOptions.add(JOB_NAME);
            }
            if (!extraOptions.isEmpty()) {
                throw new ParseException(
                    "The following supplied options are not allowed with --" + RESUME + " or --" + RERUN + ": " +
                    extraOptions);
            }
            // For example, with numCmdLineArgs of 2 a rerun allows at most 1 leftover argument,
            // while a new job below needs exactly 2 and takes the list file from index 1, the last
            // one.
            if (argList.size() > (numCmdLineArgs - 1)) {
                throw new ParseException("The list_file argument is not allowed with --" + RESUME + " or --" + RERUN);
            }
        } else {


            // Any count other than numCmdLineArgs, too many as well as too few, is reported as a
            // missing list file.
            if (argList.size() != numCmdLineArgs) {
                throw new ParseException("Missing argument list_file.");
            }
            String listFileName = argList.get(numCmdLineArgs - 1);

            // Throws if --profile is absent or names no profile. An LFS value comes back as the
            // internal local file system name, which is why the lookup on the next line succeeds.
            String srcProfileName = getProfileNameFromCmdLineAndValidateExistance(cmdLine, PROFILE_OPTION);
            AbstractProfileBase srcProfile = ProfileManager.getProfileByName(srcProfileName);

            String sourcePath = null;
            if (cmdLine.hasOption(PATH_OPTION)) {
                sourcePath = cmdLine.getOptionValue(PATH_OPTION);
                // The path is recorded on the profile for display and also passed to file
                // validation and job setup.
                srcProfile.setDisplayPath(sourcePath);
            }

            String jobName = null;
            if (cmdLine.hasOption(JOB_NAME)) {
                jobName = cmdLine.getOptionValue(JOB_NAME);
            }

            DeleteJob.Operation operation = DeleteJob.Operation.DELETE;
            String reason = null;
            // Operation and reason are accepted only for this profile type; for any other target
            // the else branch rejects them and the job keeps the plain delete operation.
            if (srcProfile instanceof Hcp3AuthNamespaceProfile) {
                if (cmdLine.hasOption(OPERATION_OPTION)) {
                    String operationStr = cmdLine.getOptionValue(OPERATION_OPTION);
                    try {
                        // An unknown operation string surfaces as a parse error carrying the enum
                        // parser's message.
                        operation = DeleteJob.Operation.getFromString(operationStr);
                    } catch (IllegalArgumentException e) {
                        throw new ParseException(e.getMessage());
                    }
                }

                // The reason is required for privileged operations and refused for the others, so
                // a reason reaches the job only for a privileged delete or purge.
                if (operation.isPrivilegedOperation()) {
                    if (!cmdLine.hasOption(REASON_OPTION)) {
                        throw new ParseException(
                            "The " + REASON_OPTION + " option is required with a " + operation.getStringRepresentation() +
                            " operation."
                        );
                    }
                    reason = cmdLine.getOptionValue(REASON_OPTION);
                } else {
                    if (cmdLine.hasOption(REASON_OPTION)) {
                        throw new ParseException(
                            "The " + REASON_OPTION + " option is only supported for " +
                            DeleteJob.Operation.PRIVILEGED_DELETE.getStringRepresentation() + " and " +
                            DeleteJob.Operation.PRIVILEGED_PURGE.getStringRepresentation() + " operations."
                        );
                    }
                }
            } else {
                List<String> extraOptions =  new ArrayList<String>();
                if (cmdLine.hasOption(OPERATION_OPTION)) {
                    extraOptions.add(OPERATION_OPTION);
                }
                if (cmdLine.hasOption(REASON_OPTION)) {
                    extraOptions.add(REASON_OPTION);
                }
                if (!extraOptions.isEmpty()) {
                    throw new ParseException("The following supplied options are only supported for HCP namespaces: " + extraOptions);
                }
            }

            try {
                // Checks the list file against the profile and optional path before any job is
                // created, so a bad file stops parsing without producing a job.
                FileListParser.validateFile(new File(listFileName), srcProfile, sourcePath, "");
            } catch (IOException e) {
                throw new ParseException("Error parsing input file.  Msg: " + e.getMessage());
            } catch (FileListParserException e) {
                throw new ParseException("Error parsing input file.  Msg: " + e.getMessage());
            }


            try {

                // Must come before createManagedJob, because setupDeleteJob is what assigns
                // managedJob, the job that call consumes.
                setupDeleteJob(listFileName, srcProfile, sourcePath, jobName, operation, reason, schedule);

                managedJobImpl = arcMover.createManagedJob(managedJob);


            } catch (IllegalArgumentException e) {
                throw new ParseException("IllegalArgumentException writing to database during file list parsing.  Msg: " + e.getMessage());
            } catch (DatabaseException e) {
                throw new ParseException("DatabaseException writing to database during file list parsing.  Msg: " + e.getMessage());
            } catch (JobException e) {
                throw new ParseException("JobException writing to database during file list parsing.  Msg: " + e.getMessage());
            }
        }

    }

    @Override
    protected String getErrorMessage() {
        return " failed to delete because: ";
    }

    @Override
    protected ManagedJob.Type getJobType() { return ManagedJob.Type.DELETE; }

    /**
     * Long.parseLong throws NumberFormatException when the stored property is missing or not
     * numeric, which the declared throws passes on to the caller.
     */
    @Override
    protected JobId getLastJobID() throws NumberFormatException { return new JobId(Long.parseLong(HCPMoverProperties.LAST_DELETE_JOB_RUN.get())); }

    @Override
    protected String getFormattedJobStats(ManagedJobStats jobStats) {
        return String.format("%3$,d objects found,\t%1$,d/%2$,d files deleted", jobStats.getCompletedObjectCount(), jobStats.getTotalObjectCount(), jobStats.getDiscoveredObjectCount());
    }

    @Override
    protected void appendAdditionalOutput(ManagedJobStats jobStats, StringBuilder sb, String padding) {
    }

    /**
     * Assembles the delete job and stores it in managedJob for parseArgs to hand to the engine.
     * The job name and reason are set only when given, and the path is stored in the profile's
     * encoded form.
     */
    private void setupDeleteJob(String listFileName, AbstractProfileBase profile, String path, String jobName,
                                DeleteJob.Operation operation, String reason, LoadSchedule schedule) throws DatabaseException{
        DeleteJob deleteJob = new DeleteJob(profile, new File(listFileName));

        if (jobName != null) {
            deleteJob.setUserDefinedJobName(jobName);
        }
        deleteJob.setOperation(operation);
        if (reason != null) {
            deleteJob.setReason(reason);
        }

        deleteJob.setSourcePath(profile.encode(path));


        deleteJob.setLoadSchedule(schedule);

        managedJob = deleteJob;
    }

    @Override
    public boolean supportsConflictReports() {
        return false;
    }


}
