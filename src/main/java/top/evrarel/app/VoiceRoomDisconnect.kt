package top.evrarel.app

import io.livekit.android.room.Room

/**
 * Errors turning the camera off are swallowed so the disconnect still runs.
 */
internal suspend fun VoiceRoomController.disconnectRoom(room: Room) {
    // A failure to turn the camera off must not block the disconnect.
    try {
        room.localParticipant.setCameraEnabled(false)
    } catch (_: Exception) {
    }
    disconnectInternal(emitDisconnected = true)
}
