/*
 * Runs one voice-call session at a time. connect tears down any earlier session, builds a new
 * main-thread coroutine scope, a WebRTC audio device module and a LiveKit room, and then reports
 * progress and state as JSON strings posted to the Listener on the main looper. Mic and deafen
 * commands run as coroutines in that scope and are serialized by one mutex. Before acting, each
 * command checks that the room it captured is still current and connected. Input and output device
 * choices are stored in SharedPreferences and reapplied on connect and after each route change,
 * and every emitted event carries the current sessionId.
 */
package top.evrarel.app

import android.content.Context
import android.content.SharedPreferences
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import io.livekit.android.AudioOptions
import io.livekit.android.AudioType
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import livekit.org.webrtc.audio.JavaAudioDeviceModule
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicLong

/**
 * Owns the LiveKit [Room] for voice calls. Emits JSON events to [Listener].
 */
class VoiceRoomController(
    private val appContext: Context,
    private val listener: Listener,
) {
    /**
     * Receives each event as one serialized JSON object; emit posts every call through
     * mainHandler, so it runs on the main thread in posting order.
     */
    interface Listener {
        fun onNativeVoiceEvent(json: String)
    }

    /**
     * Null between sessions. Commands capture this reference and compare it by identity later, so
     * work from a superseded session is dropped.
     */
    private var room: Room? = null
    /**
     * A new scope is made for each connect; disconnectInternal cancels it and sets this to null.
     */
    private var scope: CoroutineScope? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Set inside the connect coroutine and cancelled explicitly by disconnectInternal before the
     * room is disconnected.
     */
    private var eventsJob: Job? = null
    /**
     * When true, applyRemoteAudioVolumes sets every remote audio track to 0.0. In participant JSON
     * it is reported only on the local entry.
     */
    private var deafened = false
    /**
     * Run on the main thread by notifyTracksChanged; any exception it throws is swallowed there.
     */
    private var onTracksChanged: Runnable? = null

    fun roomOrNull(): Room? = room
    val isLocalDeafened: Boolean get() = deafened

    fun setOnTracksChanged(callback: Runnable?) {
        onTracksChanged = callback
    }

    /**
     * Volatile so any thread reads the latest value. It becomes true only after the room connects
     * and is still current; mic and deafen commands do nothing while it is false.
     */
    @Volatile
    var isConnected: Boolean = false
        private set
    /**
     * Not cleared by disconnectInternal, so the final disconnected event still carries the ended
     * session's id until the next connect replaces it.
     */
    private var sessionId: String = ""
    private var partySlug: String = ""
    /**
     * Created in each connect and released in disconnectInternal; while it is null,
     * applyPreferredInputMic and applyBestBuiltinMicInput return without doing anything.
     */
    private var adm: JavaAudioDeviceModule? = null
    private val prefs: SharedPreferences = appContext.getSharedPreferences("pinq_voice", Context.MODE_PRIVATE)

    // Preferred input mic and speaker output, persisted in prefs.
    private var preferredSpeakerId: Int = prefs.getInt(PREF_SPEAKER_ID, -1)
    /**
     * -1 means no stored choice. Both ids are read again from prefs at every connect.
     */
    private var preferredInputMicId: Int = prefs.getInt(PREF_INPUT_MIC_ID, -1)

    companion object {
        private const val PREF_CAMERA_MIRROR_ENABLED = "camera_mirror_enabled"
        private const val PREF_INPUT_MIC_ID = "input_mic_id"
        private const val PREF_SPEAKER_ID = "comm_route_id"

        // Allowlist of participant attribute keys copied into participant JSON; any other key is
        // dropped.
        private val VOICE_PARTICIPANT_ATTRIBUTE_KEYS = setOf(
            "isBot",
            "botId",
            "botHandle",
            "botCanReceiveRoomMedia",
            "botCanSpeak",
            "botVoiceSessionId",
            "serverMuted"
        )

        // Keeps only allowlisted keys with exact, case-sensitive matching; for example
        // {"isBot":"1","other":"x"} becomes {"isBot":"1"}.
        @JvmStatic
        internal fun forwardedParticipantAttributes(attributes: Map<String, String>): Map<String, String> =
            attributes.filterKeys(VOICE_PARTICIPANT_ATTRIBUTE_KEYS::contains)

        // Output device types accepted as call routes; every other type is filtered out of
        // listAudioRoutes.
        @JvmStatic
        fun isUsableRoute(info: AudioDeviceInfo): Boolean = when (info.type) {
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER,
            AudioDeviceInfo.TYPE_BUILTIN_EARPIECE,
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
            AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            AudioDeviceInfo.TYPE_USB_HEADSET,
            AudioDeviceInfo.TYPE_BLE_HEADSET,
            -> true
            else -> false
        }

        // A device must be a source, and of one of these types, to be listed as a microphone.
        @JvmStatic
        fun isUsableInput(info: AudioDeviceInfo): Boolean {
            if (!info.isSource) return false
            return when (info.type) {
                AudioDeviceInfo.TYPE_BUILTIN_MIC,
                AudioDeviceInfo.TYPE_WIRED_HEADSET,
                AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                AudioDeviceInfo.TYPE_USB_HEADSET,
                AudioDeviceInfo.TYPE_BLE_HEADSET,
                -> true
                else -> false
            }
        }

        @JvmStatic
        fun labelFor(info: AudioDeviceInfo): String {
            // A null or blank product name becomes "Device", so a nameless Bluetooth SCO device is
            // labelled "Bluetooth (Device)".
            val product = (info.productName?.toString()?.trim().takeIf { !it.isNullOrEmpty() } ?: "Device")
            val prefix = when (info.type) {
                AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "Speaker"
                AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "Phone"
                AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                AudioDeviceInfo.TYPE_WIRED_HEADSET,
                -> "Headset"
                AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                AudioDeviceInfo.TYPE_BLE_HEADSET,
                -> "Bluetooth"
                AudioDeviceInfo.TYPE_USB_HEADSET -> "USB"
                else -> "Audio"
            }
            return "$prefix ($product)"
        }

        @JvmStatic
        fun labelForInput(info: AudioDeviceInfo): String {
            // Same product-name fallback as labelFor, but with input prefixes; unrecognised types
            // get "Microphone".
            val product = (info.productName?.toString()?.trim().takeIf { !it.isNullOrEmpty() } ?: "Device")
            val prefix = when (info.type) {
                AudioDeviceInfo.TYPE_BUILTIN_MIC -> "Phone"
                AudioDeviceInfo.TYPE_WIRED_HEADSET -> "Headset"
                AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                AudioDeviceInfo.TYPE_BLE_HEADSET,
                -> "Bluetooth"
                AudioDeviceInfo.TYPE_USB_HEADSET -> "USB"
                else -> "Microphone"
            }
            return "$prefix ($product)"
        }

        // Lower keys sort first, and listAudioRoutes breaks ties by device id. Earpiece comes
        // before speaker, and unknown types go last with 9.
        fun routeSortKey(info: AudioDeviceInfo): Int = when (info.type) {
            AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> 0
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> 1
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_WIRED_HEADSET -> 2
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLE_HEADSET -> 3
            AudioDeviceInfo.TYPE_USB_HEADSET -> 4
            else -> 9
        }

        // Used only for non-built-in inputs, because listInputMics always places the chosen
        // built-in mic ahead of them.
        fun inputSortKey(info: AudioDeviceInfo): Int = when (info.type) {
            AudioDeviceInfo.TYPE_BUILTIN_MIC -> 0
            AudioDeviceInfo.TYPE_WIRED_HEADSET -> 1
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLE_HEADSET -> 2
            AudioDeviceInfo.TYPE_USB_HEADSET -> 3
            else -> 9
        }

        // Prefer the bottom/back mic over the top/front mic when multiple
        // built-in mics exist.
        fun builtinMicSortKey(info: AudioDeviceInfo): Int {
            // The address is matched case-insensitively and checked in order, so "back-top" scores
            // 1 because "back" is found before "top". An address with none of these words scores
            // 3, which ranks it ahead of top/front mics at 8.
            val addr = (info.address?.lowercase() ?: "")
            return when {
                addr.contains("bottom") -> 0
                addr.contains("back") -> 1
                addr.contains("top") || addr.contains("front") -> 8
                else -> 3
            }
        }

    }

    /**
     * Any previous session is torn down first. The new session's state is then set up
     * synchronously, and the network connect runs in a coroutine that reports connecting, then
     * connected or error.
     */
    fun connect(
        url: String,
        token: String,
        partySlug: String,
        micEnabled: Boolean,
        micUserIntent: Boolean = micEnabled,
        micEnabledWhenUndeafened: Boolean = micEnabled,
        initiallyDeafened: Boolean = false,
        sessionId: String = "",
    ) {
        // The replaced session ends without a disconnected event; only the new session's events
        // follow.
        disconnectInternal(emitDisconnected = false)
        this.sessionId = sessionId
        this.partySlug = partySlug
        deafened = initiallyDeafened
        this.micUserIntent = micUserIntent
        // Marks the mic as held off while the user still wants it on. For example, micUserIntent
        // true and micEnabledWhenUndeafened false give suppressed = true.
        micOperationallySuppressed = micUserIntent && !micEnabledWhenUndeafened
        // Clears any admission token left over from the previous session, so it cannot block mic
        // resolution in this one.
        pendingMicOperationalSuppressionAdmission.set(0L)
        preferredSpeakerId = prefs.getInt(PREF_SPEAKER_ID, -1)
        preferredInputMicId = prefs.getInt(PREF_INPUT_MIC_ID, -1)
        // Main.immediate starts launched work in place when already on the main thread.
        // SupervisorJob keeps one failing top-level launch, such as a mic command, from cancelling
        // the others in the scope.
        val newScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        scope = newScope
        val module = JavaAudioDeviceModule.builder(appContext)
            .setUseHardwareAcousticEchoCanceler(true)
            .setUseHardwareNoiseSuppressor(true)
            .setAudioSource(MediaRecorder.AudioSource.MIC)
            .createAudioDeviceModule()
        adm = module
        // Pins the input device on the module before the room exists. It is applied again after
        // connect, once the output route has been chosen.
        applyPreferredInputMic()
        val newRoom = LiveKit.create(
            appContext,
            overrides = LiveKitOverrides(
                audioOptions = AudioOptions(
                    audioOutputType = AudioType.CallAudioType(),
                    javaAudioDeviceModule = module
                )
            )
        )
        room = newRoom
        newScope.launch {
            // Started as a child of the connect coroutine before newRoom.connect, so collection
            // runs alongside the handshake.
            eventsJob = launch { collectRoomEvents(newRoom) }
            try {
                emit(JSONObject().put("type", "connecting").put("partySlug", partySlug))
                newRoom.connect(url, token)
                // A participant whose serverMuted attribute is "1" stays muted even when
                // micEnabled was requested.
                val effectiveMicEnabled = micEnabled && newRoom.localParticipant.attributes["serverMuted"] != "1"
                // Holds the mutex so this first mic change cannot interleave with setMicEnabled or
                // setDeafened. It is skipped if another connect or a disconnect replaced the room
                // meanwhile.
                micCommandMutex.withLock {
                    if (room == newRoom) newRoom.localParticipant.setMicrophoneEnabled(effectiveMicEnabled)
                }
                // A superseded connect stops here without marking itself connected or emitting
                // state for a room it no longer owns.
                if (room != newRoom) return@launch
                isConnected = true
                applyDeafenedVolumes()
                // ensurePreferredSpeakerSelected picks a route, falling back and storing it if
                // needed. The next two calls apply that route again and then re-pin the input mic.
                ensurePreferredSpeakerSelected()
                applyPreferredSpeakerDevice()
                applyPreferredInputMic()
                emitConnected(effectiveMicEnabled)
                emitParticipants()
                emit(
                    JSONObject()
                        .put("type", "mics")
                        .put("devices", listMicrophonesJson())
                        .put("selectedId", preferredInputMicId)
                )
                emit(
                    JSONObject()
                        .put("type", "speakers")
                        .put("devices", listSpeakersJson())
                        .put("selectedId", preferredSpeakerId)
                )
            } catch (e: CancellationException) {
                // A disconnect or a newer connect cancelled this one with its scope: no failure to
                // report, and the room and audio module now held are not this connect's to tear down.
                throw e
            } catch (e: Exception) {
                // Reports the failure, then tears down the room, scope and module with a
                // disconnected event. Later emits are still delivered, because they are posted to
                // mainHandler rather than to the scope.
                isConnected = false
                emit(JSONObject().put("type", "error").put("message", e.message ?: "connect failed"))
                disconnectInternal(emitDisconnected = true)
            }
        }
    }

    /**
     * With a live session, teardown runs inside that session's scope and only if the room is still
     * the same one. Otherwise disconnectInternal runs at once and emits disconnected.
     */
    fun disconnect() {
        val activeScope = scope
        val activeRoom = room
        if (activeScope != null && activeRoom != null) {
            activeScope.launch {
                if (room === activeRoom) disconnectRoom(activeRoom)
            }
        } else {
            disconnectInternal(emitDisconnected = true)
        }
    }

    /**
     * Serializes every mic-changing step: the mic enable in connect, setMicEnabled and
     * setDeafenedInternal.
     */
    private val micCommandMutex = Mutex()
    /**
     * The mic state the user last chose, kept apart from the effective state that deafen, server
     * mute and operational commands impose.
     */
    private var micUserIntent = true
    /**
     * True when the user wants the mic on but a non-user command turned it off. Undeafening with
     * no explicit mic choice then leaves it off.
     */
    private var micOperationallySuppressed = false
    /**
     * Source of admission tokens; incrementAndGet makes them 1, 2, 3 and so on, so 0 is never
     * issued.
     */
    private val nextMicOperationalSuppressionAdmission = AtomicLong(0L)
    /**
     * 0 means no suppression is pending. Only the most recently admitted token is held here.
     */
    private val pendingMicOperationalSuppressionAdmission = AtomicLong(0L)
    /**
     * Maps participant identity to gain in 0.0 to 2.0. It is cleared by disconnectInternal,
     * including at the start of every connect.
     */
    private val participantVolumes = mutableMapOf<String, Double>()

    /**
     * Admission 0 means the command is never gated by a pending token.
     */
    fun setMicEnabled(enabled: Boolean) = setMicEnabled(enabled, false, 0L)

    fun setMicEnabled(enabled: Boolean, userInitiated: Boolean) = setMicEnabled(enabled, userInitiated, 0L)

    /**
     * Issuing a new token replaces the pending one. For example, after admissions 1 and then 2, a
     * non-user command carrying 1 is skipped, while one carrying 2 runs.
     */
    fun admitMicOperationalSuppression(): Long {
        val admission = nextMicOperationalSuppressionAdmission.incrementAndGet()
        pendingMicOperationalSuppressionAdmission.set(admission)
        return admission
    }

    /**
     * Clears the pending slot only if it still holds this token, so cancelling 1 after 2 was
     * issued leaves 2 pending.
     */
    fun cancelMicOperationalSuppressionAdmission(admission: Long) {
        if (admission == 0L) return
        pendingMicOperationalSuppressionAdmission.compareAndSet(admission, 0L)
    }

    /**
     * A non-zero operational suppression admission is honoured only while it
     * is still the pending one; it is released when the command finishes.
     */
    fun setMicEnabled(enabled: Boolean, userInitiated: Boolean, operationalSuppressionAdmission: Long) {
        val r = room
        // The token is released even when no command runs, so it cannot go on forcing
        // resolveMicEnabledWhenUndeafened to false.
        if (r == null) {
            cancelMicOperationalSuppressionAdmission(operationalSuppressionAdmission)
            return
        }
        val commandScope = scope
        if (commandScope == null) {
            cancelMicOperationalSuppressionAdmission(operationalSuppressionAdmission)
            return
        }
        commandScope.launch {
            try {
            micCommandMutex.withLock {
                // A command for a replaced or unconnected room is dropped; the finally block below
                // still releases its token.
                if (room !== r || !isConnected) return@withLock
                if (userInitiated) {
                    // A user action overrides and discards any pending operational suppression.
                    pendingMicOperationalSuppressionAdmission.set(0L)
                } else if (
                    operationalSuppressionAdmission != 0L &&
                    pendingMicOperationalSuppressionAdmission.get() != operationalSuppressionAdmission
                ) {
                    // A non-user command whose token is no longer the pending one has been
                    // superseded, so it changes nothing.
                    return@withLock
                }
                try {
                    // For example, a non-user disable keeps micUserIntent true, gives effective
                    // false, and sets suppressed true. A later non-user enable with no deafen or
                    // server mute turns the mic back on and clears the flag.
                    val nextIntent = if (userInitiated) enabled else micUserIntent
                    val effectiveEnabled = enabled && nextIntent && !deafened &&
                        r.localParticipant.attributes["serverMuted"] != "1"
                    // If this throws, the intent and suppression fields stay unchanged and only an
                    // error event is emitted.
                    r.localParticipant.setMicrophoneEnabled(effectiveEnabled)
                    if (userInitiated) {
                        micUserIntent = enabled
                        micOperationallySuppressed = false
                    } else {
                        micOperationallySuppressed = micUserIntent && !enabled
                    }
                    emit(JSONObject().put("type", "mic").put("enabled", effectiveEnabled).put("userInitiated", userInitiated))
                    emitParticipants()
                } catch (e: Exception) {
                    emit(JSONObject().put("type", "error").put("operation", "mic").put("message", e.message ?: "mic failed"))
                }
            }
            } finally {
                // Runs on success, early return, failure and cancellation alike, so the admission
                // is always released.
                cancelMicOperationalSuppressionAdmission(operationalSuppressionAdmission)
            }
        }
    }

    /**
     * A null mic value means the mic state for undeafening is derived from the current intent,
     * suppression, pending token and server mute.
     */
    fun setDeafened(next: Boolean) = setDeafenedInternal(next, null, false)

    fun setDeafened(next: Boolean, micEnabledWhenUndeafened: Boolean) =
        setDeafenedInternal(next, micEnabledWhenUndeafened, false)

    fun setDeafened(next: Boolean, micEnabledWhenUndeafened: Boolean, userInitiatedMic: Boolean) =
        setDeafenedInternal(next, micEnabledWhenUndeafened, userInitiatedMic)

    private fun setDeafenedInternal(next: Boolean, requestedMicEnabledWhenUndeafened: Boolean?, userInitiatedMic: Boolean) {
        val r = room ?: return
        val activeScope = scope ?: return
        activeScope.launch {
            micCommandMutex.withLock {
                if (room !== r || !isConnected) return@withLock
                if (userInitiatedMic) {
                    pendingMicOperationalSuppressionAdmission.set(0L)
                }
                // For example, intent true, not suppressed, no pending token and not server-muted
                // give true; any one of those blocking gives false.
                val micEnabledWhenUndeafened = requestedMicEnabledWhenUndeafened
                    ?: resolveMicEnabledWhenUndeafened(
                        micUserIntent,
                        micOperationallySuppressed,
                        pendingMicOperationalSuppressionAdmission.get() != 0L,
                        r.localParticipant.attributes["serverMuted"] == "1"
                    )
                // Only a user-initiated undeafen adopts the requested mic state as the new intent.
                // Deafening, or a non-user change, keeps the existing intent.
                val nextMicIntent = if (userInitiatedMic && !next) micEnabledWhenUndeafened else micUserIntent
                val effectiveMicIntent = micEnabledWhenUndeafened && nextMicIntent
                // Deafening always turns the mic off. Undeafening turns it on only if the intent
                // allows it and the participant is not server-muted.
                val shouldEnableAudio = !next && effectiveMicIntent &&
                    r.localParticipant.attributes["serverMuted"] != "1"
                try {
                    r.localParticipant.setMicrophoneEnabled(shouldEnableAudio)
                    if (userInitiatedMic && !next) {
                        micUserIntent = micEnabledWhenUndeafened
                        micOperationallySuppressed = false
                    } else {
                        // After deafening with intent true and micEnabledWhenUndeafened true,
                        // suppressed stays false, so a plain undeafen later restores the mic.
                        micOperationallySuppressed = micUserIntent && !effectiveMicIntent
                    }
                    // deafened changes only after setMicrophoneEnabled succeeds; on an exception
                    // the deafen state stays as it was.
                    deafened = next
                    applyDeafenedVolumes()
                    emit(JSONObject().put("type", "deafened").put("enabled", next))
                    emit(JSONObject().put("type", "mic").put("enabled", shouldEnableAudio).put("userInitiated", userInitiatedMic && !next))
                } catch (e: Exception) {
                    emit(JSONObject().put("type", "error").put("operation", "deafen").put("deafened", next).put("message", e.message ?: "mic failed"))
                }
                // The participant list is emitted whether or not the change succeeded.
                emitParticipants()
            }
        }
    }

    fun isMicEnabled(): Boolean {
        val r = room ?: return false
        val pub = r.localParticipant.getTrackPublication(Track.Source.MICROPHONE)
        // True only when a microphone publication exists, has a track attached and is not muted;
        // false when there is no room.
        return pub?.track != null && pub.muted == false
    }

    fun isLocalIdentity(identity: String): Boolean {
        // Only the text before the first "::" is compared, so "u1::cam" matches a local identity
        // of "u1".
        val id = identity.substringBefore("::")
        return room?.localParticipant?.identity?.value == id
    }

    /**
     * Resolve a participant's current CAMERA video track. Returns null if
     * unknown, camera unpublished, or muted.
     */
    fun resolveCameraTrack(identity: String): VideoTrack? {
        val r = room ?: return null
        // Uses the same "::" stripping as isLocalIdentity, checking the local participant before
        // remote ones.
        val id = identity.substringBefore("::")
        val participant = if (r.localParticipant.identity?.value == id) r.localParticipant
        else r.remoteParticipants.values.firstOrNull { it.identity?.value == id }
        if (participant == null) return null
        val pub = participant.getTrackPublication(Track.Source.CAMERA) ?: return null
        if (pub.muted) return null
        // Also null if no track is attached yet or the track is not a VideoTrack.
        return pub.track as? VideoTrack
    }

    fun setParticipantVolume(identity: String, gain: Double) {
        if (identity.isBlank()) return
        // The gain is clamped, so 3.5 becomes 2.0 and -1.0 becomes 0.0. It is stored under the
        // identity exactly as passed and looked up by each participant's identity value.
        participantVolumes[identity] = gain.coerceIn(0.0, 2.0)
        applyRemoteAudioVolumes()
    }

    fun setCameraEnabled(enabled: Boolean) {
        // Does nothing without a room or scope.
        val r = room ?: return
        scope?.launch { setCameraEnabledRoom(r, enabled) }
    }

    internal val cameraMirrorProcessor = MirrorVideoProcessor()

    init {
        // Runs after prefs and cameraMirrorProcessor are initialized, since both are declared
        // above it; mirroring defaults to true when nothing is stored.
        cameraMirrorProcessor.setEnabled(
            prefs.getBoolean(PREF_CAMERA_MIRROR_ENABLED, true))
    }

    fun setCameraMirrorEnabled(enabled: Boolean) {
        cameraMirrorProcessor.setEnabled(enabled)
        // apply() writes the preference asynchronously; the processor change takes effect
        // immediately.
        prefs.edit().putBoolean(PREF_CAMERA_MIRROR_ENABLED, enabled).apply()
    }

    /** Available input (microphone) devices. */
    fun listInputDevices(): List<AudioDeviceInfo> = listInputMics()

    /**
     * Available output (call-route) devices.
     */
    fun listAudioRoutes(): List<AudioDeviceInfo> {
        val am = appContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return emptyList()
        // On API 31 and above the communication-device list is used; older versions fall back to
        // all output devices.
        val raw = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            am.availableCommunicationDevices
        } else {
            am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).toList()
        }
        // Duplicates by type and product name are removed before sorting, keeping the first one
        // the system reported; the rest are ordered by routeSortKey and then id.
        return raw
            .filter { isUsableRoute(it) }
            .distinctBy { it.type to (it.productName?.toString() ?: "") }
            .sortedWith(compareBy({ routeSortKey(it) }, { it.id }))
    }

    /** Available input (microphone) devices. */
    fun listInputMics(): List<AudioDeviceInfo> {
        val am = appContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return emptyList()
        val base = am.getDevices(AudioManager.GET_DEVICES_INPUTS)
            .filter { isUsableInput(it) }
        // Dedupe built-in mics to a single best entry (bottom/back preferred).
        // Other inputs are deduped by type and product name.
        val builtins = base.filter { it.type == AudioDeviceInfo.TYPE_BUILTIN_MIC }
            .sortedWith(compareBy({ builtinMicSortKey(it) }, { it.id }))
        // All built-in mics collapse to the single best-ranked one, so other built-in ids never
        // appear in the list.
        val builtinBest = builtins.firstOrNull()
        val nonBuiltin = base.filter { it.type != AudioDeviceInfo.TYPE_BUILTIN_MIC }
            .distinctBy { it.type to (it.productName?.toString() ?: "") }
            .sortedWith(compareBy({ inputSortKey(it) }, { it.id }))
        // The built-in mic, when present, always comes first, followed by the other inputs in
        // inputSortKey order.
        return (listOfNotNull(builtinBest) + nonBuiltin)
    }

    fun listMicrophonesJson(): JSONArray {
        val arr = JSONArray()
        for (device in listInputMics()) {
            arr.put(
                JSONObject()
                    .put("id", device.id)
                    .put("label", labelForInput(device))
                    .put("type", device.type)
                    .put("selected", device.id == preferredInputMicId)
            )
        }
        return arr
    }

    fun listSpeakersJson(): JSONArray {
        val arr = JSONArray()
        for (device in listAudioRoutes()) {
            arr.put(
                JSONObject()
                    .put("id", device.id)
                    .put("label", labelFor(device))
                    .put("type", device.type)
                    .put("selected", device.id == preferredSpeakerId)
            )
        }
        return arr
    }

    fun setPreferredMicrophone(deviceId: Int): Boolean {
        // Returns false and changes nothing when the id is not in the current list. It works
        // without a session: the choice is stored, and applying it does nothing until a module
        // exists.
        val mic = listInputMics().firstOrNull { it.id == deviceId } ?: return false
        preferredInputMicId = deviceId
        prefs.edit().putInt(PREF_INPUT_MIC_ID, deviceId).apply()
        applyPreferredInputMic()
        emit(
            JSONObject()
                .put("type", "micDevice")
                .put("id", deviceId)
                .put("label", labelForInput(mic))
                .put("devices", listMicrophonesJson())
        )
        return true
    }

    fun setPreferredSpeaker(deviceId: Int): Boolean {
        // An unknown id returns false. A known one is stored and applied to the system audio route
        // at once, with or without a session.
        val route = listAudioRoutes().firstOrNull { it.id == deviceId } ?: return false
        preferredSpeakerId = deviceId
        prefs.edit().putInt(PREF_SPEAKER_ID, deviceId).apply()
        applyPreferredRoute(route)
        emit(
            JSONObject()
                .put("type", "speakerDevice")
                .put("id", deviceId)
                .put("label", labelFor(route))
                .put("devices", listSpeakersJson())
        )
        return true
    }

    fun preferredMicrophoneId(): Int = preferredInputMicId

    fun preferredSpeakerDeviceId(): Int = preferredSpeakerId

    /**
     * Resolve and apply the preferred output route. If the preferred id is
     * stale (device removed), fall back to earpiece, then speaker, then first.
     * The preferred input mic is re-applied as well.
     */
    private fun ensurePreferredSpeakerSelected() {
        val available = listAudioRoutes()
        // With no routes, only the input mic is re-pinned; the stored speaker id is left
        // unchanged.
        if (available.isEmpty()) {
            applyPreferredInputMic()
            return
        }
        val preferred = preferredSpeakerId
        // A negative id means no stored choice, so the code goes straight to the fallback.
        if (preferred >= 0) {
            val match = available.firstOrNull { it.id == preferred }
            if (match != null) {
                applyPreferredRoute(match)
                return
            }
        }
        val earpiece = available.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }
        val fallback = earpiece
            ?: available.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
            ?: available.first()
        // The fallback is stored, replacing a stale id, so later connects and the device lists
        // select it.
        preferredSpeakerId = fallback.id
        prefs.edit().putInt(PREF_SPEAKER_ID, fallback.id).apply()
        applyPreferredRoute(fallback)
    }

    private fun applyPreferredSpeakerDevice() {
        val preferred = preferredSpeakerId
        val available = listAudioRoutes()
        // Unlike ensurePreferredSpeakerSelected, this has no fallback: it does nothing when the id
        // is -1 or no longer listed.
        val match = available.firstOrNull { preferred >= 0 && it.id == preferred } ?: return
        applyPreferredRoute(match)
    }

    private fun applyPreferredRoute(device: AudioDeviceInfo) {
        val am = appContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        // Failures of the system call are swallowed, so a rejected route leaves the earlier route
        // in place without any event.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && am != null) {
            try {
                am.setCommunicationDevice(device)
            } catch (_: Throwable) {
                // ignore
            }
        } else if (am != null) {
            @Suppress("DEPRECATION")
            try {
                // Before API 31 only speakerphone can be toggled, so picking any non-speaker route
                // simply turns speakerphone off.
                am.isSpeakerphoneOn = device.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
            } catch (_: Throwable) {
            }
        }
        // The input mic is re-pinned after every route change.
        applyPreferredInputMic()
    }

    /**
     * Pin the preferred microphone as the ADM's preferred input device.
     */
    private fun applyPreferredInputMic() {
        val module = adm ?: return
        // A stored id is honoured only while that device is still in listInputMics.
        val mic = if (preferredInputMicId >= 0) {
            listInputMics().firstOrNull { it.id == preferredInputMicId }
        } else null
        if (mic != null) {
            try {
                module.setPreferredInputDevice(mic)
            } catch (_: Throwable) {
            }
        } else {
            // No usable stored pick; fall back to the best built-in mic.
            applyBestBuiltinMicInput()
        }
    }

    /**
     * Default to the best built-in mic (bottom/back preferred over top/front).
     * Does not store a preference.
     */
    private fun applyBestBuiltinMicInput() {
        val module = adm ?: return
        val am = appContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        // Ranks built-in mics the same way listInputMics does, but stores nothing, so the stored
        // id remains -1 or stale.
        val builtins = am.getDevices(AudioManager.GET_DEVICES_INPUTS)
            .filter { it.isSource && it.type == AudioDeviceInfo.TYPE_BUILTIN_MIC }
            .sortedWith(compareBy({ builtinMicSortKey(it) }, { it.id }))
        val best = builtins.firstOrNull() ?: return
        try {
            module.setPreferredInputDevice(best)
        } catch (_: Throwable) {
        }
    }

    internal fun disconnectInternal(emitDisconnected: Boolean) {
        // Flags are cleared first, and room is set to null before the room is disconnected, so
        // queued commands see room !== r and stop.
        isConnected = false
        pendingMicOperationalSuppressionAdmission.set(0L)
        eventsJob?.cancel()
        eventsJob = null
        val r = room
        room = null
        participantVolumes.clear()
        try {
            // Errors from the room, module and system during teardown are swallowed, so teardown
            // always reaches the final notifications.
            r?.disconnect()
        } catch (_: Exception) {
        }
        // The scope is cancelled after the room disconnect call, which cancels any queued mic or
        // deafen command.
        scope?.cancel()
        scope = null
        try {
            adm?.release()
        } catch (_: Exception) {}
        adm = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                (appContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager)?.clearCommunicationDevice()
            } catch (_: Throwable) {
                // ignore
            }
        }
        // Listeners are always told that tracks changed, so video surfaces can drop tracks from
        // the ended room.
        notifyTracksChanged()
        if (emitDisconnected) {
            emit(JSONObject().put("type", "disconnected").put("partySlug", partySlug))
        }
    }

    /**
     * Maps room events to JSON and refresh work.
     */
    internal fun handleEvent(event: RoomEvent) {
        when (event) {
            is RoomEvent.Disconnected -> {
                // Only marks the session disconnected and reports it; room, scope and module stay
                // held until disconnectInternal runs.
                isConnected = false
                emit(JSONObject().put("type", "disconnected").put("partySlug", partySlug))
            }
            // Participant and track changes refresh volumes, the participant
            // list and video surfaces.
            is RoomEvent.ParticipantConnected,
            is RoomEvent.ParticipantDisconnected,
            is RoomEvent.ParticipantAttributesChanged,
            is RoomEvent.ParticipantPermissionsChanged,
            is RoomEvent.TrackMuted,
            is RoomEvent.TrackUnmuted,
            is RoomEvent.TrackPublished,
            is RoomEvent.TrackUnpublished,
            is RoomEvent.TrackSubscribed,
            is RoomEvent.TrackUnsubscribed,
            -> {
                applyRemoteAudioVolumes()
                emitParticipants()
                notifyTracksChanged()
            }
            is RoomEvent.ActiveSpeakersChanged -> {
                val identities = JSONArray()
                for (p in event.speakers) {
                    // A speaker without an identity is reported as an empty string.
                    identities.put(p.identity?.value ?: "")
                }
                emit(JSONObject().put("type", "activeSpeakers").put("identities", identities))
                emitParticipants()
            }
            else -> {}
        }
    }

    internal fun notifyTracksChanged() {
        // Always posted to the main looper, so the callback never runs on the caller's thread.
        mainHandler.post {
            try {
                onTracksChanged?.run()
            } catch (_: Exception) {}
        }
    }

    private fun applyDeafenedVolumes() {
        applyRemoteAudioVolumes()
    }

    /**
     * Applies per-participant gain only to the microphone track; any other remote audio track
     * plays at 1.0, and deafen zeroes them all. For example, a gain of 1.5 sets the mic track to
     * 1.5 and a second audio track to 1.0.
     */
    private fun applyRemoteAudioVolumes() {
        val r = room ?: return
        for (participant in r.remoteParticipants.values) {
            val identity = participant.identity?.value ?: ""
            // Fetched once per participant so each publication's track can be compared to it by
            // reference.
            val microphoneTrack = participant.getTrackPublication(Track.Source.MICROPHONE)?.track as? RemoteAudioTrack
            val micGain = participantVolumes[identity] ?: 1.0
            for (pub in participant.trackPublications.values) {
                val track = pub.track as? RemoteAudioTrack ?: continue
                val v = when {
                    deafened -> 0.0
                    track === microphoneTrack -> micGain
                    else -> 1.0
                }
                track.setVolume(v)
            }
        }
    }

    /**
     * Does nothing when there is no room. The name falls back to the identity, then to an empty
     * string.
     */
    private fun emitConnected(micEnabled: Boolean) {
        val r = room ?: return
        val local = r.localParticipant
        val obj = JSONObject()
            .put("type", "connected")
            .put("partySlug", partySlug)
            .put("identity", local.identity?.value ?: "")
            .put("name", local.name ?: local.identity?.value ?: "")
            .put("micEnabled", micEnabled)
            .put("serverMuted", local.attributes["serverMuted"] == "1")
            .put("deafened", deafened)
        emit(obj)
    }

    internal fun emitParticipants() {
        val r = room ?: return
        val array = JSONArray()
        // The local participant is always the first entry, followed by remote participants in map
        // order.
        array.put(participantJson(r.localParticipant, isLocal = true))
        for (remote in r.remoteParticipants.values) {
            array.put(participantJson(remote, isLocal = false))
        }
        emit(JSONObject().put("type", "participants").put("participants", array))
    }

    private fun participantJson(participant: Participant, isLocal: Boolean): JSONObject {
        val micPub = participant.getTrackPublication(Track.Source.MICROPHONE)
        // A mic counts as enabled only when it is published, has a track attached and is not
        // muted; isMuted is its negation.
        val micEnabled = micPub != null && micPub.track != null && micPub.muted == false
        val cameraPub = participant.getTrackPublication(Track.Source.CAMERA)
        val cameraEnabled = cameraPub != null && cameraPub.track != null && cameraPub.muted == false
        return JSONObject()
            .put("identity", participant.identity?.value ?: "")
            .put("name", participant.name ?: participant.identity?.value ?: "")
            .put(
                "attributes",
                JSONObject().apply {
                    forwardedParticipantAttributes(participant.attributes).forEach { (key, value) ->
                        put(key, value)
                    }
                }
            )
            .put("isLocal", isLocal)
            .put("isSpeaking", participant.isSpeaking)
            .put("isMuted", !micEnabled)
            .put("isMicEnabled", micEnabled)
            .put("isDeafened", if (isLocal) deafened else false)
            .put("micTrackSid", micPub?.sid)
            .put("isScreenSharing", false)
            .put("screenTrackSid", JSONObject.NULL)
            .put("hasScreenShareAudio", false)
            .put("isMusicSharing", false)
            .put("isCameraEnabled", cameraEnabled)
            .put("cameraTrackSid", cameraPub?.sid ?: JSONObject.NULL)
            .put("allowsVoiceMoves", true)
    }

    internal fun emit(obj: JSONObject) {
        // Adds sessionId to the caller's object in place. The object is serialized right away, so
        // later edits to it are not sent.
        obj.put("sessionId", sessionId)
        val json = obj.toString()
        mainHandler.post { listener.onNativeVoiceEvent(json) }
    }

}

/**
 * True only when the user wants the mic on, it is not operationally suppressed, no suppression
 * admission is pending and the participant is not server-muted; for example, intent true with a
 * pending admission gives false.
 */
fun resolveMicEnabledWhenUndeafened(
    micUserIntent: Boolean,
    micOperationallySuppressed: Boolean,
    micOperationalSuppressionPending: Boolean = false,
    serverMuted: Boolean = false,
): Boolean {
    return micUserIntent &&
        !micOperationallySuppressed &&
        !micOperationalSuppressionPending &&
        !serverMuted
}
