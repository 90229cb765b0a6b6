/*
 * Drives the Swing program in this JVM from the test thread. Every read or change of a component
 * runs on the event thread through edt, which waits for the result, or through later, which does
 * not wait. waitFor polls a condition every 100 ms for 30 s and, on timeout, fails with the text
 * of every showing window. Components are found by walking the tree of showing components
 * (findAll, collect). Buttons are found by text or tooltip, fields by tooltip, and windows by
 * title or class. status and body check the stub server directly over HTTP, choosing the namespace
 * by the Host header, just as the command-line tests do.
 */
package com.lanbefen.clienttools;

import static com.lanbefen.clienttools.CliTestSupport.read;
import static com.lanbefen.clienttools.CliTestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.text.JTextComponent;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.lanbefen.clienttools.arcmover.gui.AboutDialog;
import com.lanbefen.clienttools.arcmover.gui.HCPDataMigrator;
import com.lanbefen.clienttools.arcmover.gui.JobDialog;
import com.lanbefen.clienttools.arcmover.gui.panels.CustomMetadataPanel;
import com.lanbefen.clienttools.arcmover.gui.panels.ProfilePanel;
import com.lanbefen.clienttools.arcmover.gui.panels.SplashPanel;
import com.lanbefen.clienttools.arcmover.gui.util.FileListTable;
import com.lanbefen.clienttools.arcutils.model.ArcMoverFile;

/**
 * Every job of the main window, driven in this JVM through the program's menus, buttons and dialogs against the local
 * file system and the storage-server stand-in. The tests run in name order: the wizard test makes the namespace
 * profiles the later ones use.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GuiJobsTest {
    /**
     * Display name of the built-in local profile in the profile combos.
     */
    private static final String LFS = "Local File System";
    private static CliTestSupport cli;
    private static File src;
    /**
     * The program's main window, taken from its singleton once main has run.
     */
    private static HCPDataMigrator app;

    @BeforeClass
    public static void start() throws Exception {
        cli = new CliTestSupport("gui");
        cli.startStub("--versioning", "ten/ns-ver");
        src = cli.dir("src");
        write(new File(src, "a.txt"), "alpha");
        write(new File(src, "d1/b.txt"), "bravo");
        write(new File(src, "c.txt"), "charlie");
        // a fresh program home (settings, profiles, job database) under the surefire user.home
        CliTestSupport.deleteTree(new File(System.getProperty("user.home"), ".hds"));
        System.setProperty("portChoice", "true");
        // main runs on a daemon thread so that it cannot keep the JVM alive. join waits at most
        // 120 s, and the window is then polled for anyway.
        Thread main = new Thread(() -> HCPDataMigrator.main(new String[0]), "app-main");
        main.setDaemon(true);
        main.start();
        main.join(120000);
        app = HCPDataMigrator.getInstance();
        waitFor("main window", () -> app != null && app.isShowing());
        // A panel that is unlocked and has a current directory has finished its first listing, so
        // both panels are ready to be driven.
        waitFor("both panels loaded", () -> !panel(0).isLocked() && panel(0).getCurrentDirectory() != null
                && !panel(1).isLocked() && panel(1).getCurrentDirectory() != null);
    }

    @AfterClass
    public static void stop() throws Exception {
        cli.stopStub();
    }

    // ---- tests, one per job ----

    @Test
    public void g01BrowseTheLocalFileSystem() throws Exception {
        ProfilePanel left = panel(0);
        show(left, LFS, src.getPath());
        // Checks with containsAll rather than equality, because later tests add files to src.
        waitFor("src listed", () -> names(left).containsAll(Arrays.asList("a.txt", "c.txt", "d1")));
        doubleClick(left, "d1");
        // After entering d1 the list holds exactly b.txt.
        waitFor("d1 entered", () -> names(left).equals(Collections.singletonList("b.txt")));
        // "Up" is a tooltip; button matches a tooltip only when the button has no text.
        click(left, "Up");
        waitFor("back up", () -> names(left).contains("d1"));
        write(new File(src, "new.txt"), "n");
        click(left, "Refresh current directory listing");
        waitFor("refreshed", () -> names(left).contains("new.txt"));
        new File(src, "new.txt").delete();
        click(left, "Refresh current directory listing");
        waitFor("refreshed", () -> !names(left).contains("new.txt"));
        // Index 1 of the combos is the path combo; its items are the history of visited
        // directories.
        List<String> history = edt(() -> {
            List<String> l = new ArrayList<String>();
            JComboBox<?> cb = combos(left).get(1);
            for (int i = 0; i < cb.getItemCount(); i++) {
                l.add(String.valueOf(cb.getItemAt(i)));
            }
            return l;
        });
        assertTrue(history.toString(), history.contains(new File(src, "d1").getPath()));
    }

    @Test
    public void g02ProfileWizardCreatesEditsAndDeletesProfiles() throws Exception {
        menu("Namespace Profile Manager");
        Window mgr = window("Namespace Profile Manager");
        // tmp is made only to be renamed and deleted below; gui and ver are kept for the later
        // tests.
        wizard(mgr, "gui", "ns-gui", cli.port, false);
        wizard(mgr, "ver", "ns-ver", cli.port, false);
        wizard(mgr, "tmp", "ns-tmp", cli.port, false);
        File props = new File(System.getProperty("user.home"), ".hds/hcp-dm/hcpdm-user.properties");
        // The profiles reach the properties file only after saving, so this is polled. Any
        // exception inside the condition counts as false.
        waitFor("profiles saved", () -> String.valueOf(read(props)).contains("name=tmp"));
        // edit renames
        selectRow(find(mgr, JTable.class, t -> true), "tmp");
        click(mgr, "Edit");
        Window wiz = window("Namespace Profile Manager Wizard");
        // The wizard opens on its first page, where the name field is.
        setText(wiz, "Enter a name for this namespace profile", "tmp2");
        finishWizard(wiz);
        waitFor("renamed", () -> tableText(find(mgr, JTable.class, t -> true)).contains("tmp2"));
        // delete
        selectRow(find(mgr, JTable.class, t -> true), "tmp2");
        click(mgr, "Delete");
        answer("Confirm Delete", "Yes");
        waitFor("deleted", () -> !tableText(find(mgr, JTable.class, t -> true)).contains("tmp2"));
        click(mgr, "Close");
        waitFor("manager closed", () -> !mgr.isShowing());
        // "name=tmp" also matches "name=tmp2", so this one check shows that both the old and the
        // renamed profile are gone from the file.
        waitFor("profiles saved", () -> read(props).contains("ns-ver") && !read(props).contains("name=tmp"));
    }

    @Test
    public void g03CopyByButtonRunsTheJobAndExportsResults() throws Exception {
        ProfilePanel left = panel(0);
        ProfilePanel right = panel(1);
        show(left, LFS, src.getPath());
        show(right, "gui", "/");
        waitFor("listed", () -> names(left).contains("a.txt"));
        // Selects a file and a directory together; d1 is copied with its contents.
        select(left, "a.txt", "d1");
        click(app, "Copy selected files from left to right.");
        Window job = runJob("COMPLETED");
        // Profile gui is rooted at "/", so a.txt lands at /rest/a.txt in ns-gui.
        assertEquals(200, status(new HttpHead(url("/rest/a.txt")), "ns-gui"));
        assertEquals("bravo", body(new HttpGet(url("/rest/d1/b.txt")), "ns-gui"));
        waitFor("target listed", () -> names(right).containsAll(Arrays.asList("a.txt", "d1")));
        // export results
        File export = cli.dir("export");
        click(job, "Export Results");
        Window ex = window("Export Results");
        edt(() -> {
            // The export dialog's first showing text field takes the target directory.
            find(ex, JTextField.class, f -> true).setText(export.getPath());
            return null;
        });
        click(ex, "Export");
        answer("Export Results Complete", "OK");
        // Export writes four files, among them Successes.txt.
        waitFor("exported", () -> export.list().length == 4);
        assertTrue(read(new File(export, "Successes.txt")).contains("a.txt"));
        closeJob(job);
        // a listed directory that is gone from the server when the job lists it is a failure, listed again by Run Again
        File back = cli.dir("back");
        show(left, LFS, back.getPath());
        // Deleting b.txt and then d1 straight on the stub leaves d1 in the right panel's listing
        // but gone on the server.
        assertEquals(200, status(new HttpDelete(url("/rest/d1/b.txt")), "ns-gui"));
        assertEquals(200, status(new HttpDelete(url("/rest/d1")), "ns-gui"));
        // The right panel still lists d1, because it has not been refreshed.
        select(right, "d1");
        click(app, "Copy selected files from right to left.");
        Window failed = runJob("COMPLETED");
        // The failure for the missing directory shows in the job dialog as "/d1: 404".
        assertTrue(edt(() -> text(failed)).contains("/d1: 404"));
        // Restoring d1/b.txt lets Run Again succeed where the first run failed.
        HttpPut put = new HttpPut(url("/rest/d1/b.txt"));
        put.setEntity(new StringEntity("bravo"));
        assertEquals(201, status(put, "ns-gui"));
        click(failed, "Run Again");
        // An enabled Run Again marks the end of the second run; the error line must also be gone
        // from the dialog.
        waitFor("run again", () -> button(failed, "Run Again").isEnabled() && new File(back, "d1/b.txt").exists()
                && !text(failed).contains("/d1: 404"));
        closeJob(failed);
    }

    @Test
    public void g04CopyByDroppingDesktopFiles() throws Exception {
        ProfilePanel right = panel(1);
        show(right, "gui", "/");
        FileListTable table = table(right);
        final List<File> files = Collections.singletonList(new File(src, "c.txt"));
        // Offers one file in the java file list flavor, the form a desktop drag supplies, so
        // importData treats it as a drop of c.txt.
        Transferable t = new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] {DataFlavor.javaFileListFlavor};
            }

            public boolean isDataFlavorSupported(DataFlavor f) {
                return DataFlavor.javaFileListFlavor.equals(f);
            }

            public Object getTransferData(DataFlavor f) {
                return files;
            }
        };
        // Posted with later, because the drop opens a job dialog that runJob then waits for.
        later(() -> table.getTransferHandler().importData(new TransferHandler.TransferSupport(table, t)));
        closeJob(runJob("COMPLETED"));
        assertEquals("charlie", body(new HttpGet(url("/rest/c.txt")), "ns-gui"));
    }

    @Test
    public void g05ListVersionsOfAnObject() throws Exception {
        // Two PUTs to the same name make two versions in the versioned namespace ns-ver.
        for (String v : new String[] {"one", "two"}) {
            HttpPut put = new HttpPut(url("/rest/v.txt"));
            put.setEntity(new StringEntity(v));
            assertEquals(201, status(put, "ns-ver"));
        }
        ProfilePanel right = panel(1);
        show(right, "ver", "/");
        waitFor("listed", () -> names(right).contains("v.txt"));
        doubleClick(right, "v.txt");
        // The versions view shows "Versions for:" in the path field and one row per version, two
        // here.
        waitFor("versions listed", () -> pathText(right).startsWith("Versions for:") && names(right).size() == 2);
        // Puts the right panel back on gui, where the later tests expect it.
        show(right, "gui", "/");
    }

    @Test
    public void g06DeleteFromANamespaceAndLocally() throws Exception {
        ProfilePanel right = panel(1);
        show(right, "gui", "/");
        waitFor("listed", () -> names(right).contains("a.txt"));
        select(right, "a.txt");
        menu("Delete");
        closeJob(runJob("COMPLETED"));
        // The object is gone, so a HEAD now gets 404.
        assertEquals(404, status(new HttpHead(url("/rest/a.txt")), "ns-gui"));

        // write returns the File, kept to check that the delete removed it.
        File gone = write(new File(src, "gone.txt"), "x");
        ProfilePanel left = panel(0);
        show(left, LFS, src.getPath());
        waitFor("listed", () -> names(left).contains("gone.txt"));
        select(left, "gone.txt");
        menu("Delete");
        closeJob(runJob("COMPLETED"));
        assertFalse(gone.exists());
    }

    @Test
    public void g07SetMetadataOnNamespaceObjects() throws Exception {
        ProfilePanel right = panel(1);
        show(right, "gui", "/");
        waitFor("listed", () -> names(right).contains("c.txt"));
        select(right, "c.txt");
        menu("Set Metadata");
        // Set Metadata opens a job dialog that is not run until runJob.
        Window job = window(JobDialog.class);
        tab(job, "Policies");
        edt(() -> {
            List<AbstractButton> trues = findAll(job, AbstractButton.class, b -> "True".equals(b.getText()));
            trues.get(trues.size() - 1).doClick(); // Retention Hold
            return null;
        });
        tab(job, "Custom Metadata");
        edt(() -> {
            CustomMetadataPanel cm = find(job, CustomMetadataPanel.class, p -> true);
            // This radio button makes the job use the typed text instead of another source.
            find(cm, AbstractButton.class, b -> "Use custom metadata text entered below".equals(b.getText())).doClick();
            // The text area is the only editable text component here that is not a single-line
            // JTextField.
            find(cm, JTextComponent.class, f -> f.isEditable() && !(f instanceof JTextField)).setText("<m>gui</m>");
            return null;
        });
        closeJob(runJob("COMPLETED"));
        assertEquals("<m>gui</m>", body(new HttpGet(url("/rest/c.txt?type=custom-metadata")), "ns-gui"));
        // HEAD is sent by hand because status and body return no headers.
        try (CloseableHttpClient http = HttpClients.createDefault()) {
            HttpHead head = new HttpHead(url("/rest/c.txt"));
            head.setHeader("Host", "ns-gui.ten.hcp.example.com");
            assertEquals("true", http.execute(head).getFirstHeader("X-HCP-RetentionHold").getValue());
        }
    }

    @Test
    public void g08JobIsPausedResumedAndCancelled() throws Exception {
        // 2000 files of 100000 bytes, so a running copy is still busy when it is paused and
        // cancelled.
        File big = cli.dir("big");
        byte[] data = new byte[100000];
        for (int i = 0; i < 2000; i++) {
            java.nio.file.Files.write(new File(big, "f" + i).toPath(), data);
        }
        // Directory under the stub's store where objects copied to /big in ns-gui appear; the test
        // counts its entries.
        File stored = new File(cli.home, "store/rest/ten/ns-gui/big");
        ProfilePanel left = panel(0);
        // Showing cli.home makes big an entry that can be selected.
        show(left, LFS, cli.home.getPath());
        waitFor("listed", () -> names(left).contains("big"));
        // a start that fails at once (one operation per node is too few threads), paused before the dialog stops polling
        show(panel(1), "gui", "/");
        select(left, "big");
        click(app, "Copy selected files from left to right.");
        Window failing = window(JobDialog.class);
        // Normal load of 2 operations per system and 1 per node.
        schedule(failing, "2", "1");
        click(failing, "Run");
        // The start fails at once, before Pause is clicked.
        waitFor("start failed", () -> text(failing).contains("Status: FAILED"));
        click(failing, "Pause");
        // Pausing a failed job leaves it FAILED, with Run Again enabled.
        waitFor("failed", () -> text(failing).contains("Status: FAILED") && button(failing, "Run Again").isEnabled());
        closeJob(failing);

        select(left, "big");
        click(app, "Copy selected files from left to right.");
        Window job = window(JobDialog.class);
        // two copying threads, so that files remain at Cancel
        schedule(job, "3", "3");
        click(job, "Run");
        // Pause right after Run, so the job is paused before it copies much.
        click(job, "Pause");
        waitFor("paused", () -> text(job).contains("Status: PAUSED"));
        click(job, "Resume");
        waitFor("running", () -> text(job).contains("Status: RUNNING"));
        // The store directory exists once the first object is written, so list() stops returning
        // null.
        waitFor("copying", () -> stored.list() != null);
        click(job, "Cancel");
        answer("Cancel Job", "Yes");
        waitFor("cancelled", () -> text(job).contains("Status: CANCELLED"));
        // the job has ended at Cancel: nothing is copied after it
        int count = stored.list().length;
        Thread.sleep(3000);
        assertEquals(count, stored.list().length);
        // Fewer than 2000 files arrived, so the job really stopped partway.
        assertTrue(text(job), count < 2000 && text(job).contains("Status: CANCELLED"));
        closeJob(job);
    }

    @Test
    public void g09RenameAndNewDirectoryLocally() throws Exception {
        File before = write(new File(src, "old.txt"), "o");
        ProfilePanel left = panel(0);
        show(left, LFS, src.getPath());
        waitFor("listed", () -> names(left).contains("old.txt"));
        select(left, "old.txt");
        menu("Rename");
        // Types the new name into the option pane and confirms with OK.
        typeIntoOptionPane("Rename File", "renamed.txt");
        waitFor("renamed", () -> new File(src, "renamed.txt").exists() && !before.exists());

        // With no names, select clears the selection, so the context menu acts on the current
        // directory.
        select(left);
        popup(left, "New Directory");
        // Names the new directory in the option pane, which the panel then lists.
        typeIntoOptionPane("New Directory", "made");
        waitFor("directory made", () -> new File(src, "made").isDirectory());
        waitFor("listed", () -> names(left).contains("made"));
    }

    @Test
    public void g11PropertiesOfAnObjectAndOfAFile() throws Exception {
        ProfilePanel right = panel(1);
        show(right, "gui", "/");
        waitFor("listed", () -> names(right).contains("c.txt"));
        select(right, "c.txt");
        menu("Properties");
        Window w = window("c.txt Properties");
        // the size and owner the stand-in keeps for the object
        assertTrue(text(w), text(w).contains("Size|7 bytes|") && text(w).contains("Owner Name|user|"));
        close(w);

        ProfilePanel left = panel(0);
        show(left, LFS, src.getPath());
        waitFor("listed", () -> names(left).contains("a.txt"));
        select(left, "a.txt");
        menu("Properties");
        Window f = window(com.lanbefen.clienttools.arcmover.gui.properties.FilePropertiesDialog.class);
        // a.txt holds "alpha", 5 bytes.
        assertTrue(text(f), text(f).contains("Size|5 bytes|"));
        close(f);
    }

    @Test
    public void g12CertificateOfAnHttpsNamespaceIsAllowedAndShown() throws Exception {
        // A second CliTestSupport with its own home and port, for an HTTPS stub next to the plain
        // one.
        CliTestSupport ssl = new CliTestSupport("gui-ssl");
        File ks = new File(ssl.home, "ks.p12");
        // keytool writes a PKCS12 key pair for CN=hcp.example.com, the domain the wizard enters,
        // to serve HTTPS. Its output goes to a log file so it does not mix with the test output.
        Process keytool = new ProcessBuilder("keytool", "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-validity", "30",
                "-dname", "CN=hcp.example.com", "-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", "secret12",
                "-keypass", "secret12").redirectErrorStream(true).redirectOutput(new File(ssl.home, "keytool.log")).start();
        assertEquals(0, keytool.waitFor());
        ssl.startStub("--https", ks.getPath(), "secret12");
        try {
            menu("Namespace Profile Manager");
            Window mgr = window("Namespace Profile Manager");
            // useSsl true makes the wizard tick Use SSL before it fills in the port.
            wizard(mgr, "sec", "ns-sec", ssl.port, true);
            click(mgr, "Close");
            waitFor("manager closed", () -> !mgr.isShowing());
            ProfilePanel right = panel(1);
            // Posted with later, so this thread does not wait on the selection, whose handling
            // shows the Allow Security Exception window.
            later(() -> choose(combos(right).get(0), "sec"));
            Window allow = window("Allow Security Exception");
            // The certificate prompt names the host from the key pair's subject.
            assertTrue(text(allow), text(allow).contains("hcp.example.com"));
            click(allow, "Allow This Session");
            waitFor("https namespace listed", () -> !right.isLocked() && "sec".equals(right.getSelectedProfile().getName())
                    && "/".equals(right.getCurrentDirectory().getPath()));
            click(right, "View certificate");
            Window cert = window(com.lanbefen.clienttools.arcmover.gui.ssl.SSLCertificateDialog.class);
            assertTrue(text(cert), text(cert).contains("hcp.example.com"));
            close(cert);
            // Back to gui before the finally block stops the HTTPS stub, so the panel no longer
            // uses it.
            show(right, "gui", "/");
        } finally {
            ssl.stopStub();
        }
    }

    @Test
    public void g13SavedJobsAreListedReopenedAndDeleted() throws Exception {
        menu("Saved Jobs");
        Window saved = window("Saved Jobs");
        JTable jobs = find(saved, JTable.class, t -> true);
        // Earlier tests left saved jobs, such as the one whose first run failed in g03.
        int count = edt(() -> jobs.getRowCount());
        assertTrue(count > 0);
        later(() -> jobs.setRowSelectionInterval(0, 0));
        click(saved, "Open");
        Window job = window(JobDialog.class);
        // Reopening a saved job shows its dialog; Run Again runs it afresh.
        click(job, "Run Again");
        closeJob(runJob("COMPLETED"));
        menu("Saved Jobs");
        Window again = window("Saved Jobs");
        JTable jobs2 = find(again, JTable.class, t -> true);
        later(() -> jobs2.setRowSelectionInterval(0, 0));
        click(again, "Delete");
        answer("Delete Jobs", "Yes");
        // One job fewer than before, whichever one was first.
        waitFor("job deleted", () -> jobs2.getRowCount() == count - 1);
        click(again, "Close");
    }

    @Test
    public void g14ImportACopyJobFromAFileList() throws Exception {
        File list = write(new File(cli.home, "import.txt"), "a.txt\nd1/b.txt\n");
        menu("Import Copy Job from File");
        Window w = window("Import Copy Job from File");
        edt(() -> {
            // The first combo is the source profile and the second the target profile.
            List<JComboBox> cbs = findAll(w, JComboBox.class, c -> true);
            choose(cbs.get(0), LFS);
            choose(cbs.get(1), "gui");
            // Entries of the list are relative to this directory: a.txt and d1/b.txt under src.
            field(w, "All files/directories in the selected file are relative to this directory").setText(src.getPath());
            field(w, "All files/directories to be copied will be placed under this directory").setText("/imp");
            // The dialog embeds a file chooser; the list file is selected in it directly.
            find(w, JFileChooser.class, c -> true).setSelectedFile(list);
            return null;
        });
        click(w, "OK");
        closeJob(runJob("COMPLETED"));
        // Each listed path lands under /imp with its relative path kept.
        assertEquals("alpha", body(new HttpGet(url("/rest/imp/a.txt")), "ns-gui"));
        assertEquals("bravo", body(new HttpGet(url("/rest/imp/d1/b.txt")), "ns-gui"));
    }

    @Test
    public void g16PreferencesAreSaved() throws Exception {
        menu("Preferences");
        Window w = window("Preferences");
        tab(w, "Policies");
        edt(() -> {
            // In the Policies tab of Preferences the first True button is the one for indexing.
            find(w, AbstractButton.class, b -> "True".equals(b.getText())).doClick(); // Indexing
            return null;
        });
        click(w, "OK");
        waitFor("closed", () -> !w.isShowing());
        File props = new File(System.getProperty("user.home"), ".hds/hcp-dm/hcpdm-user.properties");
        // Pressing OK saves the choice to the user properties file as indexMode=YES.
        assertTrue(read(props), read(props).contains("archiveSetting.indexMode=YES"));
    }

    @Test
    public void g17FontToolbarSetsTheListFont() throws Exception {
        menu("Font Toolbar");
        // The font toolbar is told apart from other toolbars by its "Font:" label.
        Predicate<JToolBar> fontBar = b -> find(b, JLabel.class, l -> "Font:".equals(l.getText())) != null;
        waitFor("toolbar shown", () -> find(app, JToolBar.class, fontBar) != null);
        JToolBar bar = edt(() -> find(app, JToolBar.class, fontBar));
        edt(() -> {
            // The toolbar's second combo, set to its first item.
            findAll(bar, JComboBox.class, c -> true).get(1).setSelectedIndex(0);
            return null;
        });
        // The choice must reach the panels; the panel's path combo then shows a font of size 8.
        waitFor("font applied", () -> combos(panel(0)).get(1).getFont().getSize() == 8);
        // The same menu item hides the toolbar again.
        menu("Font Toolbar");
        waitFor("toolbar hidden", () -> !bar.isShowing());
    }

    @Test
    public void g18AboutShowsTheSplashUntilClicked() throws Exception {
        menu("About");
        Window about = window(AboutDialog.class);
        // The splash panel must be exactly the size of its background image, loaded here from the
        // classpath.
        ImageIcon splash = new ImageIcon(AboutDialog.class.getResource("/images/HCPDataMigratorSplashBackground.png"));
        assertEquals(new Dimension(splash.getIconWidth(), splash.getIconHeight()), find(about, SplashPanel.class, p -> true).getSize());
        // A synthetic left click at 10,10 on the dialog must close it.
        later(() -> about.dispatchEvent(new MouseEvent(about, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 10, 10, 1, false,
                MouseEvent.BUTTON1)));
        waitFor("closed by a click", () -> !about.isShowing());
    }

    @Test
    public void g19ExitIsRefusedWhileAJobIsOpen() throws Exception {
        ProfilePanel left = panel(0);
        show(left, LFS, src.getPath());
        waitFor("listed", () -> names(left).contains("c.txt"));
        select(left, "c.txt");
        click(app, "Copy selected files from left to right.");
        // The job dialog is left open without running, which is what makes Exit refuse.
        Window job = window(JobDialog.class);
        menu("Exit");
        answer("Error Closing Application", "OK");
        // The refusal leaves the main window displayable.
        assertTrue(app.isDisplayable());
        closeJob(job);
    }

    /** Closes what a failed test left open, so the next one starts from the main window. */
    @After
    public void closeDialogs() throws Exception {
        // Disposes every showing window except the main one. Each dispose is posted with later so
        // it runs on the event thread.
        for (Window w : Window.getWindows()) {
            if (w.isShowing() && w != app) {
                later(w::dispose);
            }
        }
    }

    // ---- the stand-in ----

    private static String url(String pathAndQuery) {
        return "http://127.0.0.1:" + cli.port + pathAndQuery;
    }

    /**
     * A new client per call, closed by try-with-resources. The namespace is chosen by Host:
     * "ns-gui" gives ns-gui.ten.hcp.example.com.
     */
    private static int status(HttpRequestBase req, String ns) throws Exception {
        try (CloseableHttpClient http = HttpClients.createDefault()) {
            req.setHeader("Host", ns + ".ten.hcp.example.com");
            return http.execute(req).getStatusLine().getStatusCode();
        }
    }

    /**
     * The body is read inside the try, before the client closes, so the entity is read while its
     * connection is still open.
     */
    private static String body(HttpRequestBase req, String ns) throws Exception {
        try (CloseableHttpClient http = HttpClients.createDefault()) {
            req.setHeader("Host", ns + ".ten.hcp.example.com");
            return EntityUtils.toString(http.execute(req).getEntity());
        }
    }

    // ---- driving the program ----

    /** Creates a namespace profile with the wizard of the open profile manager. */
    private static void wizard(Window mgr, String name, String ns, int port, boolean useSsl) throws Exception {
        // Steps through the wizard pages in order: name, type, connection, then tenant, namespace
        // and credentials.
        click(mgr, "Create");
        Window wiz = window("Namespace Profile Manager Wizard");
        setText(wiz, "Enter a name for this namespace profile", name);
        next(wiz);
        click(wiz, "HCP namespace - 6.0 or later");
        next(wiz);
        click(wiz, "Connect by IP address");
        edt(() -> { // toggling SSL blanks the port
            // Setting the box to the opposite of useSsl and then clicking it leaves it at useSsl
            // with its action fired either way. The port is typed afterwards, because the toggle
            // blanks it.
            button(wiz, "Use SSL for connection").setSelected(!useSsl);
            button(wiz, "Use SSL for connection").doClick();
            return null;
        });
        setText(wiz, "Enter the domain name for the system", "hcp.example.com");
        setText(wiz, "Enter a comma-separated list of IP addresses", "127.0.0.1");
        setText(wiz, "Enter the port for connecting to the system", Integer.toString(port));
        next(wiz);
        setText(wiz, "Enter the tenant name", "ten");
        setText(wiz, "Enter the namespace name", ns);
        setText(wiz, "Enter a username", "user");
        setText(wiz, "Enter a password", "secret");
        finishWizard(wiz);
        // Waits until the manager's table lists the new name, which shows the wizard has finished.
        waitFor("profile listed", () -> tableText(find(mgr, JTable.class, t -> true)).contains(name));
    }

    private static void next(Window wiz) throws Exception {
        click(wiz, "Next");
    }

    private static void finishWizard(Window wiz) throws Exception {
        // Presses Next, up to 8 times with 200 ms between, until Finish is enabled, so the same
        // call works from any page. An edit, for example, opens on the first page.
        for (int i = 0; i < 8 && !edt(() -> button(wiz, "Finish").isEnabled()); i++) {
            next(wiz);
            Thread.sleep(200);
        }
        click(wiz, "Finish");
        waitFor("wizard closed", () -> !wiz.isShowing());
    }

    private static ProfilePanel panel(int i) {
        // Panels in tree order; the tests treat 0 as the left panel and 1 as the right.
        return findAll(app, ProfilePanel.class, p -> true).get(i);
    }

    private static FileListTable table(ProfilePanel p) {
        return find(p, FileListTable.class, t -> true);
    }

    /**
     * Index 0 is the profile combo and index 1 the editable path combo.
     */
    private static List<JComboBox> combos(ProfilePanel p) {
        return findAll(p, JComboBox.class, c -> true);
    }

    /** Chooses a profile in the panel's profile combo, then types a path into its path combo (or refreshes it). */
    private static void show(ProfilePanel p, String profile, String path) throws Exception {
        // Changes the profile only when it differs, and waits for the panel to unlock under the
        // new profile.
        if (!edt(() -> profile.equals(p.getSelectedProfile().getName()))) {
            later(() -> choose(combos(p).get(0), profile));
            waitFor("profile " + profile, () -> !p.isLocked() && profile.equals(p.getSelectedProfile().getName()));
        }
        // An unchanged path is refreshed. Otherwise the path is typed into the combo's editor, and
        // postActionEvent acts as if Enter were pressed.
        if (edt(() -> path.equals(p.getCurrentDirectory().getPath()))) {
            click(p, "Refresh current directory listing");
        } else {
            later(() -> {
                JTextField editor = (JTextField) combos(p).get(1).getEditor().getEditorComponent();
                editor.setText(path);
                editor.postActionEvent();
            });
        }
        // Accepts either the current directory or the path field text matching, since views such
        // as the versions list set the field text.
        waitFor("path " + path, () -> !p.isLocked() && (path.equals(p.getCurrentDirectory().getPath()) || path.equals(pathText(p))));
    }

    private static String pathText(ProfilePanel p) {
        return ((JTextField) combos(p).get(1).getEditor().getEditorComponent()).getText();
    }

    /**
     * Items are compared by their String.valueOf, so profile objects match by their displayed
     * name; a missing name fails with an AssertionError.
     */
    private static void choose(JComboBox<?> cb, String name) {
        for (int i = 0; i < cb.getItemCount(); i++) {
            if (String.valueOf(cb.getItemAt(i)).equals(name)) {
                cb.setSelectedIndex(i);
                return;
            }
        }
        throw new AssertionError("no " + name + " in the combo");
    }

    /**
     * One name per table row, read through the panel's file model; a row without a file gives
     * null.
     */
    private static List<String> names(ProfilePanel p) {
        List<String> l = new ArrayList<String>();
        for (int i = 0; i < table(p).getRowCount(); i++) {
            ArcMoverFile f = p.getFileAt(i);
            l.add(f == null ? null : f.getFileName());
        }
        return l;
    }

    /**
     * Runs on the event thread. Asserts that each name is listed and adds its row to the
     * selection; with no names it only clears the selection.
     */
    private static void select(ProfilePanel p, String... files) throws Exception {
        edt(() -> {
            FileListTable t = table(p);
            t.clearSelection();
            List<String> names = names(p);
            for (String f : files) {
                int i = names.indexOf(f);
                assertTrue(f + " in " + names, i >= 0);
                t.addRowSelectionInterval(i, i);
            }
            return null;
        });
    }

    /**
     * Sends one MOUSE_CLICKED with a click count of 2 inside the first cell of the selected row,
     * which the table takes as a double click.
     */
    private static void doubleClick(ProfilePanel p, String file) throws Exception {
        select(p, file);
        later(() -> {
            FileListTable t = table(p);
            Rectangle r = t.getCellRect(t.getSelectedRow(), 0, true);
            t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, r.x + 5, r.y + 3, 2, false,
                    MouseEvent.BUTTON1));
        });
    }

    /** Right-clicks the panel's file list and clicks an item of the context menu. */
    private static void popup(ProfilePanel p, String item) throws Exception {
        // Sends a press and a release, both marked as popup triggers with button 3, 5 pixels above
        // the table's bottom edge.
        later(() -> {
            FileListTable t = table(p);
            for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED}) {
                t.dispatchEvent(new MouseEvent(t, id, System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK, 5, t.getHeight() - 5, 1,
                        true, MouseEvent.BUTTON3));
            }
        });
        // The context menu appears in MenuSelectionManager's selected path. Clearing that path
        // closes the menu before the item is clicked with later.
        waitFor("context menu", () -> {
            for (MenuElement me : MenuSelectionManager.defaultManager().getSelectedPath()) {
                if (me instanceof JPopupMenu) {
                    AbstractButton b = find((JPopupMenu) me, AbstractButton.class, m -> item.equals(m.getText()));
                    MenuSelectionManager.defaultManager().clearSelectedPath();
                    SwingUtilities.invokeLater(b::doClick);
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * Selects the first row whose first column reads text; fails if none does.
     */
    private static void selectRow(JTable t, String text) throws Exception {
        edt(() -> {
            for (int i = 0; i < t.getRowCount(); i++) {
                if (text.equals(String.valueOf(t.getValueAt(i, 0)))) {
                    t.setRowSelectionInterval(i, i);
                    return null;
                }
            }
            throw new AssertionError("no row " + text);
        });
    }

    /**
     * Cells are joined with '|' and rows end with a newline, so a row of a and b becomes "a|b|\n".
     */
    private static String tableText(JTable t) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < t.getRowCount(); i++) {
            for (int j = 0; j < t.getColumnCount(); j++) {
                b.append(t.getValueAt(i, j)).append('|');
            }
            b.append('\n');
        }
        return b.toString();
    }

    /** Waits for the open job dialog, runs it and waits for its end status. */
    private static Window runJob(String status) throws Exception {
        // Clicks Run only when it is there and enabled, so the same helper also serves a job that
        // is already running, such as one started by Run Again.
        Window job = window(JobDialog.class);
        if (edt(() -> button(job, "Run") != null && button(job, "Run").isEnabled())) {
            click(job, "Run");
        }
        // An enabled Run Again marks the end of a run, so both conditions must hold before the job
        // counts as finished.
        waitFor("job " + status, () -> text(job).contains("Status: " + status) && button(job, "Run Again").isEnabled());
        return job;
    }

    private static void closeJob(Window job) throws Exception {
        click(job, "Close");
        // JobDialog.isOpen must also be false, which the Exit test and the next job dialog rely
        // on.
        waitFor("job dialog closed", () -> !job.isShowing() && !JobDialog.isOpen());
    }

    private static void tab(Window w, String title) throws Exception {
        edt(() -> {
            // Picks the tabbed pane that has the title, because dialogs can hold several.
            JTabbedPane tp = find(w, JTabbedPane.class, p -> p.indexOfTab(title) >= 0);
            tp.setSelectedIndex(tp.indexOfTab(title));
            return null;
        });
    }

    /** Sets the normal load of a job dialog: operations per system and per node. */
    private static void schedule(Window job, String perSystem, String perNode) throws Exception {
        // The tab is selected first, since findAll sees only showing components; on another tab
        // the fields would not be found.
        tab(job, "Load Schedule");
        edt(() -> {
            // The first two editable fields on the Load Schedule tab are per system and per node,
            // in that order.
            List<JTextField> fields = findAll(job, JTextField.class, JTextField::isEditable);
            fields.get(0).setText(perSystem);
            fields.get(1).setText(perNode);
            return null;
        });
    }

    private static void typeIntoOptionPane(String title, String value) throws Exception {
        Window w = window(title);
        // With a null tip, field returns the first editable text component, the option pane's
        // input.
        setText(w, null, value);
        click(w, "OK");
        waitFor(title + " closed", () -> !w.isShowing());
    }

    /** Waits for a dialog and clicks one of its buttons. */
    private static void answer(String title, String buttonText) throws Exception {
        Window w = window(title);
        click(w, buttonText);
        waitFor(title + " closed", () -> !w.isShowing());
    }

    private static void close(Window w) throws Exception {
        // WINDOW_CLOSING acts like closing the window from its title bar.
        later(() -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)));
        waitFor("closed", () -> !w.isShowing());
    }

    private static void menu(String item) throws Exception {
        // Searches the items of each top-level menu, one level deep; a missing item fails at once.
        AbstractButton b = edt(() -> {
            for (int i = 0; i < app.getJMenuBar().getMenuCount(); i++) {
                JMenu m = app.getJMenuBar().getMenu(i);
                for (Component c : m.getMenuComponents()) {
                    if (c instanceof AbstractButton && item.equals(((AbstractButton) c).getText())) {
                        return (AbstractButton) c;
                    }
                }
            }
            throw new AssertionError("no menu item " + item);
        });
        // Items can be disabled for a while, for example until a selection exists, so this waits
        // until the item is enabled.
        waitFor(item + " enabled", () -> b.isEnabled());
        later(b::doClick);
    }

    private static void click(Container root, String textOrTip) throws Exception {
        // Waits until the button exists and is enabled, clicks it on the event thread without
        // waiting, then pauses 100 ms to let the click's handling begin.
        waitFor("button " + textOrTip, () -> button(root, textOrTip) != null && button(root, textOrTip).isEnabled());
        AbstractButton b = edt(() -> button(root, textOrTip));
        later(b::doClick);
        Thread.sleep(100);
    }

    private static AbstractButton button(Container root, String textOrTip) {
        // && binds tighter than ||, so a tooltip matches only on a button without text. "Up" is
        // one such tooltip.
        return find(root, AbstractButton.class, b -> textOrTip.equals(b.getText())
                || textOrTip.equals(b.getToolTipText()) && (b.getText() == null || b.getText().isEmpty()));
    }

    private static JTextComponent field(Container root, String tip) {
        // A null tip returns the first editable text component; otherwise the field must have
        // exactly this tooltip.
        return find(root, JTextComponent.class, f -> tip == null ? f.isEditable() : tip.equals(f.getToolTipText()));
    }

    private static void setText(Container root, String tip, String value) throws Exception {
        // Waits for the field because wizard pages and dialogs build their fields some time after
        // opening.
        waitFor("field " + tip, () -> field(root, tip) != null);
        edt(() -> {
            field(root, tip).setText(value);
            return null;
        });
    }

    /**
     * Joins the text of labels, text components, tables and lists in tree order. Status checks
     * search this text, and timeout messages print it.
     */
    private static String text(Container root) {
        StringBuilder b = new StringBuilder();
        for (Component c : findAll(root, Component.class, c -> true)) {
            if (c instanceof JLabel) {
                b.append(((JLabel) c).getText()).append('\n');
            } else if (c instanceof JTextComponent) {
                b.append(((JTextComponent) c).getText()).append('\n');
            } else if (c instanceof JTable) {
                b.append(tableText((JTable) c));
            } else if (c instanceof JList) {
                for (int i = 0; i < ((JList<?>) c).getModel().getSize(); i++) {
                    b.append(((JList<?>) c).getModel().getElementAt(i)).append('\n');
                }
            }
        }
        return b.toString();
    }

    private static <T> T find(Container root, Class<T> cls, Predicate<T> p) {
        List<T> l = findAll(root, cls, p);
        // Returns null when nothing matches, so callers can wait for a component to appear.
        return l.isEmpty() ? null : l.get(0);
    }

    /** Showing components of a class in tree order, menus of a frame's menu bar included. */
    private static <T> List<T> findAll(Container root, Class<T> cls, Predicate<T> p) {
        // The frame's menu bar is walked first, then the frame itself.
        List<T> l = new ArrayList<T>();
        if (root instanceof JFrame && ((JFrame) root).getJMenuBar() != null) {
            collect(((JFrame) root).getJMenuBar(), cls, p, l);
        }
        collect(root, cls, p, l);
        return l;
    }

    private static <T> void collect(Component c, Class<T> cls, Predicate<T> p, List<T> l) {
        // Keeps showing components, and also JComponents whose parent is a JMenu, which are not
        // showing while their menu is closed.
        if (cls.isInstance(c) && (c.isShowing() || c instanceof JComponent && ((JComponent) c).getParent() instanceof JMenu)
                && p.test(cls.cast(c))) {
            l.add(cls.cast(c));
        }
        // A JMenu's items come from getMenuComponents, not from its children, so menus are walked
        // through their items.
        Component[] kids = c instanceof JMenu ? ((JMenu) c).getMenuComponents() : c instanceof Container ? ((Container) c).getComponents()
                : new Component[0];
        for (Component k : kids) {
            collect(k, cls, p, l);
        }
    }

    private static Window window(String title) throws Exception {
        // Only dialogs and frames have titles; any other window maps to null and never matches.
        return window(w -> title.equals(w instanceof Dialog ? ((Dialog) w).getTitle() : w instanceof Frame ? ((Frame) w).getTitle() : null),
                title);
    }

    private static Window window(Class<?> cls) throws Exception {
        return window(cls::isInstance, cls.getSimpleName());
    }

    private static Window window(Predicate<Window> p, String what) throws Exception {
        // An array so the lambda can hand the matching window back out.
        Window[] found = new Window[1];
        waitFor("window " + what, () -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && p.test(w)) {
                    found[0] = w;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /**
     * The task runs on the event thread, and get waits at most 30 s. A failure in c comes back
     * wrapped in an ExecutionException, and a timeout as a TimeoutException.
     */
    private static <T> T edt(Callable<T> c) throws Exception {
        FutureTask<T> f = new FutureTask<T>(c);
        SwingUtilities.invokeLater(f);
        return f.get(30, TimeUnit.SECONDS);
    }

    /**
     * Posts r to the event thread and returns without waiting; used where the work may open a
     * window that a waiting call would block on.
     */
    private static void later(Runnable r) {
        SwingUtilities.invokeLater(r);
    }

    /** Polls a condition on the event thread for up to 30 s. */
    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            Boolean ok;
            try {
                // Any exception, such as a component not yet present or an edt timeout, counts as
                // not yet true.
                ok = edt(condition);
            } catch (Exception e) {
                ok = false;
            }
            if (Boolean.TRUE.equals(ok)) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // The failure message lists each showing window with its class and text, to show
                // what was on screen when the wait gave up.
                StringBuilder b = new StringBuilder("timed out waiting for " + what);
                for (Window w : Window.getWindows()) {
                    if (w.isShowing()) {
                        b.append("\n--- ").append(w.getClass().getSimpleName()).append('\n').append(edt(() -> text(w)));
                    }
                }
                fail(b.toString());
            }
            Thread.sleep(100);
        }
    }
}
