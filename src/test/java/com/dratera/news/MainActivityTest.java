/*
 * Starts MainActivity as the launcher would and drives its WebView from the test side: each test
 * calls the WebViewClient, WebChromeClient and the page's "NexiroApp" bridge directly, as the
 * WebView would, and checks the views, started intents, speech engine and scripts that result. The
 * fields build a fresh activity for every test, since JUnit makes a new instance per test method,
 * and they find the views by position, so the activity's layout order is fixed: WebView, cover and
 * progress view under one root, with logo, message and button inside the cover. The static helpers
 * web, call and request are shared with UpdateTest.
 */
package com.dratera.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

// The screen as Android's launcher starts it, with the WebView's part played by the test.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.Chooser.class)
public class MainActivityTest {

    /**
     * Must equal R.string.site, since one test compares the first load with that resource and
     * another compares a reload with this constant; it is also the address UpdateTest's local
     * server listens on.
     */
    static final String SITE = "http://localhost:8080/";

    /**
     * setup() takes the activity through create, start and resume, so the WebView already has its
     * clients and its first load when the fields below read them.
     */
    private final ActivityController<MainActivity> run = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity app = run.get();
    private final WebView web = web(app);
    /**
     * The WebView's parent is the root that the fresh-WebView test expects to get a replacement at
     * index 0.
     */
    private final ViewGroup root = (ViewGroup) web.getParent();
    private final WebViewClient client = shadowOf(web).getWebViewClient();
    /**
     * Index 1 under the root is the cover; index 2 is the progress view read below.
     */
    private final LinearLayout cover = (LinearLayout) root.getChildAt(1);
    /**
     * Inside the cover, child 0 carries the logo, child 1 the message and child 2 the retry
     * button.
     */
    private final TextView text = (TextView) cover.getChildAt(1);
    private final View button = cover.getChildAt(2);
    private final View busy = root.getChildAt(2);

    // The WebView provider's part of FileChooserParams, which Robolectric lacks.
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class Chooser {
        /**
         * Returns the picked Uri only for RESULT_OK with non-null data, and null otherwise, which
         * is what the file picker test expects to reach the page.
         */
        @Implementation
        public static Uri[] parseResult(int res, Intent data) {
            return res == Activity.RESULT_OK && data != null ? new Uri[] {data.getData()} : null;
        }
    }

    @Test
    public void opensTheSiteUnderACoverThatGoesWhenThePageCommits() {
        assertEquals(View.VISIBLE, cover.getVisibility());
        // The logo is checked by the resource id its background drawable was created from.
        assertEquals(R.drawable.logo, shadowOf(cover.getChildAt(0).getBackground()).getCreatedFromResId());
        assertEquals(View.GONE, button.getVisibility());
        assertEquals(View.GONE, busy.getVisibility());
        assertEquals(app.getString(R.string.site), shadowOf(web).getLastLoadedUrl());

        client.onPageCommitVisible(web, SITE);
        assertEquals(View.GONE, cover.getVisibility());
    }

    @Test
    public void pageStatesShowProgressAndTheErrorCover() {
        client.onPageStarted(web, SITE, null);
        assertEquals(View.VISIBLE, busy.getVisibility());
        client.onPageFinished(web, SITE);
        assertEquals(View.GONE, busy.getVisibility());
        assertEquals(View.GONE, cover.getVisibility());

        // An error on a subresource such as an image must leave the cover hidden; only a
        // main-frame error shows it.
        client.onReceivedError(web, request(SITE + "photo.jpg", false), null);
        assertEquals(View.GONE, cover.getVisibility());

        client.onReceivedError(web, request(SITE, true), null);
        // After a main-frame error, a later commit or finish for the same load must not hide the
        // cover, or the error message would flash away.
        client.onPageCommitVisible(web, SITE);
        client.onPageFinished(web, SITE);
        assertEquals(View.VISIBLE, cover.getVisibility());
        assertEquals("No internet. Check your connection.", text.getText().toString());
        assertEquals(View.VISIBLE, button.getVisibility());

        // Retry on the site reloads instead of loading again, so the reload count goes from 0 to
        // 1.
        button.performClick();
        assertEquals(View.GONE, button.getVisibility());
        assertEquals(1, shadowOf(web).getReloadInvocations());
        client.onPageCommitVisible(web, SITE);
        assertEquals(View.GONE, cover.getVisibility());
    }

    @Test
    public void tryAgainOnAForeignPageLoadsTheSite() {
        // After a load of another address fails, retry loads SITE instead of reloading the foreign
        // page.
        web.loadUrl("https://elsewhere.example/");
        client.onReceivedError(web, request("https://elsewhere.example/", true), null);
        button.performClick();
        assertEquals(0, shadowOf(web).getReloadInvocations());
        assertEquals(SITE, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void siteLinksStayInsideAndForeignOnesLeave() {
        // A main-frame link under SITE and a subframe to any host both return false, so the
        // WebView loads them itself and no activity starts.
        assertFalse(client.shouldOverrideUrlLoading(web, request(SITE + "news/1", true)));
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://video.example/embed", false)));
        assertNull(shadowOf(app).getNextStartedActivity());

        // Foreign web, mailto, tel and an app's own scheme each leave as a browsable ACTION_VIEW
        // intent carrying the link unchanged.
        for (String link : new String[] {"https://elsewhere.example/", "mailto:a@b.example", "tel:123", "whatsapp://send?text=hi"}) {
            assertTrue(client.shouldOverrideUrlLoading(web, request(link, true)));
            Intent view = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertTrue(view.hasCategory(Intent.CATEGORY_BROWSABLE));
            assertEquals(link, view.getDataString());
        }

        // An intent: link is consumed (true) but starts nothing.
        assertTrue(client.shouldOverrideUrlLoading(web, request("intent://scan#Intent;end", true)));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aLinkNoAppOpensSaysSo() {
        // checkActivities(true) makes startActivity fail when no activity resolves the intent,
        // which is the case the toast covers.
        shadowOf(app.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://elsewhere.example/", true)));
        assertEquals("No app on this phone opens this link.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backAsksThePageThenTheHistoryThenCloses() {
        // Back first runs a script in the page; its answer "true" means the page handled back, so
        // history is untouched and the activity stays open.
        app.onBackPressed();
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(0, shadowOf(web).getGoBackInvocations());
        assertFalse(app.isFinishing());

        shadowOf(web).setCanGoBack(true);
        app.onBackPressed();
        // With "false" from the page and history to go back to, goBack is called once.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(app.isFinishing());

        shadowOf(web).setCanGoBack(false);
        app.onBackPressed();
        // With "false" and no history, back finishes the activity.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(app.isFinishing());
    }

    @Test
    public void theFilePickerAnswersThePageOnce() {
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        List<Uri[]> first = new ArrayList<>(), second = new ArrayList<>();
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");

        // A second chooser while the first is open answers the first callback with null, so the
        // page is never left waiting; the first list then holds exactly one null.
        assertTrue(chrome.onShowFileChooser(web, first::add, params(pick)));
        assertTrue(chrome.onShowFileChooser(web, second::add, params(pick)));
        assertEquals(1, first.size());
        assertNull(first.get(0));

        ShadowActivity.IntentForResult asked = shadowOf(app).getNextStartedActivityForResult();
        // The test expects the picker to be started with request code 8.
        assertEquals(8, asked.requestCode);
        Uri file = Uri.parse("content://files/1");
        shadowOf(app).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(file));
        // The same result delivered twice reaches the page once: the second list ends with one
        // entry.
        shadowOf(app).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(1, second.size());
        assertEquals(file, second.get(0)[0]);

        shadowOf(app.getApplication()).checkActivities(true);
        // With nothing to resolve the picker intent, onShowFileChooser returns false.
        assertFalse(chrome.onShowFileChooser(web, second::add, params(pick)));
    }

    @Test
    public void readsAloudThroughOneEngine() throws Exception {
        // UK English is made available so the engine's language can be checked after init.
        ShadowTextToSpeech.addLanguageAvailability(Locale.UK);
        // Arguments are the utterance id, the text and the rate; the text is 5000 characters and
        // only 3900 reach the engine.
        bridge("speak", "7", "a".repeat(5000), 3f);
        TextToSpeech voice = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Speaking waits for the engine's init; SUCCESS here lets the queued text go out.
        shadowOf(voice).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        assertEquals(Locale.UK, shadowOf(voice).getCurrentLanguage());
        assertEquals(3900, shadowOf(voice).getLastSpokenText().length());
        assertEquals(TextToSpeech.QUEUE_FLUSH, shadowOf(voice).getQueueMode());
        // The rate of 3 is expected to reach the engine as 200 in its rate parameter.
        assertEquals(200, ((Bundle) ReflectionHelpers.getField(voice, "mParams")).getInt(TextToSpeech.Engine.KEY_PARAM_RATE));

        // Idling the main looper runs the posted completion, which the bridge reports to the page
        // as appSaid(7,'end').
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.appSaid&&appSaid(7,'end')", shadowOf(web).getLastEvaluatedJavascript());
        shadowOf(voice).getUtteranceProgressListener().onError("7");
        assertEquals("window.appSaid&&appSaid(7,'error')", shadowOf(web).getLastEvaluatedJavascript());

        // A second speak reuses the same engine, and a rate of 0.1 is expected as 50.
        bridge("speak", "x);alert(1", "again", 0.1f);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(voice, ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals("again", shadowOf(voice).getLastSpokenText());
        assertEquals(50, ((Bundle) ReflectionHelpers.getField(voice, "mParams")).getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
        // An id that is not a plain number gets no callback, so the last script is still the one
        // for 7.
        assertEquals("window.appSaid&&appSaid(7,'error')", shadowOf(web).getLastEvaluatedJavascript());

        bridge("hush");
        assertTrue(shadowOf(voice).isStopped());
        // Destroying the activity shuts the engine down.
        run.destroy();
        assertTrue(shadowOf(voice).isShutdown());
    }

    @Test
    public void aFailedEngineReportsAnErrorAndTheNextSpeakStartsAnother() throws Exception {
        bridge("speak", "3", "hello", 1f);
        TextToSpeech failed = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // An engine that fails init reports 'error' for the pending utterance, and the next speak
        // must create a new engine instead of reusing the failed one.
        shadowOf(failed).getOnInitListener().onInit(TextToSpeech.ERROR);
        assertEquals("window.appSaid&&appSaid(3,'error')", shadowOf(web).getLastEvaluatedJavascript());

        bridge("speak", "4", "hello", 1f);
        TextToSpeech voice = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertNotSame(failed, voice);
        shadowOf(voice).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Without UK English made available, the engine is expected to be set to US English.
        assertEquals(Locale.US, shadowOf(voice).getCurrentLanguage());
        assertEquals("hello", shadowOf(voice).getLastSpokenText());
    }

    @Test
    public void sharesSiteLinksOnly() throws Exception {
        // Sharing a link outside SITE starts nothing.
        bridge("share", "Title", "https://elsewhere.example/");
        assertNull(shadowOf(app).getNextStartedActivity());

        bridge("share", "Title", SITE + "news/1");
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an ACTION_SEND whose text is the title, a newline and the link.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Title", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Title\n" + SITE + "news/1", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theVersionIsThePackagesVersionCode() throws Exception {
        // The version code is changed before a second activity is built, because the fields'
        // activity has already read the package info.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 42;
        WebView view = web(Robolectric.buildActivity(MainActivity.class).setup().get());

        // The user agent must end with the name and version, and the bridge's version() must
        // return the same code.
        assertTrue(view.getSettings().getUserAgentString().endsWith(" NexiroNews/42"));
        assertEquals(42, call(shadowOf(view).getJavascriptInterface("NexiroApp"), "version"));
    }

    @Test
    public void aDeadPageProcessGetsAFreshWebViewAtTheSite() {
        // Returning true tells the WebView the crash is handled; the dead WebView is destroyed and
        // removed, and a new one at index 0 gets the bridge, both clients and a load of SITE.
        assertTrue(client.onRenderProcessGone(web, new RenderProcessGoneDetail() {
            public boolean didCrash() { return true; }
            public int rendererPriorityAtExit() { return 0; }
        }));
        WebView fresh = (WebView) root.getChildAt(0);
        assertNotSame(web, fresh);
        assertEquals(-1, root.indexOfChild(web));
        assertTrue(shadowOf(web).wasDestroyCalled());
        // The cover stays as the same view at index 1, so only the WebView is replaced.
        assertSame(cover, root.getChildAt(1));
        assertNotNull(shadowOf(fresh).getJavascriptInterface("NexiroApp"));
        assertNotNull(shadowOf(fresh).getWebViewClient());
        assertNotNull(shadowOf(fresh).getWebChromeClient());
        assertEquals(SITE, shadowOf(fresh).getLastLoadedUrl());
    }

    /**
     * Calls the bridge on the fields' WebView by name.
     */
    private Object bridge(String name, Object... args) throws Exception {
        return call(shadowOf(web).getJavascriptInterface("NexiroApp"), name, args);
    }

    static WebView web(MainActivity app) {
        // Content view, then its first child (the root), then the root's first child, which is the
        // WebView.
        return (WebView) ((ViewGroup) ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    // Calls a bridge method as the page's JavaScript does.
    static Object call(Object bridge, String name, Object... args) throws Exception {
        // The first public method with that name is invoked, so overloads on the bridge are not
        // told apart; arguments are passed as given and must match its parameter types.
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * A GET with a gesture, no redirect and no headers; only the URL and the main-frame flag vary
     * between calls.
     */
    static WebResourceRequest request(String url, boolean main) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return main; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * Open mode for any type, with createIntent returning the given intent so the test can match
     * it among started activities.
     */
    static WebChromeClient.FileChooserParams params(Intent pick) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {"*/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return pick; }
        };
    }
}
