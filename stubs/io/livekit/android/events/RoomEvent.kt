// Stand-in for the LiveKit Android client SDK's room events (see io/livekit/android/LiveKit.kt).
package io.livekit.android.events

import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.TrackPublication
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.SharedFlow

class EventListenable<T>(val events: SharedFlow<T>) {
    suspend fun collect(collector: FlowCollector<T>): Nothing = events.collect(collector)
}

sealed class RoomEvent(val room: Room) {
    class Disconnected(room: Room) : RoomEvent(room)
    class ParticipantConnected(room: Room, val participant: Participant) : RoomEvent(room)
    class ParticipantDisconnected(room: Room, val participant: Participant) : RoomEvent(room)
    class ParticipantAttributesChanged(room: Room, val participant: Participant) : RoomEvent(room)
    class ParticipantPermissionsChanged(room: Room, val participant: Participant) : RoomEvent(room)
    class TrackMuted(room: Room, val participant: Participant, val publication: TrackPublication) : RoomEvent(room)
    class TrackUnmuted(room: Room, val participant: Participant, val publication: TrackPublication) : RoomEvent(room)
    class TrackPublished(room: Room, val participant: Participant, val publication: TrackPublication) : RoomEvent(room)
    class TrackUnpublished(room: Room, val participant: Participant, val publication: TrackPublication) : RoomEvent(room)
    class TrackSubscribed(room: Room, val participant: Participant, val publication: TrackPublication) : RoomEvent(room)
    class TrackUnsubscribed(room: Room, val participant: Participant, val publication: TrackPublication) : RoomEvent(room)
    class ActiveSpeakersChanged(room: Room, val speakers: List<Participant>) : RoomEvent(room)
}
