/*
 * Tests camera publishing with the mirror processor, and native stage video over the WebView.
 * Every frame is a 2x2 I420 buffer whose luma reads 1 2 / 3 4, so recording the four luma bytes a
 * sink gets shows whether, and along which axis, a frame was flipped. The stage test has the room
 * add a remote participant and publish a camera. The page then lays out tiles, and the test counts
 * the frames that reach the tile's renderer.
 */
package top.evrarel.app

import android.Manifest
import android.content.pm.PackageManager
import android.view.ViewGroup
import android.widget.FrameLayout
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.RemoteVideoTrack
import io.livekit.android.room.track.Track
import livekit.org.webrtc.JavaI420Buffer
import livekit.org.webrtc.VideoFrame
import livekit.org.webrtc.VideoSink
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer

/** The camera with mirroring, and stage video over the WebView. */
@RunWith(RobolectricTestRunner::class)
class CameraStageTest {
    /**
     * POST_NOTIFICATIONS is granted beforehand, so lastRequestedPermission below is the camera
     * request and not the one made on start.
     */
    private val app = AppHost(Manifest.permission.POST_NOTIFICATIONS)

    /**
     * Direct buffers, rewound so reads start at byte 0. With a 2x2 frame each chroma plane is (2 +
     * 1) / 2 = 1 byte wide and high.
     */
    private fun plane(vararg bytes: Int) = ByteBuffer.allocateDirect(bytes.size).apply { bytes.forEach { put(it.toByte()) }; rewind() }

    /** A 2x2 frame whose luma reads 1 2 / 3 4. */
    private fun frame(rotation: Int = 0) =
        VideoFrame(JavaI420Buffer.wrap(2, 2, plane(1, 2, 3, 4), 2, plane(5), 1, plane(6), 1, null), rotation, 0)

    /** Keeps the luma of each frame it gets. */
    private class LumaSink : VideoSink {
        // One list of four luma values for each frame, in the order frames arrived.
        val lumas = mutableListOf<List<Int>>()
        override fun onFrame(frame: VideoFrame) {
            // toI420 hands back a buffer the caller owns, so it is released after reading.
            val buffer = frame.buffer.toI420()!!
            // Index i maps to row i / 2 and column i % 2 through the stride: 0..3 read (0,0),
            // (0,1), (1,0), (1,1), the order the frame helper lists them.
            lumas += (0 until 4).map { buffer.dataY.get(it / 2 * buffer.strideY + it % 2).toInt() }
            buffer.release()
        }
    }

    @Test
    fun cameraPublishesMirroredFramesAndTheMirrorSettingIsKept() {
        // Before joining a room, enabling the camera only reports an error.
        app.shell.setCameraEnabled(true)
        assertEquals("Not connected to voice", app.voice("error").single().getString("message"))
        app.connect()
        // With the permission already granted, enabling asks for nothing and reports the camera as
        // on, also in the local participant's entry.
        app.grant(Manifest.permission.CAMERA)
        app.shell.setCameraEnabled(true)
        app.idle()
        assertEquals(true, app.voice("camera").single().getBoolean("enabled"))
        val local = app.voice("participants").last().getJSONArray("participants").getJSONObject(0)
        assertTrue(local.getBoolean("isCameraEnabled"))

        // The local camera track resolves from the bare identity, with no "::" suffix.
        val track = app.voiceRoom.resolveCameraTrack("alice") as LocalVideoTrack
        val sink = LumaSink().also { track.addRenderer(it) }
        // With mirroring on, rotation 0 swaps columns, so 1 2 / 3 4 becomes 2 1 / 4 3. At 90
        // degrees the shown left-right axis is the buffer's rows, so rows swap to 3 4 / 1 2. With
        // the mirror off, the frame passes unchanged.
        track.captureFrame(frame())
        track.captureFrame(frame(rotation = 90))
        app.shell.setCameraMirrorEnabled(false)
        app.idle()
        track.captureFrame(frame())
        assertEquals(listOf(listOf(2, 1, 4, 3), listOf(3, 4, 1, 2), listOf(1, 2, 3, 4)), sink.lumas)

        // A second controller built on the same context passes the frame through unmirrored, so
        // the disabled setting carries over to it.
        val next = VoiceRoomController(app.context, object : VoiceRoomController.Listener {
            override fun onNativeVoiceEvent(json: String) {}
        })
        val nextSink = LumaSink()
        next.cameraMirrorProcessor.setSink(nextSink)
        next.cameraMirrorProcessor.onFrameCaptured(frame())
        assertEquals(listOf(listOf(1, 2, 3, 4)), nextSink.lumas)
    }

    @Test
    fun deniedCameraPermissionTurnsTheCameraOff() {
        app.connect()
        // Without the camera permission, enabling requests exactly that permission. Denying it
        // reports an error and one camera-off event.
        app.shell.setCameraEnabled(true)
        val asked = shadowOf(app.activity).lastRequestedPermission
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions.single())
        app.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Camera permission denied", app.voice("error").single().getString("message"))
        assertEquals(false, app.voice("camera").single().getBoolean("enabled"))
    }

    /**
     * The overlay is the single FrameLayout among the WebView's siblings, and each of its children
     * is one tile.
     */
    private fun tiles(): List<TextureViewRenderer> {
        val parent = app.webView.parent as ViewGroup
        val layer = (0 until parent.childCount).map(parent::getChildAt).filterIsInstance<FrameLayout>().single()
        return (0 until layer.childCount).map { layer.getChildAt(it) as TextureViewRenderer }
    }

    @Test
    fun stageTilesDrawRemoteCamerasWhereThePageSays() {
        app.connect()
        // The room adds a participant and publishes its camera. The page then asks for a tile
        // under the identity with a "::cam" suffix, which still binds to that participant's track.
        app.room.serverAddParticipant("bob")
        val camera = app.room.serverPublishTrack("bob", Track.Source.CAMERA) as RemoteVideoTrack
        app.idle()
        val bobTile = """{"tiles":[{"identity":"bob::cam","x":10,"y":20,"width":160,"height":90}]}"""
        app.shell.updateStageVideoTiles(bobTile)
        app.idle()

        val view = tiles().single()
        val density = app.activity.resources.displayMetrics.density
        val params = view.layoutParams as FrameLayout.LayoutParams
        // CSS pixels are multiplied by display density and truncated. For example, at density 1.5,
        // x 10 becomes a 15 px margin and width 160 becomes 240 px.
        assertEquals(listOf(10, 20, 160, 90).map { (it * density).toInt() }, listOf(params.leftMargin, params.topMargin, params.width, params.height))
        camera.receiveFrame(frame())
        assertEquals(1, view.framesRendered)

        // After unpublishing, the count stays at 1: the tile no longer renders the old track.
        app.room.serverUnpublishTrack("bob", Track.Source.CAMERA)
        app.idle()
        camera.receiveFrame(frame())
        assertEquals(1, view.framesRendered)

        // Truncated JSON is ignored and the tile stays. An empty list removes it.
        app.shell.updateStageVideoTiles("{\"tiles\":")
        app.idle()
        assertEquals(1, tiles().size)
        app.shell.updateStageVideoTiles("""{"tiles":[]}""")
        app.idle()
        assertEquals(0, tiles().size)

        // Disconnecting removes the tiles, even ones laid out just before.
        app.shell.updateStageVideoTiles(bobTile)
        app.shell.disconnectVoice()
        app.idle()
        assertEquals(0, tiles().size)
    }
}
