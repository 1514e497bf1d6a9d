/*
 * mirrors a call running in the page into Android audio state. A watch runnable polls the page
 * object every 500 ms and begins or ends call audio depending on whether the page reports
 * capturing. WebView microphone requests pass through requestMicrophone, which may park one
 * request until the activity forwards the runtime result to permissionResult. The activity must
 * call resume, pause, stopForeground and destroy to start and stop polling, and the foreground and
 * destroyed flags turn late asynchronous callbacks into no-ops. beginAudio saves the mode, speaker
 * and device state that endAudio restores.
 */
package ru.brivolio.android;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import android.widget.Button;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;
import org.json.JSONTokener;

//connects the page call bridge with Android microphone, route and focus.
final class VoiceCalls {
	private static final int MICROPHONE_REQUEST = 2001;
	private final Activity activity;
	private final WebView web;
	private final View bar;
	private final Button speaker;
	private final AudioManager audio;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private PermissionRequest pendingPermission;
	private AudioFocusRequest focus; //active call keeps Android audio focus.
	private AudioDeviceInfo oldDevice;
	private String script;
	private boolean active;
	private boolean foreground;
	private boolean audioStarted;
	private boolean speakerEnabled;
	private int oldMode;
	private boolean oldSpeaker;
	private boolean destroyed;
	/**
	 * runs on the main looper. The callback checks the flags again because the JavaScript result
	 * arrives later, possibly after pause or destroy.
	 */
	private final Runnable watch = new Runnable() {
		@Override public void run() {
			if (!foreground || destroyed) return;
			web.evaluateJavascript("window.NaydiTutCalls ? JSON.stringify(window.NaydiTutCalls.snapshot()) : null", value -> {
				if (!foreground || destroyed) return;
				try {
					Object decoded = new JSONTokener(value).nextValue(); //WebView returns JavaScript strings as quoted text.
					// when the bridge is missing, the expression yields null, so decoded is not a
					// String. The empty object then gives active false and ends audio.
					JSONObject status = decoded instanceof String ? new JSONObject((String) decoded) : new JSONObject();
					active = status.optBoolean("active");
					//call audio mode is held only while the page captures the microphone.
					if (status.optBoolean("capturing")) beginAudio(); else endAudio();
				} catch (Exception error) {
					// malformed status text is treated as no call rather than leaving audio
					// running.
					active = false;
					endAudio();
				}
			});
			// the next poll is scheduled without waiting for this result, so polling keeps going
			// even when an evaluation is slow.
			handler.postDelayed(this, 500L);
		}
	};

	VoiceCalls(Activity activity, WebView web, View bar, Button speaker) {
		this.activity = activity;
		this.web = web;
		this.bar = bar;
		this.speaker = speaker;
		audio = (AudioManager) activity.getSystemService(Activity.AUDIO_SERVICE);
		speaker.setOnClickListener(ignored -> {
			speakerEnabled = !speakerEnabled;
			routeSpeaker(speakerEnabled);
			speaker.setText(speakerEnabled ? "Выключить громкую" : "Громкая связь");
		});
		// reads the whole asset into script. On failure script stays null and inject never loads
		// the bridge.
		try (InputStream input = activity.getAssets().open("voice-calls.js")) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = input.read(buffer)) != -1) bytes.write(buffer, 0, count);
			script = bytes.toString("UTF-8");
		} catch (Exception error) {
			Log.e("NaydiTut", "Call client could not load", error);
		}
	}

	//microphone is never offered to another host or to the insecure variant of the site.
	static boolean trusted(Uri uri) {
		return "https".equals(uri.getScheme()) && (uri.getPort() == -1 || uri.getPort() == 443) &&
			("market.example".equalsIgnoreCase(uri.getHost()) || "www.market.example".equalsIgnoreCase(uri.getHost()));
	}

	//the bridge is site code and is not injected into outside documents.
	void inject(String url) {
		if (script != null && url != null && trusted(Uri.parse(url))) web.evaluateJavascript(script, null);
	}

	//keeps Android microphone consent in sync with the page's secure web origin.
	void requestMicrophone(PermissionRequest request) {
		String[] resources = request.getResources();
		// the request must name exactly the audio capture resource. A request that also asks for
		// video is denied as a whole.
		if (!foreground || !trusted(request.getOrigin()) || resources.length != 1 ||
			!PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resources[0])) {
			request.deny();
			return;
		}
		if (pendingPermission != null) {
			//only one microphone prompt may be visible at a time.
			request.deny();
			return;
		}
		// when the app already holds the permission, the page is granted at once with no dialog.
		// Otherwise the request is parked and answered in permissionResult.
		if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
			PackageManager.PERMISSION_GRANTED) {
			request.grant(new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE});
		} else {
			pendingPermission = request;
			activity.requestPermissions(
				new String[] {Manifest.permission.RECORD_AUDIO},
				MICROPHONE_REQUEST);
		}
	}

	void cancelPermission(PermissionRequest request) {
		// a cancel for some other request leaves the parked one in place.
		if (pendingPermission == request) pendingPermission = null;
	}

	void permissionResult(int request, int[] results) {
		// results for other request codes, or with nothing parked, are ignored. The origin is
		// checked again before granting.
		if (request != MICROPHONE_REQUEST || pendingPermission == null) return;
		PermissionRequest page = pendingPermission;
		// cleared before answering, so requestMicrophone accepts a new prompt afterwards.
		pendingPermission = null;
		if (!destroyed && results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED &&
			trusted(page.getOrigin())) {
			page.grant(new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE});
		} else {
			page.deny();
		}
	}

	private void beginAudio() {
		// repeated polls that report capturing do nothing here. Saved state is taken only on the
		// first start, so call settings never overwrite it.
		if (audioStarted) return;
		//remembers the device state that was active before the call.
		oldMode = audio.getMode();
		oldSpeaker = audio.isSpeakerphoneOn();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) oldDevice = audio.getCommunicationDevice();
		AudioManager.OnAudioFocusChangeListener focusListener = change -> {
			// negative focus changes are losses, and they end the call through stop.
			if (change < 0) stop();
		};
		AudioAttributes attributes = new AudioAttributes.Builder()
			.setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
			.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
			.build();
		focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
			.setAudioAttributes(attributes)
			.setOnAudioFocusChangeListener(focusListener, handler)
			.build();
		//the call is stopped when audio focus is not granted.
		if (audio.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			focus = null;
			// stop reaches endAudio while audioStarted is still false, so only the bar is hidden
			// and nothing is restored.
			stop();
			return;
		}
		audioStarted = true;
		audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
		// every call starts on the earpiece, with the button label reset to match.
		speakerEnabled = false;
		routeSpeaker(false);
		speaker.setText("Громкая связь");
		bar.setVisibility(View.VISIBLE);
	}

	private void endAudio() {
		bar.setVisibility(View.GONE);
		if (!audioStarted) return;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			//restores the communication device that was selected before the call.
			if (oldDevice == null) audio.clearCommunicationDevice(); else audio.setCommunicationDevice(oldDevice);
		} else {
			audio.setSpeakerphoneOn(oldSpeaker);
		}
		audio.setMode(oldMode);
		if (focus != null) audio.abandonAudioFocusRequest(focus);
		focus = null;
		audioStarted = false;
	}

	boolean isActive() {
		return active;
	}

	private void routeSpeaker(boolean on) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			int type = on ? AudioDeviceInfo.TYPE_BUILTIN_SPEAKER : AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
			// picks the first available device of the wanted type. If there is none, the selection
			// is cleared and the system default is used.
			for (AudioDeviceInfo device : audio.getAvailableCommunicationDevices()) {
				if (device.getType() == type) {
					audio.setCommunicationDevice(device);
					return;
				}
			}
			audio.clearCommunicationDevice();
		} else {
			audio.setSpeakerphoneOn(on);
		}
	}

	void stop() {
		// asks the page to end its call with the reason 'ended' before local audio is released.
		web.evaluateJavascript("if(window.NaydiTutCalls)window.NaydiTutCalls.stop('ended')", null);
		active = false;
		endAudio();
	}

	void pageChanged() {
		//a page transition or site navigation ends the microphone request instead of letting it linger.
		if (pendingPermission != null) {
			pendingPermission.deny();
			pendingPermission = null;
		}
		active = false;
		endAudio();
	}

	void resume() {
		foreground = true;
		// removing first keeps a second resume from starting a second polling loop.
		handler.removeCallbacks(watch);
		handler.post(watch);
		web.evaluateJavascript("if(window.NaydiTutCalls)window.NaydiTutCalls.resume()", null);
	}

	void pause() {
		//an open Android permission request returns control to this activity.
		if (pendingPermission != null) return;
		foreground = false;
		handler.removeCallbacks(watch);
		//the page suspends its call while the activity is in the background.
		web.evaluateJavascript("if(window.NaydiTutCalls)window.NaydiTutCalls.suspend()", null);
		active = false;
		endAudio();
	}

	void destroy() {
		// set first, so pending JavaScript callbacks and permissionResult ignore later work.
		// pageChanged denies any parked prompt.
		destroyed = true;
		foreground = false;
		handler.removeCallbacks(watch);
		pageChanged();
	}

	void stopForeground() {
		// denying first makes the pause below go ahead, since pause returns early while a request
		// is parked.
		if (pendingPermission != null) {
			pendingPermission.deny();
			pendingPermission = null;
		}
		pause();
	}
}
