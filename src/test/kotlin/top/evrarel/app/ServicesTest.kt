/*
 * Tests the voice and music keep-alive services as the app starts them. Robolectric only records
 * the services the app starts. So each test builds the service itself, and deliver() feeds it the
 * intents queued for its class, or the intent behind a notification action, each with a new start
 * id. The voice test follows the notification's text, buttons and wake lock through mute, deafen
 * and disconnect. The music test serves a one-second WAV from a local HTTP server and follows the
 * events the page gets through playback, controls and stop.
 */
package top.evrarel.app

import android.app.Notification
import android.app.Service
import android.content.Intent
import androidx.media3.common.Player
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowPowerManager
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** The voice call's notification and music playback, as the app starts them. */
@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    private val app = AppHost(android.Manifest.permission.POST_NOTIFICATIONS)
    /**
     * Start ids increase with each delivered command, as Android's do.
     */
    private var startId = 0

    /** Delivers the intents the app started for this service, as Android would. */
    private fun <T : Service> ServiceController<T>.deliver() {
        // Drains every queued start intent and delivers only those aimed at this service's class.
        // Intents for other services are taken off the queue and dropped.
        generateSequence { shadowOf(app.context).nextStartedService }
            .filter { it.component?.className == get().javaClass.name }
            .forEach { withIntent(it).startCommand(0, ++startId) }
    }

    /**
     * Delivers the intent held by a notification action's PendingIntent, as a tap on that button
     * would.
     */
    private fun <T : Service> ServiceController<T>.deliver(action: Notification.Action) =
        withIntent(shadowOf(action.actionIntent).savedIntent).startCommand(0, ++startId)

    /**
     * The notification the service last passed to startForeground.
     */
    private val <T : Service> ServiceController<T>.notification get() = shadowOf(get()).lastForegroundNotification

    private fun Notification.titles() = actions.map { it.title.toString() }

    @Test
    fun voiceNotificationControlsTheCall() {
        app.connect()
        // The service started by connect shows the channel in its text and holds a wake lock while
        // the call lasts.
        val service = Robolectric.buildService(VoiceKeepAliveService::class.java).create()
        service.deliver()
        assertEquals("In voice \u00b7 #lobby", service.notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(listOf("Disconnect", "Mute", "Deafen"), service.notification.titles())
        val wakeLock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(wakeLock.isHeld)

        // Mute button: the activity handles the action on the main looper, and then the intents
        // queued for the service are delivered. After that, the notification's second button reads
        // Unmute.
        service.deliver(service.notification.actions[1])
        app.idle()
        service.deliver()
        assertEquals(false, app.voice("mic").last().getBoolean("enabled"))
        assertEquals(listOf("Disconnect", "Unmute", "Deafen"), service.notification.titles())

        service.deliver(service.notification.actions[2])
        app.idle()
        service.deliver()
        assertEquals(true, app.voice("deafened").last().getBoolean("enabled"))
        assertEquals("Undeafen", service.notification.titles()[2])

        // Disconnect reports disconnected, the service stops itself and the wake lock is released.
        service.deliver(service.notification.actions[0])
        app.idle()
        service.deliver()
        assertEquals("disconnected", app.events("voice").last().getString("type"))
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertFalse(wakeLock.isHeld)
    }

    /** One second of 8 kHz 16-bit mono PCM silence as a WAV file. */
    private fun wav(): ByteArray {
        // 16000 data bytes = 8000 samples/s x 2 bytes x 1 channel for one second. The zeroed
        // buffer makes silence. The RIFF size, 36 + data, covers everything after its first 8
        // bytes. The fmt chunk holds PCM 1, 1 channel, 8000 Hz, byte rate 16000, block align 2 and
        // 16 bits.
        val data = 16000
        return ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray()).putInt(16)
            putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            put("data".toByteArray()).putInt(data)
        }.array()
    }

    private fun music(type: String) = app.events("music", type)

    /**
     * Alternates 10 ms of main-looper time with a 2 ms real sleep, so work done off the looper can
     * move on. It gives up after 3000 rounds and fails, listing every music event so far.
     */
    private fun playUntil(done: () -> Boolean) {
        repeat(3000) {
            if (done()) return
            app.idleFor(10)
            Thread.sleep(2)
        }
        throw AssertionError("music events so far: ${app.events("music")}")
    }

    @Test
    fun musicPlaysFromTheServiceAndReportsToThePage() {
        // Port 0 has the system pick a free port, which is read back for the URL.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/song.wav") { exchange ->
                val body = wav()
                exchange.responseHeaders.add("Content-Type", "audio/wav")
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        val url = "http://127.0.0.1:${server.address.port}/song.wav"
        // playWhenReady false loads the track without starting it.
        fun play(id: String, streamUrl: String = url) = app.shell.playMusic(
            JSONObject().put("streamUrl", streamUrl).put("playbackId", id).put("title", "Song").put("playWhenReady", false).toString()
        )
        try {
            play("p1")
            val service = Robolectric.buildService(MusicKeepAliveService::class.java).create()
            service.deliver()
            // The reported duration matches the one-second WAV.
            playUntil { music("duration").isNotEmpty() }
            assertEquals(1.0, music("duration").single().getDouble("duration"), 0.01)
            // The service's private player is read to check the volume it was given.
            val player = MusicKeepAliveService::class.java.getDeclaredField("player").apply { isAccessible = true }.get(service.get()) as Player

            // Resume, then pause, gives exactly one playing event for p1, followed by a paused
            // event.
            app.shell.resumeMusic()
            service.deliver()
            app.shell.pauseMusic()
            service.deliver()
            playUntil { music("paused").isNotEmpty() }
            assertEquals("p1", music("playing").single().getString("playbackId"))
            // Seek, volume and title updates reach the player and the notification.
            app.shell.seekMusic(0.25)
            app.shell.setMusicVolume(0.5f.toDouble())
            app.shell.updateMusicPlayback("""{"title":"Renamed"}""")
            service.deliver()
            assertEquals(0.25, music("position").last().getDouble("position"), 0.01)
            assertEquals(0.5f, player.volume)
            assertEquals("Renamed", service.notification.extras.getString(Notification.EXTRA_TITLE))

            val actions = service.notification.actions
            assertEquals(listOf("Previous", "Play", "Next"), service.notification.titles())
            // Previous and Next taps reach the page as prev and next events, in that order.
            service.deliver(actions[0])
            service.deliver(actions[2])
            assertEquals(listOf("prev", "next"), app.events("music").map { it.getString("type") }.takeLast(2))

            // Resumed, the track plays to its end, which is reported once for p1.
            app.shell.resumeMusic()
            service.deliver()
            playUntil { music("ended").isNotEmpty() }
            assertEquals("p1", music("ended").single().getString("playbackId"))

            play("p2")
            service.deliver()
            // p3 comes with a file: URL. After 500 ms the player still holds p2, so that URL
            // wasn't loaded.
            play("p3", streamUrl = "file:///sdcard/song.wav")
            service.deliver()
            app.idleFor(500)
            // A Next intent carrying the old playback id p1 is ignored, so no second next event
            // appears.
            val stale = Intent(app.context, MusicKeepAliveService::class.java)
                .setAction(MusicKeepAliveService.ACTION_NEXT).putExtra(MusicKeepAliveService.EXTRA_PLAYBACK_ID, "p1")
            service.withIntent(stale).startCommand(0, ++startId)
            assertEquals(1, music("next").size)
            assertEquals("p2", player.currentMediaItem!!.mediaId)

            // Swiping the notification away runs its delete intent. That stops p2 and the service
            // stops itself.
            service.withIntent(shadowOf(service.notification.deleteIntent).savedIntent).startCommand(0, ++startId)
            assertEquals("p2", music("stopped").single().getString("playbackId"))
            assertTrue(shadowOf(service.get()).isStoppedBySelf)

            // A new service for p4, stopped from the page, stops itself, yet p2's stop is still
            // the only stopped event listed.
            play("p4")
            val next = Robolectric.buildService(MusicKeepAliveService::class.java).create()
            next.deliver()
            app.shell.stopMusicPlayback()
            next.deliver()
            assertTrue(shadowOf(next.get()).isStoppedBySelf)
            assertEquals(listOf("p2"), music("stopped").map { it.getString("playbackId") })
        } finally {
            // Stops the HTTP server even when an assertion fails.
            server.stop(0)
        }
    }
}
