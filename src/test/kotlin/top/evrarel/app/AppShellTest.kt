/*
 * Tests the shell MainActivity puts around the web app. AppHost starts the app from its launcher
 * intent for each test and records every script the WebView evaluates. Each test calls the WebView
 * client, the chrome client or the PinqShell bridge directly, then checks what Android would show:
 * the loaded URL and extra headers, started activities, injected scripts, the window's system bars
 * and the requested orientation. Where the handled event posts work to the main looper, the test
 * runs app.idle() before asserting.
 */
package top.evrarel.app

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.view.View
import android.view.WindowInsets
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The shell around the web app. */
@RunWith(RobolectricTestRunner::class)
class AppShellTest {
    /**
     * JUnit makes a new test-class instance for each test, so every test gets a freshly started
     * app. No permission is granted, which the notification test below relies on.
     */
    private val app = AppHost()

    /**
     * A minimal GET request for the WebViewClient callbacks. Only the URL and whether it is for
     * the main frame vary, because those are what the tests below change.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun startOpensTheWebAppInThePinqWebView() {
        val settings = app.webView.settings
        assertTrue(app.webView is PinqWebView)
        assertTrue(settings.javaScriptEnabled && settings.domStorageEnabled)
        assertTrue(app.shadowWebView.getJavascriptInterface("PinqShell") is MainActivity.ShellBridge)
        assertEquals("https://app.example/party", app.shadowWebView.lastLoadedUrl)

        // The agent is set with the "; wv" token. After a stop and start of the activity, that
        // token is gone and the rest of the string is kept as set.
        settings.userAgentString = "Mozilla/5.0 (Linux; Android 15; wv) Chrome/131"
        app.controller.stop().start()
        assertEquals("Mozilla/5.0 (Linux; Android 15) Chrome/131", settings.userAgentString)
    }

    @Test
    fun pinqHostsGetTheIdentificationHeadersOnly() {
        // A function rather than a value, so it reads the headers of whichever loadUrl ran last.
        val headers = { app.shadowWebView.lastAdditionalHttpHeaders.orEmpty() }
        // A pinq.site load with no caller headers gets exactly the five identification headers.
        app.webView.loadUrl("https://pinq.site/x")
        assertEquals(
            setOf("X-Pinq-Version", "X-Pinq-Platform", "X-Pinq-OS", "X-Pinq-OS-Version", "X-Pinq-Arch"),
            headers().keys,
        )
        // The caller's map is left unchanged. Its lowercase x-pinq-platform doesn't survive beside
        // the app's own X-Pinq-Platform. Its other headers pass through.
        val callers = mapOf("x-pinq-platform" to "ios", "Accept" to "text/html")
        app.webView.loadUrl("https://a.pinq.site", callers)
        assertEquals(mapOf("x-pinq-platform" to "ios", "Accept" to "text/html"), callers)
        assertEquals("android", headers()["X-Pinq-Platform"])
        assertFalse("x-pinq-platform" in headers())
        assertEquals("text/html", headers()["Accept"])

        // evilpinq.site only ends with the same letters; it isn't a subdomain, so it gets no
        // identification headers. An unrelated host keeps only the caller's headers.
        app.webView.loadUrl("https://evilpinq.site/")
        assertTrue(headers().isEmpty())
        app.webView.loadUrl("https://example.org/", mapOf("Accept" to "*/*"))
        assertEquals(mapOf("Accept" to "*/*"), headers())
    }

    @Test
    fun downloadsOfTheAppHostOpenOutside() {
        val client = app.shadowWebView.webViewClient
        // Empties the queue of started activities first, so the null check at the end sees only
        // what the loops triggered.
        val started = shadowOf(app.activity).apply { clearNextStartedActivities() }
        // A path under /download/ and a .zip file, even with a query string, are overridden and
        // opened with an ACTION_VIEW intent.
        for (url in listOf("https://app.example/download/x", "https://app.example/f.zip?x=1")) {
            assertTrue(client.shouldOverrideUrlLoading(app.webView, request(url)))
            val intent = started.nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(url, intent.dataString)
        }
        // The party page, the bare /download/ directory and another host all stay in the WebView
        // and start nothing.
        for (url in listOf("https://app.example/party", "https://app.example/download/", "https://pinq.site/x")) {
            assertFalse(url, client.shouldOverrideUrlLoading(app.webView, request(url)))
        }
        assertNull(started.nextStartedActivity)

        // openExternal starts nothing for a foreign host and opens URLs on the app host.
        app.shell.openExternal("https://example.org/page")
        assertNull(started.nextStartedActivity)
        app.shell.openExternal("https://app.example/party/page")
        assertEquals("https://app.example/party/page", started.nextStartedActivity.dataString)
    }

    @Test
    fun pageChromeIsInjectedAndRetryOnlyOnMainFrameErrors() {
        val client = app.shadowWebView.webViewClient
        client.onPageFinished(app.webView, "https://app.example/party")
        val scripts = app.shadowWebView.scripts
        // Checks for one script carrying the viewport-fit=cover meta, the chrome style and the
        // link guard, and another that removes the login-lift element.
        assertTrue(scripts.any { "viewport-fit=cover" in it && "pinq-apk-chrome" in it && "__pinqLinkGuard" in it })
        assertTrue(scripts.any { "pinq-login-lift" in it && "remove()" in it })

        val error = object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // An error on a subresource such as an image adds no retry page. Only the main-frame error
        // does, and its button reloads the failed URL with location.replace.
        client.onReceivedError(app.webView, request("https://app.example/a.png", mainFrame = false), error)
        app.idle()
        assertFalse(scripts.any { "retryBtn" in it })
        client.onReceivedError(app.webView, request("https://app.example/party"), error)
        app.idle()
        assertTrue(scripts.any { "retryBtn" in it && "location.replace('https://app.example/party')" in it })
    }

    @Test
    fun fullscreenFromThePageAndFromVideo() {
        val bars = WindowInsets.Type.systemBars()
        // Bars count as visible only when every system-bar type is among the requested visible
        // types.
        val barsVisible = { app.activity.window.insetsController!!.requestedVisibleTypes and bars == bars }
        assertTrue(barsVisible())
        // Page fullscreen hides the bars and locks to sensor landscape. Leaving it shows the bars
        // again and sets the orientation back to unspecified.
        app.shell.setFullscreen(true)
        app.idle()
        assertFalse(barsVisible())
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, app.activity.requestedOrientation)
        app.shell.setFullscreen(false)
        app.idle()
        assertTrue(barsVisible())
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, app.activity.requestedOrientation)

        val video = View(app.activity)
        var hidden = 0
        // The custom view is put on the decor view, the WebView is hidden and the orientation
        // turns landscape. The callback counts hide requests.
        app.shadowWebView.webChromeClient.onShowCustomView(video, WebChromeClient.CustomViewCallback { hidden++ })
        assertEquals(app.activity.window.decorView, video.parent)
        assertEquals(View.GONE, app.webView.visibility)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, app.activity.requestedOrientation)

        // Back while the custom view shows only leaves it. The view is detached, the WebView shows
        // again, the callback runs once, and the activity doesn't finish.
        app.activity.onBackPressed()
        assertNull(video.parent)
        assertEquals(View.VISIBLE, app.webView.visibility)
        assertEquals(1, hidden)
        assertFalse(app.activity.isFinishing)
    }

    @Test
    fun notificationPermissionIsAskedOnStart() {
        // Nothing was granted when the host started, so start requested POST_NOTIFICATIONS.
        val asked = shadowOf(app.activity).lastRequestedPermission
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in asked.requestedPermissions)
    }
}
