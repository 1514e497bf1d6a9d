/*
 * Hosts the marketplace site in a full-screen WebView with a native bottom tab bar, a loading
 * panel and an error panel with retry and open-in-browser buttons. Navigation goes through
 * loadPage, which updates the panels and tab colours and loads the URL; the WebViewClient
 * callbacks then keep the same views, lastRequestedUrl and a 25-second timeout in step as pages
 * start, become visible, finish or fail. File inputs open the system picker, optionally with a
 * camera entry, and results come back through onActivityResult. Voice-call handling is delegated
 * to VoiceCalls, which is fed the page and lifecycle events and guards navigation while a call is
 * active.
 */
package ru.brivolio.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

public final class MainActivity extends Activity {
    private static final String SITE = "https://market.example";
    private static final int FILE_REQUEST = 1001;
    /**
     * Bound to the main looper so loadTimeout runs on the UI thread and may touch the WebView and
     * views.
     */
    private final Handler loadHandler = new Handler(Looper.getMainLooper());
    private WebView webView;
    private ProgressBar loading;
    private View errorPanel;
    private View loadingPanel;
    private TextView errorMessage;
    private VoiceCalls voiceCalls;
    /**
     * Holds the WebView's file-input callback until the picker returns; the WebView expects each
     * callback to be answered exactly once, with null meaning cancelled.
     */
    private ValueCallback<Uri[]> fileCallback;
    /**
     * MediaStore image entry created in advance for a camera shot; it must be deleted unless it
     * ends up being handed to the page.
     */
    private Uri cameraUri;
    /**
     * Used by the retry and open-in-browser buttons, so it is updated both when a load is
     * requested and whenever a page starts loading.
     */
    private String lastRequestedUrl = SITE + "/#catalog";

    /**
     * Posted when a page starts and removed once it becomes visible, finishes or fails; if none of
     * those happens within the delay, the load is stopped and the error panel shown.
     */
    private final Runnable loadTimeout = () -> {
        webView.stopLoading();
        showLoadError("Страница не ответила вовремя. Проверьте интернет и попробуйте ещё раз.");
    };
    private static final int PURPLE = Color.rgb(0x70, 0x48, 0xed);
    private static final int MUTED = Color.rgb(0x5d, 0x56, 0x70);

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.web_view);
        loading = findViewById(R.id.loading);
        errorPanel = findViewById(R.id.error_panel);
        loadingPanel = findViewById(R.id.loading_panel);
        errorMessage = findViewById(R.id.error_message);
        findViewById(R.id.retry).setOnClickListener(v -> loadPage(lastRequestedUrl));
        findViewById(R.id.open_browser).setOnClickListener(v -> openExternal(Uri.parse(lastRequestedUrl)));
        voiceCalls = new VoiceCalls(this, webView, findViewById(R.id.call_audio_bar),
                findViewById(R.id.call_speaker));

        configureWebView();
        bindNavigation();
        // restoreState returns null when the bundle held no WebView state, so a fresh load happens
        // both on first launch and when restoring fails; on success the restored page is already
        // there and only the loading panel has to go.
        if (state == null || webView.restoreState(state) == null) loadPage(lastRequestedUrl);
        else loadingPanel.setVisibility(View.GONE);
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private void configureWebView() {
        // Created before the client so shouldInterceptRequest can consult it for every request.
        CompatibleWebResources compatibleResources = new CompatibleWebResources(getAssets());
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setSupportZoom(false);
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return compatibleResources.intercept(request.getUrl());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Subframe navigations always stay inside the WebView; only top-level navigations
                // are checked against the site host.
                if (!request.isForMainFrame()) return false;
                Uri uri = request.getUrl();
                if ("https".equals(uri.getScheme()) && ("market.example".equalsIgnoreCase(uri.getHost())
                        || "www.market.example".equalsIgnoreCase(uri.getHost()))) return false;
                // Returning true cancels the navigation in the WebView; openExternal silently
                // drops schemes it doesn't allow.
                openExternal(uri);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                voiceCalls.pageChanged();
                // Tracking the URL here keeps retry pointing at redirects and in-page link
                // targets, not just at what loadPage requested.
                lastRequestedUrl = url;
                errorPanel.setVisibility(View.GONE);
                loadingPanel.setVisibility(View.VISIBLE);
                loading.setVisibility(View.VISIBLE);
                updateNavigation(url);
                // Removing first keeps only one timeout pending when pages start back to back.
                loadHandler.removeCallbacks(loadTimeout);
                loadHandler.postDelayed(loadTimeout, 25_000);
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                loadingPanel.setVisibility(View.GONE);
                loadHandler.removeCallbacks(loadTimeout);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                loadingPanel.setVisibility(View.GONE);
                loadHandler.removeCallbacks(loadTimeout);
                // The CSS is spliced into a single-quoted JavaScript string below, so it must not
                // contain a single quote or backslash.
                String css = ".mobile-bottom{display:none!important}";
                // The style element is looked up by id first so repeated page finishes don't stack
                // duplicate styles; for a "#catalog" hash the scroll waits 300 ms.
                String js = "(function(){var e=document.getElementById('nayditut-android-style');if(!e){e=document.createElement('style');"
                        + "e.id='nayditut-android-style';e.textContent='" + css + "';document.head.appendChild(e)}"
                        + "if(location.hash==='#catalog'){setTimeout(function(){var c=document.getElementById('catalog');"
                        + "if(c)c.scrollIntoView({block:'start'})},300)}})()";
                view.evaluateJavascript(js, null);
                voiceCalls.inject(url);
                updateNavigation(url);
                // Writes cookies to storage so the login session survives the process being
                // killed.
                CookieManager.getInstance().flush();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Subresource failures are ignored; only a failed top-level document replaces the
                // page with the error panel.
                if (request.isForMainFrame()) {
                    Log.e("NaydiTut", "Page load error: " + error.getErrorCode() + " " + error.getDescription());
                    showLoadError(getString(R.string.load_error));
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                // Only main-frame responses with status 400 or higher are treated as failures; for
                // example a 503 on the page shows the message with "(503)" in it.
                if (request.isForMainFrame() && response.getStatusCode() >= 400) {
                    showLoadError("Сайт временно недоступен (" + response.getStatusCode() + "). Попробуйте ещё раз.");
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Every certificate error cancels the load; there is no path that proceeds.
                handler.cancel();
                Log.e("NaydiTut", "TLS validation error: " + error.getPrimaryError());
                showLoadError("Не удалось установить защищённое соединение. Проверьте дату и время телефона и попробуйте ещё раз.");
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                voiceCalls.requestMicrophone(request);
            }

            @Override
            public void onPermissionRequestCanceled(PermissionRequest request) {
                voiceCalls.cancelPermission(request);
            }

            @Override
            public void onProgressChanged(WebView view, int progress) {
                loading.setProgress(progress);
                // The thin bar hides at 100 even when onPageFinished has not run yet.
                if (progress >= 100) loading.setVisibility(View.GONE);
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                return chooseFile(callback, params);
            }
        });

        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            Uri uri = Uri.parse(url);
            // Non-https downloads are ignored without any message.
            if (!"https".equals(uri.getScheme())) return;
            // Characters the filesystem rejects are replaced, so "report:2.pdf" becomes
            // "report_2.pdf".
            String filename = URLUtil.guessFileName(url, contentDisposition, mimeType).replaceAll("[\\\\/:*?\"<>|]", "_");
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setTitle(filename);
            if (mimeType != null) request.setMimeType(mimeType);
            // DownloadManager makes its own request, so the WebView's cookies for that URL are
            // copied over to keep authenticated downloads working.
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) request.addRequestHeader("Cookie", cookie);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // Saves into the app's own external Downloads folder, which needs no storage
            // permission.
            request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, filename);
            DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            manager.enqueue(request);
            Toast.makeText(this, "Загрузка началась", Toast.LENGTH_SHORT).show();
        });
    }

    private boolean chooseFile(ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
        // A second chooser while one is pending answers the old callback with null first, so no
        // callback is left unanswered.
        if (fileCallback != null) fileCallback.onReceiveValue(null);
        fileCallback = callback;
        // Deletes any leftover camera entry from an earlier chooser before a new one may be
        // created.
        clearCameraUri();
        cameraUri = null;

        String[] types = params.getAcceptTypes();
        // imagesOnly ends true only when every accept type starts with "image/", and false for an
        // empty array.
        boolean imagesOnly = types.length > 0;
        for (String type : types) imagesOnly = imagesOnly && type.startsWith("image/");
        String type = imagesOnly ? "image/*" : types.length == 1 && !types[0].isEmpty() ? types[0] : "*/*";

        Intent content = new Intent(Intent.ACTION_GET_CONTENT);
        content.addCategory(Intent.CATEGORY_OPENABLE);
        content.setType(type);
        // With several types the picker filters by the full list while the main type stays broad.
        if (types.length > 1) content.putExtra(Intent.EXTRA_MIME_TYPES, types);
        content.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE);

        Intent chooser = Intent.createChooser(content, "Выберите файл");
        // The camera option is offered only on Android 10 and later and only for image inputs,
        // writing into a MediaStore entry created up front.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && type.startsWith("image/")) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, "nayditut_" + System.currentTimeMillis() + ".jpg");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            cameraUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (cameraUri != null) {
                Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                camera.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                if (camera.resolveActivity(getPackageManager()) != null) {
                    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
                } else {
                    // No camera app can take the shot, so the empty entry is removed right away.
                    clearCameraUri();
                }
            }
        }
        try {
            startActivityForResult(chooser, FILE_REQUEST);
        } catch (ActivityNotFoundException error) {
            clearCameraUri();
            fileCallback = null;
            callback.onReceiveValue(null);
            Toast.makeText(this, "На телефоне нет приложения для выбора файла", Toast.LENGTH_LONG).show();
        }
        // Always true, because this method takes over the callback in every path and answers it
        // either here or in onActivityResult.
        return true;
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == FILE_REQUEST && fileCallback != null) {
            Uri[] uris = null;
            if (result == RESULT_OK) {
                // Multiple selections arrive as ClipData; a single pick arrives as getData.
                if (data != null && data.getClipData() != null) {
                    ClipData clip = data.getClipData();
                    uris = new Uri[clip.getItemCount()];
                    for (int i = 0; i < clip.getItemCount(); i++) uris[i] = clip.getItemAt(i).getUri();
                } else if (data != null && data.getData() != null) {
                    uris = new Uri[]{data.getData()};
                } else if (cameraUri != null) {
                    uris = new Uri[]{cameraUri};
                }
            }
            // When the page receives the camera entry, the entry is kept and only forgotten; any
            // other outcome, including cancel, deletes it.
            boolean usedCamera = uris != null && uris.length == 1 && cameraUri != null && cameraUri.equals(uris[0]);
            if (!usedCamera) clearCameraUri();
            else cameraUri = null;
            // A cancelled or failed pick passes null, which tells the page no file was chosen.
            fileCallback.onReceiveValue(uris);
            fileCallback = null;
        }
    }

    private void clearCameraUri() {
        if (cameraUri != null) {
            getContentResolver().delete(cameraUri, null, null);
            cameraUri = null;
        }
    }

    private void openExternal(Uri uri) {
        String scheme = uri.getScheme();
        // Only web, phone and mail links leave the app; any other scheme is dropped silently.
        if (!"https".equals(scheme) && !"http".equals(scheme) && !"tel".equals(scheme) && !"mailto".equals(scheme)) return;
        try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); }
        catch (ActivityNotFoundException error) { Toast.makeText(this, "Не удалось открыть ссылку", Toast.LENGTH_SHORT).show(); }
    }

    private void bindNavigation() {
        findViewById(R.id.nav_catalog).setOnClickListener(v -> loadPage(SITE + "/#catalog"));
        findViewById(R.id.nav_favorites).setOnClickListener(v -> loadPage(SITE + "/account/favorites"));
        findViewById(R.id.nav_publish).setOnClickListener(v -> loadPage(SITE + "/account/listings/create"));
        findViewById(R.id.nav_messages).setOnClickListener(v -> loadPage(SITE + "/account/messages"));
        findViewById(R.id.nav_account).setOnClickListener(v -> loadPage(SITE + "/account"));
    }

    private void loadPage(String url) {
        // While a call is active, navigation first asks for confirmation; after stopping the call
        // the load is retried 250 ms later, and by then isActive is expected to be false.
        if (voiceCalls.isActive()) {
            new AlertDialog.Builder(this)
                    .setMessage("Завершить звонок и перейти на другую страницу?")
                    .setPositiveButton("Завершить", (dialog, which) -> {
                        voiceCalls.stop();
                        webView.postDelayed(() -> loadPage(url), 250);
                    })
                    .setNegativeButton("Остаться", null).show();
            return;
        }
        String current = webView.getUrl();
        // When the root page is already shown without the loading or error panel, the catalog tab
        // only scrolls to the catalog section instead of reloading the page.
        if (url.equals(SITE + "/#catalog") && current != null
                && "/".equals(Uri.parse(current).getPath())
                && errorPanel.getVisibility() != View.VISIBLE
                && loadingPanel.getVisibility() != View.VISIBLE) {
            webView.evaluateJavascript("(function(){var c=document.getElementById('catalog');if(c)c.scrollIntoView({block:'start'})})()", null);
            updateNavigation(url);
            return;
        }
        lastRequestedUrl = url;
        errorPanel.setVisibility(View.GONE);
        loadingPanel.setVisibility(View.VISIBLE);
        loading.setVisibility(View.VISIBLE);
        updateNavigation(url);
        webView.loadUrl(url);
    }

    private void showLoadError(String message) {
        // Cancels the pending timeout so it can't fire a second error later.
        loadHandler.removeCallbacks(loadTimeout);
        loadingPanel.setVisibility(View.GONE);
        loading.setVisibility(View.GONE);
        errorMessage.setText(message);
        errorPanel.setVisibility(View.VISIBLE);
    }

    private void updateNavigation(String url) {
        Uri uri = Uri.parse(url);
        String path = uri.getPath() == null ? "/" : uri.getPath();
        int selected = R.id.nav_catalog;
        // For example "/account/messages/12" selects messages, "/login" selects account, and any
        // other path keeps catalog.
        if (path.startsWith("/account/favorites")) selected = R.id.nav_favorites;
        else if (path.startsWith("/account/listings/create") || (path.startsWith("/account/listings/") && path.endsWith("/edit"))) selected = R.id.nav_publish;
        else if (path.startsWith("/account/messages")) selected = R.id.nav_messages;
        else if (path.startsWith("/account") || path.startsWith("/login") || path.startsWith("/register")) selected = R.id.nav_account;
        // The publish id isn't in these arrays, so on create or edit pages all four tinted tabs
        // turn muted.
        int[] ids = {R.id.nav_catalog, R.id.nav_favorites, R.id.nav_messages, R.id.nav_account};
        int[] icons = {R.id.icon_catalog, R.id.icon_favorites, R.id.icon_messages, R.id.icon_account};
        int[] labels = {R.id.label_catalog, R.id.label_favorites, R.id.label_messages, R.id.label_account};
        for (int i = 0; i < ids.length; i++) {
            int color = ids[i] == selected ? PURPLE : MUTED;
            ((ImageView) findViewById(icons[i])).setImageTintList(ColorStateList.valueOf(color));
            ((TextView) findViewById(labels[i])).setTextColor(color);
        }
    }

    @Override
    public void onBackPressed() {
        // While a call is active, back only offers to end the call and never navigates.
        if (voiceCalls.isActive()) {
            new AlertDialog.Builder(this).setMessage("Завершить звонок?")
                    .setPositiveButton("Завершить", (dialog, which) -> voiceCalls.stop())
                    .setNegativeButton("Продолжить", null).show();
            return;
        }
        if (errorPanel.getVisibility() == View.VISIBLE) errorPanel.setVisibility(View.GONE);
        // History is walked back inside the WebView first; the activity closes only when there is
        // none left.
        if (webView.canGoBack()) webView.goBack();
        else super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the back/forward list so onCreate can restore the page after the activity is
        // recreated.
        webView.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grants) {
        super.onRequestPermissionsResult(requestCode, permissions, grants);
        // Runtime permission results are passed on to VoiceCalls, which handles them by request
        // code.
        voiceCalls.permissionResult(requestCode, grants);
    }

    @Override
    protected void onResume() { super.onResume(); if (voiceCalls != null) voiceCalls.resume(); }

    @Override
    protected void onPause() { if (voiceCalls != null) voiceCalls.pause(); super.onPause(); }

    @Override
    protected void onStop() { if (voiceCalls != null) voiceCalls.stopForeground(); super.onStop(); }

    @Override
    protected void onDestroy() {
        // The call is ended first, while the WebView still exists.
        voiceCalls.destroy();
        // A pending timeout would otherwise run after the WebView is destroyed.
        loadHandler.removeCallbacks(loadTimeout);
        // A file input still waiting is told it was cancelled, and any unused camera entry is
        // deleted.
        if (fileCallback != null) { fileCallback.onReceiveValue(null); fileCallback = null; }
        clearCameraUri();
        webView.destroy();
        super.onDestroy();
    }
}
