package top.evrarel.app

import android.Manifest
import android.app.Activity
import android.content.pm.PackageInfo
import android.os.Looper
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.RuntimeEnvironment
import org.json.JSONObject
import org.json.JSONTokener
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import java.util.Base64
import java.util.concurrent.TimeUnit

/**
 * Robolectric as the host: Android gives Capacitor's bridge a service worker controller and a
 * WebView package, Robolectric doesn't; this gives a no-op controller.
 */
@Implements(ServiceWorkerController::class)
class ShadowServiceWorkerController {
    companion object {
        /**
         * JvmStatic exposes getInstance as a static method, which is what the shadow has to
         * replace.
         */
        @JvmStatic
        @Implementation
        fun getInstance(): ServiceWorkerController = object : ServiceWorkerController() {
            // Asking for the settings throws, so any use of them fails visibly. Setting a client
            // is accepted and ignored.
            override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings = throw UnsupportedOperationException()
            override fun setServiceWorkerClient(client: ServiceWorkerClient?) {}
        }
    }
}

/** Keeps every script the app evaluates, where Robolectric keeps only the last. */
@Implements(WebView::class)
class RecordingShadowWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        // Kept in call order, so events() lists the page's events oldest first.
        scripts += script
        super.evaluateJavascript(script, callback)
    }
}

/**
 * Starts the app as Android would: the launcher intent of the installed package, with the
 * permissions given that the user granted before.
 */
class AppHost(vararg granted: String) {
    val context = RuntimeEnvironment.getApplication()
    val controller: ActivityController<out Activity>
    val activity get() = controller.get() as MainActivity
    val webView: WebView get() = activity.bridge.webView
    val shadowWebView get() = Shadow.extract<RecordingShadowWebView>(webView)
    val shell get() = shadowWebView.getJavascriptInterface("PinqShell") as MainActivity.ShellBridge

    init {
        // This must be set before the activity is built, because the bridge looks up the WebView
        // package during setup.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"
            versionName = "131.0.6778.200"
        })
        // Granted before launch, so the permissions are already held when the activity starts.
        grant(*granted)
        // The !! fails at once if the manifest declares no launcher activity.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<Activity>
        controller = Robolectric.buildActivity(activityClass, launch).setup()
        // Runs the main-looper work that start-up posted.
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)

    /** The details of the window events the page got, of one kind ("voice" or "music"). */
    fun events(kind: String): List<JSONObject> = shadowWebView.scripts
        .filter { "'pinq:native-$kind'" in it }
        .map { JSONObject(JSONTokener(it.substringAfter("JSON.parse(").substringBefore(");window")).nextValue() as String) }

    fun events(kind: String, type: String) = events(kind).filter { it.optString("type") == type }

    fun voice(type: String) = events("voice", type)

    /**
     * Reads the private field voiceRoom by reflection, so renaming it breaks every test that uses
     * this.
     */
    val voiceRoom get() = MainActivity::class.java.getDeclaredField("voiceRoom")
        .apply { isAccessible = true }.get(activity) as VoiceRoomController

    /** The LiveKit stand-in's room, through which a test acts as the server. */
    val room get() = voiceRoom.roomOrNull()!!

    fun grant(vararg permissions: String) = shadowOf(context).grantPermissions(*permissions)

    fun connectJson(url: String = "wss://lk.example", sessionId: String = "") =
        JSONObject().put("url", url).put("token", token("alice", "Alice")).put("partySlug", "lobby").put("sessionId", sessionId).toString()

    /** Joins the voice room through PinqShell, with the microphone permission granted. */
    fun connect(json: String = connectJson()) {
        grant(Manifest.permission.RECORD_AUDIO)
        shell.connectVoice(json)
        idle()
    }

    companion object {
        fun token(sub: String, name: String, attributes: Map<String, String> = emptyMap()): String {
            // URL-safe Base64 without padding, as the parts of a JWT are encoded.
            val encode = { json: JSONObject -> Base64.getUrlEncoder().withoutPadding().encodeToString(json.toString().toByteArray()) }
            val claims = JSONObject().put("sub", sub).put("name", name).put("attributes", JSONObject(attributes))
            // This gives a header, the claims and a fixed third part, joined by dots. Only sub,
            // name and attributes vary.
            return encode(JSONObject().put("alg", "HS256")) + "." + encode(claims) + ".c2ln"
        }
    }
}
