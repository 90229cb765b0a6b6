/*
 * Holds connection limits for normal load and for an optional daily low-load window, and picks
 * between them by the clock. getMaxConnCount and getMaxConnPerNodeCount call inLowLoadTimeWindow
 * on every call. That method moves the stored start and end times of day onto the current date, so
 * the returned limit changes as the window opens and closes. validate checks all four limits
 * against caps read from HCPMoverProperties. setDefaultLoadSchedule and getDefaultLoadSchedule
 * write the schedule to those properties and read it back, storing the times as "HH:mm" text
 * through the shared timeFormat.
 */
package com.lanbefen.clienttools.arcutils.model;

import com.lanbefen.clienttools.arcutils.config.HCPMoverProperties;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Class describes configuration options and schedules for the load put on a system.
 */
public class LoadSchedule {
    private int normalLoadMaxConnCount;
    private int normalLoadMaxConnPerNodeCount;
    private boolean lowLoadEnabled;
    private Date lowLoadStartTime;
    private Date lowLoadEndTime;
    private int lowLoadMaxConnCount;
    private int lowLoadMaxConnPerNodeCount;
    /**
     * Starts from the MAXTHREADS_FILESYSTEM property on every construction; no constructor
     * argument sets it, validate ignores it and setDefaultLoadSchedule does not save it.
     */
    private int maxConnFilesystem = HCPMoverProperties.MAXTHREADS_FILESYSTEM.getAsInt();

    /**
     * Used by setDefaultLoadSchedule, getDefaultLoadSchedule and main; parsing "HH:mm" text gives
     * a Date on one fixed day, so two parsed times compare by time of day alone.
     */
    public static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    /**
     * Exclusive lower bound in validate, so every limit must be at least 1.
     */
    private static final int NONE = 0;

    /**
     * Read once when the class is initialised, so later property changes don't move these caps.
     */
    public static final int MAX_CONS_PER_SYSTEM_INT = HCPMoverProperties.MAX_LOAD_MAXTHREADS.getAsInt();
    public static final int MAX_CONS_PER_NODE_INT = HCPMoverProperties.MAX_LOAD_MAXTHREADS_PER_NODE.getAsInt();

    /**
     * Display names quoted in validate's error messages.
     */
    public static String NORMAL_LOAD_CONNECTIONS_PER_SYSTEM_NAME = "Normal Load Maximum Operations per System";
    public static String NORMAL_LOAD_CONNECTIONS_PER_NODE_NAME = "Normal Load Maximum Operations per Node";
    public static String LOW_LOAD_CONNECTIONS_PER_SYSTEM_NAME = "Reduced Load Maximum Operations per System";
    public static String LOW_LOAD_CONNECTIONS_PER_NODE_NAME = "Reduced Load Maximum Operations per Node";

    public LoadSchedule() {
    }

    /**
     * Stores the values as given without validating them, so call validate before relying on them;
     * maxConnFilesystem keeps its property default.
     */
    public LoadSchedule(int normalLoadMaxConnCount,
                        int normalLoadMaxConnPerNodeCount,
                        boolean lowLoadEnabled,
                        int lowLoadMaxConnCount,
                        int lowLoadMaxConnPerNodeCount,
                        Date lowLoadStartTime,
                        Date lowLoadEndTime) {

        this.normalLoadMaxConnCount = normalLoadMaxConnCount;
        this.normalLoadMaxConnPerNodeCount = normalLoadMaxConnPerNodeCount;
        this.lowLoadEnabled = lowLoadEnabled;
        this.lowLoadMaxConnCount = lowLoadMaxConnCount;
        this.lowLoadMaxConnPerNodeCount = lowLoadMaxConnPerNodeCount;
        this.lowLoadStartTime = lowLoadStartTime;
        this.lowLoadEndTime = lowLoadEndTime;
    }

    public int getNormalLoadMaxConnCount() {
        return normalLoadMaxConnCount;
    }

    public void setNormalLoadMaxConnCount(int normalLoadMaxConnCount) {
        this.normalLoadMaxConnCount = normalLoadMaxConnCount;
    }

    public int getNormalLoadMaxConnPerNodeCount() {
        return normalLoadMaxConnPerNodeCount;
    }

    public void setNormalLoadMaxConnPerNodeCount(int normalLoadMaxConnPerNodeCount) {
        this.normalLoadMaxConnPerNodeCount = normalLoadMaxConnPerNodeCount;
    }

    /**
     * Returns the same value as getLowLoadEnabled; inLowLoadTimeWindow goes through this one.
     */
    public boolean isLowLoadEnabled() {
        return getLowLoadEnabled();
    }

    public boolean getLowLoadEnabled() {
        return lowLoadEnabled;
    }

    public void setLowLoadEnabled(boolean lowLoadEnabled) {
        this.lowLoadEnabled = lowLoadEnabled;
    }

    public int getLowLoadMaxConnCount() {
        return lowLoadMaxConnCount;
    }

    public void setLowLoadMaxConnCount(int lowLoadMaxConnCount) {
        this.lowLoadMaxConnCount = lowLoadMaxConnCount;
    }

    public int getLowLoadMaxConnPerNodeCount() {
        return lowLoadMaxConnPerNodeCount;
    }

    public void setLowLoadMaxConnPerNodeCount(int lowLoadMaxConnPerNodeCount) {
        this.lowLoadMaxConnPerNodeCount = lowLoadMaxConnPerNodeCount;
    }

    /**
     * Evaluated against the clock on each call, so two calls made moments apart can return
     * different limits if a window boundary passes between them.
     */
    public int getMaxConnCount() {
        if (inLowLoadTimeWindow()) {
            return getLowLoadMaxConnCount();
        }
        return getNormalLoadMaxConnCount();
    }

    /**
     * Switches with the same window test as getMaxConnCount.
     */
    public int getMaxConnPerNodeCount() {
        if (inLowLoadTimeWindow()) {
            return getLowLoadMaxConnPerNodeCount();
        }
        return getNormalLoadMaxConnPerNodeCount();
    }

    public Date getLowLoadStartTime() {
        return lowLoadStartTime;
    }

    public void setLowLoadStartTime(Date lowLoadStartTime) {
        this.lowLoadStartTime = lowLoadStartTime;
    }

    public Date getLowLoadEndTime() {
        return lowLoadEndTime;
    }

    public void setLowLoadEndTime(Date lowLoadEndTime) {
        this.lowLoadEndTime = lowLoadEndTime;
    }

    public boolean inLowLoadTimeWindow() {
        // Calendar.getInstance uses the default time zone and locale, which decide what "today"
        // means for the window.
        Calendar currentTime = Calendar.getInstance();
        return inLowLoadTimeWindow(currentTime);
    }

    public boolean inLowLoadTimeWindow(Calendar currentTime) {
        // A disabled schedule returns false before the times are read; when low load is enabled,
        // both times must be set.
        if (!isLowLoadEnabled()) {
            return false;
        }

        //the start and end times are put on the same day as the current time to keep things simple
        Calendar startTime = (Calendar) currentTime.clone();
        Calendar endTime = (Calendar) currentTime.clone();

        // True when the window spans midnight, such as 20:00 to 08:00. For times parsed by
        // timeFormat both Dates share one day, so this compares times of day; equal times give
        // false and an empty window.
        boolean reverse = getLowLoadEndTime().before(getLowLoadStartTime());

        int startLowLoadHour;
        int startLowLoadMin;
        int endLowLoadHour;
        int endLowLoadMin;

        // A separate Calendar pulls hour and minute out of the stored Dates, so only the time of
        // day is copied onto the clones of currentTime.
        Calendar cal = Calendar.getInstance();
        cal.setTime(getLowLoadStartTime());
        startLowLoadHour = cal.get(Calendar.HOUR_OF_DAY);
        startLowLoadMin = cal.get(Calendar.MINUTE);
        cal.setTime(getLowLoadEndTime());
        endLowLoadHour = cal.get(Calendar.HOUR_OF_DAY);
        endLowLoadMin = cal.get(Calendar.MINUTE);

        startTime.set(Calendar.HOUR_OF_DAY, startLowLoadHour);
        startTime.set(Calendar.MINUTE, startLowLoadMin);
        // Seconds are cleared so the window starts on the minute; milliseconds keep the value
        // copied from currentTime.
        startTime.set(Calendar.SECOND, 0);

        endTime.set(Calendar.HOUR_OF_DAY, endLowLoadHour);
        endTime.set(Calendar.MINUTE, endLowLoadMin);
        endTime.set(Calendar.SECOND, 0);

        // For a window across midnight one bound moves by a day so the start comes before the end.
        // With 20:00 to 08:00: at 21:00 today's 08:00 has passed, so the end moves to 08:00
        // tomorrow and 21:00 is inside; at 07:00 the end is still ahead, so the start moves to
        // 20:00 yesterday and 07:00 is inside; at 09:00 the end moves to tomorrow but 09:00 is
        // before today's 20:00, giving false.
        if (reverse) {
            if (endTime.before(currentTime)) {
                endTime.add(Calendar.DAY_OF_MONTH, 1);
            } else {
                startTime.add(Calendar.DAY_OF_MONTH, -1);
            }
        }

        // Both comparisons are strict, so a current time equal to the start or end instant counts
        // as outside the window.
        boolean within = currentTime.after(startTime) && currentTime.before(endTime);

        return within;
    }

    public int getMaxConnFilesystem() {
        return maxConnFilesystem;
    }

    public void setMaxConnFilesystem(int maxConnFilesystem) {
        this.maxConnFilesystem = maxConnFilesystem;
    }

    /**
     * sets the load schedule as the saved default
     *
     * @param loadSchedule
     */
    public static void setDefaultLoadSchedule(LoadSchedule loadSchedule) {
        // Runs first so that an invalid limit throws before any property is written; the two times
        // are not checked.
        loadSchedule.validate();

        HCPMoverProperties.NORMAL_LOAD_MAXTHREADS.set(loadSchedule.getNormalLoadMaxConnCount());
        HCPMoverProperties.NORMAL_LOAD_MAXTHREADS_PER_NODE.set(loadSchedule.getNormalLoadMaxConnPerNodeCount());
        HCPMoverProperties.LOW_LOAD_ENABLED.set(loadSchedule.isLowLoadEnabled());
        // Times are stored as "HH:mm" text, so the seconds in the Dates are dropped;
        // maxConnFilesystem is not stored.
        HCPMoverProperties.LOW_LOAD_START_TIME.set(timeFormat.format(loadSchedule.getLowLoadStartTime()));
        HCPMoverProperties.LOW_LOAD_END_TIME.set(timeFormat.format(loadSchedule.getLowLoadEndTime()));
        HCPMoverProperties.LOW_LOAD_MAXTHREADS.set(loadSchedule.getLowLoadMaxConnCount());
        HCPMoverProperties.LOW_LOAD_MAXTHREADS_PER_NODE.set(loadSchedule.getLowLoadMaxConnPerNodeCount());
    }

    /**
     * validates the load schedule
     */
    public void validate() throws IllegalArgumentException {
        // Each per-node cap is the smaller of the global per-node cap and that load's system
        // limit. For example, with a per-node cap of 20 and normalLoadMaxConnCount 10,
        // normalLoadMaxConnPerNodeCount must be 1 to 10; with a system limit of 50 it may go up to
        // 20.
        int normalLoadNodeMax = Math.min(MAX_CONS_PER_NODE_INT, normalLoadMaxConnCount);
        int lowLoadNodeMax = Math.min(MAX_CONS_PER_NODE_INT, lowLoadMaxConnCount);
        // Checks run in the order normal system, normal node, low system, low node, and only the
        // first failing value is reported; low-load values are checked even when low load is
        // disabled.
        if (NONE < normalLoadMaxConnCount && normalLoadMaxConnCount <= MAX_CONS_PER_SYSTEM_INT) {
            if (NONE < normalLoadMaxConnPerNodeCount && normalLoadMaxConnPerNodeCount <= normalLoadNodeMax) {
                if (NONE < lowLoadMaxConnCount && lowLoadMaxConnCount <= MAX_CONS_PER_SYSTEM_INT) {
                    if (NONE < lowLoadMaxConnPerNodeCount && lowLoadMaxConnPerNodeCount <= lowLoadNodeMax) {
                        //valid
                    } else {
                        throw new IllegalArgumentException(String.format(
                                "Invalid value for %s:\n" +
                                        "Must be between 1 and %s and may not exceed %s.",
                                LOW_LOAD_CONNECTIONS_PER_NODE_NAME,
                                MAX_CONS_PER_NODE_INT,
                                LOW_LOAD_CONNECTIONS_PER_SYSTEM_NAME
                        ));
                    }
                } else {
                    throw new IllegalArgumentException(String.format(
                            "Invalid value for %s:\n" +
                                    "Must be between 1 and %s.",
                            LOW_LOAD_CONNECTIONS_PER_SYSTEM_NAME,
                            MAX_CONS_PER_SYSTEM_INT
                    ));
                }
            } else {
                throw new IllegalArgumentException(String.format(
                        "Invalid value for %s:\n" +
                                "Must be between 1 and %s and may not exceed %s.",
                        NORMAL_LOAD_CONNECTIONS_PER_NODE_NAME,
                        MAX_CONS_PER_NODE_INT, NORMAL_LOAD_CONNECTIONS_PER_SYSTEM_NAME
                ));
            }
        } else {
            throw new IllegalArgumentException(String.format(
                    "Invalid value for %s:\n" +
                            "Must be between 1 and %s.",
                    NORMAL_LOAD_CONNECTIONS_PER_SYSTEM_NAME,
                    MAX_CONS_PER_SYSTEM_INT
            ));
        }

    }

    /**
     * Reads every saved property into a new schedule without validating it.
     */
    public static LoadSchedule getDefaultLoadSchedule() {
        LoadSchedule ls = new LoadSchedule();
        ls.setNormalLoadMaxConnCount(HCPMoverProperties.NORMAL_LOAD_MAXTHREADS.getAsInt());
        ls.setNormalLoadMaxConnPerNodeCount(HCPMoverProperties.NORMAL_LOAD_MAXTHREADS_PER_NODE.getAsInt());
        ls.setLowLoadEnabled(HCPMoverProperties.LOW_LOAD_ENABLED.getAsBoolean());
        ls.setLowLoadMaxConnCount(HCPMoverProperties.LOW_LOAD_MAXTHREADS.getAsInt());
        ls.setLowLoadMaxConnPerNodeCount(HCPMoverProperties.LOW_LOAD_MAXTHREADS_PER_NODE.getAsInt());

        Date startTime;
        try {
            startTime = timeFormat.parse(HCPMoverProperties.LOW_LOAD_START_TIME.get());
        } catch (ParseException e) {
            // An unparseable saved time falls back to the epoch instant, Date(0), instead of
            // failing.
            startTime = new Date(0);
        }

        Date endTime;
        try {
            endTime = timeFormat.parse(HCPMoverProperties.LOW_LOAD_END_TIME.get());
        } catch (ParseException e) {
            endTime = new Date(0);
        }

        ls.setLowLoadStartTime(startTime);
        ls.setLowLoadEndTime(endTime);

        return ls;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("LoadSchedule");
        sb.append("{normalLoadMaxConnCount=").append(normalLoadMaxConnCount);
        sb.append(", normalLoadMaxConnPerNodeCount=").append(normalLoadMaxConnPerNodeCount);
        sb.append(", lowLoadEnabled=").append(lowLoadEnabled);
        // Dates print through Date.toString, so parsed times show the fixed parse day as well as
        // the time.
        sb.append(", lowLoadStartTime=").append(lowLoadStartTime);
        sb.append(", lowLoadEndTime=").append(lowLoadEndTime);
        sb.append(", lowLoadMaxConnCount=").append(lowLoadMaxConnCount);
        sb.append(", lowLoadMaxConnPerNodeCount=").append(lowLoadMaxConnPerNodeCount);
        sb.append(", maxConnFilesystem=").append(maxConnFilesystem);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Console check of inLowLoadTimeWindow: each case prints the expected and actual result and
     * asserts nothing. The test times also come from timeFormat, so they share the window times'
     * day.
     */
    public static void main(String[] args) {

        try {
            Date d1 = timeFormat.parse("08:00");
            Date d2 = timeFormat.parse("20:00");
            LoadSchedule load = new LoadSchedule(50, 200, true, 10, 3, d1, d2);

            Date testDate = timeFormat.parse("09:00");
            Calendar cal = Calendar.getInstance();
            cal.setTime(testDate);
            boolean result = load.inLowLoadTimeWindow(cal);
            System.out.println("Expected result of true.  Result = " + result);

            testDate = timeFormat.parse("07:00");
            cal.setTime(testDate);
            result = load.inLowLoadTimeWindow(cal);
            System.out.println("Expected result of false.  Result = " + result);

            testDate = timeFormat.parse("21:00");
            cal.setTime(testDate);
            result = load.inLowLoadTimeWindow(cal);
            System.out.println("Expected result of false.  Result = " + result);

            // Window across midnight, 20:00 to 08:00.
            d1 = timeFormat.parse("20:00");
            d2 = timeFormat.parse("08:00");
            load.setLowLoadStartTime(d1);
            load.setLowLoadEndTime(d2);

            testDate = timeFormat.parse("09:00");
            cal.setTime(testDate);
            result = load.inLowLoadTimeWindow(cal);
            System.out.println("Expected result of false.  Result = " + result);

            testDate = timeFormat.parse("19:00");
            cal.setTime(testDate);
            result = load.inLowLoadTimeWindow(cal);
            System.out.println("Expected result of false.  Result = " + result);

            testDate = timeFormat.parse("07:00");
            cal.setTime(testDate);
            result = load.inLowLoadTimeWindow(cal);
            System.out.println("Expected result of true.  Result = " + result);

            testDate = timeFormat.parse("21:00");
            cal.setTime(testDate);
            result = load.inLowLoadTimeWindow(cal);
            System.out.println("Expected result of true.  Result = " + result);

            // Twenty-minute window inside a single hour.
            d1 = timeFormat.parse("08:13");
            d2 = timeFormat.parse("08:33");
            load.setLowLoadStartTime(d1);
            load.setLowLoadEndTime(d2);

            testDate = timeFormat.parse("08:23");
            cal.setTime(testDate);
            result = load.inLowLoadTimeWindow(cal);
            System.out.println("Expected result of true.  Result = " + result);

            testDate = timeFormat.parse("08:03");
            cal.setTime(testDate);
            result = load.inLowLoadTimeWindow(cal);
            System.out.println("Expected result of false.  Result = " + result);

            testDate = timeFormat.parse("08:43");
            cal.setTime(testDate);
            result = load.inLowLoadTimeWindow(cal);
            System.out.println("Expected result of false.  Result = " + result);

            // Reversed, the window runs from 08:33 to 08:13 the next day, so it covers everything
            // except those twenty minutes.
            d1 = timeFormat.parse("08:33");
            d2 = timeFormat.parse("08:13");
            load.setLowLoadStartTime(d1);
            load.setLowLoadEndTime(d2);

            //should be reverse of normal time window

            testDate = timeFormat.parse("08:23");
            cal.setTime(testDate);
            result = load.inLowLoadTimeWindow(cal);
            System.out.println("Expected result of false.  Result = " + result);

            testDate = timeFormat.parse("08:03");
            cal.setTime(testDate);
            result = load.inLowLoadTimeWindow(cal);
            System.out.println("Expected result of true.  Result = " + result);

            testDate = timeFormat.parse("08:43");
            cal.setTime(testDate);
            result = load.inLowLoadTimeWindow(cal);
            System.out.println("Expected result of true.  Result = " + result);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }
}
