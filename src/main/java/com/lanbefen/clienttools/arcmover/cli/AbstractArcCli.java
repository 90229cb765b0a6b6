/*
 * Provides the shared plumbing for the tool's command-line subcommands: each subclass supplies its
 * options, help text, argument parsing and execution, while this class builds the help screen,
 * sets up profile management with an SSL callback, and checks profile names taken from the parsed
 * command line. The constructor starts the mover factory and picks the command name for the
 * platform. initializeProfiles must run before any profile lookup, because it is what initializes
 * ProfileManager. The static cliOrder map is shared by every subclass and, when filled, drives the
 * option order on the help screen.
 */
package com.lanbefen.clienttools.arcmover.cli;

import com.lanbefen.clienttools.arcutils.api.ArcMoverFactory;
import com.lanbefen.clienttools.arcutils.config.HCPMoverProperties;
import com.lanbefen.clienttools.arcutils.profile.AbstractProfileBase;
import com.lanbefen.clienttools.arcutils.profile.ProfileManager;
import com.lanbefen.clienttools.arcutils.utils.net.SSLCertChain;
import com.lanbefen.clienttools.arcutils.utils.net.SSLCertificateCallback;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public abstract class AbstractArcCli {
    public static final String PACKAGE_NAME = AbstractArcCli.class.getPackage().getName();
    public static final String CLASS_FULL_NAME = AbstractArcCli.class.getName();
    /**
     * Strips the package and its trailing dot, so
     * "com.lanbefen.clienttools.arcmover.cli.AbstractArcCli" becomes "AbstractArcCli".
     */
    public static final String CLASS_NAME = CLASS_FULL_NAME.substring(PACKAGE_NAME.length() + 1);
    /**
     * Static and non-final, so every subclass and instance logs through this one logger unless it
     * is reassigned.
     */
    public static Logger LOG = Logger.getLogger(CLASS_FULL_NAME);
    public static String NEWLINE = System.getProperty("line.separator");
    public static String LFS = "LFS";
    protected static String INSECURE_OPTION = "insecure";

    public static final int EXIT_CODE_OPTION_PARSE_ERROR = 1;
    public static final int EXIT_CODE_DM_ERROR = 4;
    public static final int EXIT_CODE_DM_FAILED_FILES = 5;

    /**
     * Static, so the non-Windows rename in the constructor affects every later help usage line
     * built from it, not only this instance's.
     */
    public static String commandName = "hcpdm";

    private String[] args;
    private int exitCode = 0;

    protected boolean allowInsecureSSL = false;

    protected AbstractArcCli(String[] args) {
        //Have arcMover initialize ArcMoverFactory
        ArcMoverFactory.getInstance();

        this.args = args;

        if (!System.getProperty("os.name").contains("Windows")) {
            commandName = "hcpdm.sh";
        }
    }

    /**
     * Decides how profile connections treat certificates: a chain that validates is stored on the
     * profile, and a failing chain is accepted for the current session only when insecure mode was
     * requested, otherwise it is refused.
     */
    class ArcCliSSLCertificateCallback implements SSLCertificateCallback {
        private boolean allowInsecureSSL = false;

        ArcCliSSLCertificateCallback(boolean allowInsecure) {
            allowInsecureSSL = allowInsecure;
        }
        @Override
        public void validCertCallback(AbstractProfileBase profile, SSLCertChain certChain) {
            LOG.log(Level.FINE, "validCertCallback for profile " + profile + ": " + certChain);
            profile.setSSLCertChain(certChain);
        }

        @Override
        public SSLCertificateCallback.AllowSSLCert exceptionCallback(AbstractProfileBase profile, SSLCertChain certChain,
                                                String warningString) {
            // The warning text is ignored; the answer depends only on the flag captured at
            // construction.
            return allowInsecureSSL ? SSLCertificateCallback.AllowSSLCert.THIS_SESSION_ONLY :
                                      SSLCertificateCallback.AllowSSLCert.NO;
        }
    }

    /**
     * Must run before any call that looks up profiles, such as validateProfileNameExists, since it
     * initializes ProfileManager with the certificate policy for this run.
     */
    public void initializeProfiles(boolean allowInsecureSSL) {
        ProfileManager.initialize(new ArcCliSSLCertificateCallback(allowInsecureSSL));

        this.allowInsecureSSL = allowInsecureSSL;
    }

    public int getExitCode() {
        return exitCode;
    }
    public void setExitCode(int exitCode) {
        this.exitCode = exitCode;
    }

    /**
     * Terminates the JVM with the stored code, which stays 0 unless setExitCode was called.
     */
    public void exit() {
        System.exit(getExitCode());
    }

    public abstract Options getOptions();

    public abstract String getHelpFooter();
    public abstract String getHelpHeader();
    public abstract String getHelpUsageLine();

    /**
     * Maps long option names to help-screen ranks; subclasses fill it in static initializers, so
     * the ranks reflect the order of their registration calls.
     */
    protected static Map<String, Integer> cliOrder = new HashMap<String, Integer>();

    /**
     * Sorts help options by their cliOrder rank, lowest first. If either option has no rank it
     * logs a severe message and reports the pair as equal. Equal ranks still compare as 1, so only
     * identical or equal options yield 0.
     */
    public class OptionComparator implements Comparator<Option> {

        @Override
        public int compare(Option one, Option two) {
            if (one == two || one.equals(two)) {
                return 0;
            }
            Integer rankOne = cliOrder.get(one.getLongOpt());
            Integer rankTwo = cliOrder.get(two.getLongOpt());

            if (rankOne == null || rankTwo == null) {
                LOG.severe("New options need to be added to the cliOrder list in your cli class.");
                return 0;
            }
            int result;
            if (rankOne < rankTwo) {
                result = -1;
            } else {
                result = 1;
            }
            return result;
        }
    }

    public String helpScreen() {
        StringBuffer usage = new StringBuffer();

        HelpFormatter formatter = new HelpFormatter();
        // The comparator is installed only when some rank exists; otherwise the formatter keeps
        // its default ordering.
        if (cliOrder != null && cliOrder.size() > 0) {
            formatter.setOptionComparator(new OptionComparator());
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // Renders the options table at the configured width with a left pad of 1 and a description
        // pad of 3, no formatter header or footer, and no generated usage line, because the
        // subclass header and footer are wrapped around it below.
        formatter.printHelp(pw, HCPMoverProperties.CLI_WIDTH.getAsInt(), getHelpUsageLine(), null, getOptions(), 1, 3, null, false);

        usage.append(getHelpHeader());
        usage.append(sw.toString());
        usage.append(getHelpFooter());

        return usage.toString();
    }

    protected abstract void parseArgs() throws ParseException;

    public abstract void execute(PrintWriter stdOutWriter, PrintWriter stdErrWriter) throws Exception;

    public String[] getArgs() {
        return args;
    }

    /**
     * Requires the option and a value, then maps and checks the name through
     * validateProfileNameExists. A null value reaches the "Invalid" error, and a name with no
     * profile fails inside the validator, so a returned value always names an existing profile.
     */
    public static String getProfileNameFromCmdLineAndValidateExistance(CommandLine cmdLine, String option) throws ParseException {
        if (!cmdLine.hasOption(option)) {
            throw new ParseException("Missing Option: " + option);
        }

        String value = cmdLine.getOptionValue(option);
        String retval = null;

        if (value != null) {
            retval = validateProfileNameExists(value);
        }
        if (retval == null) {
            throw new ParseException("Invalid " + option + " : " + value);
        }

        return retval;
    }

    public static String validateProfileNameExists(String value) throws ParseException {
        // The match ignores case, so "lfs" or "Lfs" resolve to the local file system profile and
        // that internal name is returned instead of the typed text.
        if (value.equalsIgnoreCase(LFS)) {
            // the free form LFS has been used. Replace with the internal name
            // that is saved in the profile object
            value = "Local File System";
        }

        AbstractProfileBase profile = ProfileManager.getProfileByName(value);

        if (profile == null) {
            throw new ParseException("Profile does not exist with name:  " + value);
        }

        return value;
    }

    /**
     * The inverse check, used where a new profile name is supplied: it fails when a profile
     * already has the name. There is no LFS mapping here, so the text is looked up exactly as
     * typed.
     */
    public static String getProfileNameAndValidateItDoesNotExist(CommandLine cmdLine, String option) throws ParseException {
        if (!cmdLine.hasOption(option)) {
            throw new ParseException("Missing Option: " + option);
        }

        String value = cmdLine.getOptionValue(option);
        String retval = null;

        if (value != null) {
            AbstractProfileBase profile = ProfileManager.getProfileByName(value);

            if (profile != null) {
                throw new ParseException("Profile already exists with name:  " + value);
            } else {
                retval = value;
            }
        }
        if (retval == null) {
            throw new ParseException("Invalid " + option + " : " + value);
        }

        return retval;
    }
    /**
     * Built with no short name, so it is reachable only as --insecure; parseArgs in subclasses
     * reads it to choose the SSL policy.
     */
    public static Option getInsecureSSLOption() {
        return new Option(null, INSECURE_OPTION, false, "Tells HCP-DM to accept self-signed " +
                                                        "and mismatched SSL server certificates.");
    }
}
