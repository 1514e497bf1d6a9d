/*
 * Checks that when the WebView package reports version 110.x, the WebViewClient serves the site's
 * app.css and app.js build assets from bundled copies under the compat asset folder, each with the
 * matching MIME type. Other files, hosts, schemes and paths return null. Version 111.x, or no
 * known package, intercepts nothing. launchOn sets the shadow's current package and then builds a
 * new activity, so that activity starts while that version is current.
 */
package ru.brivolio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.pm.PackageInfo;
import android.webkit.WebResourceResponse;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

public class CompatibleWebResourcesTest extends AppTest {
    /** Starts the app again on a WebView of the given version, or with none. */
    private void launchOn(String version) {
        // A null PackageInfo simulates a device with no known WebView package.
        PackageInfo info = null;
        if (version != null) {
            info = new PackageInfo();
            info.versionName = version;
        }
        // Set before launch(), so the newly built activity is created while this package is
        // current.
        ShadowWebView.setCurrentWebViewPackage(info);
        launch();
    }

    private WebResourceResponse intercept(String url) {
        // Marked as a sub-resource (mainFrame false), as a stylesheet or script request would be.
        return client.shouldInterceptRequest(web, request(url, false));
    }

    private static String read(InputStream input) throws Exception {
        return new String(input.readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void olderWebViewGetsBundledCopies() throws Exception {
        // 110.0.5481.153 gets the copies and 111.0.5563.57 below does not, so the cut falls
        // between these two major versions.
        launchOn("110.0.5481.153");
        WebResourceResponse css = intercept(SITE + "/build/assets/app.css");
        assertEquals("text/css", css.getMimeType());
        assertEquals(read(activity.getAssets().open("compat/app.css")), read(css.getData()));
        WebResourceResponse js = intercept("https://www.market.example/build/assets/app.js");
        assertEquals("text/javascript", js.getMimeType());
        assertEquals(read(activity.getAssets().open("compat/app.js")), read(js.getData()));

        // These nulls cover a different file name, another host, plain http, and a path outside
        // /build/assets.
        assertNull(intercept(SITE + "/build/assets/vendor.js"));
        assertNull(intercept("https://other.example/build/assets/app.js"));
        assertNull(intercept("http://market.example/build/assets/app.js"));
        assertNull(intercept(SITE + "/assets/app.js"));
    }

    @Test
    public void newerOrMissingWebViewLoadsNormally() {
        // Calling launchOn twice in one test builds a fresh activity each time and rebinds the
        // fields.
        launchOn("111.0.5563.57");
        assertNull(intercept(SITE + "/build/assets/app.css"));
        launchOn(null);
        assertNull(intercept(SITE + "/build/assets/app.css"));
    }
}
