/*
 * Models a retention setting held in two forms: text shown in the UI and a string in HCAP form.
 * The static factories turn a numeric seconds value, an HCAP string, a date, an offset or a class
 * name into an instance. Each constructor that takes a type parses the UI text into offset fields
 * or a date, and switches the instance to ADVANCED when that parse fails. Special values and the
 * default reuse shared instances, so code that changes fields must first make a copy, as
 * fromHcapValues does.
 */
package com.lanbefen.clienttools.arcutils.model;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

public class Retention implements Serializable {

    /**
     * fromFixedDate formats with this pattern and parseDate parses with it, so a UI string made by
     * the factory parses back into a date. The pattern has no seconds field, so the parsed date is
     * only as precise as the minute.
     */
    public static final String DATE_FORMAT_STRING = "MM/dd/yyyy HH:mm a";

    /**
     * Not final: parseOffset and parseDate can change a FIXED_DATE or OFFSET instance to ADVANCED.
     */
    private Type type;

    // What we display as text in the UI, UI->API
    protected String uiValue;

    // The value in HCAP form, read via getHCAPValue(), API->UI
    private String hcapValue;

    // if the retention is a class, then store the class name
    private String className;

    /**
     * These are set when the retention value is parsed.
     */

    private transient int years;

    /**
     * These parsed fields are transient, so a deserialized instance has zero counts and a null
     * date; parsing runs only in the constructor.
     */
    private transient int months;

    private transient int days;

    /**
     * Set only when a FIXED_DATE value parses; the class-with-date constructor keeps its date only
     * as uiValue text, so this stays null there.
     */
    private transient Date date;

    //
    // Shared instances for the default and SPECIAL_VALUE types.
    //
    public static final Retention DEFAULT = new Retention();

    /**
     * Shared and mutable through fields that fromHcapValues changes, which is why that method
     * copies SPECIAL_VALUE and DEFAULT results before changing them.
     */
    public static final Retention DELETION_ALLOWED =
        new Retention(Type.SPECIAL_VALUE,
                      SpecialValueType.DELETION_ALLOWED.uiName(),
                      SpecialValueType.DELETION_ALLOWED.hcapValue()
            );

    public static final Retention DELETION_PROHIBITED =
        new Retention(Type.SPECIAL_VALUE,
                      SpecialValueType.DELETION_PROHIBITED.uiName(),
                      SpecialValueType.DELETION_PROHIBITED.hcapValue()
            );

    public static final Retention INITIAL_UNSPECIFIED =
        new Retention(Type.SPECIAL_VALUE,
                      SpecialValueType.INITIAL_UNSPECIFIED.uiName(),
                      SpecialValueType.INITIAL_UNSPECIFIED.hcapValue()
            );

    //
    // Getters
    //

    public Type getType() {
        return type;
    }

    public String getUIValue() {
        return uiValue;
    }

    public String getHCAPValue() {
        return hcapValue;
    }

    public String getClassName() {
        return className;
    }

    public int getYears() {
        return years;
    }

    public int getMonths() {
        return months;
    }

    public int getDays() {
        return days;
    }

    /**
     * Null for every type except a FIXED_DATE whose UI text parsed.
     */
    public Date getDate() {
        return date;
    }

    //
    // Enums and their associated methods
    //

    public enum SpecialValueType {

        /**
         * These HCAP strings match the -2, -1 and 0 cases in fromRetentionValue, so numeric and
         * enum lookups agree.
         */
        DELETION_ALLOWED("Deletion Allowed", "0"),
        DELETION_PROHIBITED("Deletion Prohibited", "-1"),
        INITIAL_UNSPECIFIED("Initial Unspecified", "-2");

        private final String uiName;
        private final String hcapValue;

        SpecialValueType(String uiName, String hcapValue) {
            this.uiName = uiName;
            this.hcapValue = hcapValue;
        }

        public String uiName() {
            return uiName;
        }

        public String hcapValue() {
            return hcapValue;
        }

        /**
         * Matches case-insensitively; a null or unknown name falls back to DELETION_ALLOWED rather
         * than null.
         */
        public static SpecialValueType fromUIName(String uiName) {

            SpecialValueType type = DELETION_ALLOWED;

            if (uiName != null) {

                for (SpecialValueType nextType : SpecialValueType.values()) {
                    if (nextType.uiName.equalsIgnoreCase(uiName)) {
                        type = nextType;
                        break;
                    }
                }
            }

            return type;
        }

        /**
         * Same fallback: fromProperties turns any unknown HCAP string of a SPECIAL_VALUE into the
         * DELETION_ALLOWED instance.
         */
        public static SpecialValueType fromHcapValue(String hcapValue) {

            SpecialValueType type = DELETION_ALLOWED;

            if (hcapValue != null) {

                for (SpecialValueType nextType : SpecialValueType.values()) {
                    if (nextType.hcapValue.equalsIgnoreCase(hcapValue)) {
                        type = nextType;
                        break;
                    }
                }
            }

            return type;
        }
    }

    public enum Type {

        DEFAULT("Use destination namespace setting"),

        SPECIAL_VALUE("Special Value"),

        FIXED_DATE("Fixed Date"),

        OFFSET("Offset"),

        RETENTION_CLASS("Retention Class"),

        ADVANCED("Advanced");

        private final String uiName;

        Type(String uiName) {
            this.uiName = uiName;
        }

        public String uiName() {
            return uiName;
        }

        /**
         * A null or unknown UI name yields DEFAULT, never null.
         */
        public static Type fromUIName(String uiName) {

            Type type = DEFAULT;

            if (uiName != null) {

                for (Type nextType : Type.values()) {
                    if (nextType.uiName.equalsIgnoreCase(uiName)) {
                        type = nextType;
                        break;
                    }
                }
            }

            return type;
        }
    }

    /**
     * parseOffset uses only y, M and d as delimiters, and case matters there: "m" means minutes
     * and "M" means months.
     */
    public enum PeriodUnits {

        SECONDS("Second(s)", "s"),
        MINUTES("Minute(s)", "m"),
        HOURS("Hour(s)", "h"),
        DAYS("Day(s)", "d"),
        WEEKS("Week(s)", "w"),
        MONTHS("Month(s)", "M"),
        YEARS("Year(s)", "y"),

        ;


        private final String uiName;
        private final String hcapName;

        PeriodUnits(String uiName, String hcapName) {
            this.uiName = uiName;
            this.hcapName = hcapName;
        }

        public String uiName() {
            return uiName;
        }

        public String hcapName() {
            return hcapName;
        }
    }


    //
    // Constructors
    //

    protected Retention() {
        // fromHcapValue returns a fresh instance of this for an empty string, so the HCAP value
        // here is empty and the UI text is the DEFAULT type's label.
        this.type = Type.DEFAULT;
        this.uiValue = type.uiName();
        this.hcapValue = "";
        this.className = "";
    }

    //
    // For RETENTION_CLASS the uiValue is the class name; other types
    // are parsed as offsets or fixed dates where they apply
    //
    protected Retention(Type type, String uiValue, String hcapValue) {

        // parseOffset runs before parseDate, and each one returns at once unless the type matches,
        // so at most one of them parses. A failed offset becomes ADVANCED, which parseDate then
        // skips.
        this.type = type;
        this.uiValue = uiValue;
        this.hcapValue = hcapValue;

        if (type == Type.RETENTION_CLASS) {
            this.className = uiValue;
        }
        else {
            this.className = "";
            // We will try to parse this value to get the values for offset
            parseOffset();
            parseDate();
        }
    }

    //
    // This constructor should be used only for retention classes
    //
    protected Retention(String className, String hcapValue, Date date) {
        // Skips parsing entirely: uiValue is Date.toString() rather than DATE_FORMAT_STRING text,
        // and the date field stays null. A null date throws NullPointerException here.
        this.type = Type.RETENTION_CLASS;
        this.hcapValue = hcapValue;
        this.uiValue = date.toString();
        this.className = className;
    }

    //
    // Private utility methods
    //

    /**
     * Try to parse retention as date, if we fail,
     * then we will just use as an advanced value.
     */
    private void parseDate() {

        // On failure the UI text is replaced by the HCAP string. For example,
        // fromProperties(FIXED_DATE, "abc", "123") yields ADVANCED with uiValue "123".
        if (type != Type.FIXED_DATE) {
            return;
        }

        try {
            SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT_STRING);
            this.date = formatter.parse(uiValue);
        }
        catch (Exception e) {
            // ok, failed parsing, so reset to advanced

            this.type = Type.ADVANCED;
            this.uiValue = hcapValue;
        }
    }

    /**
     * Try to parse retention as an offset number of years, months and days,
     * if we fail, then we will just use the value as an advanced value.
     */
    private void parseOffset() {

        // With returnDelims true, tokens alternate between number and unit. "1y+2M+3d" gives "1",
        // "y", "+2", "M", "+3", "d", so years=1, months=2, days=3. An empty string yields no
        // tokens and leaves all three zero while the type stays OFFSET.
        if (type != Type.OFFSET) {
            return;
        }

        try {
            StringTokenizer st = new StringTokenizer(uiValue,
                PeriodUnits.YEARS.hcapName() +
                    PeriodUnits.MONTHS.hcapName() +
                    PeriodUnits.DAYS.hcapName(),
                true);

            while (st.hasMoreTokens()) {
                String valStr = st.nextToken();
                // Removes the "+" that separates parts in the HCAP form.
                if (valStr.startsWith("+")) {
                    valStr = valStr.substring(1);
                }

                // Throws NoSuchElementException when a number has no unit after it. "5h" is one
                // token because h is not a delimiter, so this call fails and the catch turns the
                // value into ADVANCED.
                String delimStr = st.nextToken();

                if (PeriodUnits.YEARS.hcapName().equals(delimStr)) {
                    this.years = Integer.parseInt(valStr);
                }
                else if (PeriodUnits.MONTHS.hcapName().equals(delimStr)) {
                    this.months = Integer.parseInt(valStr);
                }
                else if (PeriodUnits.DAYS.hcapName().equals(delimStr)) {
                    this.days = Integer.parseInt(valStr);
                }
            }
        }
        catch (Exception e) {
            // ok, failed parsing, so reset to advanced

            this.type = Type.ADVANCED;
            this.uiValue = hcapValue;
        }
    }

    //
    // Public factory methods
    //

    public static Retention fromFixedDate(Date date) {
        // The UI string comes from the formatter and the HCAP string is whole seconds since the
        // epoch; the constructor then parses the UI string back to fill the date field.
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT_STRING);
        String dateString = dateFormat.format(date);

        // Convert from milliseconds to seconds
        Long secondsOffset = (date.getTime() / 1000);

        // Integer division drops milliseconds: 1,700,000,123 ms becomes "1700000".
        String hcapDateString = secondsOffset.toString();

        return new Retention(Type.FIXED_DATE, dateString, hcapDateString);
    }

    public static Retention fromOffset(int years, int months, int days) {

        // For (1, 2, 3) this gives UI "1y2M3d" and HCAP "A+1y+2M+3d"; both parse the same way in
        // parseOffset.
        String uiValue = "" + years + PeriodUnits.YEARS.hcapName() +
            months + PeriodUnits.MONTHS.hcapName() +
            days + PeriodUnits.DAYS.hcapName();

        // Add A+ at the front to cause offset from import-time
        // Retention value is stored as: A+Ny+NM+Nd
        String hcapValue = "A+" + years + "y+" + months + "M+" + days + "d";

        return new Retention(Type.OFFSET, uiValue, hcapValue);
    }

    public static Retention createAdvanced(String value) {
        // The ADVANCED type makes the constructor skip both parses, so the value is stored as
        // given.
        return new Retention(Type.ADVANCED, value, value);
    }

    public static Retention fromRetentionValueAndClass(long retention, String retentionClass) {

        // fromRetentionClass returns null only for a null or empty class, and only then does the
        // numeric value decide the result.
        Retention ret = Retention.fromRetentionClass(retentionClass, retention);
        if (ret == null) {
            ret = Retention.fromRetentionValue(retention);
        }

        return ret;
    }

    public static Retention fromRetentionValue(long value) {

        // -2, -1 and 0 map to the shared special instances; other negatives give DEFAULT; positive
        // values are seconds, so 86400 becomes a fixed date with HCAP value "86400".
        switch ((int) value) {

            case -2:
                return INITIAL_UNSPECIFIED;

            case -1:
                return DELETION_PROHIBITED;

            case 0:
                return DELETION_ALLOWED;

            default:
            {
                // Any other negative value means "use the default retention".
                if (value < 0) {

                    // Returns the shared DEFAULT instance, not a copy.
                    return Retention.DEFAULT;
                }
                else {
                    // value is in seconds

                    long miliseconds = value * 1000;

                    Date date = new Date(miliseconds);

                    return fromFixedDate(date);
                }
            }
        }
    }

    public static Retention fromRetentionClass(String retentionClass) {
        // -1 is below zero, so fromRetentionClass takes the branch without a date.
        return fromRetentionClass(retentionClass, -1);
    }

    public static Retention fromRetentionClass(String retentionClass, long retentionValue) {

        Retention result = null;

        //
        // If we have a retention class of "<name>, C+<name>"
        // then we will only keep the first <name> portion
        // of the string.
        //

        if ((retentionClass != null) && (retentionClass.length() > 0)) {

            // For "C+Keep, C+Keep" the prefix is removed to get "Keep, C+Keep", then the text is
            // cut at ", " to leave "Keep"; the HCAP value is rebuilt as "C+Keep".
            String retentionClassName = retentionClass;

            if (retentionClass.startsWith("C+")) {
                retentionClassName = retentionClass.substring(2);
            }

            int commaLocation = retentionClassName.indexOf(", ");

            if (commaLocation >= 0) {
                retentionClassName = retentionClassName.substring(0, commaLocation);
            }

            // Zero counts as a date here, giving the epoch instant, whereas fromRetentionValue
            // maps zero to DELETION_ALLOWED.
            if (retentionValue >= 0) {

                // Convert from seconds to milliseconds

                long miliseconds = retentionValue * 1000;

                Date date = new Date(miliseconds);

                result =
                    new Retention(retentionClassName, "C+" + retentionClassName, date);
            }
            else {
                // With no date, the UI text is the bare class name.
                result =
                    new Retention(
                        Type.RETENTION_CLASS,
                        retentionClassName,
                        "C+" + retentionClassName);
            }
        }

        return result;
    }

    public static Retention fromHcapValues(String retentionClass, String retentionValue) {

        // Returns null only when both inputs are null or empty.
        Retention result = null;

        Retention classRetention = null;
        if ((retentionClass != null) && (retentionClass.length() > 0)) {
            classRetention = fromRetentionClass(retentionClass);
        }

        Retention valueRetention = null;
        if ((retentionValue != null) && (retentionValue.length() > 0)) {
            valueRetention = fromHcapValue(retentionValue);
        }

        if (classRetention != null) {
            if (valueRetention != null) {
                // The value result keeps its UI text and parsed fields but takes the class type,
                // name and HCAP value. A class "C+Keep" with value "A+1y+0M+0d" yields
                // RETENTION_CLASS with className "Keep", HCAP "C+Keep", UI text "1y+0M+0d" and
                // years 1.
                result = valueRetention;
                // Shared instances must not be modified, so work on a copy
                if (result.type == Type.SPECIAL_VALUE || result.type == Type.DEFAULT) {
                    // Only SPECIAL_VALUE and DEFAULT results can be shared instances from
                    // fromRetentionValue; every other type from fromHcapValue is already new.
                    result = new Retention(result.type, result.uiValue, result.hcapValue);
                }

                result.type = classRetention.type;
                result.className = classRetention.className;
                result.hcapValue = classRetention.hcapValue;
            }
            else {
                result = classRetention;
            }
        }
        else if (valueRetention != null) {
            result = valueRetention;
        }

        return result;
    }

    /**
     * Returns null for null but a fresh DEFAULT for an empty string. Numeric strings go through
     * fromRetentionValue; other strings are classified by prefix.
     */
    public static Retention fromHcapValue(String hcapValue) {

        if (hcapValue == null) {
            return null;
        }

        if (hcapValue.equals("")) {
            return new Retention();
        }

        try {
            long longValue = Long.parseLong(hcapValue);
            return fromRetentionValue(longValue);
        }
        catch (NumberFormatException e) {

            if (hcapValue.startsWith("C+")) {
                return new Retention(
                    Type.RETENTION_CLASS,
                    hcapValue.substring(2),//get rid of C+
                    hcapValue);
            }
            // "A+" and "R+" both become OFFSET: the prefix is removed for parsing, while the
            // stored HCAP value keeps it.
            if (hcapValue.startsWith("A+")) {
                return new Retention(
                    Type.OFFSET,
                    hcapValue.substring(2),//get rid of A+
                    hcapValue);
            }
            if (hcapValue.startsWith("R+")) {
                return new Retention(
                    Type.OFFSET,
                    hcapValue.substring(2),//get rid of R+
                    hcapValue);
            }

            // Any other text is stored as ADVANCED unchanged.
            return new Retention(Type.ADVANCED, hcapValue, hcapValue);
        }
    }

    public static Retention fromProperties(Type type, String uiValue, String hcapValue) {

        // The UI value is ignored for SPECIAL_VALUE and DEFAULT, which come from the shared
        // instances; a null type makes the switch throw NullPointerException.
        Retention retention = DEFAULT;

        switch (type) {
            //
            // Special value types re-use singletons of Retention object
            //
            case SPECIAL_VALUE:
            {
                SpecialValueType sv = SpecialValueType.fromHcapValue(hcapValue);
                switch (sv) {
                    case DELETION_ALLOWED:
                        retention = DELETION_ALLOWED;
                        break;

                    case DELETION_PROHIBITED:
                        retention = DELETION_PROHIBITED;
                        break;

                    case INITIAL_UNSPECIFIED:
                        retention = INITIAL_UNSPECIFIED;
                        break;
                }
                break;
            }

            case FIXED_DATE:
            case OFFSET:
            case RETENTION_CLASS:
            case ADVANCED:
                // These types are rebuilt through the constructor, so FIXED_DATE and OFFSET text
                // is parsed again and can become ADVANCED.
                retention = new Retention(type, uiValue, hcapValue);
                break;

            case DEFAULT:
            default:
                retention = DEFAULT;
        }

        return retention;
    }

    //
    // Overrides
    //
    @Override
    public String toString() {
        // Shows the enum constant name and the HCAP value, not the UI text.
        return "" + type + ": " + hcapValue;
    }
}
