/*
 * Switches the local camera on or off and reports the result as JSON events, then refreshes
 * participants and tracks. A first enable builds and publishes a mirrored track by hand, while
 * later toggles go through the participant's camera switch. Any failure is emitted as an error,
 * followed by camera disabled.
 */
package top.evrarel.app

import io.livekit.android.room.Room
import io.livekit.android.room.track.Track
import org.json.JSONObject

internal suspend fun VoiceRoomController.setCameraEnabledRoom(room: Room, enabled: Boolean) {
    try {
        val cameraPublication = room.localParticipant.getTrackPublication(Track.Source.CAMERA)
        if (enabled && cameraPublication == null) {
            val track = room.localParticipant.createVideoTrack(videoProcessor = cameraMirrorProcessor)
            // An unpublished track is stopped and disposed here, whether publishing failed or
            // starting or publishing threw, so capture does not keep running with nothing to send.
            try {
                track.start()
                track.startCapture()
                if (!room.localParticipant.publishVideoTrack(track)) error("camera failed to publish")
            } catch (e: Exception) {
                track.stopCapture()
                track.stop()
                track.dispose()
                throw e
            }
        } else {
            room.localParticipant.setCameraEnabled(enabled)
        }
        emit(JSONObject().put("type", "camera").put("enabled", enabled))
        emitParticipants()
        notifyTracksChanged()
    } catch (e: Exception) {
        // If the exception has no message, a fixed text is used instead, so the error event always
        // carries a message.
        emit(JSONObject().put("type", "error").put("message", e.message ?: "camera failed"))
        emit(JSONObject().put("type", "camera").put("enabled", false))
        emitParticipants()
        notifyTracksChanged()
    }
}
