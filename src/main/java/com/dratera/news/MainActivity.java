/*
 * Shows the news site in a WebView and keeps the app itself current from that same site. onCreate
 * stacks the WebView, a cover screen and a thin progress bar in one FrameLayout, and the page
 * callbacks show or hide the cover. A JavaScript bridge lets the page read text aloud, share links
 * and ask for an update check. Each onStart runs look, which reads app.json on a worker thread and
 * may offer a dialog. On Update the APK is downloaded, its SHA-256 is checked and it is committed
 * to PackageInstaller, whose result reaches Installed through the static now field.
 */
package com.dratera.news;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

// The one screen. It opens the news site, and it can update itself from it.
public class MainActivity extends Activity {

    /**
     * onActivityResult ignores results that carry any other request code.
     */
    private static final int PICK = 8;          // code for the file picker
    /**
     * 24 × 60 × 60 × 1000 ms. A quiet check within this time of pressing Later stays silent for
     * that same version.
     */
    private static final long DAY = 86400000L;  // how long to remember "Later"

    // The running screen. Installed uses it to show the install result.
    static MainActivity now;

    private String site;                    // address of the news site
    private SharedPreferences prefs;        // remembers a "Later" answer

    private WebView web;
    private FrameLayout root;
    private View cover;                     // the screen shown while loading or on an error
    private TextView text;
    private Button button;
    private ProgressBar busy;

    private ValueCallback<Uri[]> picking;   // held while the phone asks for a file
    /**
     * Set when the main page fails to load. While it is true the page callbacks leave the error
     * cover up, and only Try Again clears it.
     */
    private boolean failed;

    private boolean checking;               // a network check is already in the air
    /**
     * True from pressing Update until the download thread reports back, so look starts no check
     * during a download.
     */
    private boolean loading;
    /**
     * The dialog now or last shown, either the offer or the download notice. look reads isShowing
     * so it never stacks a second dialog.
     */
    private AlertDialog box;
    /**
     * Created on the first request to speak, and shut down in onDestroy.
     */
    private TextToSpeech voice;

    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Set first so Installed can reach this screen. onDestroy clears it only while it still
        // points here, so an older screen never clears a newer one.
        now = this;
        site = getString(R.string.site);
        prefs = getSharedPreferences("app", MODE_PRIVATE);

        root = new FrameLayout(this);
        root.setBackgroundColor(getColor(R.color.white));
        setContentView(root);

        // The page callbacks set in makeWeb use busy, cover and text, which makeCover creates, so
        // both must run before loadUrl starts the first page.
        makeWeb();
        makeCover();
        web.loadUrl(site);
    }

    protected void onStart() {
        super.onStart();
        // Quiet check: only an available update shows anything, and no network or no newer version
        // stays silent.
        look(false);   // check for a new copy on every open
    }

    protected void onStop() {
        super.onStop();
        CookieManager.getInstance().flush();   // save the cookies to disk
    }

    protected void onDestroy() {
        if (now == this) now = null;           // never point at a screen we no longer have
        if (voice != null) voice.shutdown();
        super.onDestroy();
    }

    // Back button: let the site close its own panel first, then move through the screens
    public void onBackPressed() {
        // The expression turns the site's optional appBack() into a boolean. The callback gets it
        // JSON-encoded, so the string "true" means the page handled Back itself.
        web.evaluateJavascript("!!(window.appBack&&appBack())", result -> {
            if ("true".equals(result)) return;
            // Otherwise step back through the WebView history, and close the screen when there is
            // none.
            if (web.canGoBack()) web.goBack(); else finish();
        });
    }

    // When the phone's file picker returns, pass the chosen files to the waiting page
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req != PICK) return;
        if (picking != null) {
            // The page's callback takes exactly one answer per request. picking is cleared after
            // it, so a later result cannot answer it twice.
            picking.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(res, data));
        }
        picking = null;
    }

    // Methods the site's JavaScript can call as NexiroApp.
    private class Bridge {

        /**
         * Gives the page this copy's versionCode, the same number that goes into the user agent.
         */
        @JavascriptInterface
        public int version() { return MainActivity.this.version(); }

        // Checks for an update and tells the result.
        @JavascriptInterface
        public void update() { runOnUiThread(() -> look(true)); }

        /**
         * Stops the current speech and drops queued text. Nothing happens if the voice was never
         * started.
         */
        @JavascriptInterface
        public void hush() { runOnUiThread(() -> { if (voice != null) voice.stop(); }); }

        @JavascriptInterface
        public void speak(String id, String text, float rate) {
            // Bridge methods are called off the UI thread, so each one moves to it before touching
            // voice or the WebView.
            runOnUiThread(() -> read(id, text, rate));
        }

        // The phone's own share sheet, for links on our site only.
        @JavascriptInterface
        public void share(String title, String url) {
            // Only addresses that begin with the site string are shared. Anything else returns
            // without showing a sheet.
            if (!url.startsWith(site)) return;
            runOnUiThread(() -> startActivity(Intent.createChooser(
                new Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT, title)
                    .putExtra(Intent.EXTRA_TEXT, title + "\n" + url), null)));
        }
    }

    /**
     * Builds a WebView with its settings, bridge and clients and puts it under everything else in
     * root. onRenderProcessGone calls it again to replace a dead view, and the web field then
     * points at the new one.
     */
    private void makeWeb() {
        web = new WebView(this);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(true);
        s.setGeolocationEnabled(false);
        // An https page loading http sub-resources gets them blocked.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Adds a token to the browser's own user agent, for example " NexiroNews/42" for
        // versionCode 42.
        s.setUserAgentString(s.getUserAgentString() + " NexiroNews/" + version());

        web.setBackgroundColor(getColor(R.color.white));
        // Exposes Bridge as window.NexiroApp to every page loaded in this WebView, the site's
        // pages and any page its frames load.
        web.addJavascriptInterface(new Bridge(), "NexiroApp");

        // Let the site's file inputs open the phone's file picker.
        web.setWebChromeClient(new WebChromeClient() {
            public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
                // A chooser still waiting is first answered with null, since each callback needs
                // exactly one answer before a new one is held.
                if (picking != null) picking.onReceiveValue(null);
                picking = cb;
                try {
                    startActivityForResult(p.createIntent(), PICK);
                    return true;
                } catch (ActivityNotFoundException gone) {
                    // With no picker app installed, the callback is released, and false tells the
                    // WebView the request was not handled.
                    picking = null;
                    return false;
                }
            }
        });

        web.setWebViewClient(new WebViewClient() {
            // Our site stays inside. Other main-page links leave to the phone's own apps.
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                // Any address that begins with the site string loads in place, for the main page
                // and for frames alike.
                if (r.getUrl().toString().startsWith(site)) return false;
                // A foreign main-page link goes to outside and is cancelled here. A foreign frame
                // returns false and loads inside the page.
                if (r.isForMainFrame()) outside(r.getUrl());
                return r.isForMainFrame();
            }

            public void onPageStarted(WebView v, String url, Bitmap i) {
                // Shows the progress line at every page start, and onPageFinished hides it.
                busy.setVisibility(View.VISIBLE);
            }

            public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
                // Only a failed main page earns the error screen. Anything else
                // (a photo, a frame) simply does not show.
                if (r.isForMainFrame()) { failed = true; cover("No internet. Check your connection.", true); }
            }

            // The new page is about to show - hide the cover first, so a page that
            // finishes without firing onPageFinished can never get stuck covered.
            public void onPageCommitVisible(WebView v, String url) {
                // An error page keeps the cover because failed is already true when the page
                // commits.
                if (!failed) cover.setVisibility(View.GONE);
            }

            public void onPageFinished(WebView v, String url) {
                busy.setVisibility(View.GONE);
                if (!failed) cover.setVisibility(View.GONE);
            }

            // If the page process dies on its own, revive with a fresh one.
            public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail d) {
                // The dead view must leave root and be destroyed before makeWeb replaces the web
                // field. Returning true reports the crash as handled. The new view starts again at
                // the site home with no history.
                root.removeView(web);
                web.destroy();
                makeWeb();
                web.loadUrl(site);
                return true;
            }
        });

        // Index 0 keeps the WebView under the cover and the progress bar, even when a new one is
        // made after a crash.
        root.addView(web, 0, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }

    // Only these kinds of links leave to another app. Everything else is simply
    // not opened - the page cannot point the phone at any app it likes.
    private void outside(Uri u) {
        // String.valueOf turns a null scheme into the text "null", which matches no allowed
        // scheme, so such links are dropped.
        String scheme = String.valueOf(u.getScheme());
        if (!(scheme.equals("https") || scheme.equals("http") || scheme.equals("mailto")
                || scheme.equals("tel") || scheme.equals("whatsapp"))) return;
        try {
            // CATEGORY_BROWSABLE limits the targets to activities that accept links opened from a
            // browser.
            startActivity(new Intent(Intent.ACTION_VIEW, u).addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (Exception nothing) {
            // Any failure to launch, not only a missing app, ends in this toast.
            say("No app on this phone opens this link.");
        }
    }

    // Read-aloud feedback for the page: start, end or error for a numbered line.
    private void said(String id, String status) {
        // The id goes into the script only if it is 1 to 9 digits, and it is placed there as a
        // bare number. status is always one of the fixed words this class passes. Any other id
        // gets no callback.
        if (id != null && id.matches("[0-9]{1,9}"))
            runOnUiThread(() -> web.evaluateJavascript("window.appSaid&&appSaid(" + id + ",'" + status + "')", null));
    }

    // Read the text out loud with the phone's own voice. It starts up first.
    private void read(String id, String text, float rate) {
        // Once the engine is ready it is reused. On the first request the init callback below
        // speaks the text itself when the engine reports.
        if (voice != null) { speak(id, text, rate); return; }

        voice = new TextToSpeech(this, status -> {
            // On a failed start, voice is shut down and cleared so the next request tries a fresh
            // engine, and the page hears an error for this id.
            if (status != TextToSpeech.SUCCESS) { if (voice != null) voice.shutdown(); voice = null; said(id, "error"); return; }

            // setLanguage returns a negative code when UK English is missing or unsupported. US
            // English is then tried, and its result is not checked.
            if (voice.setLanguage(Locale.UK) < 0) voice.setLanguage(Locale.US);
            voice.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                // Each callback gets the id that was passed to speak, and said moves the work to
                // the UI thread.
                public void onStart(String u) { said(u, "start"); }
                public void onDone(String u) { said(u, "end"); }
                public void onError(String u) { said(u, "error"); }
            });
            speak(id, text, rate);
        });
    }

    private void speak(String id, String text, float rate) {
        // Clamps the rate to 0.5–2.0: a page asking 3 gets 2, 0.1 gets 0.5, and 1 stays 1.
        voice.setSpeechRate(Math.max(0.5f, Math.min(2f, rate)));
        // Only the first 3900 characters are read. QUEUE_FLUSH drops whatever was being read, so a
        // new request replaces the old one rather than waiting behind it.
        if (voice.speak(text.substring(0, Math.min(text.length(), 3900)), TextToSpeech.QUEUE_FLUSH, null, id) != TextToSpeech.SUCCESS)
            said(id, "error");
    }

    // This copy's built-in number. Compared with the site's number in app.json.
    private int version() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (Exception e) {
            // If the lookup throws, this copy counts as version 1, so any published code above 1
            // counts as newer.
            return 1;
        }
    }

    // Look at app.json on the site to see if there is a newer copy. Quietly by
    // default; when the site asks for a check, it answers out loud.
    private void look(boolean loud) {
        if (checking || loading) return;                             // already looking
        if (box != null && box.isShowing()) return;                  // a message is on screen
        // Set and cleared only on the UI thread, so at most one check is in the air at a time.
        checking = true;

        new Thread(() -> {
            JSONObject update = null;
            try {
                // The site string is joined to "app.json" as given, so that string supplies any
                // slash between them. The read timeout here is 20 s.
                String data = new String(get(site + "app.json", 20000), "UTF-8");
                update = new JSONObject(data);
            } catch (Exception e) { /* stays null on failure */ }

            // The lambda needs an effectively final copy of the result.
            JSONObject fresh = update;
            runOnUiThread(() -> {
                checking = false;
                // A result that arrives after the screen starts closing is dropped, but checking
                // is still cleared first.
                if (isFinishing()) return;

                if (fresh == null) {
                    if (loud) say("No internet. Try again later.");
                    return;
                }

                // optInt gives 0 and optString gives "" for missing fields, so a file without code
                // or offer does not lead to an offer.
                int newer = fresh.optInt("code");
                String offer = fresh.optString("offer");

                // There is an offer only when the code is above this copy's and offer is exactly
                // "offer" or "must". Any other word means no prompt.
                if (newer > version() && (offer.equals("offer") || offer.equals("must"))) {
                    boolean must = offer.equals("must");
                    // Example: Later on version 42 stores no=42 and at=now. A quiet check an hour
                    // later for 42 returns silently. A check for 43, a "must", a loud check, or
                    // one after 24 h still shows the dialog.
                    if (!loud && !must && prefs.getInt("no", 0) == newer
                            && System.currentTimeMillis() - prefs.getLong("at", 0) < DAY) return; // said later
                    offer(fresh, newer, must);
                } else if (loud) {
                    say("You have the newest version.");
                }
            });
        }).start();
    }

    private void offer(JSONObject u, int code, boolean must) {
        // Trimmed, so blank notes add no empty paragraph under the version line.
        String notes = u.optString("notes").trim();

        // The dialog cannot be cancelled, so it closes only through a button. A "must" offer has
        // no Later, which leaves Update as the only way out.
        AlertDialog.Builder ask = new AlertDialog.Builder(this)
            .setTitle(must ? "Please update the app" : "A new version is ready")
            .setMessage("Version " + u.optString("name") + (notes.isEmpty() ? "" : "\n\n" + notes))
            .setCancelable(false)
            .setPositiveButton("Update", (d, which) -> load(u, must));

        if (!must) ask.setNegativeButton("Later", (d, which) ->
            prefs.edit().putInt("no", code).putLong("at", System.currentTimeMillis()).apply());

        // Kept in box so look starts nothing while it is showing.
        box = ask.show();
    }

    private void load(JSONObject u, boolean must) {
        // Set before the dialog and the thread, so look stays out until the result comes back.
        loading = true;
        box = new AlertDialog.Builder(this)
            .setTitle("Downloading the update")
            .setMessage("This takes a moment.")
            .setCancelable(false)
            .show();

        new Thread(() -> {
            boolean ok = false;
            try {
                // The ?v= query gives each version its own address. A missing code makes getInt
                // throw, which ends in the download-failed toast.
                byte[] apk = get(site + "nexiro-news.apk?v=" + u.getInt("code"), 60000);

                // Check these bytes are exactly the file app.json describes. If they
                // differ, toss them - the install is never started.
                StringBuilder got = new StringBuilder();
                // Each digest byte becomes two lowercase hex digits, 64 characters in all. The
                // comparison is case-sensitive, so sha256 must be lowercase hex.
                for (byte b : MessageDigest.getInstance("SHA-256").digest(apk))
                    got.append(String.format("%02x", b));
                // Only a match installs. A mismatch leaves ok false and shows the same toast as a
                // download error.
                if (got.toString().equals(u.getString("sha256"))) { install(apk); ok = true; }
            } catch (Exception ignored) { }

            boolean done = ok;
            runOnUiThread(() -> {
                loading = false;
                if (isFinishing()) return;
                // box here is the download notice, since look does not run while loading is true.
                box.dismiss();
                // ok only means the session was committed to the installer. The install result
                // itself goes to Installed.
                if (!done) say("The update could not be downloaded. Please try again.");
            });
        }).start();
    }

    // Install the downloaded bytes through the phone's own installer. It reports
    // back to Installed.
    private void install(byte[] apk) throws Exception {
        PackageInstaller installer = getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams p = new PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // The session will only install a package with this app's own name.
        p.setAppPackageName(getPackageName());
        p.setSize(apk.length);

        int id = installer.createSession(p);
        try (PackageInstaller.Session s = installer.openSession(id)) {
            // The file is written at offset 0 with its full length declared up front, matching
            // setSize above.
            try (OutputStream out = s.openWrite("app", 0, apk.length)) {
                out.write(apk);
                // fsync makes sure the bytes are on disk before the stream closes and the session
                // is committed.
                s.fsync(out);
            }
            Intent result = new Intent(this, Installed.class);
            int mutable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;   // the installer fills in its status
            // The session id is the request code, so each session gets its own PendingIntent
            // rather than sharing one that FLAG_UPDATE_CURRENT would overwrite.
            PendingIntent done = PendingIntent.getBroadcast(this, id, result,
                PendingIntent.FLAG_UPDATE_CURRENT | mutable);
            // Starts the install. Each status later arrives as a broadcast to Installed, a
            // confirmation request first and the final result afterwards.
            s.commit(done.getIntentSender());
        } catch (Exception e) {
            // A session that could not be written or committed is abandoned with its staged file.
            installer.abandonSession(id);
            throw e;
        }
    }

    // Download the bytes at an address. No headers are sent but what android sends anyway.
    private byte[] get(String a, int ms) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(a).openConnection();
        // The connect timeout is always 15 s. The read timeout comes from the caller: 20 s for
        // app.json and 60 s for the APK.
        c.setConnectTimeout(15000);
        c.setReadTimeout(ms);
        c.setUseCaches(false);
        // An HTTP error status throws here, so callers see a failure rather than an error page
        // body.
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[16384];
            int n;
            while ((n = in.read(chunk)) > 0) {
                out.write(chunk, 0, n);
                // The size is checked after each chunk, so at most one 16 KB chunk past 50,000,000
                // bytes is held before the download stops.
                if (out.size() > 50_000_000) throw new Exception("too large");   // give up past 50 MB
            }
            return out.toByteArray();
        } finally {
            // Runs after a failure too, so the connection is always released.
            c.disconnect();
        }
    }

    private void makeCover() {
        float s = getResources().getDisplayMetrics().density;   // scale sizes to the screen

        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setGravity(Gravity.CENTER);
        // At density 2, 32 dp of side padding becomes 64 pixels.
        int side = (int) (32 * s);
        c.setPadding(side, 0, side, 0);
        c.setBackgroundColor(getColor(R.color.white));
        c.setClickable(true);   // eat the taps that would otherwise reach the site through the cover

        // The logo
        View logo = new View(this);
        logo.setBackgroundResource(R.drawable.logo);
        // The logo is 280 × 54 dp, for example 840 × 162 pixels at density 3.
        c.addView(logo, new LinearLayout.LayoutParams((int) (280 * s), (int) (54 * s)));

        text = new TextView(this);
        text.setTextColor(getColor(R.color.ink));
        text.setTextSize(17);
        text.setGravity(Gravity.CENTER);
        text.setPadding(0, (int) (26 * s), 0, 0);
        c.addView(text, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));

        button = new Button(this);
        button.setText("Try Again");
        button.setAllCaps(false);
        button.setTextSize(16);
        button.setTextColor(Color.WHITE);
        button.setBackgroundTintList(ColorStateList.valueOf(getColor(R.color.pink)));
        button.setOnClickListener(v -> {
            // failed is cleared before the retry so the next good page can hide the cover.
            // cover("", false) shows a blank cover with no button while it loads.
            failed = false;
            cover("", false);
            String current = web.getUrl();
            // Reloads the current page if it is on the site. A null address or a foreign page
            // starts again at the site home.
            if (current != null && current.startsWith(site)) web.reload(); else web.loadUrl(site);
        });

        LinearLayout.LayoutParams b = new LinearLayout.LayoutParams((int) (200 * s), (int) (56 * s));
        b.topMargin = (int) (20 * s);
        c.addView(button, b);

        cover = c;
        // Added after the WebView, so it covers the page.
        root.addView(c, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // The thin line at the top: it tells the person the next page is coming
        busy = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        busy.setIndeterminate(true);
        busy.setVisibility(View.GONE);
        // 5 dp tall, pinned to the top and added last, so it shows above the cover too.
        root.addView(busy, new FrameLayout.LayoutParams(MATCH_PARENT, (int) (5 * s), Gravity.TOP));

        // The screen starts covered, with the logo only, until the first page commits.
        cover("", false);
    }

    /**
     * Shows the cover with a message, and the button only for errors. The page callbacks hide it
     * by setting its visibility directly.
     */
    private void cover(String message, boolean offerButton) {
        text.setText(message);
        button.setVisibility(offerButton ? View.VISIBLE : View.GONE);
        cover.setVisibility(View.VISIBLE);
    }

    // A short message in the phone's own way - a toast, not the site's message box.
    void say(String message) {
        // Toasts for a long time. Called from UI-thread paths in this class and from Installed's
        // onReceive.
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
