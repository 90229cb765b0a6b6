/*
 * Sets metadata (index, hold, shred, retention, custom metadata, ACL, owner) on the objects named
 * in a list file within an HCP namespace profile. A static block records the order of the accepted
 * options, and getOptions builds and caches the commons-cli Options. parseArgs either takes the
 * rerun/resume path or validates the profile, path and list file and builds a FileMetadata from
 * the options. setupMetadataJob wraps that metadata in a SetMetadataJob held in the inherited
 * managedJob field, which parseArgs then passes to arcMover. The remaining overrides give the
 * ManagedCLIJob base class this job's type, last job id, stats text and error prefix.
 */
package com.lanbefen.clienttools.arcmover.cli;

import com.lanbefen.clienttools.arcutils.api.JobId;
import com.lanbefen.clienttools.arcutils.api.ManagedJobStats;
import com.lanbefen.clienttools.arcutils.api.jobs.ManagedJob;
import com.lanbefen.clienttools.arcutils.api.jobs.SetMetadataJob;
import com.lanbefen.clienttools.arcutils.config.HCPMoverProperties;
import com.lanbefen.clienttools.arcutils.model.ACLMetadata;
import com.lanbefen.clienttools.arcutils.model.CustomMetadata;
import com.lanbefen.clienttools.arcutils.model.FileMetadata;
import com.lanbefen.clienttools.arcutils.model.LoadSchedule;
import com.lanbefen.clienttools.arcutils.model.Owner;
import com.lanbefen.clienttools.arcutils.model.Retention;
import com.lanbefen.clienttools.arcutils.model.StructuredMetadata;
import com.lanbefen.clienttools.arcutils.profile.AbstractProfileBase;
import com.lanbefen.clienttools.arcutils.profile.ProfileManager;
import com.lanbefen.clienttools.arcutils.utils.FileListParser;
import com.lanbefen.clienttools.arcutils.utils.FileListParserException;
import com.lanbefen.clienttools.arcutils.utils.database.DatabaseException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;

/**
 * CLI job for the metadata command; parseArgs must run before the base class can use managedJob or
 * managedJobImpl, since only the non-rerun path of parseArgs sets them here.
 */
public class ArcMetadata extends ManagedCLIJob {

    /**
     * Long option names; these strings are both the keys passed to cmdLine.hasOption and the keys
     * stored in cliOrder.
     */
    private static String PROFILE_OPTION = "profile";
    private static String PATH_OPTION = "path";
    private static String HOLD_OPTION = "hold";
    private static String INDEX_OPTION = "index";
    private static String SHRED_OPTION = "shred";
    private static String RETENTION_OPTION = "retention";
    private static String CUSTOM_METADATA_OPTION = "custom-metadata";
    private static String ACL_OPTION = "acl";
    private static String OWNER_OPTION =  "owner";
    private static String DOMAIN_OPTION = "domain";

    /**
     * Built lazily by getOptions and shared by every instance, so the options are constructed at
     * most once per class load.
     */
    private static Options cliOptions = null;

    /**
     * Running counter for addNextCLIOption; it must be declared and initialized above the static
     * block, otherwise the block would run first and a later "= 0" would reset it after the
     * increments.
     */
    private static int cliOptionsCount = 0;

    static {
        // Each call stores the next counter value, so HELP_OPTION gets 0, PROFILE_OPTION 1,
        // PATH_OPTION 2 and so on; reordering these lines changes the recorded positions.
        addNextCLIOption(HELP_OPTION);
        addNextCLIOption(PROFILE_OPTION);
        addNextCLIOption(PATH_OPTION);
        addNextCLIOption(ManagedCLIJob.JOB_NAME);
        addNextCLIOption(HOLD_OPTION);
        addNextCLIOption(INDEX_OPTION);
        addNextCLIOption(SHRED_OPTION);
        addNextCLIOption(RETENTION_OPTION);
        addNextCLIOption(CUSTOM_METADATA_OPTION);
        addNextCLIOption(ACL_OPTION);
        addNextCLIOption(OWNER_OPTION);
        addNextCLIOption(DOMAIN_OPTION);
        addNextCLIOption(ManagedCLIJob.MAX_CONNECTIONS);
        addNextCLIOption(ManagedCLIJob.MAX_NODE_CONNECTIONS);
        addNextCLIOption(ManagedCLIJob.REDUCED_MAX_CONNECTIONS);
        addNextCLIOption(ManagedCLIJob.REDUCED_MAX_NODE_CONNECTIONS);
        addNextCLIOption(ManagedCLIJob.REDUCED_START);
        addNextCLIOption(ManagedCLIJob.REDUCED_END);
        addNextCLIOption(ManagedCLIJob.IGNORE_CONFLICTS);
        addNextCLIOption(ManagedCLIJob.EXPORT_RESULTS_TYPE);
        addNextCLIOption(ManagedCLIJob.EXPORT_RESULTS_PATH);
        addNextCLIOption(ManagedCLIJob.EXPORT_RESULTS_PREFIX);
        addNextCLIOption(ManagedCLIJob.RESUME);
        addNextCLIOption(ManagedCLIJob.RERUN);
        addNextCLIOption(ManagedCLIJob.INSECURE_OPTION);
    }

    /**
     * Puts the option into the inherited cliOrder map with the current counter value, then
     * increments the counter.
     */
    private static void addNextCLIOption(String option) {
        cliOrder.put(option, cliOptionsCount++);
    }

    /**
     * numCmdLineArgs is the expected positional-argument count; parseArgs treats its last position
     * as the list file.
     */
    public ArcMetadata(final String[] args, final int numCmdLineArgs) {
        super(args, numCmdLineArgs);
        // Help text fields are inherited and are overwritten on each construction.
        HELP_USAGE_LINE = commandName +
                " metadata --profile <profile_name> [options] [list_file]";
        HELP_HEADER = "Sets metadata on items from the specified location.  " +
                "Items to update are listed in the list_file.\n";
    }

    /**
     * Only the first call builds the Options; later calls return the cached static instance, so
     * changes to the option definitions below take effect only on a fresh class load.
     */
    @Override
    @SuppressWarnings("static-access")
    public Options getOptions() {
        if (cliOptions == null) {

            Options options = new Options();

            // OptionBuilder keeps its settings in static state until create() is called, so each
            // group of calls must end with create() before the next option is described.
            OptionBuilder.withDescription("Displays this help text (the default behavior).");
            OptionBuilder.withLongOpt(HELP_OPTION);
            options.addOption(OptionBuilder.create("h"));

            OptionBuilder.withArgName("profile_name");
            OptionBuilder.hasArg();
            OptionBuilder.withDescription("Target location for the set metadata operation: a namespace profile name.");
            OptionBuilder.withLongOpt(PROFILE_OPTION);
            options.addOption(OptionBuilder.create("p"));

            OptionBuilder.withArgName("path");
            OptionBuilder.hasArg();
            OptionBuilder.withDescription("Directory in which to perform the set metadata operation.");
            OptionBuilder.withLongOpt(PATH_OPTION);
            // create() with no argument makes a long-only option; only help ("h") and profile
            // ("p") have short names.
            options.addOption(OptionBuilder.create());

            OptionBuilder.withArgName("path");
            OptionBuilder.hasArg();
            OptionBuilder.withDescription("Custom metadata path.  Can be relative or absolute.");
            OptionBuilder.withLongOpt(CUSTOM_METADATA_OPTION);
            options.addOption(OptionBuilder.create());

            OptionBuilder.withArgName("path");
            OptionBuilder.hasArg();
            OptionBuilder.withDescription("ACL path.  Can be relative or absolute.  This option only applies when updating a HCP 5.0 or later namespace.");
            OptionBuilder.withLongOpt(ACL_OPTION);
            options.addOption(OptionBuilder.create());

            OptionBuilder.withArgName("path");
            OptionBuilder.hasArg();
            OptionBuilder.withDescription("Owner's name.  This option applies only when updating a HCP 5.0 or later namespace.");
            OptionBuilder.withLongOpt(OWNER_OPTION);
            options.addOption(OptionBuilder.create());

            OptionBuilder.withArgName("path");
            OptionBuilder.hasArg();
            OptionBuilder.withDescription("Owner's domain.  This option applies only when updating a HCP 5.0 or later namespace.");
            OptionBuilder.withLongOpt(DOMAIN_OPTION);
            options.addOption(OptionBuilder.create());

            OptionBuilder.withArgName("true|false");
            OptionBuilder.hasArg();
            OptionBuilder.withDescription("Specifies whether copied objects should be marked for indexing.");
            OptionBuilder.withLongOpt(INDEX_OPTION);
            options.addOption(OptionBuilder.create());

            OptionBuilder.withArgName("true|false");
            OptionBuilder.hasArg();
            OptionBuilder.withDescription("Specifies whether copied objects should be marked for shredding.");
            OptionBuilder.withLongOpt(SHRED_OPTION);
            options.addOption(OptionBuilder.create());

            OptionBuilder.withArgName("true|false");
            OptionBuilder.hasArg();
            OptionBuilder.withDescription("Specifies whether objects should be placed on hold.");
            OptionBuilder.withLongOpt(HOLD_OPTION);
            options.addOption(OptionBuilder.create());

            OptionBuilder.withArgName("retention_setting");
            OptionBuilder.hasArg();
            OptionBuilder.withDescription("Retention setting for copied objects.");
            OptionBuilder.withLongOpt(RETENTION_OPTION);
            options.addOption(OptionBuilder.create());

            OptionBuilder.withArgName("job_name");
            // hasOptionalArg lets --rerun and --resume be given with or without a job name.
            OptionBuilder.hasOptionalArg();
            OptionBuilder.withDescription("Reruns the metadata job with the given job name if provided; if no name is provided it reruns the last metadata job run.  " +
                "When rerunning you can change the load and export settings.  Any changes to profiles, paths or metadata values will not change what is set in the job.");
            OptionBuilder.withLongOpt(ManagedCLIJob.RERUN);
            options.addOption(OptionBuilder.create());

            OptionBuilder.withArgName("job_name");
            OptionBuilder.hasOptionalArg();
            OptionBuilder.withDescription("Resumes the metadata job from where it left off, if no name is provided it resumes the last metadata job run.  " +
                "When rerunning you can change the load and export settings.  Any changes to profiles, paths or metadata values will not change what is set in the job.");
            OptionBuilder.withLongOpt(ManagedCLIJob.RESUME);
            options.addOption(OptionBuilder.create());

            OptionBuilder.withArgName("results_types");
            OptionBuilder.hasArg();
            OptionBuilder.withDescription("Types of results lists to export: either ALL or a comma-separated list that includes one or more of SUCCESS, FAILURE, and JOBLIST.  "
                    + "If omitted no results lists are exported.");
            OptionBuilder.withLongOpt(ManagedCLIJob.EXPORT_RESULTS_TYPE);
            options.addOption(OptionBuilder.create());

            // Add Shared Options
            this.getSharedOptions(options);

            cliOptions = options;
        }
        return cliOptions;
    }

    /**
     * Flow: help check, profile initialization, load schedule and export setup, then either the
     * rerun/resume checks or full validation and job creation.
     */
    @Override
    protected void parseArgs()
            throws ParseException {
        // PosixParser parses against the cached options; an unknown option or a missing required
        // argument surfaces as ParseException.
        CommandLineParser parser = new PosixParser();
        CommandLine cmdLine = parser.parse(this.getOptions(), getArgs());

        // Check if the user only wants to display help.
        printHelp = cmdLine.hasOption("h");
        // Returning here skips profile initialization and all validation, so --help works even
        // with otherwise invalid arguments.
        if (printHelp) { return; }

        this.initializeProfiles(cmdLine.hasOption("insecure"));

        List<String> argList = cmdLine.getArgList();

        // The schedule and export settings are read before rerun handling, which lets a rerun or
        // resume change load and export settings while everything else comes from the stored job.
        LoadSchedule schedule = LoadSchedule.getDefaultLoadSchedule();
        // Check for load schedule options
        this.getLoadSchedule(cmdLine, schedule);
        this.setUpExportListThread(cmdLine);

        // A true result means --rerun or --resume was given; in that case this method builds no
        // new job.
        boolean rerunning = this.handleRerunAndResume(cmdLine, schedule);

        // A rerun reuses the stored job definition, so any option that would define a new job is
        // collected and rejected together in one message.
        if (rerunning) {
            List<String> extraOptions = new ArrayList<String>();
            if (cmdLine.hasOption(PROFILE_OPTION)) { extraOptions.add(PROFILE_OPTION); }
            if (cmdLine.hasOption(PATH_OPTION)) { extraOptions.add(PATH_OPTION); }
            if (cmdLine.hasOption(ManagedCLIJob.JOB_NAME)) { extraOptions.add(ManagedCLIJob.JOB_NAME); }
            if (cmdLine.hasOption(HOLD_OPTION)) { extraOptions.add(HOLD_OPTION); }
            if (cmdLine.hasOption(INDEX_OPTION)) { extraOptions.add(INDEX_OPTION); }
            if (cmdLine.hasOption(SHRED_OPTION)) { extraOptions.add(SHRED_OPTION); }
            if (cmdLine.hasOption(RETENTION_OPTION)) { extraOptions.add(RETENTION_OPTION); }
            if (cmdLine.hasOption(CUSTOM_METADATA_OPTION)) { extraOptions.add(CUSTOM_METADATA_OPTION); }
            if (cmdLine.hasOption(ACL_OPTION)) { extraOptions.add(ACL_OPTION); }
            if (cmdLine.hasOption(OWNER_OPTION)) { extraOptions.add(OWNER_OPTION); }
            if (cmdLine.hasOption(DOMAIN_OPTION)) { extraOptions.add(DOMAIN_OPTION); }
            
            if (!extraOptions.isEmpty()) {
                throw new ParseException("The following supplied options are not allowed with " +
                        "--" + ManagedCLIJob.RESUME + " or --" + ManagedCLIJob.RERUN + ": " + extraOptions);
            }
            // With numCmdLineArgs of 2, a rerun accepts at most 1 positional argument; a second
            // one would be the list file and is rejected.
            if (argList.size() > numCmdLineArgs - 1) {
                throw new ParseException("The list_file argument is not allowed with " +
                        "--" + ManagedCLIJob.RESUME + " or --" + ManagedCLIJob.RERUN);
            }
        } else {
            // A new job needs exactly numCmdLineArgs positional arguments, for example 2 when
            // numCmdLineArgs is 2; too many also gives the "Missing argument" message.
            if (argList.size() != numCmdLineArgs) {
                throw new ParseException("Missing argument list_file.");
            }

            // The list file is always the last expected positional argument.
            String listFileName = argList.get(numCmdLineArgs - 1);

            String profileName = this.getProfileNameFromCmdLineAndValidateExistance(cmdLine, PROFILE_OPTION);
            AbstractProfileBase profile = ProfileManager.getProfileByName(profileName);
            // Checked before any metadata options are read, so non-namespace profiles fail early.
            if (!profile.isAuthNamespace()) {
                throw new ParseException("Metadata may only be set on HCP namespaces.");
            }

            String path = this.validatePath(cmdLine);

            String jobName = null;
            if (cmdLine.hasOption(JOB_NAME)) {
                jobName = cmdLine.getOptionValue(JOB_NAME);
            }

            // Only options that are present are set; absent ones leave the FileMetadata fields at
            // whatever FileMetadata starts with.
            FileMetadata metadata = new FileMetadata();
            // new Boolean(String) is true only for "true" ignoring case, so "yes" or "1" silently
            // becomes false rather than an error.
            if (cmdLine.hasOption(INDEX_OPTION)) { metadata.setSearchIndex(new Boolean(cmdLine.getOptionValue(INDEX_OPTION))); }
            if (cmdLine.hasOption(HOLD_OPTION)) { metadata.setRetentionHold(new Boolean(cmdLine.getOptionValue(HOLD_OPTION))); }
            if (cmdLine.hasOption(SHRED_OPTION)) { metadata.setShred(new Boolean(cmdLine.getOptionValue(SHRED_OPTION))); }
            if (cmdLine.hasOption(RETENTION_OPTION)) {
                String cmdLineRetentionValue = cmdLine.getOptionValue(RETENTION_OPTION);
                // The retention text is handed to Retention.fromHcapValue unchanged; how it is
                // checked is up to that method.
                Retention retention = Retention.fromHcapValue(cmdLineRetentionValue);
                metadata.setRetention(retention);
            }
            if (cmdLine.hasOption(CUSTOM_METADATA_OPTION)) {
                // The option value is passed with Form.FILE, and the ACL below is built the same
                // way; the help text describes both values as relative or absolute paths.
                CustomMetadata customMetadata = new CustomMetadata(StructuredMetadata.Form.FILE, cmdLine.getOptionValue(CUSTOM_METADATA_OPTION));
                metadata.setCustomMetadata(customMetadata);
            }
            if (cmdLine.hasOption(ACL_OPTION)) {
                // ACLs are refused for profiles that do not report ACL support, before the ACL
                // object is built.
                if (!profile.supportsACLs()) {
                    throw new ParseException("The " + ACL_OPTION + " may only be specified when updating a HCP 5.0 or later namespace.");
                }
                ACLMetadata acl = new ACLMetadata(StructuredMetadata.Form.FILE, cmdLine.getOptionValue(ACL_OPTION));
                metadata.setACL(acl);
            }
            // Anonymous profiles reject --owner before the owner-support check runs.
            if (profile.isAnonymousAccess()){
                if (cmdLine.hasOption(OWNER_OPTION) ) {
                    throw new ParseException("Cannot use owner option with an anonymous namespace profile.");
                }
            }

            if (profile.supportsOwner()) {
                if(cmdLine.hasOption(OWNER_OPTION)) {
                    Owner owner;
                    // The domain is read only when --owner is also given; a --domain alone on an
                    // owner-supporting profile is not used.
                    if (cmdLine.hasOption(DOMAIN_OPTION)) {
                        owner = new Owner(cmdLine.getOptionValue(OWNER_OPTION), cmdLine.getOptionValue(DOMAIN_OPTION));
                    } else {
                        String ownerName = cmdLine.getOptionValue(OWNER_OPTION);
                        // An empty owner name, for example --owner "", selects the PUBLIC owner
                        // type instead of a named owner.
                        if (ownerName.length() == 0) {
                            owner = new Owner(Owner.OwnerType.PUBLIC);
                        } else {
                            owner = new Owner(ownerName);
                        }
                    }
                    metadata.setOwner(owner);
                }
            } else {
                // Without owner support, --owner and --domain are both gathered and rejected in
                // one message.
                List<String> extraOptions = new ArrayList<String>();
                if (cmdLine.hasOption(OWNER_OPTION)) { extraOptions.add(OWNER_OPTION); }
                if (cmdLine.hasOption(DOMAIN_OPTION)) { extraOptions.add(DOMAIN_OPTION); }
                if (!extraOptions.isEmpty()) {
                    throw new ParseException("The following supplied options are only allowed when copying from the local file " +
                            "system to an HCP 5.0 or later namespace: " + extraOptions);
                }
            }

            try {
                // The list file is checked against the profile and path before any job is set up,
                // so a bad file fails as a ParseException with nothing created.
                FileListParser.validateFile(new File(listFileName), profile, path, "");
            } catch (IOException e) {
                throw new ParseException("Error parsing input file.  Msg: " + e.getMessage());
            } catch (FileListParserException e) {
                throw new ParseException("Error parsing input file.  Msg: " + e.getMessage());
            }

            // setupMetadataJob must run first because it assigns managedJob, which
            // createManagedJob then receives.
            try {
                this.setupMetadataJob(listFileName, profile, path, jobName, metadata, schedule);
                managedJobImpl = arcMover.createManagedJob(managedJob);

            } catch (Exception e) {
                LOG.log(Level.SEVERE, "An error occurred preparing a metadata job", e);
                throw new ParseException("Error writing to database during file list parsing.  Msg: " + e.getMessage());
            }
        }
    }

    /**
     * Validate the path that the user specifies with the path option.
     * The option must be present and have a value.
     * @param cmdLine
     * @return path
     * @throws ParseException
     */
    private String validatePath(CommandLine cmdLine) throws ParseException {
        // A missing --path is an error; there is no default directory.
        if (!cmdLine.hasOption(PATH_OPTION)) {
            throw new ParseException("Missing Option: " + PATH_OPTION);
        }
        String value = cmdLine.getOptionValue(PATH_OPTION);
        String retval = null;
        // retval stays null only when getOptionValue returns null, which leads to the "Invalid"
        // error below.
        if ( value != null ) {
            retval = value;
        }
        if ( retval == null ) {
            throw new ParseException("Invalid "+PATH_OPTION+" : " + value);
        }
        return retval;
    }
    @Override
    protected void appendAdditionalOutput(ManagedJobStats jobStats, StringBuilder sb, String padding) {};

    @Override
    protected String getFormattedJobStats(ManagedJobStats jobStats) {
        // Argument indexes reorder the values: with 12 discovered, 5 completed and 10 total it
        // prints "12 objects found,\t5/10 objects updated", with thousands separators such as
        // 1,234.
        return String.format("%3$,d objects found,\t%1$,d/%2$,d objects updated",
                jobStats.getCompletedObjectCount(),
                jobStats.getTotalObjectCount(),
                jobStats.getDiscoveredObjectCount());
    }

    @Override
    protected String getErrorMessage() { return " failed to update metadata because: "; }

    @Override
    protected ManagedJob.Type getJobType() { return ManagedJob.Type.SET_METADATA; }

    /**
     * Reads the last metadata job id from the stored properties; a non-numeric value throws
     * NumberFormatException, which this method declares.
     */
    @Override
    protected JobId getLastJobID() throws NumberFormatException {
        return new JobId(Long.parseLong(HCPMoverProperties.LAST_METADATA_JOB_RUN.get()));
    }

    /**
     * Builds the job from the list file and profile and stores it in managedJob, then applies the
     * source path, optional name, schedule and metadata to that same object.
     */
    private void setupMetadataJob(String listFileName, AbstractProfileBase profile, String path, String jobName,
                                  FileMetadata metadata, LoadSchedule schedule) throws DatabaseException {
        SetMetadataJob job = new SetMetadataJob(profile, new File(listFileName));
        managedJob = job;
        // The path is stored in the form returned by profile.encode, not as typed.
        managedJob.setSourcePath(profile.encode(path));

        // With no --job-name the user-defined name is left unset.
        if (jobName != null) {
            managedJob.setUserDefinedJobName(jobName);
        }

        managedJob.setLoadSchedule(schedule);

        job.setIngestionMetadata(metadata);
    }

    /**
     * Metadata jobs report no conflict reports to the base class.
     */
    @Override
    public boolean supportsConflictReports() { return false; }
}
