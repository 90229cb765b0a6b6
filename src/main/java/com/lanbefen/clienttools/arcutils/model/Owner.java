/*
 * Describes who owns an item: no owner, a profile user, a local user with a name, or an external
 * user with a name and a domain. The constructors fix the type, and getDomain and getOwnerName
 * throw for types that don't carry those fields. createStringRepresentation writes type, domain
 * and name separated by colons, with empty text for missing parts. createFromStringRepresentation
 * parses that form back and returns null for empty or unparseable input.
 */
package com.lanbefen.clienttools.arcutils.model;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Owner {
    /**
     * CLASS_NAME removes the package and its dot, so a.b.C becomes C.
     */
    public static final String PACKAGE_NAME = Owner.class.getPackage().getName();
    public static final String CLASS_FULL_NAME = Owner.class.getName();
    public static final String CLASS_NAME = CLASS_FULL_NAME.substring(PACKAGE_NAME.length() + 1);
    /**
     * Used only by createFromStringRepresentation, to log WARNING entries when a string can't be
     * parsed.
     */
    public static Logger LOG = Logger.getLogger(CLASS_FULL_NAME);


    private OwnerType ownerType;
    //only set for local or external owners
    private String domain;
    private String ownerName;

    /**
     * The string form stores the constant names, which toString returns. Renaming a constant stops
     * saved strings from being read back, while uiName can change freely.
     */
    public static enum OwnerType {
        //these names are used as part of the string representation
        PUBLIC("No Owner"),
        LOCAL("Local User"),
        EXTERNAL("External User"),
        PROFILE("Profile User");

        private String uiName;

        private OwnerType(String uiName) {
            this.uiName = uiName;
        }

        public String getUIName() {
            return uiName;
        }
    }

    /**
     * Construct a local Owner
     *
     * @param ownerName
     */
    public Owner(String ownerName) {
        this.ownerType = OwnerType.LOCAL;
        this.ownerName = ownerName;
    }

    /**
     * Construct an external Owner
     *
     * @param ownerName
     * @param domain
     */
    public Owner(String ownerName, String domain) {
        this.ownerType = OwnerType.EXTERNAL;
        this.ownerName = ownerName;
        this.domain = domain;
    }


    /**
     * Construct a general Owner
     *
     * @param type
     */
    public Owner(OwnerType type) {
        // Only PUBLIC and PROFILE get past this check, and they leave domain and ownerName null; a
        // null type throws NullPointerException from the equals call.
        if (type.equals(OwnerType.EXTERNAL) || type.equals(OwnerType.LOCAL)) {
            throw new UnsupportedOperationException("Cannot create an owner for local or external without the extra fields");
        }
        this.ownerType = type;
    }

    public OwnerType getOwnerType() {
        return ownerType;
    }

    public String getDomain() {
        // LOCAL owners also throw here, because only EXTERNAL carries a domain.
        if (!this.ownerType.equals(OwnerType.EXTERNAL)) {
            throw new UnsupportedOperationException("Cannot get the domain for a non external user");
        }

        return domain;
    }

    public String getOwnerName() {
        if (!this.ownerType.equals(OwnerType.EXTERNAL) && !this.ownerType.equals(OwnerType.LOCAL)) {
            throw new UnsupportedOperationException("Cannot get the user name for a non external or local user");
        }

        return ownerName;
    }

    /**
     * Creates a string that represents this object
     *
     * @return
     */
    public String createStringRepresentation() {
        // Examples: an external owner user1 in domain dom gives "EXTERNAL:dom:user1", a local one
        // gives "LOCAL::user1", and a public owner gives "PUBLIC::".
        String ownerString = ownerType.toString();
        return ownerString + ":" + ((domain == null) ? "" : domain) + ":" + ((ownerName == null) ? "" : ownerName);
    }

    public static Owner createFromStringRepresentation(String serializedForm) {
        try {
            if (serializedForm == null || serializedForm.length() <= 0) {
                return null;
            }

            // The split limit of 2 keeps the rest whole: "EXTERNAL:dom:user1" becomes "EXTERNAL"
            // and "dom:user1", and the second split gives domain "dom" and name "user1"; a name
            // containing colons keeps them. "PUBLIC" alone also parses, since only the LOCAL and
            // EXTERNAL cases read the second part.
            String[] splitForm = serializedForm.split(":", 2);
            // An unknown type name makes valueOf throw IllegalArgumentException, which is caught
            // below.
            OwnerType type = OwnerType.valueOf(splitForm[0]);

            switch (type) {
                case LOCAL:
                    // For "LOCAL::user1" the remainder ":user1" splits into an empty piece and
                    // "user1", and the name is taken from the second piece.
                    String[] userAndNothing = splitForm[1].split(":", 2);
                    return new Owner(userAndNothing[1]);
                case EXTERNAL:
                    String[] userAndDomain = splitForm[1].split(":", 2);
                    return new Owner(userAndDomain[1], userAndDomain[0]);
                case PUBLIC:
                case PROFILE:
                    return new Owner(type);
            }
            return null;
        } catch (IllegalArgumentException e) {
            // Input such as "LOCAL:x", which lacks the second colon, ends in
            // ArrayIndexOutOfBoundsException; either failure is logged and the method returns
            // null.
            LOG.log(Level.WARNING, "Unexpected IllegalArgumentException when parsing owner string.", e);
        } catch (ArrayIndexOutOfBoundsException e) {
            LOG.log(Level.WARNING, "Unexpected ArrayIndexOutOfBoundsException when parsing owner string.", e);
        }
        return null;
    }
}
