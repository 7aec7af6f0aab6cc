/*
 * Runs as a foreground service that holds the voice-call state shown in its notification and
 * passes the notification's buttons on to the current MainActivity. Callers use the static start,
 * updateControls and stop helpers, which send intents that onStartCommand dispatches by action.
 * STOP tears everything down. The three button actions only call the activity and leave the
 * service state as it is. Every other intent, including a null one from a sticky restart, merges
 * its extras into the fields, then ensures the channel, takes the wake lock and republishes the
 * notification, in that order.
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
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/**
 * Foreground service that keeps Pinq's voice call alive while the
 * activity is in the background.
 *
 * It holds a partial wake lock and shows an ongoing notification with
 * disconnect, mute and deafen actions that are forwarded to
 * {@link MainActivity}.
 */
public class VoiceKeepAliveService extends Service {

  private static final String CHANNEL_ID = "pinq_voice_keepalive";
  /**
   * The same ID is used for startForeground and notify, so each publish replaces the one ongoing
   * notification instead of adding another.
   */
  private static final int NOTIFICATION_ID = 71001;

  public static final String ACTION_START = "top.evrarel.app.action.VOICE_KEEPALIVE_START";
  public static final String ACTION_UPDATE = "top.evrarel.app.action.VOICE_KEEPALIVE_UPDATE";
  public static final String ACTION_STOP = "top.evrarel.app.action.VOICE_KEEPALIVE_STOP";
  public static final String ACTION_DISCONNECT = "top.evrarel.app.action.VOICE_DISCONNECT";
  public static final String ACTION_TOGGLE_MUTE = "top.evrarel.app.action.VOICE_TOGGLE_MUTE";
  public static final String ACTION_TOGGLE_DEAFEN = "top.evrarel.app.action.VOICE_TOGGLE_DEAFEN";

  public static final String EXTRA_PARTY = "partySlug";
  public static final String EXTRA_MIC = "micEnabled";
  public static final String EXTRA_DEAFENED = "deafened";

  /**
   * State persists between commands and is overwritten only by extras actually present on an
   * incoming intent.
   */
  private String partySlug = "";
  private boolean micEnabled = true;
  private boolean deafened = false;
  private PowerManager.WakeLock wakeLock;

  public static void start(Context context, String partySlug) {
    Intent intent = new Intent(context, VoiceKeepAliveService.class);
    intent.setAction(ACTION_START);
    // An empty slug is left out, so the service keeps whatever slug it already stored rather than
    // clearing it.
    if (partySlug != null && !partySlug.isEmpty()) {
      intent.putExtra(EXTRA_PARTY, partySlug);
    }
    intent.putExtra(EXTRA_MIC, true);
    intent.putExtra(EXTRA_DEAFENED, false);
    // From API 26, startForegroundService requires the service to enter the foreground promptly,
    // which the START path does through publishNotification.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      context.startForegroundService(intent);
    } else {
      context.startService(intent);
    }
  }

  /** Refresh the notification and its button labels. */
  public static void updateControls(Context context, String partySlug, boolean micEnabled, boolean deafened) {
    Intent intent = new Intent(context, VoiceKeepAliveService.class);
    intent.setAction(ACTION_UPDATE);
    // A null slug leaves the stored one in place, while an empty string clears it and switches the
    // body to the generic text.
    if (partySlug != null) {
      intent.putExtra(EXTRA_PARTY, partySlug);
    }
    intent.putExtra(EXTRA_MIC, micEnabled);
    intent.putExtra(EXTRA_DEAFENED, deafened);
    // The update takes the same merge-and-publish path as START, so this is where the button
    // labels change.
    context.startService(intent);
  }

  public static void stop(Context context) {
    Intent intent = new Intent(context, VoiceKeepAliveService.class);
    intent.setAction(ACTION_STOP);
    context.startService(intent);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent, as delivered when the system restarts a sticky service, leaves action null
    // and falls through to republish with the stored or default state.
    String action = intent != null ? intent.getAction() : null;

    if (ACTION_STOP.equals(action)) {
      releaseWakeLock();
      // STOP_FOREGROUND_REMOVE also dismisses the notification before the service stops itself,
      // and START_NOT_STICKY keeps the system from restarting it.
      stopForeground(STOP_FOREGROUND_REMOVE);
      stopSelf();
      return START_NOT_STICKY;
    }

    if (ACTION_DISCONNECT.equals(action)) {
      // If no activity is current the tap is dropped. These branches touch neither the fields nor
      // the notification, so labels change only when a later updateControls arrives.
      MainActivity activity = MainActivity.current();
      if (activity != null) {
        activity.handleVoiceNotificationDisconnect();
      }
      return START_STICKY;
    }

    if (ACTION_TOGGLE_MUTE.equals(action)) {
      MainActivity activity = MainActivity.current();
      if (activity != null) {
        activity.handleVoiceNotificationToggleMute();
      }
      return START_STICKY;
    }

    if (ACTION_TOGGLE_DEAFEN.equals(action)) {
      MainActivity activity = MainActivity.current();
      if (activity != null) {
        activity.handleVoiceNotificationToggleDeafen();
      }
      return START_STICKY;
    }

    if (intent != null) {
      if (intent.hasExtra(EXTRA_PARTY)) {
        partySlug = intent.getStringExtra(EXTRA_PARTY);
        // An extra that is present but null, or not a string, becomes empty rather than null.
        if (partySlug == null) partySlug = "";
      }
      if (intent.hasExtra(EXTRA_MIC)) {
        micEnabled = intent.getBooleanExtra(EXTRA_MIC, true);
      }
      if (intent.hasExtra(EXTRA_DEAFENED)) {
        deafened = intent.getBooleanExtra(EXTRA_DEAFENED, false);
      }
    }

    // On API 26+ the channel must exist before a notification that names it is posted.
    ensureChannel();
    acquireWakeLock();
    publishNotification();

    return START_STICKY;
  }

  @Override
  public void onDestroy() {
    // Releases the lock also when the service ends without a STOP command.
    releaseWakeLock();
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Returning null makes the service start-only; it cannot be bound.
    return null;
  }

  private void publishNotification() {
    Notification notification = buildNotification();
    // Media playback is always declared; microphone is added from API 30, and the typed
    // startForeground overload is used only from API 29.
    int type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(NOTIFICATION_ID, notification, type);
    } else {
      startForeground(NOTIFICATION_ID, notification);
    }
    try {
      NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, notification);
    } catch (SecurityException ignored) {
      // Notification permission may be denied; the service stays in the
      // foreground anyway.
    }
  }

  private void ensureChannel() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager manager = getSystemService(NotificationManager.class);
    if (manager == null) return;
    NotificationChannel channel = new NotificationChannel(
      CHANNEL_ID,
      "Voice call",
      NotificationManager.IMPORTANCE_LOW
    );
    channel.setDescription("Keeps Pinq in a voice call while the app is in the background");
    channel.setShowBadge(false);
    manager.createNotificationChannel(channel);
  }

  /**
   * Each button has its own action and request code, so FLAG_UPDATE_CURRENT never folds two
   * buttons into one PendingIntent. The intent carries no extras and is matched by action alone in
   * onStartCommand.
   */
  private PendingIntent actionIntent(String action, int requestCode) {
    Intent intent = new Intent(this, VoiceKeepAliveService.class);
    intent.setAction(action);
    return PendingIntent.getService(
      this,
      requestCode,
      intent,
      PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
    );
  }

  private Notification buildNotification() {
    Intent launch = new Intent(this, MainActivity.class);
    launch.setAction(Intent.ACTION_MAIN);
    launch.addCategory(Intent.CATEGORY_LAUNCHER);
    // SINGLE_TOP with the launcher action reuses a MainActivity already on top instead of stacking
    // a new one.
    launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent contentIntent = PendingIntent.getActivity(
      this,
      0,
      launch,
      PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
    );

    String title = "Pinq";
    // Example: slug "lobby" gives "In voice · #lobby"; an empty or null slug gives the generic
    // text.
    String body = (partySlug != null && !partySlug.isEmpty())
      ? ("In voice \u00b7 #" + partySlug)
      : "Pinq is in a voice call";

    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
      .setContentTitle(title)
      .setContentText(body)
      .setSmallIcon(R.drawable.ic_stat_mic)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setCategory(NotificationCompat.CATEGORY_CALL)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .setContentIntent(contentIntent)
      .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);

    builder.addAction(
      R.drawable.ic_stat_disconnect,
      "Disconnect",
      actionIntent(ACTION_DISCONNECT, 11)
    );

    // Labels name the action a tap performs: with micEnabled true the button reads "Mute" and
    // shows the mic icon.
    builder.addAction(
      micEnabled ? R.drawable.ic_stat_mic : R.drawable.ic_stat_mic_off,
      micEnabled ? "Mute" : "Unmute",
      actionIntent(ACTION_TOGGLE_MUTE, 12)
    );

    builder.addAction(
      deafened ? R.drawable.ic_stat_headset_off : R.drawable.ic_stat_headset,
      deafened ? "Undeafen" : "Deafen",
      actionIntent(ACTION_TOGGLE_DEAFEN, 13)
    );

    return builder.build();
  }

  private void acquireWakeLock() {
    // Repeated commands keep the existing lock. After the timeout expires, isHeld is false and a
    // fresh lock is created.
    if (wakeLock != null && wakeLock.isHeld()) return;
    PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
    if (pm == null) return;
    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "pinq:voice-keepalive");
    // Without reference counting, a single release frees the lock however many times it was
    // acquired.
    wakeLock.setReferenceCounted(false);
    // 6 hours upper bound so we never hold the CPU forever if Stop is missed.
    wakeLock.acquire(6 * 60 * 60 * 1000L);
  }

  private void releaseWakeLock() {
    if (wakeLock != null && wakeLock.isHeld()) {
      try {
        wakeLock.release();
      } catch (RuntimeException ignored) {
        // Already released; safe to swallow.
      }
    }
    // Clearing the field makes the next acquire build a new lock.
    wakeLock = null;
  }
}
