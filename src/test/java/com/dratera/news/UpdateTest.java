/*
 * Checks the update flow against a local HTTP server at the site's address: site() serves app.json
 * and the APK from a map, start() launches MainActivity and waits for its background check, and
 * the tests read the dialog, toasts, install sessions and installer replies that follow. settle()
 * is what makes the results visible: it runs the step, idles the main looper, joins threads the
 * step started, then idles again for what they posted back. One server per test is reused, so
 * later site() calls only change the map the handler reads, and stopSite() frees the port after
 * each test.
 */
package com.dratera.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

// The update check and install against a local server in the news site's place.
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    /**
     * The body served as the APK; SHA is sent as its sha256, and the mismatch test changes every d
     * in SHA to e to get a value that does not match.
     */
    private static final byte[] APK = "apk".getBytes(StandardCharsets.UTF_8);
    private static final String SHA = "dd37c2d7274f7ea982cb83390c36918fee9ce8889073c44b68cdc00bdb8c3e04";

    /**
     * Path to body; the handler reads this map on each request, so replacing an entry changes what
     * the running server returns.
     */
    private final Map<String, byte[]> files = new HashMap<>();
    /**
     * Every request URI with its query string, so the download's ?v= part can be checked.
     */
    private final List<String> asked = new ArrayList<>();
    private HttpServer server;

    @After
    public void stopSite() {
        // stop(0) frees port 8080 at once for the next test; tests that never call site() leave
        // server null.
        if (server != null) server.stop(0);
    }

    // Serves app.json and the APK at the site's address.
    private void site(int code, String offer, String sha) throws Exception {
        String json = "{\"code\":" + code + ",\"name\":\"2.0\",\"offer\":\"" + offer
            + "\",\"notes\":\"Faster pages\",\"sha256\":\"" + sha + "\"}";
        files.put("/app.json", json.getBytes(StandardCharsets.UTF_8));
        files.put("/nexiro-news.apk", APK);
        // The server is already up, and the new files take effect through the map.
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
        server.createContext("/", x -> {
            asked.add(x.getRequestURI().toString());
            byte[] body = files.get(x.getRequestURI().getPath());
            // A length of -1 sends headers with no body, used for the 404 on unknown paths.
            x.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) x.getResponseBody().write(body);
            x.close();
        });
        server.start();
    }

    // Runs what the screen does, lets the app's threads that it started finish, then what they posted back.
    private static void settle(Callable<?> action) throws Exception {
        // Threads alive before the step are left alone; only new ones are joined afterwards.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        action.call();
        shadowOf(Looper.getMainLooper()).idle();
        // Only threads with the default "Thread-" names are waited for, each up to 70 seconds;
        // their posted results are run by the idle after the loop.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (!before.contains(t) && t.getName().startsWith("Thread-")) t.join(70000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ActivityController<MainActivity> start() throws Exception {
        ActivityController<MainActivity> run = Robolectric.buildActivity(MainActivity.class);
        settle(run::setup);
        return run;
    }

    /**
     * A dismissed dialog stays the latest one, so it counts only while showing; otherwise null.
     */
    private static AlertDialog shown() {
        AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
        return box != null && box.isShowing() ? box : null;
    }

    @Test
    public void aQuietCheckOffersOnlyANewerCode() throws Exception {
        // With no server running, the quiet check at start shows nothing.
        start();
        assertNull(shown());

        site(2, "offer", SHA);
        start();
        assertEquals("A new version is ready", shadowOf(shown()).getTitle());
        assertEquals("Version 2.0\n\nFaster pages", shadowOf(shown()).getMessage());
        assertEquals(View.VISIBLE, shown().getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        assertEquals(View.VISIBLE, shown().getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        shown().dismiss();

        // Code 1 is not offered, and code 2 with offer "soon" is not offered either.
        site(1, "offer", SHA);
        start();
        site(2, "soon", SHA);
        start();
        assertNull(shown());
    }

    @Test
    public void laterSilencesThatCodeForADayButNotAMust() throws Exception {
        site(2, "offer", SHA);
        ActivityController<MainActivity> run = start();
        // Later is followed by a restart, which checks again and must stay quiet for code 2.
        settle(() -> shown().getButton(AlertDialog.BUTTON_NEGATIVE).performClick());
        settle(() -> run.stop().restart());
        assertNull(shown());

        // A "must" update ignores Later: the dialog has its own title and hides the Later button.
        site(2, "must", SHA);
        settle(() -> run.stop().restart());
        assertEquals("Please update the app", shadowOf(shown()).getTitle());
        assertEquals(View.GONE, shown().getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        shown().dismiss();

        site(2, "offer", SHA);
        // a day after Later
        SharedPreferences prefs = run.get().getSharedPreferences("app", 0);
        // 86,400,000 ms is 24 hours, so moving the stored time back by that much makes the Later
        // look a day old and the offer returns.
        prefs.edit().putLong("at", prefs.getLong("at", 0) - 86400000L).commit();
        settle(() -> run.stop().restart());
        assertEquals("A new version is ready", shadowOf(shown()).getTitle());
    }

    @Test
    public void aLoudCheckAlwaysAnswers() throws Exception {
        // A check started from the page always answers, here with the no-internet toast before any
        // server exists.
        Object bridge = shadowOf(MainActivityTest.web(start().get())).getJavascriptInterface("NexiroApp");
        settle(() -> MainActivityTest.call(bridge, "update"));
        assertEquals("No internet. Try again later.", ShadowToast.getTextOfLatestToast());

        site(1, "offer", SHA);
        settle(() -> MainActivityTest.call(bridge, "update"));
        assertEquals("You have the newest version.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateInstallsTheCheckedApkAndInstalledShowsTheResult() throws Exception {
        site(2, "offer", SHA);
        MainActivity app = start().get();
        settle(() -> shown().getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        // The APK is fetched with the offered code as its v query value.
        assertTrue(asked.contains("/nexiro-news.apk?v=2"));
        assertNull(shown());
        List<PackageInstaller.SessionInfo> sessions = app.getPackageManager().getPackageInstaller().getAllSessions();
        assertEquals(1, sessions.size());

        // The installer answers through the PendingIntent that install committed.
        PendingIntent done = PendingIntent.getBroadcast(app, sessions.get(0).getSessionId(),
            new Intent(app, Installed.class), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        ShadowToast.reset();
        // Success and an aborted install show no toast; only a plain failure does.
        installer(app, done, PackageInstaller.STATUS_SUCCESS, null);
        installer(app, done, PackageInstaller.STATUS_FAILURE_ABORTED, null);
        assertEquals(0, ShadowToast.shownToastCount());
        installer(app, done, PackageInstaller.STATUS_FAILURE, null);
        assertEquals("The update could not be installed. Please try again.", ShadowToast.getTextOfLatestToast());

        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // When the installer needs the user, the confirm intent it sends is started.
        installer(app, done, PackageInstaller.STATUS_PENDING_USER_ACTION, confirm);
        assertEquals(confirm.getAction(), shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void anApkThatDiffersFromAppJsonIsNotInstalled() throws Exception {
        // A sha256 that does not match the served bytes leaves no install session and shows the
        // download-failed toast.
        site(2, "offer", SHA.replace('d', 'e'));
        MainActivity app = start().get();
        settle(() -> shown().getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        assertEquals(0, app.getPackageManager().getPackageInstaller().getAllSessions().size());
        assertEquals("The update could not be downloaded. Please try again.", ShadowToast.getTextOfLatestToast());
    }

    // Sends the status as Android's installer does, with the status filled in.
    private static void installer(MainActivity app, PendingIntent done, int status, Intent confirm) throws Exception {
        // The status and the confirm intent travel as extras, and the idle runs Installed's
        // handling.
        done.send(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(Intent.EXTRA_INTENT, confirm));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
