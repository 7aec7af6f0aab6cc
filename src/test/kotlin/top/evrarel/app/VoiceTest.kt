/*
 * Tests the voice room from the PinqShell bridge through the room's server side. It covers
 * connecting with the microphone permission flow, the mute and deafen rules, per-participant
 * volume, forwarded attributes and active speakers, and audio device choices. The test drives the
 * server side through app.room. Each check reads, in order, the voice events the page received, or
 * the controller's own state. Most steps run app.idle() first, so work posted to the main looper
 * is done before asserting.
 */
package top.evrarel.app

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioPort
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.Track
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import kotlin.concurrent.thread

/** The voice room, from PinqShell through the LiveKit stand-in. */
@RunWith(RobolectricTestRunner::class)
class VoiceTest {
    private val app = AppHost(Manifest.permission.POST_NOTIFICATIONS)

    private fun types() = app.events("voice").map { it.getString("type") }

    private fun micStates() = app.voice("mic").map { it.getBoolean("enabled") }

    private fun deafStates() = app.voice("deafened").map { it.getBoolean("enabled") }

    /**
     * Drains the queue of started services and returns their actions in order, so a later call
     * sees only newer ones.
     */
    private fun startedServiceActions() = generateSequence { shadowOf(app.context).nextStartedService?.action }.toList()

    @Test
    fun connectAsksForTheMicrophoneThenJoinsAndDisconnects() {
        // A request with no token is refused with an error before any permission is asked.
        app.shell.connectVoice("""{"url":"wss://lk.example"}""")
        assertEquals("Missing url or token", app.voice("error").single().getString("message"))

        // Without RECORD_AUDIO the call only requests it. Connecting starts once the grant result
        // arrives.
        app.shell.connectVoice(app.connectJson())
        val asked = shadowOf(app.activity).lastRequestedPermission
        assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions.single())
        assertFalse("connecting" in types())
        app.grant(Manifest.permission.RECORD_AUDIO)
        app.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        app.idle()

        // The earlier error comes first, then connecting, connected, the participant list, and the
        // mic and speaker device lists.
        assertEquals(listOf("error", "connecting", "connected", "participants", "mics", "speakers"), types())
        val connected = app.voice("connected").single()
        assertEquals("alice", connected.getString("identity"))
        assertEquals("Alice", connected.getString("name"))
        assertTrue(connected.getBoolean("micEnabled"))
        assertTrue(app.voiceRoom.isMicEnabled())
        // Connecting starts the voice keep-alive service, and disconnecting sends it the stop
        // action.
        assertEquals(VoiceKeepAliveService.ACTION_START, startedServiceActions().first())

        app.shell.disconnectVoice()
        app.idle()
        assertEquals("disconnected", types().last())
        assertEquals(null, app.voiceRoom.roomOrNull())
        assertEquals(VoiceKeepAliveService.ACTION_STOP, startedServiceActions().last())
    }

    @Test
    fun connectingAgainDuringTheHandshakeKeepsTheNewRoom() {
        app.grant(Manifest.permission.RECORD_AUDIO)
        // A second connect comes before the first handshake ends. Both report connecting, but only
        // one connected follows, and the mic is on in the room that is kept.
        app.shell.connectVoice(app.connectJson())
        app.connect()
        assertEquals(listOf("connecting", "connecting", "connected", "participants", "mics", "speakers"), types())
        assertTrue(app.voiceRoom.isMicEnabled())
    }

    @Test
    fun deniedMicrophoneAndRefusedUrlReachThePage() {
        app.shell.connectVoice(app.connectJson())
        val asked = shadowOf(app.activity).lastRequestedPermission
        app.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Microphone permission denied", app.voice("error").single().getString("message"))

        // An https URL fails as an invalid LiveKit URL after connecting starts. Every event after
        // the earlier denial carries the new session id s2.
        app.connect(app.connectJson(url = "https://lk.example", sessionId = "s2"))
        assertEquals(listOf("error", "connecting", "error", "disconnected"), types())
        assertTrue(app.events("voice").drop(1).all { it.getString("sessionId") == "s2" })
        assertTrue(app.voice("error").last().getString("message").startsWith("Invalid LiveKit URL"))
    }

    @Test
    fun muteFollowsUserIntentAdmissionsAndServerMute() {
        app.connect()
        // A user-intent mute holds: the plain unmute after it is reported as a second false, and
        // the mic stays off.
        app.shell.setMicEnabledWithIntent(false, true)
        app.idle()
        app.shell.setMicEnabled(true)
        app.idle()
        assertEquals(listOf(false, false), micStates())
        assertFalse(app.voiceRoom.isMicEnabled())
        app.shell.setMicEnabledWithIntent(true, true)
        app.idle()
        assertTrue(app.voiceRoom.isMicEnabled())

        // Both mutes are admitted on the page's thread; the first is no longer pending when it runs.
        repeat(2) { thread { app.shell.setMicEnabled(false) }.join() }
        app.idle()
        // The list reads false, false from above, then true from the user-intent unmute, then one
        // false for the two mutes.
        assertEquals(listOf(false, false, true, false), micStates())
        // An unmute without user intent now takes effect.
        app.shell.setMicEnabledWithIntent(true, false)
        app.idle()
        assertTrue(app.voiceRoom.isMicEnabled())

        // With serverMuted set to "1", a user-intent unmute is reported as off and the mic stays
        // off.
        app.room.serverSetAttributes("alice", mapOf("serverMuted" to "1"))
        app.idle()
        app.shell.setMicEnabledWithIntent(false, true)
        app.shell.setMicEnabledWithIntent(true, true)
        app.idle()
        assertEquals(false, micStates().last())
        assertFalse(app.voiceRoom.isMicEnabled())
    }

    @Test
    fun deafenSilencesTheRoomAndUndeafenRestoresTheMic() {
        app.connect()
        app.room.serverAddParticipant("bob")
        val bobMic = app.room.serverPublishTrack("bob", Track.Source.MICROPHONE) as RemoteAudioTrack
        app.idle()

        // Deafening mutes the mic and sets remote mic volume to 0. Undeafening turns the mic back
        // on and restores volume 1.
        app.shell.setDeafened(true)
        app.idle()
        assertEquals(listOf(true), deafStates())
        assertEquals(false, micStates().last())
        assertEquals(0.0, bobMic.volume, 0.0)
        app.shell.setDeafened(false)
        app.idle()
        assertEquals(true, micStates().last())
        assertEquals(1.0, bobMic.volume, 0.0)

        // Four calls queued before one idle give the six deafened events true, false, true, false,
        // true, false, and the last three mic events are all off.
        app.shell.setDeafenedWithMicIntent(true, true, true)
        app.shell.setDeafenedWithMicIntent(false, false, true)
        app.shell.setDeafened(true)
        app.shell.setDeafenedWithMic(false, true)
        app.idle()
        assertEquals(listOf(true, false, true, false, true, false), deafStates())
        assertEquals(listOf(false, false, false), micStates().takeLast(3))

        app.shell.setDeafened(true)
        app.idle()
        // The notification's mute toggle, pressed while deafened, ends the deafen.
        app.activity.handleVoiceNotificationToggleMute()
        app.idle()
        assertEquals(false, deafStates().last())
        assertEquals(false, app.voiceRoom.isLocalDeafened)
    }

    @Test
    fun participantVolumeIsClampedAndAppliedToThatMicOnly() {
        app.connect()
        val mics = listOf("bob", "carol").map {
            app.room.serverAddParticipant(it)
            app.room.serverPublishTrack(it, Track.Source.MICROPHONE) as RemoteAudioTrack
        }
        app.idle()
        // The volume is clamped to 0..2 and set on that participant's mic only. 3.5 gives 2.0,
        // -1.0 gives 0.0, and the other mic stays at 1.0.
        app.shell.setParticipantVolume("bob", 3.5)
        app.idle()
        assertEquals(listOf(2.0, 1.0), mics.map { it.volume })
        app.shell.setParticipantVolume("bob", -1.0)
        app.idle()
        assertEquals(listOf(0.0, 1.0), mics.map { it.volume })
    }

    @Test
    fun participantsCarryForwardedAttributesAndSpeakersAreReported() {
        app.connect()
        // Only isBot and serverMuted are forwarded; the other key is left out. Index 1 is used
        // because the local participant comes first.
        app.room.serverAddParticipant("bot", "Bot", mapOf("isBot" to "1", "serverMuted" to "0", "secret" to "x"))
        app.idle()
        val bot = app.voice("participants").last().getJSONArray("participants").getJSONObject(1)
        assertEquals("bot", bot.getString("identity"))
        assertEquals("{\"isBot\":\"1\",\"serverMuted\":\"0\"}", bot.getJSONObject("attributes").toString())

        // Active speakers arrive as one event of identities and set isSpeaking in the next
        // participant list.
        app.room.serverSetActiveSpeakers("bot")
        app.idle()
        assertEquals("[\"bot\"]", app.voice("activeSpeakers").single().getJSONArray("identities").toString())
        assertTrue(app.voice("participants").last().getJSONArray("participants").getJSONObject(1).getBoolean("isSpeaking"))
    }

    /**
     * Builds an AudioDeviceInfo with the given id, name and role by setting private AudioPort
     * fields through reflection. An input also gets the internal input-device type.
     */
    private fun device(type: Int, id: Int, name: String, source: Boolean): AudioDeviceInfo {
        val info = AudioDeviceInfoBuilder.newBuilder().setType(type).build()
        fun field(owner: Class<*>, name: String) = owner.getDeclaredField(name).apply { isAccessible = true }
        val port = field(AudioDeviceInfo::class.java, "mPort").get(info)
        val handle = field(AudioPort::class.java, "mHandle").get(port)
        field(handle.javaClass, "mId").set(handle, id)
        field(AudioPort::class.java, "mName").set(port, name)
        field(AudioPort::class.java, "mRole").set(port, if (source) AudioPort.ROLE_SOURCE else AudioPort.ROLE_SINK)
        if (source) field(port.javaClass, "mType").set(port, AudioDeviceInfo.convertDeviceTypeToInternalInputDevice(type))
        return info
    }

    @Test
    fun microphoneAndSpeakerChoicesAreListedStoredAndKept() {
        val audio = app.context.getSystemService(AudioManager::class.java)!!
        val builtinMic = device(AudioDeviceInfo.TYPE_BUILTIN_MIC, 1, "Pixel", true)
        val headsetMic = device(AudioDeviceInfo.TYPE_WIRED_HEADSET, 2, "Jack", true)
        val earpiece = device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, 3, "Pixel", false)
        val speaker = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 4, "Pixel", false)
        // Inputs are given out of id order. Speakers are given with the built-in speaker first.
        shadowOf(audio).setInputDevices(listOf(headsetMic, builtinMic))
        shadowOf(audio).setAvailableCommunicationDevices(listOf(speaker, earpiece))
        app.connect()
        val mics = JSONArray(app.shell.listMicrophones())
        // Mics come back as ids 1 then 2, and the wired-headset input is labelled "Headset
        // (Jack)". The earpiece is listed first as Phone and becomes the communication device on
        // connect.
        assertEquals(listOf(1, 2), (0 until mics.length()).map { mics.getJSONObject(it).getInt("id") })
        assertEquals("Headset (Jack)", mics.getJSONObject(1).getString("label"))
        assertTrue(app.shell.listSpeakers().startsWith("[{\"id\":3,\"label\":\"Phone (Pixel)\""))
        assertEquals(earpiece.id, audio.communicationDevice!!.id)

        // An existing mic or speaker id returns true and reports the choice. An unknown id, or a
        // speaker's id passed as a mic, returns false. The chosen speaker becomes the
        // communication device.
        assertTrue(app.shell.setMicrophone(2))
        assertTrue(app.shell.setSpeaker(4))
        assertFalse(app.shell.setSpeaker(9))
        assertFalse(app.shell.setMicrophone(3))
        app.idle()
        assertEquals(2, app.voice("micDevice").single().getInt("id"))
        assertEquals(4, app.voice("speakerDevice").single().getInt("id"))
        assertEquals(speaker.id, audio.communicationDevice!!.id)

        // After reconnecting, both stored choices are selected again and the speaker is applied
        // again.
        app.shell.disconnectVoice()
        app.connect()
        assertEquals(2, app.voice("mics").last().getInt("selectedId"))
        assertEquals(4, app.voice("speakers").last().getInt("selectedId"))
        assertEquals(speaker.id, audio.communicationDevice!!.id)
    }
}
