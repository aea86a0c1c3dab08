/*
 * Drives whole Presenter runs end to end. Before the tests, two git server processes are launched
 * from the project root: one open, one needing user and secret. Their URLs are read from the first
 * line each prints. Each test calls run, which builds a fresh module folder with a tool subfolder,
 * points user.dir and hostapp.uri at them, starts a Presenter with a RecordingView and then waits
 * for stop(). The view records shown messages and answers the login dialog from its constructor
 * arguments. assertConfigured then checks the cloned and edited android_hostApp on disk.
 */
package com.drasalix.presenter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drasalix.model.Model;
import com.drasalix.view.UserPassDialogListener;
import com.drasalix.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Whole runs of the tool through Presenter, against stubs/GitServer.java. */
public class PresenterTest {
    /**
     * Started once for the whole class and destroyed after it; openServer accepts every request,
     * while lockedServer answers 401 unless basic authentication carries user and secret.
     */
    private static Process openServer;
    private static Process lockedServer;
    /**
     * Taken from each server's first output line, so they carry the port the system picked.
     */
    private static String openUri;
    private static String lockedUri;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @BeforeClass
    public static void startServers() throws Exception {
        // Port 0 lets the system choose a free port. firstLine blocks until the server prints its
        // URL, which it does only after committing the repository and starting to listen, so no
        // test runs before the server is ready.
        openServer = startServer("0");
        openUri = firstLine(openServer);
        lockedServer = startServer("0", "user", "secret");
        lockedUri = firstLine(lockedServer);
    }

    @AfterClass
    public static void stopServers() {
        openServer.destroy();
        lockedServer.destroy();
    }

    private static Process startServer(String... args) throws Exception {
        // Runs the server script with the same JVM that runs the tests, through the single-file
        // source launcher. The relative script path means the tests must run from the project
        // root. stderr is inherited, while stdout is kept for firstLine.
        List<String> command = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "stubs/GitServer.java"));
        command.addAll(Arrays.asList(args));
        return new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
    }

    private static String firstLine(Process server) throws Exception {
        return new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8)).readLine();
    }

    /** Stands in for the windows; answers the login dialog with the given credentials, or cancels. */
    private static class RecordingView extends View {
        /**
         * The view can be called from threads other than the test's, so messages uses a concurrent
         * list and the flags are volatile; the test reads them only after stopped has been counted
         * down.
         */
        final List<String> messages = new CopyOnWriteArrayList<>();
        final CountDownLatch stopped = new CountDownLatch(1);
        /**
         * Empty means the dialog is cancelled; otherwise element 0 is the user name and element 1
         * the password.
         */
        final String[] login;
        volatile boolean asked;
        volatile boolean clonedInDialog;
        /**
         * Set by run before start, because showLoginPassDialog looks for settings.gradle under it.
         */
        Path host;

        RecordingView(String... login) {
            this.login = login;
        }

        /**
         * Progress updates are dropped; only show and showError are recorded, the latter with an
         * "error: " prefix so tests can tell them apart.
         */
        @Override
        public void showProgress() {
        }

        @Override
        public void setProgressValue(int value) {
        }

        @Override
        public void setProgressTitle(String title) {
        }

        @Override
        public void showError(String message) {
            messages.add("error: " + message);
        }

        @Override
        public void show(String message) {
            messages.add(message);
        }

        @Override
        public void showLoginPassDialog(UserPassDialogListener listener) {
            asked = true;
            if (login.length == 0) {
                listener.onButtonCancel();
            } else {
                listener.onButtonOk(login[0], login[1]);
                // Checked right after onButtonOk returns. settings.gradle exists by then only if
                // the clone ran inside that call, and the login test asserts that it did not.
                clonedInDialog = Files.exists(host.resolve("settings.gradle"));
            }
        }

        @Override
        public void stop() {
            stopped.countDown();
        }
    }

    private Path module;

    /**
     * Each call uses a new temporary module folder, so a test may call it twice. The stale file
     * seeded under android_hostApp lets assertConfigured check that an existing host folder is
     * replaced.
     */
    private RecordingView run(String uri, boolean withXml, String... login) throws Exception {
        module = temp.newFolder().toPath();
        Path tool = Files.createDirectory(module.resolve("tool"));
        if (withXml) {
            Files.write(tool.resolve("xml_data.xml"), "<data/>".getBytes(StandardCharsets.UTF_8));
        }
        Files.createDirectories(module.resolve("android_hostApp/stale"));
        Files.write(module.resolve("android_hostApp/stale/file"), new byte[1]);
        // During start, user.dir is the tool folder; the missing-file test expects that tool path
        // in its error. The old value is restored in finally.
        String userDir = System.getProperty("user.dir");
        System.setProperty("user.dir", tool.toString());
        System.setProperty("hostapp.uri", uri);
        RecordingView view = new RecordingView(login);
        view.host = module.resolve("android_hostApp");
        try {
            new Presenter(view, new Model()).start();
        } finally {
            System.setProperty("user.dir", userDir);
        }
        // The run is judged by the stop() latch rather than by start returning; 60 seconds bounds
        // a clone that hangs.
        assertTrue("the run did not end", view.stopped.await(60, TimeUnit.SECONDS));
        return view;
    }

    private void assertConfigured() throws Exception {
        Path host = module.resolve("android_hostApp");
        // The stale folder seeded by run must be gone, so the earlier android_hostApp was cleared
        // before cloning.
        assertFalse(Files.exists(host.resolve("stale")));
        String settings = new String(Files.readAllBytes(host.resolve("settings.gradle")), StandardCharsets.UTF_8);
        assertTrue(settings, settings.contains("include ':module'"));
        // projectDir must point at the module folder, which is the parent of the user.dir that run
        // sets.
        assertTrue(settings, settings.contains("project(':module').projectDir = new File('" + module + "')"));
        String build = new String(Files.readAllBytes(host.resolve("app/build.gradle")), StandardCharsets.UTF_8);
        assertTrue(build, build.contains("compile project (':module')"));
        assertEquals("<data/>", new String(Files.readAllBytes(host.resolve("app/src/main/res/raw/xml_data.xml")),
                StandardCharsets.UTF_8));
        // Byte-compares a binary file from the committed host app, so the clone must deliver it
        // unchanged.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/android_hostapp/app/src/main/res/drawable/ic_settings.png")),
                Files.readAllBytes(host.resolve("app/src/main/res/drawable/ic_settings.png")));
    }

    @Test
    public void openRepositoryIsClonedAndConfigured() throws Exception {
        RecordingView view = run(openUri, true);
        // The open server never triggers the login dialog, and the success text is the only
        // message.
        assertEquals(Collections.singletonList("Configure completed"), view.messages);
        assertFalse(view.asked);
        assertConfigured();
    }

    @Test
    public void loginClonesBehindPasswordAndRefusesWrongOne() throws Exception {
        RecordingView view = run(lockedUri, true, "user", "secret");
        assertTrue(view.asked);
        assertFalse("the clone ran on the dialog's thread", view.clonedInDialog);
        assertEquals(Collections.singletonList("Configure completed"), view.messages);
        assertConfigured();

        // A second run with a wrong password must end with exactly this error and no success
        // message.
        view = run(lockedUri, true, "user", "wrong");
        assertEquals(Collections.singletonList("error: Wrong username or password"), view.messages);
    }

    @Test
    public void cancelledLoginEndsTheRun() throws Exception {
        // No login arguments are given, so RecordingView cancels the dialog.
        RecordingView view = run(lockedUri, true);
        assertEquals(Collections.singletonList("error: Operation cancel"), view.messages);
    }

    @Test
    public void missingXmlDataIsReported() throws Exception {
        RecordingView view = run(openUri, false);
        assertEquals(1, view.messages.size());
        // File.separator keeps the path check valid on every platform.
        assertTrue(view.messages.get(0), view.messages.get(0).startsWith("error: ")
                && view.messages.get(0).contains("tool" + File.separator + "xml_data.xml"));
    }
}
