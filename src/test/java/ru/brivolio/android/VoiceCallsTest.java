/*
 * Tests voice-call support. After each 500 ms idle the activity evaluates a snapshot call on the
 * page's NaydiTutCalls bridge. A snapshot with capturing true puts audio in communication mode on
 * the earpiece, holds audio focus and shows the call bar. A stop, focus loss, bad answer, pause or
 * stop ends that state. The tests also cover the speaker toggle, microphone permission requests
 * and their parking, and the dialog that guards navigation during an active call. JUnit runs
 * AppTest.launch before devices(), so the activity already exists when the two audio devices are
 * registered.
 */
package ru.brivolio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.widget.Button;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioManager;

public class VoiceCallsTest extends AppTest {
    /**
     * Resource string WebView uses for microphone capture in permission requests.
     */
    private static final String AUDIO = PermissionRequest.RESOURCE_AUDIO_CAPTURE;
    private AudioManager audio;
    private ShadowAudioManager shadowAudio;
    private final AudioDeviceInfo earpiece = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build();
    private final AudioDeviceInfo loudspeaker = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build();

    /** A microphone request from the page that remembers its answer. */
    private static final class Request extends PermissionRequest {
        private final Uri origin;
        private final String[] resources;
        /**
         * Stays null until the activity calls grant or deny, so null means the request is still
         * parked.
         */
        String answer;

        Request(String origin, String... resources) {
            this.origin = Uri.parse(origin);
            this.resources = resources;
        }

        @Override public Uri getOrigin() { return origin; }
        @Override public String[] getResources() { return resources; }
        /**
         * The granted array is ignored; only which method ran is recorded.
         */
        @Override public void grant(String[] granted) { answer = "grant"; }
        @Override public void deny() { answer = "deny"; }
    }

    @Before
    public void devices() {
        audio = activity.getSystemService(AudioManager.class);
        shadowAudio = shadowOf(audio);
        // The loudspeaker is listed first, so an earpiece route in assertInCall is not the result
        // of list order.
        shadowAudio.setAvailableCommunicationDevices(Arrays.asList(loudspeaker, earpiece));
    }

    /** Waits for the next poll and answers it as WebView would. */
    private void poll(boolean active, boolean capturing) {
        // 500 ms lets the next poll fire. The answer is a JSON object string quoted once more by
        // JSONObject.quote, which matches the form in which WebView returns string results.
        idle(500);
        assertTrue(page.getLastEvaluatedJavascript().contains("NaydiTutCalls.snapshot()"));
        page.getLastEvaluatedJavascriptCallback().onReceiveValue(
                JSONObject.quote("{\"active\":" + active + ",\"capturing\":" + capturing + "}"));
    }

    private void assertInCall(boolean inCall) {
        // In a call this means MODE_IN_COMMUNICATION, the earpiece route and a visible call bar.
        // Otherwise it means MODE_NORMAL, no communication device and a hidden bar.
        assertEquals(inCall ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL, audio.getMode());
        assertEquals(inCall ? earpiece : null, audio.getCommunicationDevice());
        assertEquals(inCall, shown(R.id.call_audio_bar));
    }

    private Request ask(String origin, String... resources) {
        Request request = new Request(origin, resources);
        // Where the activity answers at once, the answer is set on return. A null answer shows the
        // request was parked.
        chrome.onPermissionRequest(request);
        return request;
    }

    @Test
    public void bridgeGoesOnlyIntoSitePages() {
        // Only https pages on the site receive the bridge script. Another host and plain http get
        // just the style script.
        client.onPageFinished(web, SITE + "/account/messages/3");
        assertTrue(page.getLastEvaluatedJavascript().contains("window.NaydiTutCalls = {"));
        for (String url : new String[]{"https://other.example/", "http://market.example/"}) {
            client.onPageFinished(web, url);
            assertTrue(page.getLastEvaluatedJavascript().contains("nayditut-android-style"));
        }
    }

    @Test
    public void capturingHoldsCallAudio() {
        poll(true, true);
        assertInCall(true);
        // Repeated capturing polls reuse one focus request, and that same object is abandoned when
        // capture stops.
        AudioFocusRequest focus = shadowAudio.getLastAudioFocusRequest().audioFocusRequest;
        poll(true, true);
        assertSame(focus, shadowAudio.getLastAudioFocusRequest().audioFocusRequest);
        poll(true, false);
        assertInCall(false);
        assertSame(focus, shadowAudio.getLastAbandonedAudioFocusRequest());

        poll(true, true);
        // Losing focus ends call audio and evaluates the bridge's stop with 'ended'.
        shadowAudio.getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertInCall(false);
        assertEquals("if(window.NaydiTutCalls)window.NaydiTutCalls.stop('ended')", page.getLastEvaluatedJavascript());

        // a missing bridge or a malformed answer ends audio too
        poll(true, true);
        // The extra idle fires another poll, and its callback gets a JSON null or a broken string.
        // Both end call audio.
        idle(500);
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertInCall(false);
        poll(true, true);
        idle(500);
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("\"{broken\"");
        assertInCall(false);
    }

    @Test
    public void refusedFocusStartsNoCallAudio() {
        // With focus refused, capturing changes neither the mode nor the route.
        shadowAudio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        poll(true, true);
        assertInCall(false);
    }

    @Test
    public void speakerButtonSwitchesRoute() {
        poll(true, true);
        Button speaker = activity.findViewById(R.id.call_speaker);
        // Each click switches the route between loudspeaker and earpiece and flips the button
        // text.
        speaker.performClick();
        assertEquals(loudspeaker, audio.getCommunicationDevice());
        assertEquals("Выключить громкую", speaker.getText().toString());
        speaker.performClick();
        assertEquals(earpiece, audio.getCommunicationDevice());
        assertEquals("Громкая связь", speaker.getText().toString());
    }

    @Test
    public void microphoneRequestsFollowPermission() {
        // Requests from another origin, or for video as well as audio, are denied at once.
        assertEquals("deny", ask("https://other.example", AUDIO).answer);
        assertEquals("deny", ask(SITE, AUDIO, PermissionRequest.RESOURCE_VIDEO_CAPTURE).answer);

        // Without RECORD_AUDIO granted, the first site request is parked and the runtime
        // permission is requested. A second request while one is parked is denied.
        Request parked = ask(SITE, AUDIO);
        assertNull(parked.answer);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("deny", ask(SITE, AUDIO).answer);
        // Result code 2001 grants the parked request on PERMISSION_GRANTED and denies it on
        // PERMISSION_DENIED.
        activity.onRequestPermissionsResult(2001, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("grant", parked.answer);

        parked = ask(SITE, AUDIO);
        activity.onRequestPermissionsResult(2001, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("deny", parked.answer);

        parked = ask(SITE, AUDIO);
        // A new page start denies the parked request.
        client.onPageStarted(web, SITE + "/account", null);
        assertEquals("deny", parked.answer);

        // Once the permission is held, even the www origin is granted at once.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals("grant", ask("https://www.market.example", AUDIO).answer);
    }

    @Test
    public void activeCallGuardsNavigation() {
        // A snapshot with active true and capturing false is enough for the tab click to raise a
        // confirmation dialog.
        poll(true, false);
        click(R.id.nav_favorites);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button keeps the current page: 250 ms later the catalog is still the last
        // loaded URL.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(250);
        assertEquals(SITE + "/#catalog", page.getLastLoadedUrl());

        click(R.id.nav_favorites);
        // The positive button evaluates stop at once, and the tab's page loads only after a
        // further 250 ms.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("if(window.NaydiTutCalls)window.NaydiTutCalls.stop('ended')", page.getLastEvaluatedJavascript());
        idle(250);
        assertEquals(SITE + "/account/favorites", page.getLastLoadedUrl());

        poll(true, false);
        page.pushEntryToHistory(SITE + "/");
        page.pushEntryToHistory(SITE + "/account");
        // During a call, back neither walks history nor finishes the activity.
        activity.onBackPressed();
        assertEquals(0, page.getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void lifecycleSuspendsAndEndsCall() {
        poll(true, true);
        // Pause suspends the page's call, drops call audio, and stops the polling until resume.
        controller.pause();
        assertEquals("if(window.NaydiTutCalls)window.NaydiTutCalls.suspend()", page.getLastEvaluatedJavascript());
        assertInCall(false);
        idle(1_000);
        assertFalse(page.getLastEvaluatedJavascript().contains("snapshot()"));
        controller.resume();
        poll(true, true);
        assertInCall(true);

        // a parked prompt keeps pause from ending the call until the activity stops
        Request parked = ask(SITE, AUDIO);
        controller.pause();
        assertInCall(true);
        // Stop denies the parked prompt and ends call audio.
        controller.stop();
        assertEquals("deny", parked.answer);
        assertInCall(false);

        controller.start().resume();
        poll(true, true);
        parked = ask(SITE, AUDIO);
        // Pause, stop and destroy in a row also deny the parked prompt and end call audio.
        controller.pause().stop().destroy();
        assertEquals("deny", parked.answer);
        assertInCall(false);
    }
}
