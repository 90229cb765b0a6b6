/*
 * Implements the command-line "copy" command by declaring its options and turning a parsed command
 * line into a job. The static block ranks every long option for the help screen, and getOptions
 * builds the shared Options object once. parseArgs works in a fixed order: it checks for help,
 * initializes profiles, reads load and export settings, and then either rejects job-defining
 * options for a rerun or resume, or validates profiles, paths, metadata and the list file before
 * building a CopyJob and storing it through arcMover. The remaining overrides supply the job type,
 * the last copy job id and the wording of stats and errors.
 */
package com.lanbefen.clienttools.arcmover.cli;

import com.lanbefen.clienttools.arcutils.api.JobException;
import com.lanbefen.clienttools.arcutils.api.JobId;
import com.lanbefen.clienttools.arcutils.api.ManagedJobStats;
import com.lanbefen.clienttools.arcutils.api.jobs.CopyJob;
import com.lanbefen.clienttools.arcutils.api.jobs.ManagedJob;
import com.lanbefen.clienttools.arcutils.config.HCPMoverProperties;
import com.lanbefen.clienttools.arcutils.model.ACLMetadata;
import com.lanbefen.clienttools.arcutils.model.CustomMetadata;
import com.lanbefen.clienttools.arcutils.model.FileMetadata;
import com.lanbefen.clienttools.arcutils.model.LoadSchedule;
import com.lanbefen.clienttools.arcutils.model.Owner;
import com.lanbefen.clienttools.arcutils.model.Retention;
import com.lanbefen.clienttools.arcutils.model.StructuredMetadata;
import com.lanbefen.clienttools.arcutils.profile.AbstractProfileBase;
import com.lanbefen.clienttools.arcutils.profile.FileSystemProfile;
import com.lanbefen.clienttools.arcutils.profile.ProfileManager;
import com.lanbefen.clienttools.arcutils.utils.FileListParser;
import com.lanbefen.clienttools.arcutils.utils.FileListParserException;
import com.lanbefen.clienttools.arcutils.utils.database.DatabaseException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;

/**
 * The "copy" command. It either builds a new CopyJob from a list file, copying the listed items
 * from a path of the source profile to a path of the target profile, or reruns or resumes a stored
 * one, and in that case rejects any options that define the job. The metadata options apply only
 * when copying from the local file system to a namespace.
 */
public class ArcCopy extends ManagedCLIJob {

    /**
     * Long option names, used both when building the Options in getOptions and when querying the
     * parsed CommandLine, so each one must also be a key ranked in the static block.
     */
    private static String SOURCE_PROFILE_OPTION = "source-profile";
    private static String SOURCE_PATH_OPTION = "source-path";
    private static String TARGET_PROFILE_OPTION = "target-profile";
    private static String TARGET_PATH_OPTION = "target-path";
    private static String HOLD_OPTION = "hold";
    private static String INDEX_OPTION = "index";
    private static String SHRED_OPTION = "shred";
    private static String RETENTION_OPTION = "retention";
    private static String CUSTOM_METADATA_OPTION = "custom-metadata";
    private static String ACL_OPTION = "acl";
    private static String OWNER_OPTION = "owner";
    private static String DOMAIN_OPTION = "domain";

    /**
     * Built once on the first getOptions call and shared by every ArcCopy instance.
     */
    private static Options cliOptions = null;
    /**
     * Next free help-screen rank, advanced by addNextCLIOption.
     */
    private static int cliOptionsCount = 0;

    static {
        // The call order here is the help-screen order; every long option needs an entry.
        addNextCLIOption(HELP_OPTION);
        addNextCLIOption(SOURCE_PROFILE_OPTION);
        addNextCLIOption(SOURCE_PATH_OPTION);
        addNextCLIOption(TARGET_PROFILE_OPTION);
        addNextCLIOption(TARGET_PATH_OPTION);
        addNextCLIOption(JOB_NAME);
        addNextCLIOption(IGNORE_CONFLICTS);
        addNextCLIOption(INDEX_OPTION);
        addNextCLIOption(SHRED_OPTION);
        addNextCLIOption(HOLD_OPTION);
        addNextCLIOption(RETENTION_OPTION);
        addNextCLIOption(CUSTOM_METADATA_OPTION);
        addNextCLIOption(ACL_OPTION);
        addNextCLIOption(OWNER_OPTION);
        addNextCLIOption(DOMAIN_OPTION);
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
     * Post-increment, so the first option registered gets rank 0.
     */
    private static void addNextCLIOption(String option) {cliOrder.put(option, cliOptionsCount++);}

    /**
     * numCmdLineArgs counts the positional arguments a new job needs, with the list file last;
     * with 2, a new job needs exactly two positional arguments and a rerun or resume accepts at
     * most one.
     */
    public ArcCopy(String[] args, int numCmdLineArgs) {
        super(args, numCmdLineArgs);
        // commandName has already been set to the OS-specific name during super construction.
        HELP_USAGE_LINE = commandName + " copy --" + SOURCE_PROFILE_OPTION + " <profile_name> --" + SOURCE_PATH_OPTION + " <path> --" +
                TARGET_PROFILE_OPTION + " <profile_name> --" + TARGET_PATH_OPTION + " <path> [options] [list_file]";
        // The header tells the user that list entries are relative to the source path, which
        // matches what FileListParser.validateFile receives in parseArgs.
        HELP_HEADER = "Copies items from the source location to the target location.  Items to copy are listed in the list_file, " +
                "relative to the --" + SOURCE_PATH_OPTION + " directory; they are placed under the --" + TARGET_PATH_OPTION +
                " directory.\n";
    }

    @Override
    public Options getOptions() {
        // The Options object is cached in a static field, so later calls and later ArcCopy
        // instances get the same object without rebuilding it.
        if (ArcCopy.cliOptions == null) {
            Options options = new Options();

            // OptionBuilder collects settings in static state until create() resets it, so each
            // option's calls come directly before its own create().
            OptionBuilder.withDescription("Displays this help text (the default behavior).");
            OptionBuilder.withLongOpt(HELP_OPTION);
            // parseArgs tests for this short name "h".
            options.addOption(OptionBuilder.create("h"));

            OptionBuilder.withArgName("profile_name");
            OptionBuilder.hasArg();
            OptionBuilder.withDescription("Source location for the copy operation: either a namespace profile name or LFS for the local " +
                    "file system.");
            OptionBuilder.withLongOpt(SOURCE_PROFILE_OPTION);
            // create() with no short name makes a long-only option, so it can only be matched by
            // its "--" form.
            options.addOption(OptionBuilder.create());

            OptionBuilder.withArgName("path");
            OptionBuilder.hasArg();
            OptionBuilder.withDescription("Directory of the source location that the items in the list_file are relative to.");
            OptionBuilder.withLongOpt(SOURCE_PATH_OPTION);
            options.addOption(OptionBuilder.create());

            OptionBuilder.withArgName("profile_name");
            OptionBuilder.hasArg();
            OptionBuilder.withDescription("Target location for the copy operation: either a namespace profile name or LFS for the local " +
                    "file system.");
            OptionBuilder.withLongOpt(TARGET_PROFILE_OPTION);
            options.addOption(OptionBuilder.create());

            OptionBuilder.withArgName("path");
            OptionBuilder.hasArg();
            OptionBuilder.withDescription("Directory of the target location in which to place the copied items.");
            OptionBuilder.withLongOpt(TARGET_PATH_OPTION);
            options.addOption(OptionBuilder.create());

            // No hasArg call, so this is a plain flag that parseArgs reads with hasOption.
            OptionBuilder.withDescription("Treats objects that already exist at the target as successfully copied instead of as " +
                    "conflicts.");
            OptionBuilder.withLongOpt(IGNORE_CONFLICTS);
            options.addOption(OptionBuilder.create());

            // The text value is turned into a boolean by Boolean.valueOf in getIngestionMetadata.
            OptionBuilder.withArgName("true|false");
            OptionBuilder.hasArg();
            OptionBuilder.withDescription("Specifies whether copied objects should be marked for indexing.  " +
                    "Only allowed when copying from the local file system to a namespace.");
            OptionBuilder.withLongOpt(INDEX_OPTION);
            options.addOption(OptionBuilder.create());

            OptionBuilder.withArgName("true|false");
            OptionBuilder.hasArg();
            OptionBuilder.withDescription("Specifies whether copied objects should be marked for shredding.  " +
                    "Only allowed when copying from the local file system to a namespace.");
            OptionBuilder.withLongOpt(SHRED_OPTION);
            options.addOption(OptionBuilder.create());

            OptionBuilder.withArgName("true|false");
            OptionBuilder.hasArg();
            OptionBuilder.withDescription("Specifies whether copied objects should be placed on hold.  " +
                    "Only allowed when copying from the local file system to a namespace.");
            OptionBuilder.withLongOpt(HOLD_OPTION);
            options.addOption(OptionBuilder.create());

            // The raw text is handed unchanged to Retention.fromHcapValue in getIngestionMetadata.
            OptionBuilder.withArgName("retention_setting");
            OptionBuilder.hasArg();
            OptionBuilder.withDescription("Retention setting for copied objects.  " +
                    "Only allowed when copying from the local file system to a namespace.");
            OptionBuilder.withLongOpt(RETENTION_OPTION);
            options.addOption(OptionBuilder.create());

            // The path is kept as text and wrapped in a FILE-form CustomMetadata only when the
            // profile pair allows metadata.
            OptionBuilder.withArgName("path");
            OptionBuilder.hasArg();
            OptionBuilder.withDescription("Custom metadata path.  Can be relative or absolute.  " +
                    "Only allowed when copying from the local file system to a namespace.");
            OptionBuilder.withLongOpt(CUSTOM_METADATA_OPTION);
            options.addOption(OptionBuilder.create());

            OptionBuilder.withArgName("path");
            OptionBuilder.hasArg();
            OptionBuilder.withDescription("ACL path.  Can be relative or absolute.  " +
                    "Only allowed when copying from the local file system to a HCP 5.0 or later namespace.");
            OptionBuilder.withLongOpt(ACL_OPTION);
            options.addOption(OptionBuilder.create());

            OptionBuilder.withArgName("name");
            OptionBuilder.hasArg();
            OptionBuilder.withDescription("Owner's name for copied objects.  " +
                    "Only allowed when copying from the local file system to a HCP 5.0 or later namespace.");
            OptionBuilder.withLongOpt(OWNER_OPTION);
            options.addOption(OptionBuilder.create());

            OptionBuilder.withArgName("domain");
            OptionBuilder.hasArg();
            OptionBuilder.withDescription("Owner's domain, used together with --" + OWNER_OPTION + ".  " +
                    "Only allowed when copying from the local file system to a HCP 5.0 or later namespace.");
            OptionBuilder.withLongOpt(DOMAIN_OPTION);
            options.addOption(OptionBuilder.create());

            OptionBuilder.withArgName("job_name");
            // The value may be omitted, so "--rerun" alone parses as valid.
            OptionBuilder.hasOptionalArg();
            OptionBuilder.withDescription("Reruns the copy job with the given job name if provided; if no name is provided" +
                    " it reruns the last copy job run.  When rerunning you can change the load and export settings.  " +
                    "Any changes to profiles, paths or metadata values will not change what is set in the job.");
            OptionBuilder.withLongOpt(RERUN);
            options.addOption(OptionBuilder.create());

            OptionBuilder.withArgName("job_name");
            OptionBuilder.hasOptionalArg();
            OptionBuilder.withDescription("Resumes the copy job from where it left off; if no name is provided" +
                    " it resumes the last copy job run.  When resuming you can change the load and export settings.  " +
                    "Any changes to profiles, paths or metadata values will not change what is set in the job.");
            OptionBuilder.withLongOpt(RESUME);
            options.addOption(OptionBuilder.create());

            // Only the export type is declared here; its path and prefix options are ranked in the
            // static block and come from getSharedOptions.
            OptionBuilder.withArgName("results_types");
            OptionBuilder.hasArg();
            OptionBuilder.withDescription("Types of results lists to export: either ALL or a comma-separated list that includes one or " +
                    "more of SUCCESS, FAILURE, JOBLIST, and CONFLICT.  " +
                    "If omitted no results lists are exported.");
            OptionBuilder.withLongOpt(EXPORT_RESULTS_TYPE);
            options.addOption(OptionBuilder.create());

            // The remaining options come from here. Their ranks are already listed in the static
            // block.
            getSharedOptions(options);

            // Assigned only after every option has been added, so the cache never holds a partly
            // built set.
            ArcCopy.cliOptions = options;
        }

        return ArcCopy.cliOptions;
    }

    @Override
    protected void parseArgs() throws ParseException {
        CommandLineParser parser = new PosixParser();
        // PosixParser raises ParseException for an unknown option or a missing required value
        // before any of the checks below run.
        CommandLine cmdLine = parser.parse(getOptions(), getArgs());

        // A help request returns before profiles are initialized or any other option is checked.
        printHelp = cmdLine.hasOption("h");
        if (printHelp) {
            return;
        }

        // Must run before the profile lookups below so the SSL callback reflects --insecure.
        initializeProfiles(cmdLine.hasOption(INSECURE_OPTION));

        // Positional arguments left after the options are removed; the list file is taken from
        // here.
        List<String> argList = cmdLine.getArgList();

        // The default schedule is passed to getLoadSchedule with the command line, and this same
        // object is later given to handleRerunAndResume or stored in the new job.
        LoadSchedule schedule = LoadSchedule.getDefaultLoadSchedule();
        getLoadSchedule(cmdLine, schedule);

        // Export settings are read before the rerun check, so they apply to both reruns and new
        // jobs.
        setUpExportListThread(cmdLine);

        // A rerun or resume uses the settings stored in the job, so every job-defining option is
        // an error there.
        boolean rerunning = handleRerunAndResume(cmdLine, schedule);
        if (rerunning) {
            List<String> extraOptions = new ArrayList<String>();
            // Load, connection, export and insecure options are absent from this list, so they
            // stay allowed on a rerun or resume.
            String[] jobOptions = {SOURCE_PROFILE_OPTION, SOURCE_PATH_OPTION, TARGET_PROFILE_OPTION, TARGET_PATH_OPTION, JOB_NAME,
                    IGNORE_CONFLICTS, INDEX_OPTION, SHRED_OPTION, HOLD_OPTION, RETENTION_OPTION, CUSTOM_METADATA_OPTION, ACL_OPTION,
                    OWNER_OPTION, DOMAIN_OPTION};
            for (String option : jobOptions) {
                if (cmdLine.hasOption(option)) {
                    extraOptions.add(option);
                }
            }
            if (!extraOptions.isEmpty()) {
                throw new ParseException(
                    "The following supplied options are not allowed with --" + RESUME + " or --" + RERUN + ": " +
                    extraOptions);
            }
            // One fewer positional argument is allowed here because a rerun takes no list file;
            // with numCmdLineArgs of 2, two positional arguments are rejected.
            if (argList.size() > (numCmdLineArgs - 1)) {
                throw new ParseException("The list_file argument is not allowed with --" + RESUME + " or --" + RERUN);
            }
        } else {
            // This is thrown for too many positional arguments as well as too few.
            if (argList.size() != numCmdLineArgs) {
                throw new ParseException("Missing argument list_file.");
            }
            // The list file is always the last positional argument.
            String listFileName = argList.get(numCmdLineArgs - 1);

            // Each name is resolved to its profile object right after it is read; the profile
            // objects decide below whether metadata options are allowed.
            String srcProfileName = getProfileNameFromCmdLineAndValidateExistance(cmdLine, SOURCE_PROFILE_OPTION);
            AbstractProfileBase srcProfile = ProfileManager.getProfileByName(srcProfileName);
            String tgtProfileName = getProfileNameFromCmdLineAndValidateExistance(cmdLine, TARGET_PROFILE_OPTION);
            AbstractProfileBase tgtProfile = ProfileManager.getProfileByName(tgtProfileName);

            // The raw path text is returned here; it is encoded per profile only in setupCopyJob.
            String sourcePath = validatePath(cmdLine, SOURCE_PATH_OPTION);
            String targetPath = validatePath(cmdLine, TARGET_PATH_OPTION);

            String jobName = null;
            if (cmdLine.hasOption(JOB_NAME)) {
                jobName = cmdLine.getOptionValue(JOB_NAME);
            }

            // Metadata is checked before the list file is read, so a disallowed metadata option
            // fails without reading the file.
            FileMetadata metadata = getIngestionMetadata(cmdLine, srcProfile, tgtProfile);

            try {
                // The list file is validated before any job is created, so a bad file creates no
                // job.
                FileListParser.validateFile(new File(listFileName), srcProfile, sourcePath, targetPath);
            } catch (IOException e) {
                // Both parser failures become a ParseException with the same message prefix, so
                // the caller handles a single exception type.
                throw new ParseException("Error parsing input file.  Msg: " + e.getMessage());
            } catch (FileListParserException e) {
                throw new ParseException("Error parsing input file.  Msg: " + e.getMessage());
            }

            try {
                // setupCopyJob assigns managedJob, so it must run before createManagedJob reads
                // that field.
                setupCopyJob(listFileName, srcProfile, sourcePath, tgtProfile, targetPath, jobName,
                             cmdLine.hasOption(IGNORE_CONFLICTS), metadata, schedule);

                // The returned implementation is kept in managedJobImpl, which marks the job as
                // stored.
                managedJobImpl = arcMover.createManagedJob(managedJob);

            } catch (IllegalArgumentException e) {
                // All three failures of setup or storage are turned into ParseException, with the
                // original message kept after "Msg:".
                throw new ParseException("IllegalArgumentException writing to database during file list parsing.  Msg: " + e.getMessage());
            } catch (DatabaseException e) {
                throw new ParseException("DatabaseException writing to database during file list parsing.  Msg: " + e.getMessage());
            } catch (JobException e) {
                throw new ParseException("JobException writing to database during file list parsing.  Msg: " + e.getMessage());
            }
        }
    }

    /**
     * The option must be present and have a value.
     */
    private String validatePath(CommandLine cmdLine, String option) throws ParseException {
        // An option that is absent gives "Missing Option", so a missing path stops parsing before
        // the job is built.
        if (!cmdLine.hasOption(option)) {
            throw new ParseException("Missing Option: " + option);
        }
        String value = cmdLine.getOptionValue(option);
        if (value == null) {
            throw new ParseException("Invalid " + option + " : " + value);
        }
        return value;
    }

    /**
     * Builds the metadata given on the command line for the copied objects. The metadata options
     * are only allowed when copying from the local file system to a namespace; ACLs also need a
     * target that supports them, and an owner a target that supports owners without anonymous
     * access. A domain given without an owner is ignored.
     */
    private FileMetadata getIngestionMetadata(CommandLine cmdLine, AbstractProfileBase srcProfile, AbstractProfileBase tgtProfile)
            throws ParseException {
        // The empty FileMetadata is returned unchanged when no metadata option is given, so the
        // job always gets a non-null metadata object.
        FileMetadata metadata = new FileMetadata();

        // Local file system to namespace is allowed; namespace to namespace, namespace to local
        // and local to local are not.
        boolean metadataAllowed = srcProfile instanceof FileSystemProfile && !(tgtProfile instanceof FileSystemProfile);
        if (!metadataAllowed) {
            List<String> extraOptions = new ArrayList<String>();
            String[] metadataOptions = {INDEX_OPTION, SHRED_OPTION, HOLD_OPTION, RETENTION_OPTION, CUSTOM_METADATA_OPTION, ACL_OPTION,
                    OWNER_OPTION, DOMAIN_OPTION};
            for (String option : metadataOptions) {
                if (cmdLine.hasOption(option)) {
                    extraOptions.add(option);
                }
            }
            if (!extraOptions.isEmpty()) {
                throw new ParseException("The following supplied options are only allowed when copying from the local file " +
                        "system to a namespace: " + extraOptions);
            }
            // In the disallowed case this point is reached only when none of the eight metadata
            // options was given.
            return metadata;
        }

        // Boolean.valueOf is true only for "true" in any case; any other value sets false.
        if (cmdLine.hasOption(INDEX_OPTION)) { metadata.setSearchIndex(Boolean.valueOf(cmdLine.getOptionValue(INDEX_OPTION))); }
        // For example "--shred yes" stores false rather than failing, because Boolean.valueOf
        // never throws.
        if (cmdLine.hasOption(SHRED_OPTION)) { metadata.setShred(Boolean.valueOf(cmdLine.getOptionValue(SHRED_OPTION))); }
        if (cmdLine.hasOption(HOLD_OPTION)) { metadata.setRetentionHold(Boolean.valueOf(cmdLine.getOptionValue(HOLD_OPTION))); }
        if (cmdLine.hasOption(RETENTION_OPTION)) {
            metadata.setRetention(Retention.fromHcapValue(cmdLine.getOptionValue(RETENTION_OPTION)));
        }
        if (cmdLine.hasOption(CUSTOM_METADATA_OPTION)) {
            // FILE form means the value is a path to a file that holds the metadata, as the option
            // help describes.
            metadata.setCustomMetadata(new CustomMetadata(StructuredMetadata.Form.FILE, cmdLine.getOptionValue(CUSTOM_METADATA_OPTION)));
        }
        if (cmdLine.hasOption(ACL_OPTION)) {
            // ACL support is a property of the target profile, checked only after the source and
            // target pair has been accepted.
            if (!tgtProfile.supportsACLs()) {
                throw new ParseException("The " + ACL_OPTION + " option may only be specified when copying from the local file system " +
                        "to a HCP 5.0 or later namespace.");
            }
            metadata.setACL(new ACLMetadata(StructuredMetadata.Form.FILE, cmdLine.getOptionValue(ACL_OPTION)));
        }
        if (cmdLine.hasOption(OWNER_OPTION)) {
            // The anonymous check comes first, so an anonymous profile gets the anonymous message
            // even if it also lacks owner support.
            if (tgtProfile.isAnonymousAccess()) {
                throw new ParseException("Cannot use owner option with an anonymous namespace profile.");
            }
            if (!tgtProfile.supportsOwner()) {
                throw new ParseException("The " + OWNER_OPTION + " option may only be specified when copying from the local file " +
                        "system to a HCP 5.0 or later namespace.");
            }
            // With a domain, the owner is name plus domain. Without one, an empty name gives a
            // PUBLIC owner.
            Owner owner;
            String ownerName = cmdLine.getOptionValue(OWNER_OPTION);
            if (cmdLine.hasOption(DOMAIN_OPTION)) {
                owner = new Owner(ownerName, cmdLine.getOptionValue(DOMAIN_OPTION));
            } else if (ownerName.length() == 0) {
                owner = new Owner(Owner.OwnerType.PUBLIC);
            } else {
                owner = new Owner(ownerName);
            }
            metadata.setOwner(owner);
        }
        return metadata;
    }

    /**
     * Fills in a CopyJob and leaves it in managedJob; it does not store the job, which parseArgs
     * does next with createManagedJob.
     */
    private void setupCopyJob(String listFileName, AbstractProfileBase srcProfile, String sourcePath, AbstractProfileBase tgtProfile,
                              String targetPath, String jobName, boolean ignoreConflicts, FileMetadata metadata,
                              LoadSchedule schedule) {
        CopyJob copyJob = new CopyJob(srcProfile, tgtProfile, new File(listFileName));

        // Without a user-defined name, the name is whatever CopyJob sets on its own.
        if (jobName != null) {
            copyJob.setUserDefinedJobName(jobName);
        }
        // Paths are kept in each profile's encoded form.
        copyJob.setSourcePath(srcProfile.encode(sourcePath));
        copyJob.setTargetPath(tgtProfile.encode(targetPath));
        copyJob.setIgnoreConflicts(ignoreConflicts);
        copyJob.setIngestionMetadata(metadata);
        copyJob.setLoadSchedule(schedule);

        // Shared field inherited from ManagedCLIJob; parseArgs reads it right after this call
        // returns.
        managedJob = copyJob;
    }

    @Override
    protected String getErrorMessage() {
        // Suffix for the failure message; it starts with a space and ends with ": " so the reason
        // can be appended.
        return " failed to copy because: ";
    }

    /**
     * Tells the shared job code that this command creates and looks up COPY jobs.
     */
    @Override
    protected ManagedJob.Type getJobType() { return ManagedJob.Type.COPY; }

    /**
     * A stored value that is not a number throws NumberFormatException.
     */
    @Override
    protected JobId getLastJobID() throws NumberFormatException { return new JobId(Long.parseLong(HCPMoverProperties.LAST_COPY_JOB_RUN.get())); }

    /**
     * The explicit argument indexes reorder the values: %3 is the discovered count, %1 and %2 are
     * completed over total objects, and %4 and %5 are completed over total kilobytes, each printed
     * with grouping separators.
     */
    @Override
    protected String getFormattedJobStats(ManagedJobStats jobStats) {
        // For example "1,500 objects found,  1,200/1,400 files copied,  2,048/4,096 KB".
        return String.format("%3$,d objects found,\t%1$,d/%2$,d files copied,\t%4$,d/%5$,d KB", jobStats.getCompletedObjectCount(),
                jobStats.getTotalObjectCount(), jobStats.getDiscoveredObjectCount(), jobStats.getCompletedBytesInKB(),
                jobStats.getTotalBytesInKB());
    }

    /**
     * Labels stay within the 21 characters of "Total Objects to Copy".
     */
    @Override
    protected void appendAdditionalOutput(ManagedJobStats jobStats, StringBuilder sb, String padding) {
        // Only one extra line is added after the common stats, with throughput shown in KB/s.
        appendLabel(sb, "Average Throughput", padding).append(jobStats.getAverageThroughput()).append(" KB/s").append(NEWLINE);
    }

    /**
     * Returning true allows conflict results, matching the --ignore-conflicts option and the
     * CONFLICT export type.
     */
    @Override
    public boolean supportsConflictReports() {
        return true;
    }
}
