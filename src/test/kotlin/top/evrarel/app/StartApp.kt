package top.evrarel.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app in Robolectric, the host here (README: mvn test -Dtest=StartApp): the launcher
 * intent starts MainActivity, whose bridge opens the web app. Not one of the tests.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        // Prints instead of asserting, to show what a started app looks like.
        val app = AppHost()
        println("Started ${app.activity.javaClass.name} in a ${app.webView.javaClass.simpleName}")
        println("WebView loaded: ${app.shadowWebView.lastLoadedUrl}")
        println("PinqShell registered: ${app.shadowWebView.getJavascriptInterface("PinqShell") != null}")
    }
}
