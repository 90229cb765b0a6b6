package com.lanbefen.clienttools.arcutils.utils;

import java.net.IDN;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *
 *         <p/>
 *         Matches a limited subset of valid DNS names:
 *         <p/>
 *         - Must consists of subdomain components separated by dots
 *         - Total length limit is 255 chars
 *         - Subdomains must start and end with alphanumeric characters
 *         - Middles can be alphanumeric and hyphens
 *         - Max subdomain length of 63
 */
public class DomainValidator {

    private static final int MAX_LABEL_LENGTH = 63;
    private static final int MAX_DOMAIN_LENGTH = 255;

    // Matches an ASCII label
    private static Pattern PATTERN = Pattern.compile("\\p{Alnum}([\\p{Alnum}\\-]*\\p{Alnum})?");

    private static Pattern FIRST = Pattern.compile("\\p{Alnum}");
    private static Pattern LAST = Pattern.compile("\\p{Alnum}");
    private static Pattern MIDDLE = Pattern.compile("[^\\p{Alnum}\\-]*");

    /**
     * Validate an individual label(part) of a domain name
     * @param label the domain name label in unicode to validate
     * @return null if the label is valid, otherwise the error String
     */
    public static String validateLabel(String label) {
        String errorMsg = null;

        // Force the label to ASCII, and make sure that what we were given
        // matches the PATTERN
        String asciiLabel = IDN.toASCII(label);
        boolean internationalized = !asciiLabel.equals(label);

        if (asciiLabel.isEmpty()) {
            errorMsg = "cannot be empty";
        } else if (asciiLabel.length() > MAX_LABEL_LENGTH) {
            errorMsg = label + " is too long";
        } else {
            Matcher matcher = PATTERN.matcher(asciiLabel);
            if (!matcher.matches()) {
                // Okay, it's invalid, find the offending character for a better
                // error message, there are a few cases to check...

                String first = asciiLabel.substring(0, 1);
                String last = asciiLabel.substring(asciiLabel.length() - 1);
                String slug = internationalized ? "n international" : "n";

                if (!FIRST.matcher(first).matches()) {
                    // Must begin with an alphanumeric character...
                    errorMsg = String.format("first character of \"%s\" must be a%s alphanumeric " +
                            "character, but was: \"%s\"", label, slug, first);
                } else if (!LAST.matcher(last).matches()) {
                    // Must end with an alphanumeric character...
                    errorMsg = String.format("last character of \"%s\" must be a%s alphanumeric " +
                            "character, but was: \"%s\"", label, slug, last);
                } else {
                    // It must be an invalid middle character
                    matcher = MIDDLE.matcher(asciiLabel);

                    // we know it was bad, but just in case
                    String group = null;
                    while (matcher.find() && group == null)
                        if (!matcher.group().isEmpty())
                            group = matcher.group();

                    if (group != null)
                        errorMsg = String.format("all characters of \"%s\" must be a%s alphanumeric " +
                                "character or a hyphen, but found: \"%s\"", label, slug, group);
                    else
                        errorMsg = String.format("all characters of \"%s\" must be a%s alphanumeric " +
                                "character or a hyphen, but were: \"%s\"", label, slug, label);
                }
            } // if (!matcher.matches())
        } // if (asciiLabel.isEmpty()) { ... } else {

        return errorMsg;
    }

    /**
     * Validate a domain name for domain subcomponent and total length issues.
     *
     * @param domain domain name in unicode
     * @return null if the domain is valid, otherwise the error String
     */
    public static String validate(String domain) {
        String errorMsg = null;

        String[] labels = domain.split("\\.");
        int totalLength = labels.length + 1; // "." after each label, final root

        for (String label : labels) {

            totalLength += IDN.toASCII(label).length();
            if (totalLength > MAX_DOMAIN_LENGTH) {
                errorMsg = "Invalid domain name, \"" + domain + "\" is too long";
                break;
            }

            errorMsg = validateLabel(label);
            if (errorMsg != null) {
                errorMsg = "Invalid domain name, " + errorMsg;
                break;
            }
        }

        return errorMsg;
    }
}
