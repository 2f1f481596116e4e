/*
 * Drives MainActivity under Robolectric and checks which screen it shows as network, page-load,
 * scroll and touch events arrive. Each test calls launch, sometimes after goOffline or
 * setTransport, because the connectivity state set before setup is what the activity sees on
 * start. Events then reach the activity through the shadow ConnectivityManager, the WebViewClient
 * held by the shadow WebView, the JavaScript bridge or the swipe layout's refresh listener. After
 * that, settle runs the work posted on the main looper. screen() reduces the visible UI to
 * "loading", "no-internet" or "page".
 */
package com.meldafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Expected first URL after an online launch; request() also reports it as the failing URL.
     */
    private static final String LOGIN_URL = "https://app.example/login.php";
    private static final String OTHER_URL = "https://app.example/inicio.php";

    /**
     * The connectivity and notification shadows are built once per test instance from the
     * application context, so changes made before launch() are visible to the activity's setup.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final ConnectivityManager cm =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    private final ShadowConnectivityManager connectivity = shadowOf(cm);
    private final NotificationManager nm =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ShadowNotificationManager notifications = shadowOf(nm);

    /**
     * Kept so destroyUnregistersNetworkCallback can drive the lifecycle past setup.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;
    private WebViewSwipeRefreshLayout swipe;

    // ── Funciones ─────────────────────────────────────────────────────────────

    @Test
    public void openOnlineLoadsLoginThenShowsPage() {
        launch();
        assertEquals("loading", screen());
        assertEquals(LOGIN_URL, shadowOf(web).getLastLoadedUrl());

        // The shadow WebView records loadUrl without loading anything, so the finish callback is
        // invoked by hand to reach the "page" state.
        client().onPageFinished(web, LOGIN_URL);
        settle();
        assertEquals("page", screen());
        // After a page finishes, the injected script must mention the bridge's scroll-state
        // method.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("TurkoApp.onScrollState"));
    }

    @Test
    public void openOfflineShowsNoInternetAndLoadsNothing() {
        goOffline();
        launch();
        assertEquals("no-internet", screen());
        assertEquals(View.GONE, web.getVisibility());
        assertNull(shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void retryLoadsLoginOnlyWhileOnline() {
        goOffline();
        launch();
        View retry = activity.findViewById(R.id.btnRetry);
        retry.performClick();
        assertEquals("no-internet", screen());
        assertNull(shadowOf(web).getLastLoadedUrl());

        setTransport(NetworkCapabilities.TRANSPORT_WIFI);
        retry.performClick();
        assertEquals("loading", screen());
        assertEquals(LOGIN_URL, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void networkLostShowsNoInternetAndNotifiesOnce() {
        launch();
        // Calling onLost on the first registered callback while the default network stays active
        // models losing one of two networks; the screen must not change and nothing must be
        // posted.
        connectivity.getNetworkCallbacks().iterator().next().onLost(null);  // se va el Wi-Fi
        settle();  // los datos móviles siguen activos
        assertEquals("loading", screen());
        assertTrue(notifications.getAllNotifications().isEmpty());

        // Only a loss that leaves no active default network switches the screen and posts a
        // notification.
        lose();
        assertEquals("no-internet", screen());
        List<Notification> posted = notifications.getAllNotifications();
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        assertEquals("Sin conexión a Internet", n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(Notification.PRIORITY_HIGH, n.priority);
        assertEquals("Conexión", nm.getNotificationChannel(n.getChannelId()).getName());

        // Clearing the notification and losing again while already offline must post nothing, so
        // one outage gives one notification.
        nm.cancelAll();
        lose();
        assertTrue(notifications.getAllNotifications().isEmpty());
    }

    @Test
    public void networkBackAfterLossCancelsNotificationAndReloads() {
        launch();
        client().onPageFinished(web, LOGIN_URL);
        settle();
        // Regaining while already online must not reload; the reload count moves to 1 only after a
        // real loss followed by a return.
        regain();
        assertEquals("page", screen());
        assertEquals(0, shadowOf(web).getReloadInvocations());

        lose();
        regain();
        assertTrue(notifications.getAllNotifications().isEmpty());
        assertEquals("loading", screen());
        assertEquals(1, shadowOf(web).getReloadInvocations());
    }

    @Test
    public void notificationTapOpensMainActivityOnTop() {
        launch();
        lose();
        Notification n = notifications.getAllNotifications().get(0);
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertTrue(shadowOf(n.contentIntent).isActivity());
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue((tap.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
    }

    @Test
    public void failedMainFrameShowsNoInternetAndFailedSubresourceDoesNot() {
        launch();
        // request(false) is a subresource error, so after the finish the screen is still "page";
        // only the main-frame error below switches to "no-internet".
        client().onReceivedError(web, request(false), null);
        client().onPageFinished(web, LOGIN_URL);
        settle();
        assertEquals("page", screen());

        client().onReceivedError(web, request(true), null);
        client().onPageFinished(web, LOGIN_URL);
        settle();
        assertEquals("no-internet", screen());
        assertEquals(View.GONE, web.getVisibility());
    }

    @Test
    public void pullReloadsOnlineAndOnlyStopsSpinnerOffline() {
        launch();
        // Fires the swipe listener directly. Online, this means exactly one WebView reload.
        refresh();
        assertEquals(1, shadowOf(web).getReloadInvocations());

        goOffline();
        // Spinner set first so the assertion proves the offline path turns it off; the reload
        // count staying at 1 shows no reload happened.
        swipe.setRefreshing(true);
        refresh();
        assertFalse(swipe.isRefreshing());
        assertEquals(1, shadowOf(web).getReloadInvocations());
    }

    @Test
    public void scrollBridgeAndNewPageTogglePullToRefresh() throws Exception {
        launch();
        // The bridge is registered under this name. onScrollState(false) and onScroll(100) disable
        // pull-to-refresh, while true and 0 enable it again.
        Object bridge = shadowOf(web).getJavascriptInterface("TurkoApp");
        call(bridge, "onScrollState", boolean.class, false);
        assertFalse(swipe.isEnabled());
        call(bridge, "onScrollState", boolean.class, true);
        assertTrue(swipe.isEnabled());
        call(bridge, "onScroll", int.class, 100);
        assertFalse(swipe.isEnabled());
        call(bridge, "onScroll", int.class, 0);
        assertTrue(swipe.isEnabled());

        call(bridge, "onScrollState", boolean.class, false);
        // A new page start must re-enable pulling even after the bridge disabled it.
        client().onPageStarted(web, OTHER_URL, null);
        settle();
        assertTrue(swipe.isEnabled());
    }

    @Test
    public void backWalksHistoryThenClosesActivity() {
        launch();
        shadowOf(web).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(web).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void destroyUnregistersNetworkCallback() {
        launch();
        // Exactly one network callback is registered after setup, and none remain after destroy.
        assertEquals(1, connectivity.getNetworkCallbacks().size());
        controller.pause().stop().destroy();
        assertTrue(connectivity.getNetworkCallbacks().isEmpty());
    }

    // ── Reglas ────────────────────────────────────────────────────────────────

    @Test
    public void activeNetworkWithOnlyVpnCountsAsOffline() {
        // An active network whose only transport is VPN must count as offline.
        setTransport(NetworkCapabilities.TRANSPORT_VPN);
        launch();
        assertEquals("no-internet", screen());
    }

    @Test
    public void pageErrorAffectsOnlyTheLoadThatFailed() {
        launch();
        // A main-frame error followed by two finishes ends on "page": the error applies only to
        // the load it came with, and the next finish does not inherit it.
        client().onReceivedError(web, request(true), null);
        client().onPageFinished(web, LOGIN_URL);
        client().onPageFinished(web, LOGIN_URL);
        settle();
        assertEquals("page", screen());
    }

    @Test
    public void networkBackAfterOfflineStartLoadsLogin() {
        // Starting offline and then regaining the network must load the login URL, not reload.
        goOffline();
        launch();
        regain();
        assertEquals("loading", screen());
        assertEquals(LOGIN_URL, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void pullWithoutPageLoadsLogin() {
        // When no page has ever loaded, a pull while online loads the login URL instead of
        // reloading.
        goOffline();
        launch();
        setTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
        refresh();
        assertEquals(LOGIN_URL, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void layoutTakesOnlyDownwardVerticalPullAtTop() {
        launch();
        // pull(100, 50) moves further sideways than down, so it counts as horizontal.
        assertFalse(pull(0, -100));  // hacia arriba
        assertFalse(pull(100, 50));  // horizontal
        swipe.setAtTop(false);
        assertFalse(pull(0, 100));   // la página no está arriba
        swipe.setAtTop(true);
        swipe.setEnabled(false);
        assertFalse(pull(0, 100));   // desactivado
        swipe.setEnabled(true);
        // A WebView scrolled to y=50 can still scroll up, so the layout must leave the gesture to
        // it even with atTop true.
        web.scrollTo(0, 50);
        assertFalse(pull(0, 100));   // el WebView aún puede subir
        web.scrollTo(0, 0);
        assertTrue(pull(0, 100));
    }

    // ── Ayudantes ─────────────────────────────────────────────────────────────

    private void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = activity.findViewById(R.id.webView);
        swipe = activity.findViewById(R.id.swipeRefresh);
    }

    private String screen() {
        // Loading is checked first, so it wins if both overlays are visible; the WebView's own
        // visibility is not consulted.
        if (activity.findViewById(R.id.loadingLayout).getVisibility() == View.VISIBLE) return "loading";
        if (activity.findViewById(R.id.noInternetLayout).getVisibility() == View.VISIBLE) return "no-internet";
        return "page";
    }

    private void settle() {
        // Advances the main looper's fake clock by 300 ms and runs whatever is due by then; tasks
        // delayed longer stay queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private void goOffline() {
        // With no active default network the shadow reports offline, which is what both the
        // activity's checks and its callbacks react to.
        connectivity.setDefaultNetworkActive(false);
    }

    private void setTransport(int transport) {
        connectivity.setDefaultNetworkActive(true);
        // Fresh capabilities holding only the given transport, attached to the current active
        // network, so each call replaces any earlier transport.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        connectivity.setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    // Robolectric avisa a los callbacks de red al cambiar la red activa.
    private void lose() {
        goOffline();
        settle();
    }

    private void regain() {
        // Marks the default network active again without changing capabilities, so a transport set
        // earlier still applies.
        connectivity.setDefaultNetworkActive(true);  // vuelven los datos móviles
        settle();
    }

    private WebViewClient client() {
        return shadowOf(web).getWebViewClient();
    }

    private static WebResourceRequest request(boolean mainFrame) {
        // Minimal request in which only isForMainFrame varies; the other getters return fixed
        // values.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(LOGIN_URL); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private void refresh() {
        // SwipeRefreshLayout keeps its listener in the private field mListener, read by reflection
        // to trigger a refresh without simulating a drag.
        SwipeRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(swipe, "mListener");
        listener.onRefresh();
    }

    private void call(Object bridge, String name, Class<?> type, Object value) throws Exception {
        // getMethod finds only public methods; setAccessible lets the invoke go through even when
        // the bridge's class itself is not public.
        Method method = bridge.getClass().getMethod(name, type);
        method.setAccessible(true);
        method.invoke(bridge, value);
        settle();
    }

    /**
     * Returns whether the layout intercepts the second event, meaning it claims the gesture as a
     * pull.
     */
    private boolean pull(float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        // DOWN at (100,100), then MOVE 10 ms later to (100+dx, 100+dy); pull(0, 100) moves to
        // (100,200), straight down by 100 px.
        swipe.onInterceptTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        return swipe.onInterceptTouchEvent(
                MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy, 0));
    }
}
