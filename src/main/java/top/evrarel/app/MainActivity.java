/*
 * Hosts the web app in a Capacitor WebView and gives the page a JavaScript interface for driving
 * native voice, camera, audio devices, fullscreen and music playback. onStart sets up the WebView:
 * settings, cookies, inset padding, scripts injected after each page load, and routing of download
 * links to outside apps. The JS-facing ShellBridge methods are called off the UI thread, and most
 * of them hop onto it before touching the voice controller or activity state. Voice events from
 * VoiceRoomController return through onNativeVoiceEvent, which filters them by session id,
 * forwards them to the page as DOM events and keeps the keep-alive notification's mic and deafen
 * controls in sync. Connect and camera-on requests that still need a runtime permission are parked
 * in pending fields and replayed from onRequestPermissionsResult.
 */
package top.evrarel.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.BridgeWebViewClient;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Receives the controller's native voice events through VoiceRoomController.Listener, and exposes
 * the live instance to other components through current().
 */
public class MainActivity extends BridgeActivity implements VoiceRoomController.Listener {

	/**
	 * Each permission dialog gets its own request code so onRequestPermissionsResult can tell
	 * which pending action the result belongs to.
	 */
	private static final int REQ_POST_NOTIFICATIONS = 4401;
	private static final int REQ_RECORD_AUDIO = 4402;
	private static final int REQ_CAMERA = 4403;
	/**
	 * Opaque near-black used behind the WebView and its container, so the strips uncovered by
	 * inset padding match the page background that injectMobileChrome sets to the same shade.
	 */
	private static final int CHROME_COLOR = 0xFF0F0F0F;
	/**
	 * Matches one of these extensions at the end of a path, or just before a query or fragment,
	 * ignoring case: "/releases/client.tar.gz" matches on "gz", but "/docs/zip-guide" does not
	 * because the dot is missing.
	 */
	private static final Pattern DOWNLOAD_EXT = Pattern.compile(
		"\\.(zip|exe|msi|dmg|pkg|apk|appimage|deb|rpm|blockmap|7z|rar|tar|gz|tgz|bz2|xz|pdf)(?:$|[?#])",
		Pattern.CASE_INSENSITIVE
	);

	/**
	 * A weak reference, so this static never keeps a destroyed activity alive; current() returns
	 * null once the activity is cleared or collected.
	 */
	private static WeakReference<MainActivity> sInstance;

	/**
	 * Volatile because ShellBridge methods read it on the WebView's JavaScript bridge thread as
	 * well as on the UI thread.
	 */
	private volatile VoiceRoomController voiceRoom;
	/**
	 * Party slug from the last connect request, reused each time the keep-alive notification's
	 * controls are refreshed.
	 */
	private String pendingPartySlug = "";
	/**
	 * Raw connect payload held while the microphone permission dialog is open; it is replayed on
	 * grant and dropped on denial or disconnect.
	 */
	private String pendingConnectJson;
	/** Session from webapp for native voice events dedupe. */
	private String activeVoiceSessionId = "";
	/** Pending cam-on until CAMERA is granted. */
	private Boolean pendingCameraEnabled;
	/**
	 * True only between a "connected" event and a disconnect; it gates the notification actions
	 * and camera toggling.
	 */
	private boolean voiceActive;
	/**
	 * Mirrors of the mic and deafen state shown on the keep-alive notification, updated from voice
	 * events rather than read from the controller.
	 */
	private boolean voiceMicEnabled = true;
	private boolean voiceDeafened;
	/**
	 * Read by the insets listener and the focus handler, so it must be set before insets are
	 * re-requested.
	 */
	private boolean appFullscreen;

	/**
	 * The view WebChromeClient hands over for element fullscreen; non-null means that view is
	 * currently laid over the window.
	 */
	private View fullscreenCustomView;
	private WebChromeClient.CustomViewCallback fullscreenCustomViewCallback;
	private StageVideoOverlay stageVideoOverlay;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Draws edge to edge with transparent bars; installInsetPadding then turns the system
		// insets into padding on the WebView's container.
		WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
		getWindow().setStatusBarColor(Color.TRANSPARENT);
		getWindow().setNavigationBarColor(Color.TRANSPARENT);
		installFullscreenWebChromeClient();
		voiceRoom = new VoiceRoomController(getApplicationContext(), this);
		stageVideoOverlay = new StageVideoOverlay(this, voiceRoom);
		// Whenever the controller's video tracks change, the overlay rebinds its tiles to the new
		// tracks.
		voiceRoom.setOnTracksChanged(() -> {
			if (stageVideoOverlay != null) {
				stageVideoOverlay.rebindTracks();
			}
		});
		// Registered only after the controller and overlay exist, so callers of current() never
		// see them missing.
		sInstance = new WeakReference<>(this);
		// Asked up front so the keep-alive notification can be shown once voice starts.
		ensureNotificationPermission();
	}

	public static MainActivity current() {
		return sInstance != null ? sInstance.get() : null;
	}

	@Override
	public void onDestroy() {
		// Removes any fullscreen video view and restores the system bars before the window goes
		// away.
		hideFullscreenCustomView();
		// Cleared only if the reference still points at this instance, so a newer activity's
		// registration is not wiped.
		if (sInstance != null && sInstance.get() == this) {
			sInstance.clear();
		}
		super.onDestroy();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The system can bring the bars back while focus is elsewhere, for example under the
		// notification shade, so they are hidden again when focus returns.
		if (hasFocus && appFullscreen) {
			setAppFullscreen(true);
		}
	}

	@Override
	public void onBackPressed() {
		// Back first leaves element fullscreen; only a second press reaches the default handling.
		if (fullscreenCustomView != null) {
			hideFullscreenCustomView();
			return;
		}
		super.onBackPressed();
	}

	/** Keeps the WebView and its timers active for media playback. */
	void resumeWebViewForMedia() {
		Bridge bridge = getBridge();
		if (bridge == null || bridge.getWebView() == null) {
			return;
		}
		WebView webView = bridge.getWebView();
		// Undoes any pause of the WebView and its JS timers; dispatchNativeMusicEvent calls this
		// first so the page's script runs and can receive the event.
		webView.onResume();
		webView.resumeTimers();
	}

	@Override
	public void onStart() {
		super.onStart();
		Bridge bridge = getBridge();
		if (bridge == null || bridge.getWebView() == null) {
			return;
		}
		WebView webView = bridge.getWebView();
		WebSettings settings = webView.getSettings();
		// Lets audio and video start from script without a tap, which native-triggered voice and
		// music playback rely on.
		settings.setMediaPlaybackRequiresUserGesture(false);
		settings.setDomStorageEnabled(true);
		settings.setJavaScriptEnabled(true);
		try {
			String ua = settings.getUserAgentString();
			// Drops the WebView marker from the user agent, so "...; wv) AppleWebKit..." becomes
			// "...) AppleWebKit..."; a failure leaves the default string in place.
			if (ua != null && ua.contains("; wv")) {
				settings.setUserAgentString(ua.replace("; wv", ""));
			}
		} catch (Exception ex) {
		}
		webView.setBackgroundColor(CHROME_COLOR);
		try {
			CookieManager cookies = CookieManager.getInstance();
			// Accepts first- and third-party cookies, and flushes so they are written to
			// persistent storage.
			cookies.setAcceptCookie(true);
			cookies.setAcceptThirdPartyCookies(webView, true);
			cookies.flush();
		} catch (Exception ignored) {
		}
		// The injected link guard looks for this interface name on window before it calls
		// openExternal.
		webView.addJavascriptInterface(new ShellBridge(), "PinqShell");
		if (stageVideoOverlay != null) {
			stageVideoOverlay.attachToWebView(webView);
		}
		installInsetPadding(webView);
		// Replaces Capacitor's client with a subclass; each override calls super, so the bridge's
		// own handling still runs.
		webView.setWebViewClient(
			new BridgeWebViewClient(bridge) {
				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					try {
						// Flushes again after every load so cookies set during login survive the
						// process being killed.
						CookieManager.getInstance().flush();
					} catch (Exception ignored) {
					}
					// Both scripts run after every page load because a navigation discards
					// everything injected into the previous document.
					injectMobileChrome(view);
					injectLoginFormLift(view);
				}

				@Override
				public void onReceivedError(
					WebView view,
					WebResourceRequest request,
					WebResourceError error
				) {
					super.onReceivedError(view, request, error);
					// Only main-frame failures are handled; failed subresources are ignored. The
					// script writes a message into the boot page's status element and adds a Retry
					// button, once, that reloads the app's party page.
					if (request != null && request.isForMainFrame() && view != null) {
						view.post(() ->
							view.evaluateJavascript(
								"(function(){try{var s=document.getElementById('status');if(s)s.textContent='Could not load app.example. Tap Retry.';var b=document.getElementById('retryBtn');if(!b){b=document.createElement('button');b.id='retryBtn';b.className='btn';b.type='button';b.textContent='Retry';b.onclick=function(){location.replace('https://app.example/party');};(document.querySelector('.boot')||document.body).appendChild(b);}b.hidden=false;}catch(e){}})();",
								null
							)
						);
					}
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
					if (request == null) {
						return super.shouldOverrideUrlLoading(view, request);
					}
					Uri uri = request.getUrl();
					if (uri == null) {
						return super.shouldOverrideUrlLoading(view, request);
					}
					String url = uri.toString();
					// Downloads on the app's own host go to an outside app, and returning true
					// stops the WebView from loading them; all other URLs use Capacitor's default
					// handling.
					if (shouldOpenExternally(url)) {
						openExternalUrl(url);
						return true;
					}
					return super.shouldOverrideUrlLoading(view, request);
				}
			}
		);
	}

	private void installInsetPadding(WebView webView) {
		// Padding goes on the WebView's container, falling back to the WebView itself if it has
		// none, and the WebView's own padding is reset so insets are not applied twice.
		View parent = webView.getParent() instanceof View ? (View) webView.getParent() : webView;
		parent.setBackgroundColor(CHROME_COLOR);
		webView.setPadding(0, 0, 0, 0);
		ViewCompat.setOnApplyWindowInsetsListener(parent, (v, windowInsets) -> {
			// In fullscreen the content fills the whole window with no padding at all.
			if (appFullscreen) {
				v.setPadding(0, 0, 0, 0);
				return WindowInsetsCompat.CONSUMED;
			}
			Insets bars = windowInsets.getInsets(
				WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()
			);
			Insets ime = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
			// The bottom padding is the larger of the navigation bar and the keyboard, not their
			// sum: with a 48px bar and a 900px keyboard it is 900px.
			int bottom = Math.max(bars.bottom, ime.bottom);
			v.setPadding(bars.left, bars.top, bars.right, bottom);
			// Consuming the insets keeps them from also reaching the WebView.
			return WindowInsetsCompat.CONSUMED;
		});
		// Insets are requested right away and again from the container's message queue, once
		// pending work on it has run.
		parent.post(() -> ViewCompat.requestApplyInsets(parent));
		ViewCompat.requestApplyInsets(parent);
	}

	private void installFullscreenWebChromeClient() {
		Bridge bridge = getBridge();
		if (bridge == null || bridge.getWebView() == null) {
			return;
		}
		bridge.getWebView().setWebChromeClient(
			new BridgeWebChromeClient(bridge) {
				@Override
				public void onShowCustomView(View view, CustomViewCallback callback) {
					showFullscreenCustomView(view, callback);
				}

				@Override
				public void onHideCustomView() {
					hideFullscreenCustomView();
				}
			}
		);
	}

	private void showFullscreenCustomView(View view, WebChromeClient.CustomViewCallback callback) {
		// Only one custom view can show at a time; a second request is refused at once by telling
		// the WebView its view was hidden.
		if (fullscreenCustomView != null) {
			callback.onCustomViewHidden();
			return;
		}
		fullscreenCustomView = view;
		fullscreenCustomViewCallback = callback;
		view.setBackgroundColor(Color.BLACK);
		// The view covers the whole decor view while the WebView is hidden beneath it, then the
		// bars are hidden and the orientation turns landscape.
		ViewGroup decor = (ViewGroup) getWindow().getDecorView();
		decor.addView(
			view,
			new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT
			)
		);
		Bridge bridge = getBridge();
		if (bridge != null && bridge.getWebView() != null) {
			bridge.getWebView().setVisibility(View.GONE);
		}
		setAppFullscreen(true);
	}

	private void hideFullscreenCustomView() {
		if (fullscreenCustomView == null) {
			return;
		}
		View view = fullscreenCustomView;
		WebChromeClient.CustomViewCallback callback = fullscreenCustomViewCallback;
		// The fields are cleared before any callback runs, so a re-entrant hide sees null and
		// returns at the first check.
		fullscreenCustomView = null;
		fullscreenCustomViewCallback = null;
		if (view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		Bridge bridge = getBridge();
		if (bridge != null && bridge.getWebView() != null) {
			bridge.getWebView().setVisibility(View.VISIBLE);
		}
		setAppFullscreen(false);
		// The WebView is told its view is hidden only after the WebView is visible again and the
		// bars are restored.
		if (callback != null) {
			callback.onCustomViewHidden();
		}
	}

	private void setAppFullscreen(boolean enabled) {
		// Set first, because the inset request at the end runs the padding listener, which reads
		// this flag.
		appFullscreen = enabled;
		WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(
			getWindow(),
			getWindow().getDecorView()
		);
		if (enabled) {
			// In fullscreen a swipe shows the bars only briefly; leaving fullscreen shows them for
			// good and drops the forced landscape orientation.
			controller.setSystemBarsBehavior(
				WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
			);
			controller.hide(WindowInsetsCompat.Type.systemBars());
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			controller.show(WindowInsetsCompat.Type.systemBars());
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		Bridge bridge = getBridge();
		if (bridge == null || bridge.getWebView() == null) {
			return;
		}
		View parent =
			bridge.getWebView().getParent() instanceof View
				? (View) bridge.getWebView().getParent()
				: bridge.getWebView();
		if (enabled) {
			// Padding is cleared at once when entering fullscreen; when leaving, the inset request
			// below makes the listener restore the bar padding.
			parent.setPadding(0, 0, 0, 0);
		}
		ViewCompat.requestApplyInsets(parent);
	}

	private void connectVoice(String json) {
		try {
			// A null payload becomes an empty object and then fails the url and token check.
			// Missing fields default along a chain: {"micEnabled":false} leaves micEnabled,
			// micEnabledWhenUndeafened and micUserIntent all false.
			JSONObject obj = new JSONObject(json != null ? json : "{}");
			String url = obj.optString("url", "");
			String token = obj.optString("token", "");
			String partySlug = obj.optString("partySlug", "");
			boolean micEnabled = obj.optBoolean("micEnabled", true);
			boolean micEnabledWhenUndeafened = obj.optBoolean(
				"micEnabledWhenUndeafened",
				micEnabled
			);
			boolean micUserIntent = obj.optBoolean("micUserIntent", micEnabledWhenUndeafened);
			boolean deafened = obj.optBoolean("deafened", false);
			String sessionId = obj.optString("sessionId", "");
			// The session id is stored before the checks so that controller events tagged with
			// this session pass onNativeVoiceEvent's filter.
			activeVoiceSessionId = sessionId;
			if (url.isEmpty() || token.isEmpty()) {
				dispatchNativeVoiceEvent(
					new JSONObject().put("type", "error").put("message", "Missing url or token").toString()
				);
				return;
			}
			pendingPartySlug = partySlug;
			// Without the microphone permission the original payload is stashed and the dialog
			// opened; on grant the whole method runs again on that payload.
			if (!ensureMicPermission()) {
				pendingConnectJson = json;
				return;
			}
			pendingConnectJson = null;
			ensureNotificationPermission();
			// The keep-alive service starts before connecting, and voiceActive stays false until
			// the controller reports "connected".
			VoiceKeepAliveService.start(this, partySlug);
			voiceActive = false;
			voiceMicEnabled = micEnabled;
			voiceDeafened = deafened;
			// The controller is only rebuilt if it is missing; otherwise the existing one is
			// reused for the new connection.
			if (voiceRoom == null) {
				voiceRoom = new VoiceRoomController(getApplicationContext(), this);
			}
			voiceRoom.connect(
				url,
				token,
				partySlug,
				micEnabled,
				micUserIntent,
				micEnabledWhenUndeafened,
				deafened,
				sessionId
			);
			VoiceKeepAliveService.updateControls(this, partySlug, micEnabled, deafened);
		} catch (Exception e) {
			// Any parse or connect exception is sent to the page as an error event, with its
			// message quoted as a JSON string.
			dispatchNativeVoiceEvent(
				"{\"type\":\"error\",\"message\":"
					+ JSONObject.quote(e.getMessage() != null ? e.getMessage() : "connect failed")
					+ "}"
			);
		}
	}

	private void disconnectVoice() {
		// With the session id blanked, late events tagged with the old session no longer match and
		// are dropped, though untagged events still get through.
		activeVoiceSessionId = "";
		voiceActive = false;
		voiceMicEnabled = true;
		voiceDeafened = false;
		pendingConnectJson = null;
		pendingCameraEnabled = null;
		if (stageVideoOverlay != null) {
			stageVideoOverlay.clear();
		}
		if (voiceRoom != null) {
			voiceRoom.disconnect();
		}
		VoiceKeepAliveService.stop(this);
	}

	void handleVoiceNotificationDisconnect() {
		// Posts the disconnect to the UI thread so it can be called from any thread.
		runOnUiThread(this::disconnectVoice);
	}

	void handleVoiceNotificationToggleMute() {
		runOnUiThread(() -> {
			if (voiceRoom == null || !voiceActive) {
				return;
			}
			// The new state is taken from the controller's live mic state, not from the
			// notification mirror.
			boolean next = !voiceRoom.isMicEnabled();
			if (next && voiceRoom.isLocalDeafened()) {
				// Unmuting while deafened also undeafens.
				voiceRoom.setDeafened(false, true, true);
				return;
			}
			voiceRoom.setMicEnabled(next, true);
		});
	}

	void handleVoiceNotificationToggleDeafen() {
		runOnUiThread(() -> {
			if (voiceRoom == null || !voiceActive) {
				return;
			}
			// Toggles against the controller's live deafen state; the resulting "deafened" event
			// then updates the notification.
			boolean next = !voiceRoom.isLocalDeafened();
			voiceRoom.setDeafened(next);
		});
	}

	void dispatchNativeMusicEvent(String json) {
		resumeWebViewForMedia();
		Bridge bridge = getBridge();
		if (bridge == null || bridge.getWebView() == null) {
			return;
		}
		// JSONObject.quote turns the payload into a JS string literal, so {"a":1} is embedded as
		// "{\"a\":1}" and JSON.parse rebuilds it inside the page; a parse error in the page is
		// swallowed.
		String quoted = JSONObject.quote(json);
		bridge
			.getWebView()
			.evaluateJavascript(
				"(function(){try{var d=JSON.parse(" + quoted + ");window.dispatchEvent(new CustomEvent('pinq:native-music',{detail:d}));}catch(e){}})();",
				null
			);
	}

	/**
	 * Requests the camera permission if needed, then toggles the camera in the voice room.
	 */
	private void setCameraEnabled(boolean enabled) {
		// Camera changes are refused with an error event unless a voice connection is active.
		if (voiceRoom == null || !voiceActive) {
			dispatchNativeVoiceEvent("{\"type\":\"error\",\"message\":\"Not connected to voice\"}");
			return;
		}
		// Only turning the camera on needs the permission; turning it off always goes straight to
		// the controller.
		if (enabled && !ensureCameraPermission()) {
			pendingCameraEnabled = Boolean.TRUE;
			return;
		}
		pendingCameraEnabled = null;
		voiceRoom.setCameraEnabled(enabled);
	}

	@Override
	public void onNativeVoiceEvent(String json) {
		try {
			JSONObject obj = new JSONObject(json);
			String eventSessionId = obj.optString("sessionId", "");
			// An event tagged with another session is dropped: with the active id "s2", an event
			// tagged "s1" is ignored, while an untagged event always passes.
			if (!eventSessionId.isEmpty() && !activeVoiceSessionId.equals(eventSessionId)) {
				return;
			}
			// Every accepted event reaches the page first, whatever its type; the branches below
			// only update the notification mirrors and services.
			dispatchNativeVoiceEvent(json);
			String type = obj.optString("type", "");
			if ("mic".equals(type)) {
				voiceMicEnabled = obj.optBoolean("enabled", voiceMicEnabled);
				if (voiceActive) {
					VoiceKeepAliveService.updateControls(
						this,
						pendingPartySlug,
						voiceMicEnabled,
						voiceDeafened
					);
				}
			} else if ("deafened".equals(type)) {
				voiceDeafened = obj.optBoolean("enabled", voiceDeafened);
				// Deafening also shows the mic as off on the notification.
				if (voiceDeafened) {
					voiceMicEnabled = false;
				}
				if (voiceActive) {
					VoiceKeepAliveService.updateControls(
						this,
						pendingPartySlug,
						voiceMicEnabled,
						voiceDeafened
					);
				}
			} else if ("connected".equals(type)) {
				voiceActive = true;
				// The has() checks keep the current mirror value when the event leaves a field
				// out.
				if (obj.has("micEnabled")) {
					voiceMicEnabled = obj.optBoolean("micEnabled", voiceMicEnabled);
				}
				if (obj.has("deafened")) {
					voiceDeafened = obj.optBoolean("deafened", voiceDeafened);
				}
				if (voiceActive) {
					VoiceKeepAliveService.updateControls(
						this,
						pendingPartySlug,
						voiceMicEnabled,
						voiceDeafened
					);
				}
			} else if ("error".equals(type)) {
				String operation = obj.optString("operation", "");
				// A failed mic or deafen operation resyncs the mirrors from the controller; any
				// other error stops the keep-alive service.
				if ("mic".equals(operation) || "deafen".equals(operation)) {
					// Resync the notification controls with the controller's actual mic/deafen state.
					if (voiceRoom != null) {
						voiceMicEnabled = voiceRoom.isMicEnabled();
						voiceDeafened = voiceRoom.isLocalDeafened();
					}
					if (voiceActive) {
						VoiceKeepAliveService.updateControls(
							this,
							pendingPartySlug,
							voiceMicEnabled,
							voiceDeafened
						);
					}
				} else {
					VoiceKeepAliveService.stop(this);
				}
			} else if ("disconnected".equals(type)) {
				voiceActive = false;
				pendingCameraEnabled = null;
				if (stageVideoOverlay != null) {
					stageVideoOverlay.clear();
				}
				VoiceKeepAliveService.stop(this);
			}
		} catch (Exception ignored) {
		}
	}

	private void dispatchNativeVoiceEvent(String json) {
		Bridge bridge = getBridge();
		if (bridge == null || bridge.getWebView() == null) {
			return;
		}
		// The same quoting and dispatch as the music path, but as the native-voice CustomEvent and
		// without resuming the WebView first.
		String quoted = JSONObject.quote(json);
		bridge
			.getWebView()
			.evaluateJavascript(
				"(function(){try{var d=JSON.parse(" +
					quoted +
					");window.dispatchEvent(new CustomEvent('pinq:native-voice',{detail:d}));}catch(e){}})();",
				null
			);
	}

	/**
	 * Returns true if already granted; otherwise it opens the dialog and returns false, and the
	 * answer arrives later in onRequestPermissionsResult under REQ_RECORD_AUDIO.
	 */
	private boolean ensureMicPermission() {
		if (
			ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) ==
			PackageManager.PERMISSION_GRANTED
		) {
			return true;
		}
		ActivityCompat.requestPermissions(
			this,
			new String[] { Manifest.permission.RECORD_AUDIO },
			REQ_RECORD_AUDIO
		);
		return false;
	}

	private boolean ensureCameraPermission() {
		if (
			ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
			PackageManager.PERMISSION_GRANTED
		) {
			return true;
		}
		ActivityCompat.requestPermissions(
			this,
			new String[] { Manifest.permission.CAMERA },
			REQ_CAMERA
		);
		return false;
	}

	private boolean ensureNotificationPermission() {
		// Notifications need a runtime permission only from API 33 onward; earlier versions grant
		// it implicitly.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			return true;
		}
		if (
			ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
			PackageManager.PERMISSION_GRANTED
		) {
			return true;
		}
		ActivityCompat.requestPermissions(
			this,
			new String[] { Manifest.permission.POST_NOTIFICATIONS },
			REQ_POST_NOTIFICATIONS
		);
		return false;
	}

	@Override
	public void onRequestPermissionsResult(
		int requestCode,
		@NonNull String[] permissions,
		@NonNull int[] grantResults
	) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Each request asks for a single permission, so only the first result counts; an empty
		// result array, as from a cancelled dialog, counts as denied.
		boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
		if (requestCode == REQ_RECORD_AUDIO) {
			// A grant with nothing pending does nothing.
			if (granted && pendingConnectJson != null) {
				String json = pendingConnectJson;
				pendingConnectJson = null;
				connectVoice(json);
			} else if (!granted) {
				pendingConnectJson = null;
				dispatchNativeVoiceEvent(
					"{\"type\":\"error\",\"message\":\"Microphone permission denied\"}"
				);
			}
		} else if (requestCode == REQ_CAMERA) {
			// The pending flag is cleared before acting, so a camera result that arrives without a
			// pending request is ignored.
			boolean hadPendingCameraRequest = Boolean.TRUE.equals(pendingCameraEnabled);
			pendingCameraEnabled = null;
			if (!hadPendingCameraRequest) {
				return;
			}
			if (granted) {
				// Voice may have disconnected while the dialog was open, so the state is checked
				// again before the camera turns on.
				if (voiceRoom != null && voiceActive) {
					voiceRoom.setCameraEnabled(true);
				}
			} else {
				dispatchNativeVoiceEvent(
					"{\"type\":\"error\",\"message\":\"Camera permission denied\"}"
				);
				// A second event reports the camera as off so the page can reset its camera
				// toggle.
				dispatchNativeVoiceEvent("{\"type\":\"camera\",\"enabled\":false}");
			}
		}
	}

	private boolean shouldOpenExternally(String url) {
		try {
			Uri uri = Uri.parse(url);
			String host = uri.getHost();
			// URLs without a host never leave the WebView, and hosts other than the app's own are
			// left to default handling.
			if (host == null) {
				return false;
			}
			host = host.toLowerCase(Locale.US);
			boolean ours = isAppHost(host);
			if (!ours) {
				return false;
			}
			String path = uri.getPath() != null ? uri.getPath() : "";
			if (DOWNLOAD_EXT.matcher(path).find()) {
				return true;
			}
			String lower = path.toLowerCase(Locale.US);
			// A "/download/" prefix counts only with something after it: "/download/latest" opens
			// externally, while "/download/" alone does not.
			return lower.startsWith("/download/") && lower.length() > "/download/".length();
		} catch (Exception ex) {
			return false;
		}
	}

	/** The app's own host, app.example or a subdomain of it; the host is given in lower case. */
	private static boolean isAppHost(String host) {
		// The leading dot in the suffix check means only true subdomains match, not a host that
		// merely ends in the same letters.
		return host.equals("app.example") || host.endsWith(".app.example");
	}

	private void openExternalUrl(String url) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// Starts a new task because the target app runs outside this activity's task; if no
			// app can handle the URL, the exception is swallowed.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} catch (Exception ignored) {
		}
	}

	private void injectLoginFormLift(WebView view) {
		if (view == null) {
			return;
		}
		// Removes an element with this id if the page has one; nothing is added.
		view.evaluateJavascript(
			"(function(){try{var s=document.getElementById('pinq-login-lift');if(s)s.remove();}catch(e){}})();",
			null
		);
	}
	private void injectMobileChrome(WebView view) {
		if (view == null) {
			return;
		}
		// Forces a viewport with viewport-fit=cover and zoom turned off, adds the style sheet once
		// (guarded by its id) and installs the click guard once (guarded by a window flag). The
		// capture-phase guard stops app-host links that are files, under /download/ or target
		// _blank, and sends them to openExternal, falling back to window.open. Its regex repeats
		// DOWNLOAD_EXT, so a change to one needs the other.
		String js =
			"(function(){try{"
			+ "var m=document.querySelector('meta[name=viewport]');"
			+ "if(!m){m=document.createElement('meta');m.setAttribute('name','viewport');(document.head||document.documentElement).appendChild(m);}"
			+ "m.setAttribute('content','width=device-width, initial-scale=1, viewport-fit=cover, maximum-scale=1, user-scalable=no');"
			+ "if(!document.getElementById('pinq-apk-chrome')){"
			+ "var s=document.createElement('style');s.id='pinq-apk-chrome';"
			+ "s.textContent="
			+ "':root{--pinq-safe-top:0px;--pinq-safe-bottom:0px;}"
			+ "html,body{-webkit-text-size-adjust:100%;overscroll-behavior:none;background:#0f0f0f;}"
			+ "[data-workspace-layout][data-party-cards=\\\"1\\\"]{--party-bottom-nav-base:56px!important;--party-bottom-nav-height:56px!important;--ws-nav-offset:20px!important;}"
			+ ".partyBottomNav{box-sizing:border-box!important;height:56px!important;min-height:56px!important;}"
			+ "#topNav{box-sizing:border-box!important;min-height:50px!important;height:auto!important;}"
			+ "[data-workspace-layout]{--ws-nav-offset:50px;}"
			+ "[data-workspace-layout][data-party-cards=\\\"1\\\"]{--ws-nav-offset:20px!important;}"
			+ "@media (max-width:900px){body{font-size:15px;}[data-workspace-layout]{min-height:100dvh;}}"
			+ "';"
			+ "(document.head||document.documentElement).appendChild(s);"
			+ "}"
			+ "if(!window.__pinqLinkGuard){window.__pinqLinkGuard=1;document.addEventListener('click',function(e){"
			+ "try{var a=e.target&&e.target.closest&&e.target.closest('a[href]');if(!a)return;"
			+ "var href=a.href;if(!href)return;var u=new URL(href,location.href);"
			+ "var h=(u.hostname||'').toLowerCase();var ours=h==='app.example'||h.endsWith('.app.example');"
			+ "if(!ours)return;var path=u.pathname||'';"
			+ "var file=/\\.(zip|exe|msi|dmg|pkg|apk|appimage|deb|rpm|blockmap|7z|rar|tar|gz|tgz|bz2|xz|pdf)(?:$|[?#])/i.test(path);"
			+ "var underDl=/^\\/download\\//i.test(path);var blank=(a.target||'').toLowerCase()==='_blank';"
			+ "if(!(file||underDl||blank))return;e.preventDefault();e.stopPropagation();"
			+ "if(window.PinqShell&&window.PinqShell.openExternal){window.PinqShell.openExternal(u.href);}"
			+ "else{window.open(u.href,'_system');}"
			+ "}catch(err){}},true);}"
			+ "}catch(e){}})();";
		view.evaluateJavascript(js, null);
	}

	/**
	 * Its methods run on the WebView's JavaScript bridge thread, so all but the list and
	 * set-device lookups post their work with runOnUiThread; any new method must do the same
	 * before it touches views.
	 */
	public class ShellBridge {

		@JavascriptInterface
		public void openExternal(String url) {
			// Only http(s) links of the app's own host go out, as the injected link guard sends
			// them; a page or frame can't open any other scheme or host through this.
			Uri uri = Uri.parse(url != null ? url : "");
			// A null or unparsable URL leaves scheme and host empty, which fails the check so
			// nothing opens.
			String scheme = uri.getScheme() != null ? uri.getScheme().toLowerCase(Locale.US) : "";
			String host = uri.getHost() != null ? uri.getHost().toLowerCase(Locale.US) : "";
			if (isAppHost(host) && (scheme.equals("https") || scheme.equals("http"))) {
				openExternalUrl(url);
			}
		}

		@JavascriptInterface
		public void connectVoice(String json) {
			runOnUiThread(() -> MainActivity.this.connectVoice(json));
		}

		@JavascriptInterface
		public void disconnectVoice() {
			runOnUiThread(MainActivity.this::disconnectVoice);
		}

		@JavascriptInterface
		public void setMicEnabled(boolean enabled) {
			// The controller is captured once so that, after the hop to the UI thread, a replaced
			// controller can be detected by identity.
			final VoiceRoomController controller = voiceRoom;
			if (controller == null) return;
			// Admit the suppression on the calling thread, before hopping to the main thread.
			final long suppressionAdmission = !enabled ? controller.admitMicOperationalSuppression() : 0L;
			runOnUiThread(() -> {
				if (voiceRoom != controller) {
					// The controller was replaced or disconnected meanwhile; drop the admission.
					controller.cancelMicOperationalSuppressionAdmission(suppressionAdmission);
					return;
				}
				// This call is always treated as not user-initiated.
				controller.setMicEnabled(enabled, false, suppressionAdmission);
			});
		}

		@JavascriptInterface
		public void setMicEnabledWithIntent(boolean enabled, boolean userInitiated) {
			final VoiceRoomController controller = voiceRoom;
			if (controller == null) return;
			// Only implicit (not user-initiated) mutes are admitted as suppression.
			final long suppressionAdmission =
				!enabled && !userInitiated ? controller.admitMicOperationalSuppression() : 0L;
			runOnUiThread(() -> {
				if (voiceRoom != controller) {
					controller.cancelMicOperationalSuppressionAdmission(suppressionAdmission);
					return;
				}
				controller.setMicEnabled(enabled, userInitiated, suppressionAdmission);
			});
		}

		@JavascriptInterface
		public void setDeafened(boolean enabled) {
			// The three deafen overloads only forward to the matching controller overload, on the
			// UI thread, when a controller exists.
			runOnUiThread(() -> {
				if (voiceRoom != null) {
					voiceRoom.setDeafened(enabled);
				}
			});
		}

		@JavascriptInterface
		public void setDeafenedWithMic(boolean enabled, boolean micEnabledWhenUndeafened) {
			runOnUiThread(() -> {
				if (voiceRoom != null) {
					voiceRoom.setDeafened(enabled, micEnabledWhenUndeafened);
				}
			});
		}

		@JavascriptInterface
		public void setDeafenedWithMicIntent(
			boolean enabled,
			boolean micEnabledWhenUndeafened,
			boolean userInitiatedMic
		) {
			runOnUiThread(() -> {
				if (voiceRoom != null) {
					voiceRoom.setDeafened(enabled, micEnabledWhenUndeafened, userInitiatedMic);
				}
			});
		}

		@JavascriptInterface
		public void setParticipantVolume(String identity, double gain) {
			runOnUiThread(() -> {
				if (voiceRoom != null) {
					// The identity and gain are passed through unchanged, with no range check
					// here.
					voiceRoom.setParticipantVolume(identity, gain);
				}
			});
		}

		@JavascriptInterface
		public void setFullscreen(boolean enabled) {
			// Page-driven fullscreen without a custom view: the bars hide, the orientation
			// changes, and the inset listener drops the padding.
			runOnUiThread(() -> setAppFullscreen(enabled));
		}

		@JavascriptInterface
		public void setCameraEnabled(boolean enabled) {
			runOnUiThread(() -> MainActivity.this.setCameraEnabled(enabled));
		}

		@JavascriptInterface
		public void setCameraMirrorEnabled(boolean enabled) {
			runOnUiThread(() -> {
				if (voiceRoom != null) {
					voiceRoom.setCameraMirrorEnabled(enabled);
				}
			});
		}

		@JavascriptInterface
		public String listMicrophones() {
			// Runs synchronously on the bridge thread and returns JSON array text; with no
			// controller, or on any error, it returns "[]".
			if (voiceRoom == null) {
				return "[]";
			}
			try {
				return voiceRoom.listMicrophonesJson().toString();
			} catch (Exception e) {
				return "[]";
			}
		}

		@JavascriptInterface
		public void pickMicrophone() {
			// Intentionally a no-op.
		}

		@JavascriptInterface
		public boolean setMicrophone(int deviceId) {
			// A one-element array lets the lambda hand back its result, and the latch lets the
			// bridge thread wait for the UI thread.
			final boolean[] ok = { false };
			final CountDownLatch latch = new CountDownLatch(1);
			Runnable apply = () -> {
				try {
					if (voiceRoom != null) {
						ok[0] = voiceRoom.setPreferredMicrophone(deviceId);
					}
				} catch (Exception e) {
					ok[0] = false;
				} finally {
					latch.countDown();
				}
			};
			// On the main thread the work runs directly, since waiting on a latch there would
			// block the very thread that has to count it down.
			if (Looper.myLooper() == Looper.getMainLooper()) {
				apply.run();
			} else {
				runOnUiThread(apply);
				try {
					// Waits at most two seconds; if the UI thread is slower, false is returned
					// even though the change may still be applied later.
					latch.await(2, TimeUnit.SECONDS);
				} catch (InterruptedException ignored) {
					// Restores the interrupt flag so callers further up can still see the
					// interruption.
					Thread.currentThread().interrupt();
				}
			}
			return ok[0];
		}

		@JavascriptInterface
		public String listSpeakers() {
			if (voiceRoom == null) {
				return "[]";
			}
			try {
				return voiceRoom.listSpeakersJson().toString();
			} catch (Exception e) {
				return "[]";
			}
		}

		@JavascriptInterface
		public boolean setSpeaker(int deviceId) {
			// The same wait-for-the-UI-thread pattern as setMicrophone, applied to the output
			// device.
			final boolean[] ok = { false };
			final CountDownLatch latch = new CountDownLatch(1);
			Runnable apply = () -> {
				try {
					if (voiceRoom != null) {
						ok[0] = voiceRoom.setPreferredSpeaker(deviceId);
					}
				} catch (Exception e) {
					ok[0] = false;
				} finally {
					latch.countDown();
				}
			};
			if (Looper.myLooper() == Looper.getMainLooper()) {
				apply.run();
			} else {
				runOnUiThread(apply);
				try {
					latch.await(2, TimeUnit.SECONDS);
				} catch (InterruptedException ignored) {
					Thread.currentThread().interrupt();
				}
			}
			return ok[0];
		}

		@JavascriptInterface
		public void startVoiceKeepAlive(String partySlug) {
			// Notification updates are driven by native voice lifecycle.
		}

		@JavascriptInterface
		public void stopVoiceKeepAlive() {
			// Keep-alive stops on native disconnect only.
		}

		@JavascriptInterface
		public void updateStageVideoTiles(String json) {
			runOnUiThread(() -> {
				if (stageVideoOverlay != null) {
					// A null payload becomes an empty tile list, which the overlay receives like
					// any other update.
					stageVideoOverlay.updateTiles(json != null ? json : "{\"tiles\":[]}");
				}
			});
		}

		@JavascriptInterface
		public void playMusic(String json) {
			// The music calls forward unchanged to MusicKeepAliveService's static methods on the
			// UI thread, passing this activity as the context.
			runOnUiThread(() -> MusicKeepAliveService.play(MainActivity.this, json));
		}

		@JavascriptInterface
		public void pauseMusic() {
			runOnUiThread(() -> MusicKeepAliveService.pause(MainActivity.this));
		}

		@JavascriptInterface
		public void resumeMusic() {
			runOnUiThread(() -> MusicKeepAliveService.resume(MainActivity.this));
		}

		@JavascriptInterface
		public void seekMusic(double positionSec) {
			runOnUiThread(() -> MusicKeepAliveService.seek(MainActivity.this, positionSec));
		}

		@JavascriptInterface
		public void setMusicVolume(double volume) {
			// The page's double volume is narrowed to the float the service takes.
			runOnUiThread(() -> MusicKeepAliveService.setVolume(MainActivity.this, (float) volume));
		}

		@JavascriptInterface
		public void updateMusicPlayback(String json) {
			runOnUiThread(() -> MusicKeepAliveService.updateMetadata(MainActivity.this, json));
		}

		@JavascriptInterface
		public void stopMusicPlayback() {
			runOnUiThread(() -> MusicKeepAliveService.stop(MainActivity.this));
		}
	}
}
