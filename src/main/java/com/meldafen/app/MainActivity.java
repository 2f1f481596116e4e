/*
 * Runs a single WebView that loads a login page and switches between three screens: the web
 * content, a fading loading overlay and a no-internet panel. onCreate finds the views, creates the
 * notification channel, sets up the WebView clients, the refresh and retry handlers and the
 * network callback, and then picks the first screen. Network callbacks are posted to mainHandler,
 * and the wasOffline flag means a loss shows the panel and posts an ongoing notification once,
 * while the next gain cancels it and reloads. pageLoadError carries a main-frame error from
 * onReceivedError to onPageFinished. A script injected after each page reports scroll position to
 * the refresh layout.
 */
package com.meldafen.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public class MainActivity extends AppCompatActivity {

    // ── Constantes ────────────────────────────────────────────────────────────
    private static final String LOGIN_URL          = "https://app.example/login.php";
    /**
     * The same ID names the channel created in createNotificationChannel and the channel the
     * notification is built for, so the two must match for the notification to post on API 26 and
     * later.
     */
    private static final String CHANNEL_ID         = "meldafen_no_internet";
    /**
     * notify and cancel share this ID, so the cancel on reconnection removes exactly the ongoing
     * notification posted on loss.
     */
    private static final int    NOTIF_ID           = 1001;

    // JS que se inyecta en la página para detectar si está arriba del todo
    // (ventana o cualquier contenedor interno) y avisar al código nativo.
    private static final String SCROLL_BRIDGE_JS =
            "(function() {" +
            "  if (window.__turkoBridgeInstalled) return;" +
            "  window.__turkoBridgeInstalled = true;" +
            "" +
            "  function isPageAtTop() {" +
            "    if ((window.pageYOffset || document.documentElement.scrollTop || document.body.scrollTop || 0) > 2) return false;" +
            "    var main = document.getElementById('main-content') || document.querySelector('.turko-main') || document.querySelector('main');" +
            "    if (main && main.scrollTop > 2) return false;" +
            "    var all = document.querySelectorAll('*');" +
            "    for (var i = 0; i < all.length; i++) {" +
            "      if (all[i].scrollTop > 2) return false;" +
            "    }" +
            "    return true;" +
            "  }" +
            "" +
            "  function syncState() {" +
            "    try {" +
            "      var atTop = isPageAtTop();" +
            "      if (window.TurkoApp) {" +
            "        if (window.TurkoApp.onScrollState) {" +
            "          window.TurkoApp.onScrollState(atTop);" +
            "        } else if (window.TurkoApp.onScroll) {" +
            "          window.TurkoApp.onScroll(atTop ? 0 : 100);" +
            "        }" +
            "      }" +
            "    } catch(e) {}" +
            "  }" +
            "" +
            "  window.addEventListener('scroll', syncState, { capture: true, passive: true });" +
            "  document.addEventListener('scroll', syncState, { capture: true, passive: true });" +
            "  window.addEventListener('touchstart', syncState, { capture: true, passive: true });" +
            "  window.addEventListener('touchmove', syncState, { capture: true, passive: true });" +
            "  window.addEventListener('touchend', syncState, { capture: true, passive: true });" +
            "  setInterval(syncState, 200);" +
            "  syncState();" +
            "})();";

    // ── Vistas ─────────────────────────────────────────────────────────────────
    private NestedWebView           webView;
    private WebViewSwipeRefreshLayout swipeRefresh;
    private LinearLayout            noInternetLayout;
    /**
     * Every use of this view checks it for null first, so the loading helpers do nothing if the
     * layout lacks it.
     */
    private LinearLayout            loadingLayout;

    // ── Estado ────────────────────────────────────────────────────────────────
    private boolean              wasOffline = false;
    /**
     * Set only by onReceivedError for a main-frame failure; onPageFinished reads it and then
     * clears it.
     */
    private boolean              pageLoadError = false;
    private ConnectivityManager  connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * NetworkCallback methods run on a ConnectivityManager thread, so they post here to touch
     * views and read wasOffline on the main thread.
     */
    private final Handler        mainHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the findViewById calls, which return null until the layout is inflated.
        setContentView(R.layout.activity_main);

        webView          = findViewById(R.id.webView);
        swipeRefresh     = findViewById(R.id.swipeRefresh);
        noInternetLayout = findViewById(R.id.noInternetLayout);
        loadingLayout    = findViewById(R.id.loadingLayout);
        Button btnRetry  = findViewById(R.id.btnRetry);

        // Created before any network callback exists, so the channel is ready before the first
        // offline notification.
        createNotificationChannel();
        setupWebView();
        setupSwipeRefresh(btnRetry);
        // Already-matching networks get an onAvailable right after registering. Online, wasOffline
        // stays false, so that call does nothing and does not repeat the load started below.
        setupNetworkCallback();

        // The starting screen is picked once here. Later changes arrive only through the network
        // callback; starting offline sets wasOffline, so the next onAvailable loads the page.
        if (isConnected()) {
            // The overlay covers the WebView until onPageFinished fades it out, or onReceivedError
            // swaps it for the offline panel.
            showLoading();
            loadLogin();
        } else {
            wasOffline = true;
            // No notification is posted here; only onLost sends one.
            showNoInternet();
        }
    }

    // ── WebView ───────────────────────────────────────────────────────────────

    private void setupWebView() {
        WebSettings s = webView.getSettings();
        // Needed for the injected scroll script and for the page to reach the JavaScript interface
        // below.
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        // An HTTPS page will not load any HTTP subresource.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setAllowFileAccess(false);

        // Puente que recibe el aviso del JS inyectado cuando cambia el scroll de la
        // página y actualiza el estado.
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void onScrollState(boolean atTop) {
                swipeRefresh.setAtTop(atTop);
            }
            @JavascriptInterface
            public void onScroll(int scrollY) {
                // Fallback for the script's onScroll path: it sends 0 at the top and 100
                // otherwise, so the cut at 2 gives true and false, matching the script's own
                // scrollTop > 2 test.
                swipeRefresh.setAtTop(scrollY <= 2);
            }
        }, "TurkoApp");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView v, String url, Bitmap favicon) {
                super.onPageStarted(v, url, favicon);
                // Una página nueva empieza arriba del todo
                swipeRefresh.setAtTop(true);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The pull spinner stops whether the load succeeded or failed.
                swipeRefresh.setRefreshing(false);
                // Example: the main frame fails, onReceivedError sets the flag and shows the
                // offline panel; onPageFinished still runs, skips showing the WebView, and the
                // flag is then cleared so the next load starts clean.
                if (!pageLoadError) {
                    webView.setVisibility(View.VISIBLE);
                    noInternetLayout.setVisibility(View.GONE);
                    hideLoading();
                }
                // The script checks its window flag, so a second injection into the same document
                // adds no extra listeners or timers, while each new document gets a fresh copy.
                pageLoadError = false;
                // Inyectar el puente JS que avisa cuando cambia el scroll
                view.evaluateJavascript(SCROLL_BRIDGE_JS, null);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                                        WebResourceError error) {
                // A failed image or script inside the page leaves the page on screen; only the
                // document itself switches to the offline panel.
                if (request.isForMainFrame()) {
                    pageLoadError = true;
                    swipeRefresh.setRefreshing(false);
                    hideLoading();
                    showNoInternet();
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient());
    }

    /**
     * No overlay is shown here; callers that want it call showLoading first, while the
     * pull-to-refresh path relies on the spinner.
     */
    private void loadLogin() {
        // Siempre habilitar el swipeRefresh al navegar a Login.
        swipeRefresh.setEnabled(true);
        webView.loadUrl(LOGIN_URL);
    }

    // ── Loading ───────────────────────────────────────────────────────────────

    // Muestra la pantalla de carga
    private void showLoading() {
        noInternetLayout.setVisibility(View.GONE);
        if (loadingLayout != null) {
            // A cancelled fade never runs its end action and leaves alpha wherever it stopped, so
            // the alpha is set back to full after cancelling.
            loadingLayout.animate().cancel();
            loadingLayout.setAlpha(1f);
            loadingLayout.setVisibility(View.VISIBLE);
        }
    }

    // Oculta la pantalla de carga con fade-out
    private void hideLoading() {
        // The visibility check skips the fade when the overlay is already hidden, for example
        // after showNoInternet.
        if (loadingLayout != null && loadingLayout.getVisibility() == View.VISIBLE) {
            loadingLayout.animate()
                    .alpha(0f)
                    .setDuration(300)
                    .withEndAction(() -> {
                        if (loadingLayout != null) {
                            loadingLayout.setVisibility(View.GONE);
                            // Restores full opacity so the hidden view is ready to reappear
                            // without a faded look.
                            loadingLayout.setAlpha(1f);
                        }
                    })
                    .start();
        }
    }

    private void setupSwipeRefresh(Button btnRetry) {
        swipeRefresh.setColorSchemeColors(0xFF6C3AE8);  // color del spinner

        // Al refrescar, recargar según estado:
        //   1) Si ya hay una página cargada → reload()
        //   2) Si no tiene página → volver al login
        swipeRefresh.setOnRefreshListener(() -> {
            // Offline, the pull only ends; the offline panel comes from onLost, not from here.
            if (isConnected()) {
                swipeRefresh.setEnabled(true);
                // A null or empty URL means nothing has loaded yet, such as after starting
                // offline, so the login page is loaded instead of reloading nothing.
                if (webView.getUrl() != null && !webView.getUrl().isEmpty()) {
                    webView.reload();
                } else {
                    loadLogin();
                }
            } else {
                swipeRefresh.setRefreshing(false);
            }
        });

        // Offline, a tap does nothing and the panel stays.
        btnRetry.setOnClickListener(v -> {
            if (isConnected()) {
                showLoading();
                loadLogin();
            }
        });
    }

    // ── Conectividad ──────────────────────────────────────────────────────────

    private boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager)
                getSystemService(CONNECTIVITY_SERVICE);
        // No active network counts as offline.
        Network net = cm.getActiveNetwork();
        if (net == null) return false;
        NetworkCapabilities cap = cm.getNetworkCapabilities(net);
        // A network whose capabilities list none of Wi-Fi, cellular or Ethernet counts as offline
        // here even if it is the active one.
        return cap != null && (
                cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                cap.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                cap.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
    }

    private void setupNetworkCallback() {
        // Kept in a field so onDestroy can unregister the callback.
        connectivityManager = (ConnectivityManager)
                getSystemService(CONNECTIVITY_SERVICE);

        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                mainHandler.post(() -> {
                    // The flag is cleared before reloading, so onAvailable calls for further
                    // networks in the same online period do nothing.
                    if (wasOffline) {
                        wasOffline = false;
                        cancelNoInternetNotification();
                        swipeRefresh.setEnabled(true);
                        showLoading(); // Mostrar carga mientras se recupera la conexión
                        if (webView.getUrl() != null && !webView.getUrl().isEmpty()) {
                            webView.reload();
                        } else {
                            loadLogin();
                        }
                    }
                });
            }

            @Override
            public void onLost(Network network) {
                mainHandler.post(() -> {
                    // Same guard for losses, so repeated onLost calls show the screen and notify
                    // only once. Losing one network while another still serves is no loss.
                    if (!wasOffline && !isConnected()) {
                        wasOffline = true;
                        hideLoading(); // Ocultar carga si se pierde la red antes de mostrar el error
                        showNoInternet();
                        sendNoInternetNotification();
                    }
                });
            }
        };

        // Callbacks fire for any network that has the internet capability, not only for the
        // default one.
        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
        // Requires the network-state permission; without it this throws a SecurityException.
        connectivityManager.registerNetworkCallback(request, networkCallback);
    }

    // ── UI sin internet ───────────────────────────────────────────────────────

    private void showNoInternet() {
        if (loadingLayout != null) {
            // Cancelling stops a running fade from ending later; alpha may stay partial, which
            // showLoading resets.
            loadingLayout.animate().cancel();
            loadingLayout.setVisibility(View.GONE);
        }
        webView.setVisibility(View.GONE);
        noInternetLayout.setVisibility(View.VISIBLE);
        swipeRefresh.setRefreshing(false);
        // Kept enabled so a pull on the offline panel tries again; the refresh listener ends it at
        // once while still offline.
        swipeRefresh.setEnabled(true);
    }

    // ── Notificaciones ────────────────────────────────────────────────────────

    private void createNotificationChannel() {
        // Channels exist only from API 26; older versions take the priority from the builder
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID, "Conexión",
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Alertas de conexión a internet de Mi Turko");
            channel.enableLights(true);
            channel.setLightColor(Color.parseColor("#6C3AE8"));
            NotificationManager nm = getSystemService(NotificationManager.class);
            nm.createNotificationChannel(channel);
        }
    }

    private void sendNoInternetNotification() {
        Intent intent = new Intent(this, MainActivity.class);
        // Tapping the notification reuses the activity when it is already on top instead of
        // stacking a new instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE is required from API 31; FLAG_UPDATE_CURRENT replaces the extras of an
        // existing pending intent with request code 0.
        PendingIntent pi = PendingIntent.getActivity(
                this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_genie_lamp)
                .setContentTitle("Sin conexión a Internet")
                .setContentText("Mi Turko no puede conectarse. Revisa tu red.")
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText("Mi Turko no puede conectarse a Internet. " +
                                 "Por favor revisa tu conexión Wi-Fi o datos móviles e intenta de nuevo."))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setColor(0xFF6C3AE8)
                .setContentIntent(pi)
                .setAutoCancel(false)
                .setOngoing(true)
                .build();

        try {
            // Without notification permission notify throws; the catch leaves the offline panel as
            // the only signal.
            NotificationManagerCompat.from(this).notify(NOTIF_ID, notification);
        } catch (SecurityException ignored) {}
    }

    private void cancelNoInternetNotification() {
        NotificationManagerCompat.from(this).cancel(NOTIF_ID);
    }

    // ── Navegación ────────────────────────────────────────────────────────────

    @Override
    public void onBackPressed() {
        // Back walks the WebView's history first and leaves the activity only when no earlier page
        // remains.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops callbacks from reaching the destroyed activity; the null checks
        // cover a destroy before setupNetworkCallback ran.
        if (connectivityManager != null && networkCallback != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        }
    }
}
