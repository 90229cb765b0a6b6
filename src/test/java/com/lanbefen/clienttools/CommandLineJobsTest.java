/*
 * Runs the command-line program through CliTestSupport and checks exit codes, printed summaries,
 * files on disk and objects on the stub server for the profile, copy, delete, metadata, job and
 * populate commands. Every test shares one CliTestSupport, the stub started in start, the src tree
 * and the list files all.txt and files.txt in cli.home. Tests use distinct profile names and
 * target paths, so they do not overwrite each other's objects in the shared stub. Results are
 * checked three ways: exit codes, regular expressions over the output, and direct HTTP requests
 * built by request and url.
 */
package com.lanbefen.clienttools;

import static com.lanbefen.clienttools.CliTestSupport.read;
import static com.lanbefen.clienttools.CliTestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lanbefen.clienttools.CliTestSupport.Result;

/**
 * Every command-line job through hcpdm.sh, against the local file system and the storage-server stand-in.
 */
public class CommandLineJobsTest {
    /**
     * Shared by every test; created once in start and used by the helpers for the home directory,
     * the stub's port and running commands.
     */
    private static CliTestSupport cli;
    /**
     * Source tree for the copy and delete tests: a.txt, d1/b.txt, d1/d2/c.txt and the symbolic
     * link d1/link.
     */
    private static File src;

    @BeforeClass
    public static void start() throws Exception {
        cli = new CliTestSupport("cli");
        // The namespace named after the flag is the one a profile called "ver" reaches, since the
        // namespace of a profile is "ns-" plus its name: "ver" gives ns-ver.
        cli.startStub("--versioning", "ten/ns-ver");
        src = cli.dir("src");
        write(new File(src, "a.txt"), "alpha");
        write(new File(src, "d1/b.txt"), "bravo");
        write(new File(src, "d1/d2/c.txt"), "charlie");
        // The link target is the relative name b.txt, so it resolves inside d1;
        // copyBetweenLocalDirectories checks that this exact target text survives the copy.
        Files.createSymbolicLink(new File(src, "d1/link").toPath(), new File("b.txt").toPath());
        // all.txt names a file and the directory d1, so jobs using it take d1's whole subtree;
        // files.txt names only two files. Entries are relative to the job's source path.
        write(new File(cli.home, "all.txt"), "a.txt\nd1\n");
        write(new File(cli.home, "files.txt"), "a.txt\nd1/b.txt\n");
    }

    @AfterClass
    public static void stop() throws Exception {
        cli.stopStub();
    }

    /**
     * Builds the full path of a list file in cli.home; callers pass it as the last, positional
     * argument of a job.
     */
    private static String list(String name) {
        return new File(cli.home, name).getPath();
    }

    /**
     * Puts the nine fixed copy arguments first and appends the extras after them. For example,
     * copy("LFS", "/s", "p", "/t", "--job-name", "x", list) runs a twelve-argument command line
     * ending with the list file.
     */
    private static Result copy(String srcProfile, String srcPath, String tgtProfile, String tgtPath, String... more) throws Exception {
        String[] args = {"copy", "--source-profile", srcProfile, "--source-path", srcPath, "--target-profile", tgtProfile, "--target-path", tgtPath};
        String[] all = new String[args.length + more.length];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(more, 0, all, args.length, more.length);
        return cli.run(all);
    }

    /** A request to the stand-in as the namespace of a profile made by createProfile. */
    private static HttpResponse request(CloseableHttpClient http, HttpRequestBase req, String profile) throws Exception {
        req.setHeader("Host", "ns-" + profile + ".ten.hcp.example.com");
        return http.execute(req);
    }

    private static String url(String pathAndQuery) {
        return "http://127.0.0.1:" + cli.port + pathAndQuery;
    }

    @Test
    public void profileCreateListShowDelete() throws Exception {
        cli.createProfile("p60", "HCP60");
        // With (?s) the .* spans line breaks, so this checks that the built-in local profile row
        // and the new p60 row both appear in the listing, in that order.
        assertTrue(cli.ok("profile", "-l").out.matches("(?s).*Local File System\\s+FILESYSTEM.*p60\\s+HCP60.*"));
        Result show = cli.ok("profile", "-l", "p60");
        for (String line : new String[] {"Type        : HCP60", "Port        : " + cli.port, "Tenant      : ten", "Namespace   : ns-p60"}) {
            assertTrue(show.out, show.out.contains(line));
        }
        cli.ok("profile", "-d", "p60");
        // The leading \n ties p60 to the start of a line, so only the p60 row counts and not a
        // line that merely contains p60.
        assertFalse(cli.ok("profile", "-l").out.matches("(?s).*\\np60\\s.*"));
        // run, not ok, because the listing of a deleted profile is expected to report an error.
        assertTrue(cli.run("profile", "-l", "p60").out.contains("Profile does not exist with name"));
    }

    @Test
    public void profileCreateFailsItsConnectionTestWithoutAServer() throws Exception {
        // Nothing listens on port 1, so the connection test fails: exit code 4, and the profile is
        // never saved.
        Result r = cli.run("profile", "-c", "nohost", "--type", "HCAP2", "--hostname", "hcp.example.com", "--ips", "127.0.0.1", "--port", "1");
        assertEquals(4, r.exitCode);
        assertTrue(r.out, r.out.contains("Could not connect to the server using profile nohost"));
        assertFalse(cli.ok("profile", "-l").out.contains("nohost"));
    }

    @Test
    public void copyBetweenLocalDirectories() throws Exception {
        File dst = cli.dir("dst-local");
        // all.txt includes the directory d1, so d1/d2/c.txt and the link are copied too.
        Result r = copy("LFS", src.getPath(), "LFS", dst.getPath(), "--job-name", "local", list("all.txt"));
        assertEquals(r.toString(), 0, r.exitCode);
        // The space after 0 keeps the pattern from also matching an error count such as 10.
        assertTrue(r.out, r.out.matches("(?s).*Job Summary.*Status\\s+: COMPLETED.*Errors\\s+: 0 .*"));
        assertEquals("alpha", read(new File(dst, "a.txt")));
        assertEquals("charlie", read(new File(dst, "d1/d2/c.txt")));
        // The link is copied as a link with its relative target, not as a copy of b.txt's content.
        assertEquals("b.txt", Files.readSymbolicLink(new File(dst, "d1/link").toPath()).toString());
        // a clean run removes its saved job
        assertFalse(cli.ok("job", "-l").out.matches("(?s).*\\nlocal\\s.*"));
    }

    @Test
    public void copyToEveryNamespaceTypeAndBack() throws Exception {
        // Makes a round trip through each of the five profile types, one profile per type.
        for (String type : new String[] {"HCAP2", "HCP_DEFAULT", "HCP", "HCP50", "HCP60"}) {
            // HCP_DEFAULT becomes the profile rthcpdefault; its objects go under /rt-rthcpdefault,
            // separate from the other types.
            String profile = "rt" + type.replace("_", "").toLowerCase();
            cli.createProfile(profile, type);
            String nsPath = "/rt-" + profile;
            Result up = copy("LFS", src.getPath(), profile, nsPath, list("files.txt"));
            assertEquals(type + ": " + up, 0, up.exitCode);
            File back = cli.dir("back-" + profile);
            // The download uses the same list file; its entries are resolved against nsPath, so
            // the files come back with the same relative paths.
            Result down = copy(profile, nsPath, "LFS", back.getPath(), list("files.txt"));
            assertEquals(type + ": " + down, 0, down.exitCode);
            assertEquals(type, "alpha", read(new File(back, "a.txt")));
            assertEquals(type, "bravo", read(new File(back, "d1/b.txt")));
        }
    }

    @Test
    public void copyWithMetadataOptionsToAnHcp5Namespace() throws Exception {
        cli.createProfile("md50", "HCP50");
        // write returns the File it wrote, which gives its path for the option.
        File cm = write(new File(cli.home, "cm.xml"), "<note>from the test</note>");
        File acl = write(new File(cli.home, "acl.xml"), "<accessControlList><grant>user</grant></accessControlList>");
        Result r = copy("LFS", src.getPath(), "md50", "/md", "--shred", "true", "--hold", "true",
                "--custom-metadata", cm.getPath(), "--acl", acl.getPath(), "--owner", "alice", list("files.txt"));
        assertEquals(r.toString(), 0, r.exitCode);
        try (CloseableHttpClient http = HttpClients.createDefault()) {
            HttpResponse head = request(http, new HttpHead(url("/rest/md/a.txt")), "md50");
            assertEquals(200, head.getStatusLine().getStatusCode());
            assertEquals("true", head.getFirstHeader("X-HCP-Shred").getValue());
            assertEquals("true", head.getFirstHeader("X-HCP-RetentionHold").getValue());
            assertEquals("alice", head.getFirstHeader("X-HCP-Owner").getValue());
            // The query type=custom-metadata reads the object's custom metadata rather than its
            // data. Reading it from d1/b.txt shows the options reach every listed file, not just
            // the first.
            HttpResponse got = request(http, new HttpGet(url("/rest/md/d1/b.txt?type=custom-metadata")), "md50");
            assertEquals("<note>from the test</note>", EntityUtils.toString(got.getEntity()));
            got = request(http, new HttpGet(url("/rest/md/a.txt?type=acl")), "md50");
            assertTrue(EntityUtils.toString(got.getEntity()).contains("<grant>user</grant>"));
        }
        // metadata options only go from the local file system to a namespace
        Result refused = copy("md50", "/md", "LFS", cli.dir("md-back").getPath(), "--shred", "true", list("files.txt"));
        // Exit code 1 marks options refused before any copying starts.
        assertEquals(1, refused.exitCode);
    }

    @Test
    public void copyAcrossTheStartOfTheReducedLoadCopiesEveryFile() throws Exception {
        cli.createProfile("load", "HCP60");
        // The list entry is the directory "many", and the source path is its parent many-src.
        File many = cli.dir("many-src/many");
        // 6000 files of 10000 zero bytes, enough that the copy is still running when the reduced
        // load begins.
        byte[] data = new byte[10000];
        for (int i = 0; i < 6000; i++) {
            Files.write(new File(many, "f" + i).toPath(), data);
        }
        write(new File(cli.home, "many.txt"), "many\n");
        // the reduced load, with fewer threads, starts at the next minute, a few seconds into the copy
        while (LocalTime.now().getSecond() != 52) {
            Thread.sleep(100);
        }
        // Formatting with HH:mm drops the seconds. At 10:41:52 start becomes 10:42, and the window
        // runs from 10:42 to 11:12.
        LocalTime start = LocalTime.now().plusMinutes(1);
        DateTimeFormatter hhmm = DateTimeFormatter.ofPattern("HH:mm");
        Result r = copy("LFS", many.getParent(), "load", "/many", "--max-node-ops", "6", "--reduced-max-node-ops", "2",
                "--reduced-max-sys-ops", "2", "--reduced-start", start.format(hhmm), "--reduced-end",
                start.plusMinutes(30).format(hhmm), list("many.txt"));
        // Every one of the 6000 files must succeed even though the thread limits change in the
        // middle of the job.
        assertTrue(r.out, r.out.matches("(?s).*Status\\s+: COMPLETED.*Successful\\s+: 6000 .*"));
    }

    @Test
    public void secondCopyReportsConflictsUnlessIgnored() throws Exception {
        cli.createProfile("cf", "HCP");
        // The first copy creates the objects; the second one, with the same targets, hits them
        // again.
        assertEquals(0, copy("LFS", src.getPath(), "cf", "/c", list("files.txt")).exitCode);
        Result again = copy("LFS", src.getPath(), "cf", "/c", "--job-name", "conflicts", list("files.txt"));
        // Exit code 5 marks a job that ended with failures. Naming the job keeps it saved, so it
        // can be deleted by name at the end.
        assertEquals(again.toString(), 5, again.exitCode);
        Result ignored = copy("LFS", src.getPath(), "cf", "/c", "--ignore-conflicts", list("files.txt"));
        assertEquals(ignored.toString(), 0, ignored.exitCode);
        // The failed conflicts job stays saved, so it is deleted here to keep the later job
        // listings clean.
        cli.ok("job", "-d", "conflicts");
    }

    @Test
    public void versionedNamespaceKeepsEveryCopy() throws Exception {
        // The profile "ver" reaches ns-ver, the namespace the stub versions.
        cli.createProfile("ver", "HCP60");
        File one = cli.dir("ver-src");
        write(new File(one, "v.txt"), "first");
        write(new File(cli.home, "v.txt"), "v.txt\n");
        assertEquals(0, copy("LFS", one.getPath(), "ver", "/v", list("v.txt")).exitCode);
        write(new File(one, "v.txt"), "second");
        // Copying the same name again succeeds here, while the same step in
        // secondCopyReportsConflictsUnlessIgnored exits with 5.
        Result second = copy("LFS", one.getPath(), "ver", "/v", list("v.txt"));
        assertEquals(second.toString(), 0, second.exitCode);
        File back = cli.dir("ver-back");
        assertEquals(0, copy("ver", "/v", "LFS", back.getPath(), list("v.txt")).exitCode);
        // The download returns the newest version's content.
        assertEquals("second", read(new File(back, "v.txt")));
    }

    @Test
    public void deleteFromANamespaceAndFromTheLocalFileSystem() throws Exception {
        cli.createProfile("del", "HCP60");
        assertEquals(0, copy("LFS", src.getPath(), "del", "/del", list("all.txt")).exitCode);
        // Purge with all.txt removes the files and the directory d1 itself, as the HEAD on
        // /rest/del/d1 shows.
        Result r = cli.run("delete", "--profile", "del", "--path", "/del", "--operation", "purge", list("all.txt"));
        assertEquals(r.toString(), 0, r.exitCode);
        try (CloseableHttpClient http = HttpClients.createDefault()) {
            assertEquals(404, request(http, new HttpHead(url("/rest/del/a.txt")), "del").getStatusLine().getStatusCode());
            assertEquals(404, request(http, new HttpHead(url("/rest/del/d1/d2/c.txt")), "del").getStatusLine().getStatusCode());
            assertEquals(404, request(http, new HttpHead(url("/rest/del/d1")), "del").getStatusLine().getStatusCode());
        }
        File local = cli.dir("del-local");
        write(new File(local, "a.txt"), "x");
        write(new File(local, "d1/b.txt"), "y");
        // A delete on the local file system takes no --operation.
        cli.ok("delete", "--profile", "LFS", "--path", local.getPath(), list("files.txt"));
        assertFalse(new File(local, "a.txt").exists());
        assertFalse(new File(local, "d1/b.txt").exists());
        // privileged operations need a reason
        assertEquals(1, cli.run("delete", "--profile", "del", "--path", "/del", "--operation", "privileged-delete", list("files.txt")).exitCode);
    }

    @Test
    public void setMetadataOnNamespaceObjects() throws Exception {
        cli.createProfile("meta", "HCP60");
        assertEquals(0, copy("LFS", src.getPath(), "meta", "/m", list("files.txt")).exitCode);
        File cm = write(new File(cli.home, "cm2.xml"), "<set>later</set>");
        // Hold and index options together with custom metadata, applied to the objects the first
        // copy made.
        Result r = cli.run("metadata", "--profile", "meta", "--path", "/m", "--hold", "true", "--index", "true",
                "--custom-metadata", cm.getPath(), list("files.txt"));
        assertEquals(r.toString(), 0, r.exitCode);
        try (CloseableHttpClient http = HttpClients.createDefault()) {
            HttpResponse head = request(http, new HttpHead(url("/rest/m/d1/b.txt")), "meta");
            assertEquals("true", head.getFirstHeader("X-HCP-RetentionHold").getValue());
            assertEquals("true", head.getFirstHeader("X-HCP-Index").getValue());
            HttpResponse got = request(http, new HttpGet(url("/rest/m/a.txt?type=custom-metadata")), "meta");
            assertEquals("<set>later</set>", EntityUtils.toString(got.getEntity()));
        }
        // the local file system takes no metadata jobs
        assertEquals(1, cli.run("metadata", "--profile", "LFS", "--path", src.getPath(), "--hold", "true", list("files.txt")).exitCode);
    }

    @Test
    public void failedJobIsKeptThenRerunAndResumedWithExportedResults() throws Exception {
        File from = cli.dir("rr-src");
        write(new File(from, "a.txt"), "alpha");
        File to = cli.dir("rr-dst");
        // missing.txt does not exist yet, so the first run fails that row: exit 5. The job is
        // still kept and listed as COMPLETED.
        write(new File(cli.home, "rr.txt"), "a.txt\nmissing.txt\n");
        Result first = copy("LFS", from.getPath(), "LFS", to.getPath(), "--job-name", "rr", list("rr.txt"));
        assertEquals(first.toString(), 5, first.exitCode);
        assertTrue(cli.ok("job", "-l").out.matches("(?s).*rr\\s+Copy\\s+COMPLETED.*"));

        // Creating the file lets the rerun succeed where the first run failed.
        write(new File(from, "missing.txt"), "found");
        File export = cli.dir("export");
        // Resume applies only to unfinished jobs; rr ran to completion, so it exits with 1 and the
        // message.
        Result resumed = cli.run("copy", "--resume", "rr");
        assertEquals(1, resumed.exitCode);
        assertTrue(resumed.out, resumed.out.contains("has already run to completion"));
        // The rerun copies the now-present missing.txt and writes its results to the export
        // directory.
        Result rerun = cli.run("copy", "--rerun", "--export-results", "ALL", "--export-results-path", export.getPath(),
                "--export-results-prefix", "rr");
        assertEquals(rerun.toString(), 0, rerun.exitCode);
        assertEquals("found", read(new File(to, "missing.txt")));
        String[] exported = export.list();
        // Exporting ALL writes four files.
        assertEquals(4, exported.length);
        // a clean run removes its saved job
        assertFalse(cli.ok("job", "-l").out.matches("(?s).*\\nrr\\s.*"));
    }

    @Test
    public void interruptedCopyIsSavedPausedAndResumed() throws Exception {
        File big = cli.dir("big-src");
        StringBuilder names = new StringBuilder();
        // 600 files of 200000 bytes, copied with two operations at a time so the copy is still
        // running when the process is killed.
        byte[] data = new byte[200000];
        for (int i = 0; i < 600; i++) {
            Files.write(new File(big, "f" + i).toPath(), data);
            names.append("f").append(i).append("\n");
        }
        write(new File(cli.home, "big.txt"), names.toString());
        File to = cli.dir("big-dst");
        // cli.start returns the running process without waiting for it, so the test can kill it in
        // the middle of the copy.
        Process p = cli.start("copy", "--source-profile", "LFS", "--source-path", big.getPath(), "--target-profile", "LFS",
                "--target-path", to.getPath(), "--job-name", "big", "--max-sys-ops", "2", "--max-node-ops", "2", list("big.txt"));
        // Waits up to 60 seconds for the first copied file to appear before killing the process.
        long end = System.currentTimeMillis() + 60000;
        while (to.list().length == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // Killing the process leaves the job saved as PAUSED, and --resume picks it up.
        p.destroy();
        p.waitFor();
        assertTrue(cli.ok("job", "-l").out.matches("(?s).*big\\s+Copy\\s+PAUSED.*"));
        Result resumed = cli.run("copy", "--resume", "big");
        assertEquals(resumed.toString(), 0, resumed.exitCode);
        assertTrue(resumed.out, resumed.out.matches("(?s).*Successful\\s+: 600 .*"));
        // All 600 files are present after the resume, with none lost and none extra.
        assertEquals(600, to.list().length);
    }

    @Test
    public void savedJobsAreListedDeletedAndHoldTheirProfiles() throws Exception {
        cli.createProfile("held", "HCAP2");
        write(new File(cli.home, "gone.txt"), "nothing-here.txt\n");
        // The list names a missing file, so the job fails with 5 and stays saved while still
        // referring to the profile held.
        assertEquals(5, copy("LFS", src.getPath(), "held", "/h", "--job-name", "kept", list("gone.txt")).exitCode);
        assertTrue(cli.ok("job", "-l").out.matches("(?s).*kept\\s+Copy\\s+\\w+.*"));
        // a rerun that cannot reach the target fails and keeps the saved job
        cli.stopStub();
        assertEquals(4, cli.run("copy", "--rerun", "kept").exitCode);
        cli.startStub("--versioning", "ten/ns-ver");
        // Deleting a profile that a saved job uses is refused; the output names the job.
        Result refused = cli.run("profile", "-d", "held");
        assertTrue(refused.toString(), refused.out.contains("kept"));
        assertTrue(cli.ok("profile", "-l").out.contains("held"));
        // Once the job is gone, the profile can be deleted.
        cli.ok("job", "-d", "kept");
        assertFalse(cli.ok("job", "-l").out.contains("kept"));
        cli.ok("profile", "-d", "held");
    }

    @Test
    public void populateAddsRowsToASavedJob() throws Exception {
        write(new File(cli.home, "pop.txt"), "not-there.txt\n");
        // The failed copy keeps the job pop, which populate then adds rows to.
        assertEquals(5, copy("LFS", src.getPath(), "LFS", cli.dir("pop-dst").getPath(), "--job-name", "pop", list("pop.txt")).exitCode);
        // populate takes a saved job name, a job type, a row count and further values; the output
        // must report the 25 rows.
        Result r = cli.run("populate", "pop", "COPY", "25", "0", "100", "0", "COMPLETE");
        assertEquals(r.toString(), 0, r.exitCode);
        assertTrue(r.toString(), r.out.contains("Inserted 25 rows"));
        assertFalse(r.toString(), r.err.contains("Exception"));
        cli.ok("job", "-d", "pop");
        File gone = cli.dir("pop-del");
        // A delete job is kept in the same way and then populated as a DELETE job with 10 rows.
        assertEquals(5, cli.run("delete", "--profile", "LFS", "--path", gone.getPath(), "--job-name", "popdel", list("pop.txt")).exitCode);
        Result d = cli.run("populate", "popdel", "DELETE", "10", "40", "40", "20", "PROCESSING");
        assertTrue(d.toString(), d.out.contains("Inserted 10 rows"));
        assertFalse(d.toString(), d.err.contains("Exception"));
    }
}
