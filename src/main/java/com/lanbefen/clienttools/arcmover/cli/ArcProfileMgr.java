/*
 * Implements the command-line tool that lists, shows, creates and deletes namespace profiles. main
 * builds an instance, parseArgs turns the arguments into operation flags and new-profile fields
 * held on that instance, and execute runs the operation picked by those flags and prints its text
 * to the given writer. parseArgs must run before execute, because execute only reads state that
 * parseArgs sets. Validation failures surface as ParseException, which makes main print the help
 * screen. Storing and looking up profiles and testing connections are handed to ProfileManager and
 * the mover engine, and failures are reported by setting the inherited exit code.
 */
package com.lanbefen.clienttools.arcmover.cli;

import com.lanbefen.clienttools.arcutils.api.ArcMoverEngine;
import com.lanbefen.clienttools.arcutils.api.ArcMoverFactory;
import com.lanbefen.clienttools.arcutils.config.ConfigurationException;
import com.lanbefen.clienttools.arcutils.config.ConfigurationHelper;
import com.lanbefen.clienttools.arcutils.impl.adapter.ConnectionTestException;
import com.lanbefen.clienttools.arcutils.profile.AbstractProfileBase;
import com.lanbefen.clienttools.arcutils.profile.FileSystemProfile;
import com.lanbefen.clienttools.arcutils.profile.HCAPProfile;
import com.lanbefen.clienttools.arcutils.profile.Hcp3AuthNamespaceProfile;
import com.lanbefen.clienttools.arcutils.profile.Hcp3DefaultNamespaceProfile;
import com.lanbefen.clienttools.arcutils.profile.Hcp5AuthNamespaceProfile;
import com.lanbefen.clienttools.arcutils.profile.Hcp6AuthNamespaceProfile;
import com.lanbefen.clienttools.arcutils.profile.ProfileManager;
import com.lanbefen.clienttools.arcutils.profile.ProfileType;
import com.lanbefen.clienttools.arcutils.utils.database.DBUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrBuilder;

/**
 * arcProfileMgr is used to create, delete or display namespace profiles.
 */
public class ArcProfileMgr extends AbstractArcCli {

	public static final String PACKAGE_NAME = ArcProfileMgr.class.getPackage().getName();

	public static final String CLASS_FULL_NAME = ArcProfileMgr.class.getName();
	/**
	 * Strips the package and its dot, so "com.lanbefen.clienttools.arcmover.cli.ArcProfileMgr"
	 * becomes "ArcProfileMgr".
	 */
	public static final String CLASS_NAME = CLASS_FULL_NAME.substring(PACKAGE_NAME.length() + 1);

	/**
	 * Logger named by the full class name; main, deleteProfile and createProfile log their
	 * failures here.
	 */
	public static Logger LOG = Logger.getLogger(CLASS_FULL_NAME);

    /**
     * Static, but filled in by the constructor from the inherited commandName, so getHelpUsageLine
     * returns null until an instance exists.
     */
    private static String HELP_USAGE_LINE;

    private static final String HELP_HEADER =
            "Creates, deletes, or displays information about namespace profiles.\n";

    private static final String HELP_FOOTER = "";

    /**
     * Built once by getOptions and shared by every instance through this static field.
     */
    private static Options cliOptions;

    // Command line options.
    boolean printHelp = false;

    /**
     * Operation flags set by parseArgs. execute acts on the first true one in the order list,
     * print, create, delete, and falls back to help when none is set.
     */
    boolean listProfiles = false;
    boolean printProfile = false;
    boolean createProfile = false;
    boolean deleteProfile = false;

    /**
     * Target profile for print, create or delete; parseArgs validates it before any operation uses
     * it.
     */
    String profileName = null;

    // New profile info.
    ProfileType newProfileType = null;
    String newProfileHostname = null;
    /**
     * Set from --notest; when true, createProfile saves the profile without calling
     * testConnection.
     */
    boolean dontTest;
    boolean newProfileRequireSSL = false;
    String newProfileTenant = null;
    String newProfileNamespace = null;
    String newProfileUsername = null;
    /**
     * Holds the value returned by getMD5Password, not the password typed on the command line.
     */
    String newProfilePassword = null;
    /**
     * Null when --ips is absent. newProfileUseIPs is true only when this list has at least one
     * entry, and then the hostname becomes optional for the two older profile types.
     */
    List<String> newProfileIPList = null;
    boolean newProfileUseIPs = false;
    /**
     * Stays null unless ALLOW_PORT is set and --port is given; createProfile passes it to setPort
     * unchanged.
     */
    Integer newProfilePort = null;
    boolean authAnon = false;
    /**
     * Starts true, but when a profile is created parseArgs overwrites it with the presence of
     * --check-cm, so a new profile validates custom metadata only if that flag was passed.
     */
    boolean validateCustomMetadata = true;
    
    /**
     * Widths from the last createProfileListing call, keyed by column title in display order.
     */
    private Map<String, Integer> columnWidths;

    public static final String COL_SEP = "  ";

    public static final String KEY_PROFILE_NAME = "Name";
    public static final String KEY_PROFILE_ID = "ID";
	public static final String KEY_TYPE = "Type";
	public static final String KEY_HOSTNAME = "Host Name";
	public static final String KEY_TENANT = "Tenant";
	public static final String KEY_NAMESPACE = "Namespace";
	public static final String KEY_USERNAME = "User Name";
	public static final String KEY_SSL = "SSL Enabled";
    /**
     * Boolean.getBoolean reads the JVM system property portChoice, so -DportChoice=true (in any
     * letter case) turns on the --port option, its ordering entry, its parsing and the Port line
     * in profile details; any other value leaves them all off.
     */
    public static final boolean ALLOW_PORT = Boolean.getBoolean("portChoice");



    static {
        // Gives each long option name an index in the inherited cliOrder map. The keys must match
        // the long names defined in getOptions, and port is registered under the same ALLOW_PORT
        // condition as its option.
        cliOrder.put("help", 0);
        cliOrder.put("list", 1);
        cliOrder.put("delete", 2);
        cliOrder.put("create", 3);
        cliOrder.put("type", 4);
        cliOrder.put("hostname", 5);
        cliOrder.put("ips", 6);
        cliOrder.put("tenant", 7);
        cliOrder.put("namespace", 8);
        cliOrder.put("username", 9);
        cliOrder.put("password", 10);
        cliOrder.put("anon", 11);
        cliOrder.put("ssl", 12);
        cliOrder.put("check-cm", 13);
        cliOrder.put("notest", 14);
        if(ALLOW_PORT)
            cliOrder.put("port", 15);
    }
    /**
     * Constructor.
     * @param args Command line arguments
     */
    public ArcProfileMgr(String [] args) {
        super(args);
        // ProfileManager is initialised with a certificate callback in the constructor, before
        // execute reaches any ProfileManager call.
        ProfileManager.initialize(new ArcCliSSLCertificateCallback(true));
        HELP_USAGE_LINE = commandName + " profile -c <profile_name> | -d <profile_name> | -l [profile_name] [options]";
    }

    /**
     * Builds the option set lazily on the first call and caches it in the static cliOptions.
     * OptionBuilder keeps its settings in static state that create() consumes and resets, so each
     * group of with... calls must be followed directly by its own create(), or settings would leak
     * into the next option. Options made with create() and no argument have only a long name.
     */
    public Options getOptions() {
        if (cliOptions == null)
        {
            Options options = new Options();

            // Operations.
            OptionGroup operations = new OptionGroup();

            // Help.
            OptionBuilder.withDescription("Displays this help text (the default behavior).");
            OptionBuilder.withLongOpt("help");
            operations.addOption(OptionBuilder.create("h"));

            // List profiles.
            OptionBuilder.hasOptionalArg();
            OptionBuilder.withArgName("profile_name");
            OptionBuilder.withDescription("Lists information about the specified namespace" +
                    " profile.  If <profile_name> is omitted, lists information about" +
                    " all namespace profiles.");
            OptionBuilder.withLongOpt("list");
            operations.addOption(OptionBuilder.create("l"));

            // Delete profile.
            OptionBuilder.hasArg();
            OptionBuilder.withArgName("profile_name");
            OptionBuilder.withDescription("Deletes the specified namespace profile.");
            OptionBuilder.withLongOpt("delete");
            operations.addOption(OptionBuilder.create("d"));

            // Create profile.
            OptionBuilder.hasArg();
            OptionBuilder.withArgName("profile_name");
            OptionBuilder.withDescription("Creates a namespace profile with the specified name.");
            OptionBuilder.withLongOpt("create");
            operations.addOption(OptionBuilder.create("c"));

            options.addOptionGroup(operations);

            // Modifiers.

            String profileTypesToString = "Type of namespace for which you are creating the namespace profile: ";
            // Builds the --type help text from every profile type except FILESYSTEM, each followed
            // by " | ". The substring then cuts off the final three-character separator, so types
            // A and B give "...: A | B".
            for (ProfileType type : ProfileType.values())
            {
                if (type != ProfileType.FILESYSTEM)
                {
                    profileTypesToString += type.toString() + " | ";
                }
            }
            profileTypesToString = profileTypesToString.substring(0, profileTypesToString.length() - 3);

            // profile type.
            OptionBuilder.withArgName("profile_type");
            OptionBuilder.hasArg();
            OptionBuilder.withDescription(profileTypesToString);
            OptionBuilder.withLongOpt("type");
            options.addOption(OptionBuilder.create());

            // tenant name.
            OptionBuilder.withArgName("tenant_name");
            OptionBuilder.hasArg();
            OptionBuilder.withDescription("Name of the tenant that owns the namespace for which you" +
                    " are creating the namespace profile.");
            OptionBuilder.withLongOpt("tenant");
            options.addOption(OptionBuilder.create());

            // namespace name.
            OptionBuilder.withArgName("namespace_name");
            OptionBuilder.hasArg();
            OptionBuilder.withDescription("Name of the namespace for which you" +
                    " are creating the namespace profile.");
            OptionBuilder.withLongOpt("namespace");
            options.addOption(OptionBuilder.create());

            // namespace user name.
            OptionBuilder.withArgName("username");
            OptionBuilder.hasArg();
            OptionBuilder.withDescription("Username of the data access account to use for namespace" +
                    " access.");
            OptionBuilder.withLongOpt("username");
            options.addOption(OptionBuilder.create());

            // namespace password.
            OptionBuilder.withArgName("password");
            OptionBuilder.hasArg();
            OptionBuilder.withDescription("Password of the data access account to use for namespace" +
                    " access.");
            OptionBuilder.withLongOpt("password");
            options.addOption(OptionBuilder.create());

            // hostname
            OptionBuilder.withArgName("hostname");
            OptionBuilder.hasArg();
            OptionBuilder.withDescription("The fully qualified domain name of the HCP system.");
            OptionBuilder.withLongOpt("hostname");
            options.addOption(OptionBuilder.create());

            // use ssl
            OptionBuilder.withDescription("Tells HCP-DM to use SSL when communicating with the HCP system.");
            OptionBuilder.withLongOpt("ssl");
            options.addOption(OptionBuilder.create());

			// check custom metadata
			OptionBuilder.withDescription(
					"Tells HCP-DM to check whether custom metadata XML is well-formed prior to communicating with the HCP system.");
			OptionBuilder.withLongOpt("check-cm");
			options.addOption(OptionBuilder.create());

            // anon
            OptionBuilder.withDescription("Log into namespace anonymously.  "
            						+ "Only valid with HCP 5.0 or later profile.");
            OptionBuilder.withLongOpt("anon");
            options.addOption(OptionBuilder.create());
            
			// no test
			OptionBuilder.withDescription(
					"Does not test if the namespace configuration provided can access HCP while creating the " +
					"profile.");
			OptionBuilder.withLongOpt("notest");
			options.addOption(OptionBuilder.create());

			// ip address list
            OptionBuilder.withArgName("address1[,address2]...");
            OptionBuilder.hasArg();
            OptionBuilder.withDescription("Comma-separated list of one or more IP addresses to use" +
                    " to connect to the HCP system.  If omitted, HCP-DM uses the" +
                    " hostname.");
            OptionBuilder.withLongOpt("ips");
            options.addOption(OptionBuilder.create());

            // http port
            if(ALLOW_PORT) {
                OptionBuilder.withArgName("port");
                OptionBuilder.hasArg();
                OptionBuilder.withDescription("Port to connect to HCP on");
                OptionBuilder.withLongOpt("port");
                options.addOption(OptionBuilder.create());
            }

            cliOptions = options;
        }
		return cliOptions;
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

    /**
     * The main method.
     * @param args command line arguments.
     */
     @SuppressWarnings("ThrowablePrintedToSystemOut")
    public static void main(String [] args) {

        ArcProfileMgr arcProfileMgr = null;

        // The launch check runs before the instance is built or any argument is parsed.
        ConfigurationHelper.validateLaunchOK();

        try {
            arcProfileMgr = new ArcProfileMgr(args);
            arcProfileMgr.parseArgs();
            // Help short-circuits: parseArgs returns as soon as -h is seen, leaving every
            // operation flag false.
            if (arcProfileMgr.printHelp) {
                System.out.println(arcProfileMgr.helpScreen());
            } else {
                // execute writes only to the out writer but flushes both.
                arcProfileMgr.execute(new PrintWriter(System.out), new PrintWriter(System.err));
            }
        } catch (ParseException e) {
            System.out.println("Error: " + e.getMessage());
            System.out.println();
            System.out.println(arcProfileMgr.helpScreen());
            arcProfileMgr.setExitCode(EXIT_CODE_OPTION_PARSE_ERROR);
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Unexpected Exception.", e);
            System.out.println();
            System.out.println("Failed to create a new profile "+e.getMessage());
            arcProfileMgr.setExitCode(EXIT_CODE_DM_ERROR);
        }
		finally {
            // exit() is reached on every path where construction succeeded, after any exit code
            // above has been set.
            if (arcProfileMgr != null) {
                arcProfileMgr.exit();
            }
        }
    }

    // //////////////////////// Protected Methods ///////////////////////////


    @Override
    protected void parseArgs() throws ParseException
    {
        // Create the command line parser
        CommandLineParser parser = new PosixParser();

        // parse the command line arguments
        CommandLine cmdLine = parser.parse(getOptions(), getArgs());


        // Leftover arguments that did not bind to an option; only the -l branch checks them.
        List argList = cmdLine.getArgList();
        printHelp = cmdLine.hasOption("h");
        if (printHelp)
        {
            return;
        }
        listProfiles = cmdLine.hasOption("l");
        printProfile = cmdLine.hasOption("p");
        createProfile = cmdLine.hasOption("c");
        deleteProfile = cmdLine.hasOption("d");

        // Rejects combinations of operation flags. The OptionGroup already stops two of -h, -l, -d
        // and -c during parsing.
        if (listProfiles && printProfile ||
            listProfiles && createProfile ||
            listProfiles && createProfile ||
            printProfile && createProfile ||
            printProfile && deleteProfile ||
            createProfile && deleteProfile)
        {
            throw new ParseException(" You may not specify more than one '-lpcd' option");
        }

        if (printProfile)
        {
            profileName = getProfileNameFromCmdLineAndValidateExistance(cmdLine, "p");
        }

        // The type is validated first because the branches below switch on it. Which modifiers are
        // mandatory then depends on that type.
        if (createProfile)
        {
            profileName = getProfileNameAndValidateItDoesNotExist(cmdLine, "c");
            newProfileType = validateProfileType(cmdLine);
            dontTest = cmdLine.hasOption("notest");
			authAnon = cmdLine.hasOption("anon");
			validateCustomMetadata = cmdLine.hasOption("check-cm");
			newProfileIPList = validateIPs(cmdLine);
			// An empty --ips value splits into no entries, which leaves this false and falls back
			// to the hostname.
			newProfileUseIPs = (newProfileIPList != null && newProfileIPList.size() > 0);

            // For these two types, IP addresses replace the hostname: --hostname is required only
            // when no addresses were given. Tenant, namespace and credentials are never read, and
            // --anon is refused.
            if (newProfileType.equals(HCAPProfile.HCAP_TYPE) ||
                newProfileType.equals(Hcp3DefaultNamespaceProfile.HCAP_TYPE))
            {
                if (!newProfileUseIPs)
                {
                    newProfileHostname = validateHostname(cmdLine);
                }
                newProfileRequireSSL = validateRequireSSL(cmdLine);

                if (authAnon)
                {
                	throw new ParseException("Anonymous access only allowed with HCP 5.0 or later profile type.");
                }
            }
            else if (newProfileType.equals(Hcp3AuthNamespaceProfile.HCAP_TYPE) ||
            		 newProfileType.equals(Hcp5AuthNamespaceProfile.HCAP_TYPE) ||
					 newProfileType.equals(Hcp6AuthNamespaceProfile.HCAP_TYPE))
            {
                // The authenticated types always need a hostname, tenant and namespace, even when
                // --ips is given.
                newProfileHostname = validateHostname(cmdLine);
                newProfileRequireSSL = validateRequireSSL(cmdLine);
                newProfileTenant = validateTenant(cmdLine);
                newProfileNamespace = validateNamespace(cmdLine);

                // Anonymous login and credentials exclude each other. Without --anon, both
                // --username and --password are required.
                if (authAnon)
                {
                	if (cmdLine.hasOption("username") || cmdLine.hasOption("password"))
                	{
                		throw new ParseException("Cannot specify ANON and a username or password!");
                	}
                }
                else
                {
                	newProfileUsername = validateUsername(cmdLine);
                	newProfilePassword = validatePassword(cmdLine);
                }
            }

            // The port is parsed for every profile type, but only when the system property enables
            // it.
            if(ALLOW_PORT)
                newProfilePort = validatePort(cmdLine);
        }
        if (deleteProfile)
        {
            profileName = getProfileNameFromCmdLineAndValidateExistance(cmdLine, "d");
            // The built-in local file system profile cannot be deleted; the name is matched
            // case-insensitively under either of its two names.
            if (profileName.equalsIgnoreCase(LFS) ||
                profileName.equalsIgnoreCase("Local File System"))
            {
                throw new ParseException("Cannot delete the default file system profile.");
            }
        }
        if (listProfiles)
        {

            // -l accepts at most one leftover argument; more than one is a usage error.
            if (argList.size() > 1)
            {
                throw new ParseException("-l takes 0 or 1 arguments");
            }
            else if (argList.size() == 1)
            {
                // if there is 1 arg of faild to validate then show usage otherwise dont. Remember each test builds
                // upon the previous, and if there is a huge mess, then we dont want to show line after line of errors
                // we'lll show usage only
                {
                    // When -l carries a value, the request becomes a single-profile print:
                    // listProfiles is cleared, printProfile is set, and the name is checked to
                    // exist.
                    String namePassedIn = cmdLine.getOptionValue('l');
                    if (namePassedIn != null)
                    {
                        listProfiles = false;
                        printProfile = true;

                        profileName = validateProfileNameExists(namePassedIn);
                    }
                }
            }

        }

    }
    /**
     * The value must equal the toString of a type other than FILESYSTEM, compared
     * case-sensitively. It is then resolved with valueOf, which looks the constant up by its
     * declared name.
     */
    public ProfileType validateProfileType(CommandLine cmdLine)
            throws ParseException
    {
        String option = "type";
        if (!cmdLine.hasOption(option))
        {
            throw new ParseException("Missing Option: " + option);
        }
        String value = cmdLine.getOptionValue(option);
        ProfileType retval = null;
        boolean validType = false;
        for (ProfileType type: ProfileType.values())
        {
            if (type.toString().equals(value) && type != ProfileType.FILESYSTEM)
            {
                validType = true;
            }
        }
        if (!validType)
        {
            throw new ParseException("Invalid Profile Type: " + value);
        }
        retval = ProfileType.valueOf(value);
        if (retval == null)
        {
            throw new ParseException("Invalid Profile Type: " + newProfileType );
        }
        return retval;
    }
    /**
     * Splits --ips on commas with commons-lang, which drops empty tokens: "a,,b" gives [a, b] and
     * "" gives an empty list. Returns null when the option is absent. Addresses are not checked
     * for format.
     */
    public List<String> validateIPs(CommandLine cmdLine)
            throws ParseException
    {
        List<String> ipList = null;
        String option = "ips";
        if (cmdLine.hasOption(option))
        {
            String value = cmdLine.getOptionValue(option);
            String [] ipArray = StringUtils.split(value, ",");
            if (ipArray != null)
            {
                ipList = new ArrayList<String>();
                for (int i = 0; i < ipArray.length; i++)
                {
                    ipList.add(ipArray[i]);
                }
            }
        }

        return ipList;
    }
    /**
     * Throws when --hostname is absent or has no value; otherwise returns the value unchanged.
     */
    public String validateHostname(CommandLine cmdLine)
            throws ParseException
    {
        String option = "hostname";
        if (!cmdLine.hasOption(option))
        {
            throw new ParseException("Missing Option: " + option);
        }
        String value = cmdLine.getOptionValue(option);
        String retval = null;
        if (value != null)
        {
            retval = value;
        }
        if (retval == null)
        {
            throw new ParseException("Invalid " + option + " : " + value );
        }
        return retval;
    }
    /**
     * SSL is a plain switch: the result is true exactly when --ssl is present.
     */
    public boolean validateRequireSSL(CommandLine cmdLine)
            throws ParseException
    {
        String option = "ssl";
        return cmdLine.hasOption(option);
    }
    /**
     * Returns null when --port is absent. Otherwise it parses the value as an int, and both
     * non-numeric and negative input go through NumberFormatException into a ParseException. For
     * example, "-1" fails, "0" passes and "8080" gives 8080.
     */
    public Integer validatePort(CommandLine cmdLine)
            throws ParseException
    {
        String option = "port";
        if (!cmdLine.hasOption(option))
        {
            return null;
        }
        Integer port = null;
        String value = cmdLine.getOptionValue(option);
        if (value != null)
        {
            try
            {
                port = Integer.valueOf(value);
                if (port < 0)
                {
                    throw new NumberFormatException();
                }
            }
            catch (NumberFormatException nfe)
            {
                throw new ParseException("Invalid " + option + " : " + value );
            }
        }
        return port;
    }
    /**
     * Same contract as validateHostname, applied to --tenant.
     */
    public String validateTenant(CommandLine cmdLine)
            throws ParseException
    {
        String option = "tenant";
        if (!cmdLine.hasOption(option))
        {
            throw new ParseException("Missing Option: " + option);
        }
        String value = cmdLine.getOptionValue(option);
        String retval = null;
        if (value != null)
        {
            retval = value;
        }
        if (retval == null)
        {
            throw new ParseException("Invalid " + option + " : " + value );
        }
        return retval;
    }
    /**
     * Same presence and null checks as validateHostname, applied to --namespace.
     */
    public String validateNamespace(CommandLine cmdLine)
            throws ParseException
    {
        String option = "namespace";
        if (!cmdLine.hasOption(option))
        {
            throw new ParseException("Missing Option: " + option);
        }
        String value = cmdLine.getOptionValue(option);
        String retval = null;
        if (value != null)
        {
            retval = value;
        }
        if (retval == null)
        {
            throw new ParseException("");
        }
        return retval;
    }
    /**
     * Same contract as validateHostname, applied to --username.
     */
    public String validateUsername(CommandLine cmdLine)
            throws ParseException
    {
        String option = "username";
        if (!cmdLine.hasOption(option))
        {
            throw new ParseException("Missing Option: " + option);
        }
        String value = cmdLine.getOptionValue(option);
        String retval = null;
        if (value != null)
        {
            retval = value;
        }
        if (retval == null)
        {
            throw new ParseException("Invalid " + option + " : " + value );
        }
        return retval;
    }
    /**
     * Requires --password and returns getMD5Password of its characters instead of the raw text; a
     * null result is reported as invalid.
     */
    public String validatePassword(CommandLine cmdLine)
            throws ParseException
    {
        String option = "password";
        if (!cmdLine.hasOption(option))
        {
            throw new ParseException("Missing Option: " + option);
        }
        String value = cmdLine.getOptionValue(option);
        String retval = null;
        if (value != null)
        {
            retval = Hcp3AuthNamespaceProfile.getMD5Password(value.toCharArray());
        }
        if (retval == null)
        {
            throw new ParseException("Invalid " + option + " : " + value );
        }
        return retval;
    }
    /**
     * Runs one operation, collects its text in a buffer and prints it with a trailing newline. A
     * successful delete or create returns empty text, so only a blank line appears.
     */
    public void execute(PrintWriter out, PrintWriter err) {

        StrBuilder output = new StrBuilder();

        if (listProfiles) {
            output.append(createProfileListing());
        } else if (printProfile) {
            output.append(getProfileDetails(profileName));
        } else if (createProfile) {
            output.append(createProfile());
        } else if (deleteProfile) {
            output.append(deleteProfile());
        } else {
            output.append(helpScreen());
        }
        out.println(output.toString());
        out.flush();
        err.flush();
    }

    /**
     * Puts the local file system profile at index 0 of the list from ProfileManager so it heads
     * the listing.
     */
    protected List<AbstractProfileBase> getProfiles() {
        List<AbstractProfileBase> profileList = ProfileManager.getProfiles();
        profileList.add(0, FileSystemProfile.LOCAL_FILESYSTEM_PROFILE);
        return profileList;
    }


    /**
     * Deletes the profile named by profileName. Returns empty text on success. Any exception is
     * turned into a message through DBUtils, logged, returned to the caller and marked with the
     * error exit code.
     */
    protected String deleteProfile() {
        StrBuilder output = new StrBuilder();

        // delete the selected profile
        AbstractProfileBase profile = ProfileManager.getProfileByName(profileName);

        try {
            ProfileManager.deleteProfile(profile, true);
        } catch (Exception e) {
            String errMsg = "Error deleting profile '" +profile+"'";
            errMsg = DBUtils.getErrorMessage(errMsg, e);
            LOG.log(Level.WARNING, errMsg, e);
            output.append(errMsg);
            setExitCode(EXIT_CODE_DM_ERROR);
        }

        return output.toString();
    }

    /**
     * Builds a profile from the fields set by parseArgs, tests the connection unless --notest was
     * given, and saves it only if that test passes or is skipped. Returns empty text on success
     * and an error message, with the error exit code set, otherwise.
     */
    protected String createProfile() {
        StrBuilder output = new StrBuilder();

        // ProfileManager creates the concrete profile class for the chosen type; the instanceof
        // checks below pick which setters apply to it.
        AbstractProfileBase profile = ProfileManager.getInstance().createProfile(newProfileType);

        profile.setName(profileName);

        // set the FCFS specific fields
        if (profile instanceof HCAPProfile) {
            HCAPProfile fcfsProfile = (HCAPProfile)profile;
            fcfsProfile.setSSLRequired(newProfileRequireSSL);
            fcfsProfile.setValidateCustomMetadata(validateCustomMetadata);
			// With addresses given, connecting by DNS is switched off and no hostname is set;
			// otherwise the hostname is used.
			if (newProfileUseIPs)
            {
                fcfsProfile.setIpAddressList(newProfileIPList);
                fcfsProfile.setConnectByDns(false);
            }
            else
            {
                fcfsProfile.setHostname(newProfileHostname);
            }
            // Port is null unless both ALLOW_PORT and --port were given.
            fcfsProfile.setPort(newProfilePort);
        }

        // set the REST specific fields
        if (profile instanceof Hcp3AuthNamespaceProfile ||
            profile instanceof Hcp5AuthNamespaceProfile)
        {
            Hcp3AuthNamespaceProfile restProfile = (Hcp3AuthNamespaceProfile)profile;
            restProfile.setHostname(newProfileHostname);
            restProfile.setTenant(newProfileTenant);
            restProfile.setNamespace(newProfileNamespace);
            
            // If anonymous access was requested for a type that does not support it, the profile
            // is neither tested nor saved and the error is returned at once.
            if (!restProfile.getType().supportsAnonymousAccess() && authAnon)
            {
	            String errMsg = "Profile does not support anonymous access.";
	            LOG.log(Level.WARNING, errMsg, "errMsg");
	            output.append(errMsg);
	            setExitCode(EXIT_CODE_DM_ERROR);
	            return output.toString();
            }
            
            // Anonymous access leaves the username and password unset. Otherwise the values from
            // parseArgs are stored, with the password already passed through getMD5Password.
            if (restProfile.getType().supportsAnonymousAccess() && authAnon)
            {
            	Hcp5AuthNamespaceProfile hcp5profile = (Hcp5AuthNamespaceProfile)restProfile;
            	hcp5profile.setAnonymousAccess(true);
            }
            else
            {
		        restProfile.setUsername(newProfileUsername);
		        restProfile.setPassword(newProfilePassword);
            }
        }

        String badConnectionErrMsg = "Error connecting using the values passed in";
        try {
        	boolean canConnect = true;
        	// With --notest, canConnect stays true and the profile is saved without contacting the
        	// server; otherwise it is saved only when testConnection returns true.
        	if (!dontTest) {
	            ArcMoverEngine arcMover = ArcMoverFactory.getInstance();
	            canConnect = arcMover.testConnection(profile);
        	}
            if (canConnect) {
                ProfileManager.saveProfile(profile);
            } else {
                output.append(badConnectionErrMsg);
                setExitCode(EXIT_CODE_DM_ERROR);
            }
        } catch (ConfigurationException e) {
            String errMsg = "Error updating/saving new Profile: "+profile;
            LOG.log(Level.WARNING, errMsg, e);
            output.append(errMsg);
            setExitCode(EXIT_CODE_DM_ERROR);
        } catch (ConnectionTestException e) {
            LOG.log(Level.WARNING, badConnectionErrMsg, e);
            output.append(badConnectionErrMsg + ": " + e.getMessage());
            setExitCode(EXIT_CODE_DM_ERROR);
        }

        return output.toString();
    }

    /**
     * Formats one profile as aligned "Label : value" lines, or, when the name is not found, an
     * error followed by the help screen. The password is never printed.
     */
    protected String  getProfileDetails(String profileName) {
        StrBuilder output = new StrBuilder();

        AbstractProfileBase profile = ProfileManager.getProfileByName(profileName);

        if (profile == null) {
            output.append("Profile does not exist: ").append(profileName);
            output.append(NEWLINE);
            output.append(helpScreen());
        } else {
            output.append("Name        : ").append(profile.getName()).append(" ").append(NEWLINE);
            output.append("Type        : ").append(profile.getType()).append(" ").append(NEWLINE);
    
            if (profile instanceof HCAPProfile) {
            	HCAPProfile fcfsProfile = (HCAPProfile)profile;
            	// The host and IP lines can both appear: the domain name shows when connecting by
            	// DNS or for an authenticated namespace, and the IP list shows whenever DNS is
            	// off.
            	if (fcfsProfile.isConnectByDns() || fcfsProfile.isAuthNamespace())
            	{
                	output.append("Domain Name : ").append(fcfsProfile.getHostname()).append(" ").append(NEWLINE);
            	}
            	if (!fcfsProfile.isConnectByDns())
            	{
                	output.append("IP List     : ").append(
                			com.lanbefen.clienttools.arcutils.utils.StringUtils.createCSV(fcfsProfile.getIpAddressList()))
                			.append(" ").append(NEWLINE);
            	}
            	output.append("SSL         : ");
            	if (fcfsProfile.isSSLRequired())
            	{
            		output.append("Enabled");
            	}
            	else
            	{
            		output.append("Disabled");
            	}
                output.append(" ").append(NEWLINE);
                output.append("Validate CM : ");
                if (fcfsProfile.isValidateCustomMetadata())
                {
                	output.append("Enabled");
                }
                else
                {
                	output.append("Disabled");
                }
                output.append(" ").append(NEWLINE);
                if(ALLOW_PORT)
                    output.append("Port        : ").append(fcfsProfile.getPort()).append(" ").append(NEWLINE);
            }
    
            // Tenant, namespace and user name are added only for authenticated-namespace profiles.
            if (profile instanceof Hcp3AuthNamespaceProfile) {
                Hcp3AuthNamespaceProfile restProfile = (Hcp3AuthNamespaceProfile)profile;
                output.append("Tenant      : ").append(restProfile.getTenant()).append(" ").append(NEWLINE);
                output.append("Namespace   : ").append(restProfile.getNamespace()).append(" ").append(NEWLINE);
                output.append("User Name   : ").append(restProfile.getUsername()).append(" ").append(NEWLINE);
            }
        }


        return output.toString();
    }

    /**
     * Prints a two-column table, Name then Type, for every profile including the local file system
     * one. Widths are computed first so the header and rows line up, and each cell is padded on
     * the right and followed by COL_SEP.
     */
    protected String createProfileListing()
    {
        StrBuilder sb = new StrBuilder();
        List<AbstractProfileBase> profileList = getProfiles();

        columnWidths = calcColumnWidths(profileList);

        // Header order follows the LinkedHashMap's insertion order, which matches the cell order
        // in each row below.
        for (Map.Entry<String, Integer> entry: columnWidths.entrySet()) {
            sb.appendFixedWidthPadRight(entry.getKey(), entry.getValue(), ' ').append(COL_SEP);
        }
        sb.append(NEWLINE);
        
        for (AbstractProfileBase profile : profileList) {
            // The "" + concatenation turns a null name or type into the text "null" instead of
            // throwing. calcColumnWidths measures the same text, so no cell is truncated.
            sb.appendFixedWidthPadRight("" + profile.getName(),
                    columnWidths.get(KEY_PROFILE_NAME), ' ').append(COL_SEP);
            sb.appendFixedWidthPadRight("" + profile.getType(),
                    columnWidths.get(KEY_TYPE), ' ').append(COL_SEP);

            sb.append(NEWLINE);
        }
        return sb.toString();
    }

    /**
     * Each column starts at the width of its title and grows to fit the longest value. For
     * example, names "a" and "archive01" give a Name width of max(4, 1, 9) = 9.
     */
    protected Map<String, Integer> calcColumnWidths(List<AbstractProfileBase> profileList)
    {
        Map<String, Integer> columnWidths = new LinkedHashMap<String, Integer>();

        columnWidths.put(KEY_PROFILE_NAME, KEY_PROFILE_NAME.length());
        columnWidths.put(KEY_TYPE, KEY_TYPE.length());
        String key = null;
        for (AbstractProfileBase profile : profileList)
        {
            key = KEY_PROFILE_NAME;
            columnWidths.put(key, Math.max(columnWidths.get(key), ("" + profile.getName()).length()));
            key = KEY_TYPE;
            columnWidths.put(key, Math.max(columnWidths.get(key), ("" + profile.getType()).length()));
        }
        return columnWidths;
    }

}
