/*
 * Plays one HTTP or HTTPS audio stream at a time through ExoPlayer and keeps it alive as a
 * media-playback foreground service. The static helpers turn calls into intents, and
 * onStartCommand dispatches each intent by its action. Player callbacks, seeks and skips are sent
 * to the current MainActivity as small JSON strings. activePlaybackId is the shared key: listener
 * callbacks, notification buttons and the deferred stop all drop anything tagged with another id.
 * Every publish reposts the foreground notification and sets sRunning. The pause, seek, volume and
 * metadata helpers do nothing until a command has been handled and has set sRunning.
 */
package top.evrarel.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.ForwardingPlayer;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaStyleNotificationHelper;

import org.json.JSONObject;

/**
 * Native Android music playback service.
 *
 * Audio playback is owned here via Media3 ExoPlayer and a MediaSession; playback
 * events are forwarded to the web layer through {@link MainActivity}.
 */
public class MusicKeepAliveService extends Service {
    /**
     * The playback id extra is only put on the notification's pending intents; onStartCommand uses
     * it to discard taps on a notification built for an earlier track.
     */
    public static final String EXTRA_JSON = "json";
    public static final String EXTRA_PLAYBACK_ID = "playbackId";

    public static final String ACTION_STOP = "top.evrarel.app.action.MUSIC_STOP";
    public static final String ACTION_PLAY_MEDIA = "top.evrarel.app.action.MUSIC_PLAY_MEDIA";
    public static final String ACTION_PAUSE = "top.evrarel.app.action.MUSIC_PAUSE";
    public static final String ACTION_RESUME = "top.evrarel.app.action.MUSIC_RESUME";
    public static final String ACTION_SEEK = "top.evrarel.app.action.MUSIC_SEEK";
    public static final String ACTION_VOLUME = "top.evrarel.app.action.MUSIC_VOLUME";
    public static final String ACTION_METADATA = "top.evrarel.app.action.MUSIC_METADATA";
    public static final String ACTION_NEXT = "top.evrarel.app.action.MUSIC_NEXT";
    public static final String ACTION_PREV = "top.evrarel.app.action.MUSIC_PREV";
    public static final String ACTION_DISMISS = "top.evrarel.app.action.MUSIC_DISMISS";
    /**
     * Sent by the notification's Play button and handled exactly like ACTION_RESUME.
     */
    public static final String ACTION_NOTIFICATION_PLAY =
        "top.evrarel.app.action.MUSIC_NOTIFICATION_PLAY";
    public static final String EXTRA_POSITION = "position";
    public static final String EXTRA_VOLUME = "volume";

    /**
     * Every startForeground call reuses NOTIFICATION_ID, so each publish replaces the one
     * notification instead of adding another.
     */
    private static final String CHANNEL_ID = "pinq_music_playback";
    private static final int NOTIFICATION_ID = 71002;
    /**
     * While playing, a "position" event is sent about every 400 ms.
     */
    private static final long POSITION_TICK_MS = 400;

    /**
     * Set true by publish and false by teardown and onDestroy. It is volatile because the static
     * helpers read it.
     */
    private static volatile boolean sRunning = false;

    public static boolean isRunning() {
        return sRunning;
    }

    // -- Public command helpers --

    public static void play(Context context, String json) {
        // A null json becomes "{}"; playFromJson then ignores it because there is no streamUrl,
        // but the notification is still published.
        Intent intent = new Intent(context, MusicKeepAliveService.class);
        intent.setAction(ACTION_PLAY_MEDIA);
        intent.putExtra(EXTRA_JSON, json != null ? json : "{}");
        // Always uses a foreground start, because onStartCommand calls publish (startForeground)
        // before it handles the action.
        startService(context, intent, true);
    }

    public static void pause(Context context) {
        if (!sRunning) return;
        Intent intent = new Intent(context, MusicKeepAliveService.class);
        intent.setAction(ACTION_PAUSE);
        startService(context, intent, false);
    }

    public static void resume(Context context) {
        Intent intent = new Intent(context, MusicKeepAliveService.class);
        intent.setAction(ACTION_RESUME);
        startService(context, intent, true);
    }

    public static void seek(Context context, double positionSec) {
        if (!sRunning) return;
        Intent intent = new Intent(context, MusicKeepAliveService.class);
        intent.setAction(ACTION_SEEK);
        intent.putExtra(EXTRA_POSITION, positionSec);
        startService(context, intent, false);
    }

    public static void setVolume(Context context, float volume) {
        if (!sRunning) return;
        Intent intent = new Intent(context, MusicKeepAliveService.class);
        intent.setAction(ACTION_VOLUME);
        intent.putExtra(EXTRA_VOLUME, volume);
        startService(context, intent, false);
    }

    public static void updateMetadata(Context context, String json) {
        if (!sRunning) return;
        Intent intent = new Intent(context, MusicKeepAliveService.class);
        intent.setAction(ACTION_METADATA);
        intent.putExtra(EXTRA_JSON, json != null ? json : "{}");
        startService(context, intent, false);
    }

    /**
     * If the service is not already running, it is created, builds a player in onCreate, and is
     * then torn down at once without a "stopped" event.
     */
    public static void stop(Context context) {
        Intent intent = new Intent(context, MusicKeepAliveService.class);
        intent.setAction(ACTION_STOP);
        context.startService(intent);
    }

    private static void startService(Context context, Intent intent, boolean asForeground) {
        // On Android O and later, a foreground start is used when the caller asks for one or the
        // service is not running yet; otherwise a plain start. Example: pause while running uses
        // startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && (asForeground || !sRunning)) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * The main-looper handler runs the position tick and the teardown that PinqPlayer.stop defers.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ExoPlayer exoPlayer;
    private MediaSession mediaSession;
    /**
     * The PinqPlayer wrapping exoPlayer; every playback call and the MediaSession go through this
     * wrapper.
     */
    private Player player;
    /**
     * Only one listener is attached at a time, and it is bound to the playbackId it was created
     * for.
     */
    private Player.Listener playerListener;
    /**
     * Title, artist and the next/prev flags feed the notification, and PinqPlayer reads them to
     * decide which skip commands it offers.
     */
    private String title = "Pinq";
    private String artist = "";
    private boolean hasNext = true;
    private boolean hasPrev = true;
    /**
     * Makes sure "ended" is sent once per ending; it is cleared when playback starts, on a seek,
     * and on new media.
     */
    private boolean endedEmitted = false;
    /**
     * A one-shot flag that teardown reads and then clears. When true, the "stopped" event is
     * suppressed.
     */
    private boolean teardownSilent = false;
    /**
     * The last accepted skip type and when it was accepted, used by isDuplicate.
     */
    private String lastEmitType = "";
    private long lastEmitAtElapsed = 0;

    private static final long DEDUPE_MS = 400;

    /**
     * Reposts itself while the player is playing and stops on the first run that finds it paused
     * or released.
     */
    private final Runnable positionTick = new Runnable() {
        @Override
        public void run() {
            if (player == null || !player.isPlaying()) return;
            emitTransport("position");
            mainHandler.postDelayed(this, POSITION_TICK_MS);
        }
    };

    /**
     * An empty string means no playback is active; onStartCommand then skips the id check.
     */
    private String activePlaybackId = "";

    /**
     * Every callback first checks that its captured playbackId is still active, so late events
     * from a replaced item are dropped.
     */
    private Player.Listener createPlayerListener(String playbackId) {
        return new Player.Listener() {
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                if (!isActivePlaybackId(playbackId)) return;
                if (player == null) return;
                if (isPlaying) {
                    endedEmitted = false;
                    emitTransport("playing", playbackId);
                    // Removing before posting keeps a single tick chain running even if playing
                    // toggles quickly.
                    mainHandler.removeCallbacks(positionTick);
                    mainHandler.post(positionTick);
                } else if (player.getPlaybackState() != Player.STATE_ENDED) {
                    emitTransport("paused", playbackId);
                    mainHandler.removeCallbacks(positionTick);
                }
                // Refreshes the notification so its middle button matches the new playing state.
                publish();
            }

            @Override
            public void onPlaybackStateChanged(int playbackState) {
                if (!isActivePlaybackId(playbackId)) return;
                if (player == null) return;
                if (playbackState == Player.STATE_READY) {
                    // Reaching READY is when the duration is usually known, so a transport event
                    // carries it.
                    emitTransport("duration", playbackId);
                } else if (playbackState == Player.STATE_ENDED) {
                    if (!endedEmitted) {
                        endedEmitted = true;
                        mainHandler.removeCallbacks(positionTick);
                        emit("ended", playbackId);
                        publish();
                    }
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                if (!isActivePlaybackId(playbackId)) return;
                mainHandler.removeCallbacks(positionTick);
                // The message and id are quoted with JSONObject.quote, so quotes in the error text
                // cannot break the JSON.
                emitJson(
                    "{\"type\":\"error\",\"message\":"
                    + JSONObject.quote(error != null ? error.getMessage() : "playback error")
                    + ",\"playbackId\":" + JSONObject.quote(playbackId)
                    + "}"
                );
                publish();
            }
        };
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel must exist before the first startForeground on Android O and later.
        ensureChannel();
        ensurePlayer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as a sticky restart can deliver, is treated as play with empty JSON:
        // nothing loads, but the notification is still posted.
        String action = intent != null ? intent.getAction() : ACTION_PLAY_MEDIA;

        // Ignore commands addressed to a playback that is no longer active.
        if (!activePlaybackId.isEmpty() && intent != null && intent.hasExtra(EXTRA_PLAYBACK_ID)) {
            String intentPlaybackId = intent.getStringExtra(EXTRA_PLAYBACK_ID);
            String normalizedIntentId = intentPlaybackId != null ? intentPlaybackId : "";
            if (!activePlaybackId.equals(normalizedIntentId)) {
                return START_STICKY;
            }
        }

        // A STOP from the app tears down silently. A DISMISS (the notification's delete intent)
        // reports "stopped".
        if (ACTION_STOP.equals(action)) {
            teardownSilent = true;
            teardown();
            return START_NOT_STICKY;
        }
        if (ACTION_DISMISS.equals(action)) {
            teardownSilent = false;
            teardown();
            return START_NOT_STICKY;
        }

        // Rebuilds the player if a teardown released it, then publishes before any other work, so
        // every foreground start gets its startForeground call.
        ensurePlayer();
        publish();

        if (ACTION_PLAY_MEDIA.equals(action)) {
            playFromJson(intent != null ? intent.getStringExtra(EXTRA_JSON) : "{}");
        } else if (ACTION_PAUSE.equals(action)) {
            if (player != null) player.pause();
        } else if (ACTION_RESUME.equals(action)
            || ACTION_NOTIFICATION_PLAY.equals(action)) {
            if (player != null) {
                // With nothing loaded or playback finished, play cannot resume, so the app is told
                // "stopped" instead.
                if (player.getPlaybackState() == Player.STATE_IDLE
                    || player.getPlaybackState() == Player.STATE_ENDED
                    || player.getMediaItemCount() == 0) {
                    emit("stopped", activePlaybackId);
                } else {
                    player.play();
                }
            }
        } else if (ACTION_SEEK.equals(action)) {
            double position = intent != null ? intent.getDoubleExtra(EXTRA_POSITION, 0.0) : 0.0;
            seekToSec(position);
        } else if (ACTION_VOLUME.equals(action)) {
            if (player != null && intent != null) {
                float volume = intent.getFloatExtra(EXTRA_VOLUME, 1f);
                // Clamps the volume to 0..1, e.g. 1.5 becomes 1 and -0.2 becomes 0.
                player.setVolume(Math.max(0f, Math.min(1f, volume)));
            }
        } else if (ACTION_METADATA.equals(action)) {
            applyMetadata(intent != null ? intent.getStringExtra(EXTRA_JSON) : "{}");
            publish();
        } else if (ACTION_NEXT.equals(action)) {
            skip("next");
        } else if (ACTION_PREV.equals(action)) {
            skip("prev");
        } else {
            publish();
        }

        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        sRunning = false;
        mainHandler.removeCallbacks(positionTick);
        activePlaybackId = "";
        releasePlayer();
        super.onDestroy();
    }

    /**
     * Does nothing if all three objects exist; otherwise it builds a new set. The true flag lets
     * ExoPlayer manage audio focus, and becoming-noisy handling pauses when headphones unplug.
     */
    private void ensurePlayer() {
        if (exoPlayer != null && player != null && mediaSession != null) return;

        exoPlayer = new ExoPlayer.Builder(this)
            .setHandleAudioBecomingNoisy(true)
            .build();
        exoPlayer.setAudioAttributes(
            new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                .build(),
            true
        );
        exoPlayer.setWakeMode(C.WAKE_MODE_NETWORK);
        // Starts idle and not playing; playFromJson decides playWhenReady per item.
        exoPlayer.setPlayWhenReady(false);

        player = new PinqPlayer(exoPlayer);

        Intent launch = new Intent(this, MainActivity.class);
        launch.setAction(Intent.ACTION_MAIN);
        launch.addCategory(Intent.CATEGORY_LAUNCHER);
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 20 and this intent match the notification's content intent, so both resolve
        // to the same PendingIntent.
        PendingIntent sessionActivity = PendingIntent.getActivity(
            this,
            20,
            launch,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        mediaSession = new MediaSession.Builder(this, player)
            .setId("pinq-music")
            .setSessionActivity(sessionActivity)
            .build();
    }

    /**
     * Reads streamUrl, title, artist, coverUrl, hasNext, hasPrev, playWhenReady, position, volume
     * and playbackId. A missing or non-HTTP(S) stream returns early and leaves the current
     * playback untouched. Any exception is swallowed.
     */
    private void playFromJson(String raw) {
        try {
            JSONObject obj = new JSONObject(raw != null ? raw : "{}");
            String streamUrl = obj.optString("streamUrl", "").trim();
            if (streamUrl.isEmpty()
                || (!streamUrl.startsWith("https://") && !streamUrl.startsWith("http://"))) return;

            // A missing or empty title falls back to "Pinq".
            title = obj.optString("title", "Pinq");
            if (title.isEmpty()) title = "Pinq";
            artist = obj.optString("artist", "");
            String coverUrl = obj.optString("coverUrl", "").trim();
            hasNext = obj.optBoolean("hasNext", true);
            hasPrev = obj.optBoolean("hasPrev", true);
            boolean playWhenReady = obj.optBoolean("playWhenReady", true);
            double positionSec = obj.optDouble("position", 0.0);
            float volume = (float) obj.optDouble("volume", 1.0);
            volume = Math.max(0f, Math.min(1f, volume));
            String playbackId = obj.optString("playbackId", "");

            MediaMetadata.Builder meta = new MediaMetadata.Builder()
                .setTitle(title)
                .setArtist(artist);
            // Artwork is set only for HTTP or HTTPS cover URLs; other values are ignored.
            if (coverUrl.startsWith("https://") || coverUrl.startsWith("http://")) {
                meta.setArtworkUri(Uri.parse(coverUrl));
            }

            MediaItem item = new MediaItem.Builder()
                .setMediaId(playbackId)
                .setUri(streamUrl)
                .setMediaMetadata(meta.build())
                .build();

            // The id is made active before the new listener is bound, so its callbacks pass
            // isActivePlaybackId, and callbacks from the old item fail it.
            activePlaybackId = playbackId;
            bindPlayerListener(playbackId);
            endedEmitted = false;
            player.setVolume(volume);
            // The true flag resets the position to the start; the seek below then applies the
            // requested position.
            player.setMediaItem(item, true);
            player.prepare();

            // Seconds become milliseconds: 12.5 gives 12500, and a negative value gives 0, so no
            // seek is made.
            long posMs = Math.max(0, (long) (positionSec * 1000));
            if (posMs > 0) player.seekTo(posMs);
            player.setPlayWhenReady(playWhenReady);

            publish();
        } catch (Exception ignored) {
        }
    }

    /**
     * A missing or empty title keeps the old one. Artist is replaced only when the key is present,
     * so an empty string clears it. Missing flags keep their values. Only the fields change; the
     * notification is refreshed by the caller.
     */
    private void applyMetadata(String raw) {
        try {
            JSONObject obj = new JSONObject(raw != null ? raw : "{}");
            String nextTitle = obj.optString("title", title);
            if (!nextTitle.isEmpty()) title = nextTitle;
            if (obj.has("artist")) artist = obj.optString("artist", artist);
            hasNext = obj.optBoolean("hasNext", hasNext);
            hasPrev = obj.optBoolean("hasPrev", hasPrev);
        } catch (Exception ignored) {
        }
    }

    /**
     * Clamps to the known duration: 300 s against 200000 ms seeks to 200000. If the duration is
     * unknown, there is no upper clamp. A seek after the end restarts playback.
     */
    private void seekToSec(double positionSec) {
        if (player == null) return;
        long posMs = Math.max(0, (long) (positionSec * 1000));
        long duration = player.getDuration();
        if (duration != C.TIME_UNSET && duration > 0) {
            posMs = Math.min(posMs, duration);
        }
        endedEmitted = false;
        player.seekTo(posMs);
        if (player.getPlaybackState() == Player.STATE_ENDED) {
            player.play();
        }
        // Reports the new position at once instead of waiting for the next tick.
        emitTransport("position", activePlaybackId);
        publish();
    }

    /**
     * Only sends a "next" or "prev" event; the player itself is not moved here.
     */
    private void skip(String type) {
        if (isDuplicate(type)) return;
        emit(type, activePlaybackId);
    }

    /**
     * Example: "next" at 1000 ms is accepted, "next" at 1300 is a duplicate, and "prev" at 1300 is
     * accepted and becomes the new reference. Rejected calls don't move the window.
     */
    private boolean isDuplicate(String type) {
        long now = SystemClock.elapsedRealtime();
        if (type.equals(lastEmitType) && now - lastEmitAtElapsed < DEDUPE_MS) {
            return true;
        }
        lastEmitType = type;
        lastEmitAtElapsed = now;
        return false;
    }

    /**
     * Does nothing after release because mediaSession is null. Otherwise startForeground is called
     * again, which also replaces the visible notification.
     */
    private void publish() {
        if (mediaSession == null) return;
        boolean playing = player != null && player.isPlaying();
        Notification notification = buildNotification(playing);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
        sRunning = true;
    }

    private Notification buildNotification(boolean playing) {
        Intent launch = new Intent(this, MainActivity.class);
        launch.setAction(Intent.ACTION_MAIN);
        launch.addCategory(Intent.CATEGORY_LAUNCHER);
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent content = PendingIntent.getActivity(
            this,
            20,
            launch,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Ongoing only while playing. Removing the notification fires the delete intent, which
        // sends ACTION_DISMISS.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(artist)
            .setSmallIcon(R.drawable.ic_stat_music)
            .setOngoing(playing)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setContentIntent(content)
            .setDeleteIntent(actionIntent(ACTION_DISMISS, 24))
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);

        // The action order is prev, play/pause, next, which matches compact-view indices 0, 1 and
        // 2. The distinct request codes 21 to 24 keep the PendingIntents from overwriting one
        // another.
        builder.addAction(R.drawable.ic_stat_skip_prev, "Previous", actionIntent(ACTION_PREV, 21));
        if (playing) {
            builder.addAction(R.drawable.ic_stat_pause, "Pause", actionIntent(ACTION_PAUSE, 22));
        } else {
            builder.addAction(R.drawable.ic_stat_play, "Play", actionIntent(ACTION_NOTIFICATION_PLAY, 22));
        }
        builder.addAction(R.drawable.ic_stat_skip_next, "Next", actionIntent(ACTION_NEXT, 23));

        builder.setStyle(
            new MediaStyleNotificationHelper.MediaStyle(mediaSession)
                .setShowActionsInCompactView(0, 1, 2)
        );

        return builder.build();
    }

    /**
     * FLAG_UPDATE_CURRENT replaces the extras, so each intent carries the playback id that was
     * active when the notification was built.
     */
    private PendingIntent actionIntent(String action, int requestCode) {
        Intent intent = new Intent(this, MusicKeepAliveService.class);
        intent.setAction(action);
        intent.putExtra(EXTRA_PLAYBACK_ID, activePlaybackId);
        return PendingIntent.getService(
            this,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    private void emitTransport(String type) {
        emitTransport(type, activePlaybackId);
    }

    private void emitTransport(String type, String playbackId) {
        if (player == null) return;
        // Positions and durations are sent in seconds: 65432 ms becomes 65.432. An unknown or
        // negative duration is sent as 0.
        double pos = Math.max(0, player.getCurrentPosition() / 1000.0);
        long durationMs = player.getDuration();
        double dur = (durationMs == C.TIME_UNSET || durationMs < 0) ? 0 : durationMs / 1000.0;
        emitJson(
            "{\"type\":" + JSONObject.quote(type)
            + ",\"position\":" + pos
            + ",\"duration\":" + dur
            + ",\"playbackId\":" + JSONObject.quote(playbackId)
            + "}"
        );
    }

    private void emit(String type, String playbackId) {
        emitJson("{\"type\":" + JSONObject.quote(type)
            + ",\"playbackId\":" + JSONObject.quote(playbackId)
            + "}");
    }

    /**
     * Events are dropped when no MainActivity is current.
     */
    private void emitJson(String json) {
        MainActivity activity = MainActivity.current();
        if (activity == null) return;
        activity.dispatchNativeMusicEvent(json);
    }

    /**
     * Stops the ticks and sends any event before releasing, so activePlaybackId is still set when
     * "stopped" is emitted. The id and sRunning are cleared before the service leaves the
     * foreground.
     */
    private void teardown() {
        mainHandler.removeCallbacks(positionTick);
        if (!teardownSilent) {
            emit("stopped", activePlaybackId);
        }
        teardownSilent = false;
        releasePlayer();
        activePlaybackId = "";
        sRunning = false;
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    /**
     * The session is released before the player it wraps. Releasing the forwarding player also
     * releases exoPlayer, so that reference is simply cleared.
     */
    private void releasePlayer() {
        if (mediaSession != null) {
            mediaSession.release();
            mediaSession = null;
        }
        if (player != null) {
            if (playerListener != null) {
                player.removeListener(playerListener);
            }
            player.release();
            player = null;
        }
        playerListener = null;
        exoPlayer = null;
    }

    /**
     * Replaces any earlier listener, so callbacks from only one playback id reach this service.
     */
    private void bindPlayerListener(String playbackId) {
        if (player == null) return;
        if (playerListener != null) {
            player.removeListener(playerListener);
        }
        playerListener = createPlayerListener(playbackId);
        player.addListener(playerListener);
    }

    private boolean isActivePlaybackId(String playbackId) {
        return activePlaybackId.equals(playbackId);
    }

    private void ensureChannel() {
        // Channels only exist from Android O, so on older versions the notification is posted
        // without one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null) return;
        // Low importance keeps the playback notification silent.
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            "Music",
            NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("Pinq music playback");
        channel.setShowBadge(false);
        nm.createNotificationChannel(channel);
    }

    /**
     * Exposes next/previous according to the web queue state and reports skips
     * as events instead of seeking within the single-item playlist.
     */
    private final class PinqPlayer extends ForwardingPlayer {
        /**
         * Delegates to exoPlayer and changes only how skips, their availability, and stop behave.
         */
        PinqPlayer(Player delegate) {
            super(delegate);
        }

        @Override
        public Player.Commands getAvailableCommands() {
            // Next and previous are always listed as supported; isCommandAvailable then enables
            // them according to hasNext and hasPrev.
            return super.getAvailableCommands()
                .buildUpon()
                .add(COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)
                .add(COMMAND_SEEK_TO_NEXT)
                .add(COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)
                .add(COMMAND_SEEK_TO_PREVIOUS)
                .build();
        }

        @Override
        public boolean isCommandAvailable(int command) {
            if (command == COMMAND_SEEK_TO_NEXT_MEDIA_ITEM || command == COMMAND_SEEK_TO_NEXT) {
                return hasNext;
            }
            if (command == COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM || command == COMMAND_SEEK_TO_PREVIOUS) {
                return hasPrev;
            }
            return super.isCommandAvailable(command);
        }

        @Override
        public boolean hasNextMediaItem() {
            return hasNext;
        }

        @Override
        public boolean hasPreviousMediaItem() {
            return hasPrev;
        }

        @Override
        public void seekToNext() {
            // Skips from the session or media buttons become events through skip, and its dedupe
            // collapses a next and next-item pair sent within 400 ms.
            skip("next");
        }

        @Override
        public void seekToNextMediaItem() {
            skip("next");
        }

        @Override
        public void seekToPrevious() {
            skip("prev");
        }

        @Override
        public void seekToPreviousMediaItem() {
            skip("prev");
        }

        @Override
        public void stop() {
            // Captures the id so the deferred teardown is skipped if another playback became
            // active in the meantime.
            String playbackId = activePlaybackId;
            super.stop();
            // Teardown is posted rather than run inline, so it happens after super.stop has
            // returned. It reports "stopped".
            mainHandler.post(
                () -> {
                    if (!isActivePlaybackId(playbackId)) return;
                    teardownSilent = false;
                    teardown();
                }
            );
        }
    }
}
