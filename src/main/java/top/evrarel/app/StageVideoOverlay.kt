package top.evrarel.app

import android.app.Activity
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.track.VideoTrack
import org.json.JSONObject

/**
 * Draws participants' camera video natively over the WebView, where the page asks.
 *
 * The page sends `{"tiles":[{"identity":"alice::cam","x":0,"y":0,"width":320,"height":180}]}`
 * (PinqShell.updateStageVideoTiles): one tile a participant, its rectangle in the page's CSS
 * pixels; the identity may carry a "::" suffix. Each tile is a video view in a layer over the
 * WebView that lets touches through, bound to the camera track that the controller resolves.
 */
class StageVideoOverlay(
    private val activity: Activity,
    private val controller: VoiceRoomController,
) {
    /**
     * track is the track the view is currently added to, so a rebind or removal can detach it from
     * that track.
     */
    private class Tile(val view: TextureViewRenderer, var track: VideoTrack? = null)

    private var layer: FrameLayout? = null
    /**
     * Keyed by the full identity the page sends, suffix included. Insertion order follows the
     * first time each tile appeared.
     */
    private val tiles = LinkedHashMap<String, Tile>()

    fun attachToWebView(webView: WebView) {
        // A second attach does nothing. Without a ViewGroup parent there is no layer, and
        // updateTiles then ignores every call.
        if (layer != null) return
        val parent = webView.parent as? ViewGroup ?: return
        // Neither the layer nor its views take touches, so they reach the WebView below.
        val overlay = FrameLayout(activity)
        // Added after the WebView, so it draws above it.
        parent.addView(overlay, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        layer = overlay
    }

    /** Lays out the tiles the page lists and removes the others; JSON that doesn't parse is ignored. */
    fun updateTiles(json: String) {
        val overlay = layer ?: return
        val wanted = try {
            // Parsing finishes before anything changes, so bad JSON leaves the tiles as they were.
            // A repeated identity keeps its last entry.
            val array = JSONObject(json).getJSONArray("tiles")
            (0 until array.length()).map { array.getJSONObject(it) }.associateBy { it.getString("identity") }
        } catch (_: Exception) {
            return
        }
        (tiles.keys - wanted.keys).forEach { removeTile(it) }
        // With the viewport at device width and scale 1, a CSS pixel is one density-independent pixel.
        val scale = activity.resources.displayMetrics.density
        for ((identity, spec) in wanted) {
            val tile = tiles.getOrPut(identity) {
                Tile(TextureViewRenderer(activity)).also { overlay.addView(it.view) }
            }
            tile.view.layoutParams = FrameLayout.LayoutParams(
                (spec.getDouble("width") * scale).toInt(),
                (spec.getDouble("height") * scale).toInt(),
            ).apply {
                leftMargin = (spec.getDouble("x") * scale).toInt()
                topMargin = (spec.getDouble("y") * scale).toInt()
            }
            bind(identity, tile)
        }
    }

    /** Binds each tile to its participant's current camera track, or to none. */
    fun rebindTracks() {
        tiles.forEach { (identity, tile) -> bind(identity, tile) }
    }

    fun clear() {
        // The keys are copied first because removeTile changes the map.
        tiles.keys.toList().forEach { removeTile(it) }
    }

    private fun bind(identity: String, tile: Tile) {
        val track = controller.resolveCameraTrack(identity)
        // An unchanged track returns early, so the view is never added twice as a renderer of the
        // same track.
        if (track === tile.track) return
        // The view is detached from the old track before it is added to the new one, so it never
        // renders two tracks.
        tile.track?.removeRenderer(tile.view)
        track?.addRenderer(tile.view)
        tile.track = track
    }

    private fun removeTile(identity: String) {
        val tile = tiles.remove(identity) ?: return
        // The view stops rendering and leaves the layer before it is released.
        tile.track?.removeRenderer(tile.view)
        layer?.removeView(tile.view)
        tile.view.release()
    }
}
