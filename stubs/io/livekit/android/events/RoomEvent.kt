// Stand-in for the LiveKit Android client SDK's room events (see io/livekit/android/LiveKit.kt).
package io.livekit.android.events

import io.livekit.android.room.participant.Participant
import kotlinx.coroutines.flow.SharedFlow

class EventListenable<T>(val events: SharedFlow<T>)

/**
 * Unlike the SDK's events, these carry no room, and only ActiveSpeakersChanged carries any data.
 */
sealed class RoomEvent {
    class Disconnected : RoomEvent()
    class ParticipantConnected : RoomEvent()
    class ParticipantDisconnected : RoomEvent()
    class ParticipantAttributesChanged : RoomEvent()
    class ParticipantPermissionsChanged : RoomEvent()
    class TrackMuted : RoomEvent()
    class TrackUnmuted : RoomEvent()
    class TrackPublished : RoomEvent()
    class TrackUnpublished : RoomEvent()
    class TrackSubscribed : RoomEvent()
    class TrackUnsubscribed : RoomEvent()
    class ActiveSpeakersChanged(val speakers: List<Participant>) : RoomEvent()
}
