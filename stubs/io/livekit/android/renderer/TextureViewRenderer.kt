// Stand-in for the LiveKit Android client SDK's video view (see io/livekit/android/LiveKit.kt):
// the real one draws through EGL and native WebRTC, which the JVM lacks. This plain view takes the
// frames a track hands it and counts them.
package io.livekit.android.renderer

import android.content.Context
import android.view.View
import livekit.org.webrtc.VideoFrame
import livekit.org.webrtc.VideoSink

class TextureViewRenderer(context: Context) : View(context), VideoSink {
    @Volatile
    var framesRendered = 0
        private set

    override fun onFrame(frame: VideoFrame) {
        framesRendered++
        postInvalidate()
    }

    /**
     * Does nothing here, while the SDK's release frees the view's rendering resources.
     */
    fun release() {}
}
