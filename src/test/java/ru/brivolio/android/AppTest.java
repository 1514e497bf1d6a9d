/*
 * Base class for Robolectric tests of MainActivity. Before each test, launch() builds the activity
 * and takes it through setup(), then bind() picks up the activity, its WebView, the WebView's
 * shadow, and the two clients the activity registered. Subclasses call those clients' callbacks
 * directly and check the views. Helpers read view visibility, click views, move the main looper's
 * clock forward, and build WebResourceRequests. bind() must run again after any relaunch or
 * recreate, because every field points at the old activity.
 */
package ru.brivolio.android;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity as Robolectric does and hands the tests the clients it installed. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Origin the app treats as its own site. Tests append paths to it and compare the results with
     * getLastLoadedUrl.
     */
    static final String SITE = "https://market.example";
    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView web;
    ShadowWebView page;
    WebViewClient client;
    WebChromeClient chrome;

    @Before
    public void launch() {
        // setup() runs create, start, resume and visible before any test body runs.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        bind();
    }

    /**
     * Reads every field again from the controller. This is needed after recreate(), which replaces
     * the activity, the WebView and its clients.
     */
    void bind() {
        activity = controller.get();
        web = activity.findViewById(R.id.web_view);
        page = shadowOf(web);
        // The clients come from the shadow, so each test calls the activity's own callbacks
        // without a real page load.
        client = page.getWebViewClient();
        chrome = page.getWebChromeClient();
    }

    boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    void click(int id) {
        activity.findViewById(id).performClick();
    }

    static void idle(long millis) {
        // idleFor runs the main-looper tasks that fall due within the duration and moves the clock
        // forward. This is how tests fire delayed timeouts and polls.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Minimal request stub in which only the URL and the main-frame flag vary. It reports GET, a
     * user gesture, no redirect and no headers.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
