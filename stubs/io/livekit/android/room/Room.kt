// Stand-in for the LiveKit Android client SDK's Room (see io/livekit/android/LiveKit.kt). It also
// plays the LiveKit server in process: the server* functions, which the app never calls, are what
// the server's messages would do (participants joining and leaving, tracks published, muted and
// unpublished, attributes changed, active speakers, the call ended), each posting its RoomEvent.
package io.livekit.android.room

import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.RemoteVideoTrack
import io.livekit.android.room.track.Track
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.yield
import livekit.org.webrtc.audio.JavaAudioDeviceModule
import org.json.JSONObject
import java.net.URI
import java.util.Base64

class Room internal constructor(val audioDeviceModule: JavaAudioDeviceModule?) {
    /**
     * Only two states here, while the SDK's Room also has CONNECTING and RECONNECTING.
     */
    enum class State { DISCONNECTED, CONNECTED }

    var state: State = State.DISCONNECTED
        private set

    private val eventFlow = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 256)
    val events = EventListenable(eventFlow)
    val localParticipant = LocalParticipant(this)
    private val remotes = LinkedHashMap<Participant.Identity, RemoteParticipant>()
    val remoteParticipants: Map<Participant.Identity, RemoteParticipant> get() = LinkedHashMap(remotes)
    private var lastSid = 0

    internal fun newSid(): String = "TR_${++lastSid}"

    /**
     * Joins with a ws:// or wss:// URL and an access token, a JWT whose payload gives the local
     * participant's identity (sub), name (name) and attributes (attributes).
     */
    suspend fun connect(url: String, token: String) {
        val scheme = runCatching { URI(url).scheme?.lowercase() }.getOrNull()
        require(scheme == "ws" || scheme == "wss") { "Invalid LiveKit URL: $url" }
        val parts = token.split('.')
        require(parts.size == 3 && parts.all { it.matches(BASE64URL) }) { "Invalid token" }
        // Only the payload is decoded here, so a token with a bad signature or past its expiry
        // still joins. The LiveKit server checks both and rejects such a token.
        val claims = try {
            JSONObject(String(Base64.getUrlDecoder().decode(parts[1]), Charsets.UTF_8))
        } catch (e: Exception) {
            throw IllegalArgumentException("Invalid token", e)
        }
        val identity = claims.optString("sub")
        require(identity.isNotEmpty()) { "Token has no identity" }
        localParticipant.identity = Participant.Identity(identity)
        localParticipant.name = claims.optString("name").ifEmpty { null }
        localParticipant.attributes = claims.optJSONObject("attributes").toStringMap()
        // The server's answer comes over the network: on a later turn of the caller's dispatcher.
        yield()
        state = State.CONNECTED
    }

    fun disconnect() {
        if (state == State.DISCONNECTED) return
        state = State.DISCONNECTED
        remotes.clear()
        post(RoomEvent.Disconnected())
    }

    private fun post(event: RoomEvent) {
        eventFlow.tryEmit(event)
    }

    private fun participant(identity: String): Participant =
        if (localParticipant.identity?.value == identity) localParticipant
        else remotes.getValue(Participant.Identity(identity))

    // The server's side.

    fun serverAddParticipant(identity: String, name: String? = null, attributes: Map<String, String> = emptyMap()): RemoteParticipant {
        val participant = RemoteParticipant(Participant.Identity(identity), name, attributes)
        remotes[Participant.Identity(identity)] = participant
        post(RoomEvent.ParticipantConnected())
        return participant
    }

    fun serverRemoveParticipant(identity: String) {
        remotes.remove(Participant.Identity(identity)) ?: return
        post(RoomEvent.ParticipantDisconnected())
    }

    /** A remote participant publishes its microphone or camera, and this room subscribes to it. */
    fun serverPublishTrack(identity: String, source: Track.Source): Track {
        val track = if (source == Track.Source.CAMERA) RemoteVideoTrack() else RemoteAudioTrack()
        participant(identity).publish(source, track, newSid())
        post(RoomEvent.TrackPublished())
        post(RoomEvent.TrackSubscribed())
        return track
    }

    fun serverUnpublishTrack(identity: String, source: Track.Source) {
        val participant = participant(identity)
        val publication = participant.getTrackPublication(source) ?: return
        participant.publications.remove(publication.sid)
        post(RoomEvent.TrackUnsubscribed())
        publication.track = null
        post(RoomEvent.TrackUnpublished())
    }

    fun serverSetTrackMuted(identity: String, source: Track.Source, muted: Boolean) {
        val publication = participant(identity).getTrackPublication(source) ?: return
        publication.muted = muted
        post(if (muted) RoomEvent.TrackMuted() else RoomEvent.TrackUnmuted())
    }

    /** Replaces a participant's attributes, the local one's included (e.g. serverMuted). */
    fun serverSetAttributes(identity: String, attributes: Map<String, String>) {
        val participant = participant(identity)
        participant.attributes = attributes
        post(RoomEvent.ParticipantAttributesChanged())
    }

    fun serverSetActiveSpeakers(vararg identities: String) {
        val all = listOf<Participant>(localParticipant) + remotes.values
        all.forEach { it.isSpeaking = it.identity?.value in identities }
        post(RoomEvent.ActiveSpeakersChanged(identities.map(::participant)))
    }

    /** The server ends the call. */
    fun serverEndCall() = disconnect()

    private companion object {
        val BASE64URL = Regex("[A-Za-z0-9_-]+")

        fun JSONObject?.toStringMap(): Map<String, String> =
            this?.keys()?.asSequence()?.associateWith { getString(it) } ?: emptyMap()
    }
}
