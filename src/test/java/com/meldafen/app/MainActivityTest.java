package com.meldafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String LOGIN_URL = "https://app.example/login.php";

    // ── Trabajos ──────────────────────────────────────────────────────────────

    @Test
    public void openOnlineLoadsLoginThenShowsPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.webView);
        View loading = activity.findViewById(R.id.loadingLayout);
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertEquals(LOGIN_URL, shadowOf(web).getLastLoadedUrl());

        shadowOf(web).getWebViewClient().onPageFinished(web, LOGIN_URL);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.GONE, loading.getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("TurkoApp.onScrollState"));
    }
}
