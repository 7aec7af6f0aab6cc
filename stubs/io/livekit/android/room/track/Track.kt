// Stand-in for the LiveKit Android client SDK's tracks (see io/livekit/android/LiveKit.kt).
// Video frames travel in plain Java: a local track's captured frames pass through its video
// processor to its renderers; a remote track's frames come from the stand-in server (receiveFrame).
package io.livekit.android.room.track

import livekit.org.webrtc.VideoFrame
import livekit.org.webrtc.VideoProcessor
import livekit.org.webrtc.VideoSink
import java.util.concurrent.CopyOnWriteArrayList

abstract class Track {
    enum class Source { CAMERA, MICROPHONE }
}

class TrackPublication(val sid: String, val source: Track.Source, var track: Track?) {
    var muted: Boolean = false
        internal set
}

abstract class AudioTrack : Track()

class LocalAudioTrack : AudioTrack()

class RemoteAudioTrack : AudioTrack() {
    /** The playback volume last set, 1.0 until then. */
    @Volatile
    var volume: Double = 1.0
        private set

    fun setVolume(volume: Double) {
        this.volume = volume
    }
}

abstract class VideoTrack : Track() {
    private val renderers = CopyOnWriteArrayList<VideoSink>()

    fun addRenderer(renderer: VideoSink) {
        renderers.addIfAbsent(renderer)
    }

    fun removeRenderer(renderer: VideoSink) {
        renderers.remove(renderer)
    }

    protected fun render(frame: VideoFrame) {
        for (renderer in renderers) renderer.onFrame(frame)
    }
}

class RemoteVideoTrack : VideoTrack() {
    /** A frame arriving from the server for this track. */
    fun receiveFrame(frame: VideoFrame) = render(frame)
}

class LocalVideoTrack(private val videoProcessor: VideoProcessor?) : VideoTrack() {
    private var capturing = false

    /**
     * start, stop and dispose do nothing here, while in the SDK they act on the native track.
     */
    fun start() {}

    fun stop() {}

    fun startCapture() {
        capturing = true
        videoProcessor?.setSink { render(it) }
        videoProcessor?.onCapturerStarted(true)
    }

    fun stopCapture() {
        capturing = false
        videoProcessor?.onCapturerStopped()
        videoProcessor?.setSink(null)
    }

    fun dispose() {}

    /** A frame from the camera: dropped unless capturing, else through the processor if any. */
    fun captureFrame(frame: VideoFrame) {
        if (!capturing) return
        if (videoProcessor != null) videoProcessor.onFrameCaptured(frame) else render(frame)
    }
}
