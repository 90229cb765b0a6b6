/*
 * Test helper that gives each test class a fresh home directory, runs the command-line script in
 * it and records the exit code and output, and launches a local storage server process for the
 * script to talk to. startStub must run before createProfile, since it sets the port that profiles
 * point at; stopStub ends that process. Script output is written to files in the home and read
 * back after the process exits.
 */
package com.lanbefen.clienttools;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

/**
 * Runs the start script as a user does, each test class with its own home (settings, profiles, job database), and
 * starts the storage-server stand-in of stubs/ on a free port of this machine.
 */
public class CliTestSupport {
    /**
     * Taken from the basedir system property when set, otherwise the working directory; script and
     * server source are both located from here.
     */
    public static final File BASE = new File(System.getProperty("basedir", ".")).getAbsoluteFile();

    /**
     * Deleted and recreated in the constructor, so each instance starts from an empty directory.
     */
    public final File home;
    /**
     * Zero until startStub picks a free port.
     */
    public int port;
    private Process stub;

    public CliTestSupport(String name) throws IOException {
        home = new File(BASE, "target/test-homes/" + name);
        deleteTree(home);
        home.mkdirs();
    }

    public static class Result {
        public final int exitCode;
        public final String out;
        public final String err;

        Result(int exitCode, String out, String err) {
            this.exitCode = exitCode;
            this.out = out;
            this.err = err;
        }

        @Override
        public String toString() {
            return "exit " + exitCode + "\n" + out + "\n" + err;
        }
    }

    public Result run(String... args) throws Exception {
        Process p = start(args);
        // A hung run is killed after 180 seconds and reported as a failure naming its arguments.
        if (!p.waitFor(180, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new AssertionError("timed out: " + Arrays.toString(args));
        }
        // A missing output file reads as null, not an empty string.
        return new Result(p.exitValue(), read(new File(home, "out.txt")), read(new File(home, "err.txt")));
    }

    /** Starts the script without waiting; its output goes to out.txt and err.txt of the home. */
    public Process start(String... args) throws IOException {
        List<String> cmd = new ArrayList<String>();
        cmd.add(new File(BASE, "hcpdm.sh").getPath());
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(home);
        // Pointing user.home at the test home keeps settings and profiles from the real user's
        // directory.
        pb.environment().put("JAVA_OPTS", "-Duser.home=" + home + " -DportChoice=true");
        pb.redirectOutput(new File(home, "out.txt")).redirectError(new File(home, "err.txt"));
        return pb.start();
    }

    /** Runs and expects exit code 0. */
    public Result ok(String... args) throws Exception {
        Result r = run(args);
        // The whole result, output included, becomes the failure message.
        assertEquals(r.toString(), 0, r.exitCode);
        return r;
    }

    public void startStub(String... options) throws Exception {
        // Binding to port 0 gets a free port from the system; the socket is closed at once so the
        // server can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        List<String> cmd = new ArrayList<String>(Arrays.asList("java", new File(BASE, "stubs/StorageServerStub.java").getPath(),
                Integer.toString(port), new File(home, "store").getPath()));
        cmd.addAll(Arrays.asList(options));
        stub = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(home, "stub.log")).start();
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            // Polls every 200 ms until a connect succeeds; fails after 60 seconds or as soon as
            // the process has died, showing its log.
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                if (System.currentTimeMillis() > end || !stub.isAlive()) {
                    throw new AssertionError("stand-in did not start: " + read(new File(home, "stub.log")));
                }
                Thread.sleep(200);
            }
        }
    }

    public void stopStub() throws InterruptedException {
        if (stub != null) {
            // Does nothing if never started; waits for the process to exit.
            stub.destroyForcibly().waitFor();
        }
    }

    /** Creates a namespace profile for the stand-in; connection tested unless --notest is among the extra args. */
    public Result createProfile(String name, String type, String... extra) throws Exception {
        List<String> args = new ArrayList<String>(Arrays.asList("profile", "-c", name, "--type", type,
                "--hostname", "hcp.example.com", "--ips", "127.0.0.1", "--port", Integer.toString(port)));
        // Types starting with HCAP2, and HCP_DEFAULT, get no tenant, namespace or credentials; any
        // other type does, with a namespace like "ns-alpha" for profile name "Alpha".
        if (!type.startsWith("HCAP2") && !type.equals("HCP_DEFAULT")) {
            args.addAll(Arrays.asList("--tenant", "ten", "--namespace", "ns-" + name.toLowerCase(), "--username", "user", "--password", "secret"));
        }
        args.addAll(Arrays.asList(extra));
        // Goes through ok, so a nonzero exit fails the test.
        return ok(args.toArray(new String[0]));
    }

    public File dir(String name) {
        File d = new File(home, name);
        d.mkdirs();
        return d;
    }

    public static File write(File f, String text) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    public static String read(File f) throws IOException {
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : null;
    }

    public static void deleteTree(File f) {
        File[] children = f.listFiles();
        // A symlinked directory is not descended into, so only the link itself is removed and its
        // target survives.
        if (children != null && !Files.isSymbolicLink(f.toPath())) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        // Return value ignored; a file that cannot be deleted stays without error.
        f.delete();
    }
}
