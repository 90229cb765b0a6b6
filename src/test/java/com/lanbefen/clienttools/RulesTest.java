/*
 * Tests three rule sets: whether a LoadSchedule's reduced-load window contains a time of day,
 * including windows that wrap past midnight, and its check on connection counts; how Retention
 * maps HCAP strings to shared constants or typed values; and how FileListParser rejects list files
 * that are missing, empty, or hold a name too long for the target path. Each test builds its own
 * inputs.
 */
package com.lanbefen.clienttools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanbefen.clienttools.arcutils.model.LoadSchedule;
import com.lanbefen.clienttools.arcutils.model.Retention;
import com.lanbefen.clienttools.arcutils.profile.AbstractProfileBase;
import com.lanbefen.clienttools.arcutils.profile.FileSystemProfile;
import com.lanbefen.clienttools.arcutils.utils.FileListParser;
import com.lanbefen.clienttools.arcutils.utils.FileListParserException;

/**
 * The rules that jobs rest on: the reduced-load window, retention values as the namespaces take them, list files.
 */
public class RulesTest {
    /**
     * JUnit creates a fresh directory before each test and deletes it afterwards, so list files
     * never leak between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds today's date at the given hour and minute, with seconds fixed at 30 so the instant
     * never falls exactly on a minute boundary.
     */
    private static Calendar at(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 30);
        return c;
    }

    /**
     * Both times are parsed with the class's own time format, so a string that does not match it
     * makes parse throw.
     */
    private static LoadSchedule schedule(String start, String end) throws Exception {
        LoadSchedule ls = new LoadSchedule(200, 25, true, 50, 4, LoadSchedule.timeFormat.parse(start), LoadSchedule.timeFormat.parse(end));
        return ls;
    }

    @Test
    public void reducedLoadWindowCoversDaytimeAndOvernightRanges() throws Exception {
        LoadSchedule day = schedule("08:00", "20:00");
        assertTrue(day.inLowLoadTimeWindow(at(12, 0)));
        assertFalse(day.inLowLoadTimeWindow(at(21, 0)));
        // Start is later than end, so this window wraps midnight: 21:00 and 07:00 fall inside it
        // and 09:00 falls outside.
        LoadSchedule night = schedule("20:00", "08:00");
        assertTrue(night.inLowLoadTimeWindow(at(21, 0)));
        assertTrue(night.inLowLoadTimeWindow(at(7, 0)));
        assertFalse(night.inLowLoadTimeWindow(at(9, 0)));
        // Once disabled, even a time inside the window reports false.
        night.setLowLoadEnabled(false);
        assertFalse(night.inLowLoadTimeWindow(at(21, 0)));
    }

    @Test
    public void loadScheduleRejectsMorePerNodeThanPerSystem() throws Exception {
        LoadSchedule ls = schedule("08:00", "20:00");
        // The untouched schedule must pass first, so the later failure can come only from the
        // changed count.
        ls.validate();
        ls.setNormalLoadMaxConnPerNodeCount(201);
        try {
            ls.validate();
            fail("per-node count above the per-system count was accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void retentionHcapValuesKeepTheirKind() {
        // These three strings map to shared constants, which assertSame checks by identity.
        assertSame(Retention.DELETION_ALLOWED, Retention.fromHcapValue("0"));
        assertSame(Retention.DELETION_PROHIBITED, Retention.fromHcapValue("-1"));
        assertSame(Retention.INITIAL_UNSPECIFIED, Retention.fromHcapValue("-2"));
        // Other strings are classified by form: "C+" as a retention class that keeps its string,
        // "A+" with y, M and d parts as an offset, and anything else as advanced.
        Retention cls = Retention.fromHcapValue("C+legal");
        assertEquals(Retention.Type.RETENTION_CLASS, cls.getType());
        assertEquals("C+legal", cls.getHCAPValue());
        assertEquals(Retention.Type.OFFSET, Retention.fromHcapValue("A+1y+2M+3d").getType());
        assertEquals(Retention.Type.ADVANCED, Retention.fromHcapValue("whenever").getType());
        // fromOffset builds the same string that parses as an offset.
        assertEquals("A+1y+2M+3d", Retention.fromOffset(1, 2, 3).getHCAPValue());
    }

    @Test
    public void listFilesMustExistHaveLinesAndFitTheTargetPath() throws Exception {
        AbstractProfileBase lfs = FileSystemProfile.LOCAL_FILESYSTEM_PROFILE;
        File missing = new File(tmp.getRoot(), "missing.txt");
        try {
            FileListParser.validateFile(missing, lfs, "/src", "/dst");
            fail("missing list accepted");
        } catch (IOException expected) {
            // Messages are compared exactly, so changing the text in FileListParser fails this
            // test.
            assertEquals("Input file does not exist", expected.getMessage());
        }
        try {
            FileListParser.validateFile(tmp.newFile("empty.txt"), lfs, "/src", "/dst");
            fail("empty list accepted");
        } catch (IOException expected) {
            assertEquals("Input file is empty", expected.getMessage());
        }
        // new char[4090] is zero-filled, and replace turns every NUL into 'x', giving a
        // 4090-character second line.
        File longName = CliTestSupport.write(new File(tmp.getRoot(), "long.txt"), "a\n" + new String(new char[4090]).replace('\0', 'x') + "\n");
        // The same name passes under "/" but fails under a longer target.
        FileListParser.validateFile(longName, lfs, "/src", "/");
        try {
            FileListParser.validateFile(longName, lfs, "/src", "/a/much/longer/target");
            fail("a name too long for the target path was accepted");
        } catch (FileListParserException expected) {
        }
    }
}
