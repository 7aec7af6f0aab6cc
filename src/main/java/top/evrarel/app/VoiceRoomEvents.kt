/*
 * Feeds each room event to handleEvent, suspending while the event flow runs.
 */
package top.evrarel.app

import io.livekit.android.room.Room

internal suspend fun VoiceRoomController.collectRoomEvents(liveRoom: Room) {
    liveRoom.events.events.collect { event ->
        handleEvent(event)
    }
}
