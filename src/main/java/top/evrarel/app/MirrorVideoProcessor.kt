package top.evrarel.app

import livekit.org.webrtc.JavaI420Buffer
import livekit.org.webrtc.VideoFrame
import livekit.org.webrtc.VideoProcessor
import livekit.org.webrtc.VideoSink
import java.nio.ByteBuffer

/**
 * Camera frame processor: while enabled, each captured frame goes to the sink mirrored left to
 * right as it is shown, that is after its rotation; while disabled, unchanged. The mirrored I420
 * buffer is built in plain Java over direct buffers.
 */
class MirrorVideoProcessor : VideoProcessor {
    /**
     * Read on every frame and set from elsewhere; volatile makes a change visible to the next
     * frame without a lock.
     */
    @Volatile
    private var enabled = true
    @Volatile
    private var sink: VideoSink? = null

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    override fun setSink(sink: VideoSink?) {
        this.sink = sink
    }

    override fun onCapturerStarted(success: Boolean) {}

    override fun onCapturerStopped() {}

    override fun onFrameCaptured(frame: VideoFrame) {
        // With no sink set, the frame is dropped rather than passed on.
        val target = sink ?: return
        if (!enabled) {
            target.onFrame(frame)
            return
        }
        // A buffer that can't be read as I420 is dropped.
        val mirrored = mirror(frame) ?: return
        // The mirrored frame was created here, so it is released here once the sink call returns
        // or throws.
        try {
            target.onFrame(mirrored)
        } finally {
            mirrored.release()
        }
    }

    private fun mirror(frame: VideoFrame): VideoFrame? {
        // toI420 may return null. The I420 copy is released in the finally block whether or not
        // the mirroring succeeds.
        val source = frame.buffer.toI420() ?: return null
        try {
            val width = source.width
            val height = source.height
            // Chroma planes are half size, rounded up: a 5x3 frame has 3x2 chroma planes.
            val chromaWidth = (width + 1) / 2
            val chromaHeight = (height + 1) / 2
            // Rotated a quarter turn, the shown left-right axis is the buffer's top-bottom one.
            val flipRows = frame.rotation % 180 != 0
            val buffer = JavaI420Buffer.wrap(
                width, height,
                flip(source.dataY, source.strideY, width, height, flipRows), width,
                flip(source.dataU, source.strideU, chromaWidth, chromaHeight, flipRows), chromaWidth,
                flip(source.dataV, source.strideV, chromaWidth, chromaHeight, flipRows), chromaWidth,
                null,
            )
            // The rotation is kept, so the sink still rotates the frame; the flip axis was chosen
            // for that shown orientation.
            return VideoFrame(buffer, frame.rotation, frame.timestampNs)
        } finally {
            source.release()
        }
    }

    private fun flip(plane: ByteBuffer, stride: Int, width: Int, height: Int, flipRows: Boolean): ByteBuffer {
        // The output is tightly packed with stride equal to width, so any padding in the source
        // stride is dropped.
        val out = ByteBuffer.allocateDirect(width * height)
        for (row in 0 until height) {
            // For a 2x2 luma of 1 2 / 3 4, flipping rows gives 3 4 / 1 2 and flipping columns
            // gives 2 1 / 4 3.
            val sourceRow = (if (flipRows) height - 1 - row else row) * stride
            for (column in 0 until width) {
                val sourceColumn = if (flipRows) column else width - 1 - column
                // Absolute get and put leave both buffers' positions unchanged.
                out.put(row * width + column, plane.get(sourceRow + sourceColumn))
            }
        }
        return out
    }
}
