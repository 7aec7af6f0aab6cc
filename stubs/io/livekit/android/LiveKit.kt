// Stand-in for the LiveKit Android client SDK (io.livekit.android), which cannot run on the JVM:
// only the members this app calls, written from its calls. The room plays the LiveKit server's
// part in process (see Room).
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room
import livekit.org.webrtc.audio.JavaAudioDeviceModule

sealed class AudioType {
    class CallAudioType : AudioType()
}

class AudioOptions(
    val audioOutputType: AudioType? = null,
    val javaAudioDeviceModule: JavaAudioDeviceModule? = null,
)

class LiveKitOverrides(val audioOptions: AudioOptions? = null)

object LiveKit {
    /**
     * appContext goes unused in this stub, while the SDK builds its room with it.
     */
    fun create(appContext: Context, overrides: LiveKitOverrides = LiveKitOverrides()): Room =
        Room(overrides.audioOptions?.javaAudioDeviceModule)
}
