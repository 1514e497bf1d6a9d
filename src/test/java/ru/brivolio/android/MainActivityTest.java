/*
 * Exercises MainActivity through its WebView callbacks and views. The areas covered are the start
 * URL and state restore, the bottom tabs and their tint, the loading and error panels with a
 * 25-second timeout, routing of links, back handling, the file chooser with a camera entry, and
 * downloads. Each test calls the registered client, chrome client or download listener directly.
 * It then checks panel visibility, started intents, the shadow WebView's last loaded URL or last
 * evaluated script, and toasts. Timing depends on idle() moving the main looper's clock.
 */
package ru.brivolio.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.provider.MediaStore;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTest {
    /**
     * Expected tint of the selected tab. Every other tab should be MUTED.
     */
    private static final int PURPLE = Color.rgb(0x70, 0x48, 0xed);
    private static final int MUTED = Color.rgb(0x5d, 0x56, 0x70);
    /**
     * ICONS and LABELS are parallel arrays in the order catalog, favorites, messages, account. The
     * index passed to assertSelected refers to this order.
     */
    private static final int[] ICONS = {R.id.icon_catalog, R.id.icon_favorites, R.id.icon_messages, R.id.icon_account};
    private static final int[] LABELS = {R.id.label_catalog, R.id.label_favorites, R.id.label_messages, R.id.label_account};

    /** Checks that only the tinted tab at index selected is purple; -1 for none. */
    private void assertSelected(int selected) {
        for (int i = 0; i < ICONS.length; i++) {
            // With selected set to -1 no index matches, so all four icons and labels must be
            // muted.
            int colour = i == selected ? PURPLE : MUTED;
            assertEquals(colour, ((ImageView) activity.findViewById(ICONS[i])).getImageTintList().getDefaultColor());
            assertEquals(colour, ((TextView) activity.findViewById(LABELS[i])).getCurrentTextColor());
        }
    }

    /**
     * Shared DNS-failure error used for every onReceivedError call in these tests.
     */
    private static final WebResourceError error = new WebResourceError() {
        @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
        @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
    };

    private String errorText() {
        // Asserts the panel is visible first, so a hidden panel fails here instead of returning
        // stale text.
        assertTrue(shown(R.id.error_panel));
        return ((TextView) activity.findViewById(R.id.error_message)).getText().toString();
    }

    @Test
    public void startLoadsCatalogAndRestoresSavedPage() {
        // A fresh launch loads the catalog anchor on the root page, shows the loading panel, and
        // tints the first tab.
        assertEquals(SITE + "/#catalog", page.getLastLoadedUrl());
        assertTrue(shown(R.id.loading_panel));
        assertSelected(0);

        // pushEntryToHistory gives the WebView a current URL. recreate() passes the activity
        // through saved state, and the new WebView then loads that page instead of the catalog,
        // with no loading panel.
        page.pushEntryToHistory(SITE + "/account/messages");
        controller.recreate();
        // Rebinding is required because recreate() replaced the activity and its WebView.
        bind();
        assertEquals(SITE + "/account/messages", page.getLastLoadedUrl());
        assertFalse(shown(R.id.loading_panel));
    }

    @Test
    public void tabsLoadTheirPagesAndCatalogScrollsOnRoot() {
        // tabs and paths are parallel arrays. nav_publish loads the listing-create page even
        // though it has no entry in ICONS.
        int[] tabs = {R.id.nav_favorites, R.id.nav_publish, R.id.nav_messages, R.id.nav_account, R.id.nav_catalog};
        String[] paths = {"/account/favorites", "/account/listings/create", "/account/messages", "/account", "/#catalog"};
        for (int i = 0; i < tabs.length; i++) {
            click(tabs[i]);
            assertEquals(SITE + paths[i], page.getLastLoadedUrl());
        }
        // the root page is still loading: the tab loads it again
        click(R.id.nav_catalog);
        assertFalse(page.getLastEvaluatedJavascript().contains("scrollIntoView"));
        // Once the root page is marked finished, the next catalog click runs a scroll script
        // instead of loading, and the loading panel stays hidden.
        client.onPageFinished(web, SITE + "/#catalog");
        click(R.id.nav_catalog);
        assertTrue(page.getLastEvaluatedJavascript().startsWith("(function(){var c=document.getElementById('catalog')"));
        assertFalse(shown(R.id.loading_panel));
    }

    @Test
    public void tabColoursFollowTheUrl() {
        // The tint follows the started URL. A message thread tints messages (index 2), /login
        // tints account (3), favorites tints 1, and a listing edit page tints no tab.
        client.onPageStarted(web, SITE + "/account/messages/12", null);
        assertSelected(2);
        client.onPageStarted(web, SITE + "/login", null);
        assertSelected(3);
        client.onPageStarted(web, SITE + "/account/favorites", null);
        assertSelected(1);
        client.onPageStarted(web, SITE + "/account/listings/7/edit", null);
        assertSelected(-1);
    }

    @Test
    public void pageStatesDriveThePanelsAndTimeout() {
        // onPageStarted shows both the full loading panel and the progress view. Commit-visible
        // hides the panel, and progress below 100 keeps the progress view shown.
        client.onPageStarted(web, SITE + "/account", null);
        assertTrue(shown(R.id.loading_panel) && shown(R.id.loading));
        client.onPageCommitVisible(web, SITE + "/account");
        assertFalse(shown(R.id.loading_panel));
        chrome.onProgressChanged(web, 60);
        assertTrue(shown(R.id.loading));
        chrome.onProgressChanged(web, 100);
        assertFalse(shown(R.id.loading));
        // With the page committed and progress at 100, 25 s pass without the timeout firing.
        idle(25_000);
        assertFalse(shown(R.id.error_panel));

        client.onPageStarted(web, SITE + "/account/messages", null);
        // 24 000 ms is still quiet and 1 000 ms more shows the error, so the timeout is 25 000 ms
        // after onPageStarted.
        idle(24_000);
        assertFalse(shown(R.id.error_panel));
        idle(1_000);
        assertEquals("Страница не ответила вовремя. Проверьте интернет и попробуйте ещё раз.", errorText());
        // Retry reloads the URL that timed out and hides the error panel.
        click(R.id.retry);
        assertEquals(SITE + "/account/messages", page.getLastLoadedUrl());
        assertFalse(shown(R.id.error_panel));

        // A finished page on another host still hides the loading panel and gets the style script.
        // No timeout follows it.
        client.onPageFinished(web, "https://other.example/");
        assertFalse(shown(R.id.loading_panel));
        assertTrue(page.getLastEvaluatedJavascript().contains("nayditut-android-style"));
        idle(25_000);
        assertFalse(shown(R.id.error_panel));
    }

    @Test
    public void mainFrameErrorsShowTheErrorPanel() {
        // Sub-resource failures, whether a network error or HTTP 404, leave the error panel
        // hidden.
        client.onReceivedError(web, request(SITE + "/logo.png", false), error);
        client.onReceivedHttpError(web, request(SITE + "/logo.png", false), response(404));
        assertFalse(shown(R.id.error_panel));
        client.onReceivedError(web, request(SITE + "/", true), error);
        assertEquals(activity.getString(R.string.load_error), errorText());
        // For an HTTP error on the main frame, the status code (here 503) appears in the message.
        client.onReceivedHttpError(web, request(SITE + "/", true), response(503));
        assertEquals("Сайт временно недоступен (503). Попробуйте ещё раз.", errorText());

        boolean[] cancelled = {false};
        // The handler records cancel(). The test requires the bad certificate to be refused and
        // the secure-connection message to be shown.
        SslErrorHandler handler = new SslErrorHandler() {
            @Override public void cancel() { cancelled[0] = true; }
        };
        client.onReceivedSslError(web, handler, new SslError(SslError.SSL_UNTRUSTED,
                new SslCertificate("market.example", "issuer", "2026-01-01", "2027-01-01"), SITE));
        assertTrue(cancelled[0]);
        assertTrue(errorText().startsWith("Не удалось установить защищённое соединение."));

        // Starting /account first makes it the URL that the browser button opens and that retry
        // reloads.
        client.onPageStarted(web, SITE + "/account", null);
        client.onReceivedError(web, request(SITE + "/account", true), error);
        click(R.id.open_browser);
        // getNextStartedActivity removes the intent from the shadow's queue, so each call sees the
        // next one.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(SITE + "/account", view.getDataString());
        click(R.id.retry);
        assertEquals(SITE + "/account", page.getLastLoadedUrl());
        assertTrue(shown(R.id.loading_panel));
    }

    private static WebResourceResponse response(int status) {
        // Only the status varies; the headers and body are null.
        return new WebResourceResponse("text/html", "UTF-8", status, "Status", null, null);
    }

    @Test
    public void linksToTheSiteStayAndOthersOpenOutside() {
        // Same-site links, including an uppercase WWW host, stay in the WebView. A sub-frame load
        // from another host is not overridden either, and none of these start an activity.
        assertFalse(client.shouldOverrideUrlLoading(web, request(SITE + "/item/1", true)));
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://WWW.market.example/item/1", true)));
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://video.example/embed", false)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Other hosts, plain http, tel and mailto are overridden. Each one starts an activity
        // whose data is the link itself.
        for (String link : new String[]{"https://other.example/", "http://market.example/", "tel:+70000000000", "mailto:help@market.example"}) {
            assertTrue(client.shouldOverrideUrlLoading(web, request(link, true)));
            assertEquals(link, shadowOf(activity).getNextStartedActivity().getDataString());
        }
        assertTrue(client.shouldOverrideUrlLoading(web, request("intent://scan#Intent;end", true)));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backWalksHistoryThenCloses() {
        // Two history entries make /account current, with / behind it.
        page.pushEntryToHistory(SITE + "/");
        page.pushEntryToHistory(SITE + "/account");
        client.onReceivedError(web, request(SITE + "/account", true), error);
        // The first back press hides the error panel and goes back to /. The second, with no
        // history left, finishes the activity.
        activity.onBackPressed();
        assertFalse(shown(R.id.error_panel));
        assertEquals(SITE + "/", web.getUrl());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    private static FileChooserParams params(int mode, String... types) {
        // createIntent returns null, so any picker intent the tests inspect must be one the
        // activity built itself.
        return new FileChooserParams() {
            @Override public int getMode() { return mode; }
            @Override public String[] getAcceptTypes() { return types; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }

    /** Opens the chooser and returns the picker intent inside it. */
    private Intent choose(List<Uri[]> answers, FileChooserParams params) {
        // Each callback invocation appends its argument, nulls included, so answers records both
        // results and cancellations.
        ValueCallback<Uri[]> callback = answers::add;
        assertTrue(chrome.onShowFileChooser(web, callback, params));
        // peek leaves the chooser queued, so answer() can later take this same intent.
        Intent chooser = shadowOf(activity).peekNextStartedActivityForResult().intent;
        // The chooser carries the actual picker in EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private void answer(int result, Intent data) {
        // receiveResult delivers the result to the activity as if the chooser had returned.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, result, data);
    }

    @Test
    public void pickerIntentFollowsAcceptTypes() {
        List<Uri[]> answers = new ArrayList<>();
        Intent picker = choose(answers, params(FileChooserParams.MODE_OPEN_MULTIPLE, "image/png", "image/jpeg"));
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        picker = choose(answers, params(FileChooserParams.MODE_OPEN, "application/pdf"));
        assertEquals("application/pdf", picker.getType());
        assertFalse(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
        picker = choose(answers, params(FileChooserParams.MODE_OPEN, "image/png", "application/pdf"));
        assertEquals("*/*", picker.getType());
        assertArrayEquals(new String[]{"image/png", "application/pdf"}, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        picker = choose(answers, params(FileChooserParams.MODE_OPEN, ""));
        assertEquals("*/*", picker.getType());
        // each newer chooser answered the one before it with null
        assertEquals(3, answers.size());
        for (Uri[] answer : answers) assertNull(answer);
    }

    @Test
    public void pickedFilesReachThePageOnce() {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.example";
        camera.activityInfo.name = "camera.example.Shot";
        // Registering a handler for ACTION_IMAGE_CAPTURE makes the activity offer a camera intent
        // among the chooser's initial intents.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        List<Uri[]> answers = new ArrayList<>();

        // the camera shot: the entry offered to the camera is handed on and kept
        choose(answers, params(FileChooserParams.MODE_OPEN, "image/*"));
        Intent chooser = shadowOf(activity).peekNextStartedActivityForResult().intent;
        Intent shot = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        // The output Uri the activity prepared for the camera to write into.
        Uri entry = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // RESULT_OK with no data means the camera shot is used. Its entry is returned and nothing
        // is deleted.
        answer(Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{entry}, answers.remove(0));
        assertTrue(shadowOf(activity.getContentResolver()).getDeletedUris().isEmpty());

        // a single file; the unused camera entry is deleted
        Uri file = Uri.parse("content://files.example/1");
        choose(answers, params(FileChooserParams.MODE_OPEN, "image/*"));
        // A picked file takes precedence over the camera entry, so the prepared entry is deleted,
        // bringing the deleted count to 1.
        answer(Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, answers.remove(0));
        assertEquals(1, shadowOf(activity.getContentResolver()).getDeletedUris().size());

        // several files
        Uri other = Uri.parse("content://files.example/2");
        Intent several = new Intent();
        several.setClipData(ClipData.newRawUri("files", file));
        several.getClipData().addItem(new ClipData.Item(other));
        // Several files arrive through ClipData and are returned in item order. With
        // application/pdf the deleted count stays at 1 until the cancel below, so this round
        // leaves nothing to delete.
        choose(answers, params(FileChooserParams.MODE_OPEN_MULTIPLE, "application/pdf"));
        answer(Activity.RESULT_OK, several);
        assertArrayEquals(new Uri[]{file, other}, answers.remove(0));

        // cancel
        choose(answers, params(FileChooserParams.MODE_OPEN, "image/*"));
        // Cancel answers null and deletes that round's camera entry, bringing the deleted count to
        // 2.
        answer(Activity.RESULT_CANCELED, null);
        assertNull(answers.remove(0));
        assertEquals(2, shadowOf(activity.getContentResolver()).getDeletedUris().size());
        assertTrue(answers.isEmpty());
    }

    @Test
    public void noPickerAppAnswersNullWithToast() {
        // checkActivities(true) makes starting an unresolvable intent fail. The activity still
        // returns true, answers null at once and shows a toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        List<Uri[]> answers = new ArrayList<>();
        assertTrue(chrome.onShowFileChooser(web, answers::add, params(FileChooserParams.MODE_OPEN, "application/pdf")));
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
        assertEquals("На телефоне нет приложения для выбора файла", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void httpsDownloadsAreEnqueuedWithCookie() {
        // The site cookie must travel with the download request as a header.
        CookieManager.getInstance().setCookie(SITE, "session=abc");
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Activity.DOWNLOAD_SERVICE));
        // A plain http download is refused, so no request is queued.
        page.getDownloadListener().onDownloadStart("http://market.example/files/1", "agent",
                "attachment; filename=\"report:2.pdf\"", "application/pdf", 10);
        assertEquals(0, downloads.getRequestCount());
        page.getDownloadListener().onDownloadStart(SITE + "/files/1", "agent",
                "attachment; filename=\"report:2.pdf\"", "application/pdf", 10);
        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request request = downloads.getRequest(0);
        // The colon in the Content-Disposition filename becomes an underscore in the request
        // title.
        assertEquals("report_2.pdf", shadowOf(request).getTitle().toString());
        assertTrue(shadowOf(request).getRequestHeaders().toString().contains("session=abc"));
        assertEquals("Загрузка началась", ShadowToast.getTextOfLatestToast());
    }
}
