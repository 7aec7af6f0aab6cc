// Stand-in for the LiveKit Android client SDK's participants (see io/livekit/android/LiveKit.kt).
package io.livekit.android.room.participant

import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import livekit.org.webrtc.VideoProcessor

abstract class Participant(identity: Identity?, name: String?, attributes: Map<String, String>) {
    data class Identity(val value: String)

    var identity: Identity? = identity
        internal set
    var name: String? = name
        internal set
    var attributes: Map<String, String> = attributes
        internal set
    var isSpeaking: Boolean = false
        internal set

    /** Publications by track sid. */
    internal val publications = LinkedHashMap<String, TrackPublication>()

    val trackPublications: Map<String, TrackPublication> get() = LinkedHashMap(publications)

    fun getTrackPublication(source: Track.Source): TrackPublication? =
        publications.values.firstOrNull { it.source == source }

    internal fun publish(source: Track.Source, track: Track, sid: String): TrackPublication =
        TrackPublication(sid, source, track).also { publications[sid] = it }
}

class RemoteParticipant(identity: Identity, name: String?, attributes: Map<String, String>) :
    Participant(identity, name, attributes)

class LocalParticipant internal constructor(private val room: Room) : Participant(null, null, emptyMap()) {

    /** Publishes the microphone on the first enable; later calls mute or unmute it. */
    suspend fun setMicrophoneEnabled(enabled: Boolean) {
        val publication = getTrackPublication(Track.Source.MICROPHONE)
        if (publication == null) {
            if (enabled) publish(Track.Source.MICROPHONE, LocalAudioTrack(), room.newSid())
        } else {
            publication.muted = !enabled
        }
    }

    /** Publishes a camera track on the first enable; later calls mute or unmute it. */
    suspend fun setCameraEnabled(enabled: Boolean) {
        val publication = getTrackPublication(Track.Source.CAMERA)
        if (publication == null) {
            if (enabled) publishVideoTrack(createVideoTrack().apply { startCapture() })
        } else {
            publication.muted = !enabled
        }
    }

    fun createVideoTrack(videoProcessor: VideoProcessor? = null): LocalVideoTrack =
        LocalVideoTrack(videoProcessor)

    /** Publishes the track as the camera; false once the room is no longer connected. */
    suspend fun publishVideoTrack(track: LocalVideoTrack): Boolean {
        if (room.state != Room.State.CONNECTED) return false
        publish(Track.Source.CAMERA, track, room.newSid())
        return true
    }
}
