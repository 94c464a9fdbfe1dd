package com.dratera.news;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The screen as Android's launcher starts it, with the WebView's callbacks played by the test.
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final ViewGroup root = (ViewGroup) ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
    private final WebView web = (WebView) root.getChildAt(0);
    private final LinearLayout cover = (LinearLayout) root.getChildAt(1);
    private final View busy = root.getChildAt(2);

    @Test
    public void opensTheSiteUnderACoverThatGoesWhenThePageCommits() {
        assertEquals(View.VISIBLE, cover.getVisibility());
        assertEquals(R.drawable.logo, shadowOf(cover.getChildAt(0).getBackground()).getCreatedFromResId());
        assertEquals(View.GONE, cover.getChildAt(2).getVisibility());
        assertEquals(View.GONE, busy.getVisibility());
        assertEquals(app.getString(R.string.site), shadowOf(web).getLastLoadedUrl());

        shadowOf(web).getWebViewClient().onPageCommitVisible(web, "http://localhost:8080/");
        assertEquals(View.GONE, cover.getVisibility());
    }
}
