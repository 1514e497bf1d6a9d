/*
 * Serves bundled copies of site script and style files to older WebView builds instead of fetching
 * them from the network. The constructor decides once whether the feature is on, then reads the
 * list of allowed file names from the compat/manifest.json asset; any failure there turns it off.
 * intercept is then asked about every request and answers only for listed files under the site's
 * asset path, returning null so the WebView loads normally in every other case.
 */
package ru.brivolio.android;

import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class CompatibleWebResources {
    private static final String ASSET_PREFIX = "/build/assets/";
    private final AssetManager assets;
    /**
     * Filled only in the constructor and only read afterwards, so intercept can consult it from
     * whatever thread the WebView calls it on.
     */
    private final Set<String> filenames = new HashSet<>();
    private boolean enabled;

    CompatibleWebResources(AssetManager assets) {
        this.assets = assets;
        PackageInfo webView = WebView.getCurrentWebViewPackage();
        if (webView == null) return;
        try {
            // Only WebView builds older than major version 111 get the bundled asset copies
            enabled = Integer.parseInt(webView.versionName.split("\\.")[0]) < 111;
            // When disabled the manifest is never opened and filenames stays empty.
            if (!enabled) return;
            try (InputStream input = assets.open("compat/manifest.json")) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[2048];
                for (int read; (read = input.read(chunk)) != -1; ) buffer.write(chunk, 0, read);
                JSONArray files = new JSONObject(new String(buffer.toByteArray(), StandardCharsets.UTF_8))
                    .getJSONArray("files");
                for (int i = 0; i < files.length(); i++) filenames.add(files.getJSONObject(i).getString("filename"));
            }
        } catch (Exception e) {
            enabled = false;
            Log.e("NaydiTut", "Could not initialize WebView compatibility assets", e);
        }
    }

    WebResourceResponse intercept(Uri url) {
        if (!enabled || !"https".equals(url.getScheme())
            || !("market.example".equalsIgnoreCase(url.getHost()) || "www.market.example".equalsIgnoreCase(url.getHost()))) return null;
        String path = url.getPath();
        // For example "/build/assets/app.css" yields the filename "app.css", which is served only
        // if the manifest listed exactly that name.
        if (path == null || !path.startsWith(ASSET_PREFIX)) return null;
        String filename = path.substring(ASSET_PREFIX.length());
        if (!filenames.contains(filename)) return null;
        try {
            // Anything not ending in ".css" is served as JavaScript.
            return new WebResourceResponse(filename.endsWith(".css") ? "text/css" : "text/javascript", "UTF-8",
                assets.open("compat/" + filename));
        } catch (Exception e) {
            Log.e("NaydiTut", "Could not read compatibility asset", e);
            return null;
        }
    }
}
