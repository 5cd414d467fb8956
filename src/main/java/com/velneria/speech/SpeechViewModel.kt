/*
 * Runs an on-device text-to-speech screen. It keeps Compose state for the draft text, installed
 * models, saved voices, recordings and playback. Slow work runs in order on one single-thread
 * executor, and results come back to the main thread through update. User actions go through task:
 * it sets busy, makes a GenerationControl for cancellation and, for generation, starts a
 * foreground service; its finish step undoes all of this on the main thread. Generated passage
 * parts wait in pendingAudio and play back to back on a current and a following MediaPlayer, while
 * a 120 ms tick moves the text highlight. A warm engine is preloaded while in the foreground and
 * released on background or memory pressure.
 */
package com.velneria.speech

import android.Manifest
import android.app.Application
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import com.velneria.speech.engine.Generation
import com.velneria.speech.engine.GenerationControl
import com.velneria.speech.engine.NanoEngine
import com.velneria.speech.engine.PackManifest
import com.velneria.speech.engine.PassagePlaybackBuffer
import com.velneria.speech.engine.RecordingIdentity
import com.velneria.speech.engine.SpeechPassage
import com.velneria.speech.engine.SpeechTiming
import com.velneria.speech.engine.VoiceDelivery
import com.velneria.speech.engine.VoiceEncoderPackage
import com.velneria.speech.engine.VoicePcm
import com.velneria.speech.engine.VoiceProfile
import com.velneria.speech.engine.VoiceProfiles
import com.velneria.speech.engine.WavFile
import com.velneria.updates.AppUpdater
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Compose reads the public state fields. Their setters are private, so every change goes through
 * the methods below, and from executor jobs only through update.
 */
class SpeechViewModel(application: Application) : AndroidViewModel(application) {
    val appUpdater = AppUpdater.get(
        context = application,
        product = "Speech",
        edition = "prototype",
        channel = if (BuildConfig.DEBUG) "prototype" else "release",
        authority = "${application.packageName}.updates"
    )
    /**
     * Holds the draft, voice_test_text, voice_id and voice_delivery keys that the methods below
     * read and write.
     */
    private val preferences = application.getSharedPreferences("speech", Context.MODE_PRIVATE)
    private val store = ModelStore(application)
    /**
     * Jobs run strictly one after another, so closing, preloading and generating never overlap.
     * warmEngine and warmDirectory are only changed by jobs running here.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Main-thread handler used by update and by the highlight tick.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set by onCleared. After that, update drops any queued actions and the highlight tick stops
     * rescheduling.
     */
    @Volatile private var cleared = false
    /**
     * Switched by onForeground and onBackground on the main thread and read by executor jobs, so
     * it is volatile.
     */
    @Volatile private var foreground = false
    /**
     * Records which GenerationControl currently owns the background generation service.
     */
    private val backgroundWork = GenerationWork()

    /**
     * Restored from preferences with a default sentence on first run; edit writes every change
     * back.
     */
    var text by mutableStateOf(preferences.getString("draft", "Hello. This is Speech running entirely on my phone.").orEmpty())
        private set
    var ready by mutableStateOf(false)
        private set
    var models by mutableStateOf<List<InstalledModel>>(emptyList())
        private set
    var modelId by mutableStateOf("")
        private set
    var engineLabel by mutableStateOf("")
        private set
    /**
     * Starts true until the init job posts its results, so task and prepareEngine refuse work
     * before saved state is loaded.
     */
    var busy by mutableStateOf(true)
        private set
    var status by mutableStateOf("Checking local model…")
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var importedDocument by mutableStateOf<String?>(null)
        private set
    var recordings by mutableStateOf<List<Recording>>(emptyList())
        private set
    var latest by mutableStateOf<Recording?>(null)
        private set
    var playing by mutableStateOf(false)
        private set
    var paused by mutableStateOf(false)
        private set
    var playbackText by mutableStateOf("")
        private set
    /**
     * highlightStart and highlightEnd are character offsets into playbackText; -1 means nothing is
     * highlighted.
     */
    var highlightStart by mutableStateOf(-1)
        private set
    var highlightEnd by mutableStateOf(-1)
        private set
    /**
     * Recordings live in app files as pairs of id.wav and id.json. Per-part streaming WAVs go
     * under the cache folder, which is wiped at start and before each new passage.
     */
    private val recordingsDir = File(application.filesDir, "recordings")
    private val passageCache = File(application.cacheDir, "passages")
    private var player: MediaPlayer? = null
    /**
     * streamPaused holds back streamed parts so they queue instead of starting. streamPrepared
     * tells whether the current player has finished prepareAsync.
     */
    private var streamPaused = false
    private var streamPrepared = false
    /**
     * Generated parts not yet handed to a MediaPlayer, played in first-in, first-out order.
     */
    private val pendingAudio = ArrayDeque<PlaybackAudio>()
    private val playbackReadiness = PlaybackReadiness()
    /**
     * The following player is prepared while the current one plays so the two can be chained with
     * setNextMediaPlayer; followingLinked records whether that chaining took effect.
     */
    private var followingPlayer: MediaPlayer? = null
    private var followingAudio: PlaybackAudio? = null
    private var followingPrepared = false
    private var followingLinked = false
    private var highlightTick: Runnable? = null
    var streaming by mutableStateOf(false)
        private set
    private val voiceProfiles = VoiceProfiles(File(application.filesDir, "voices"))
    private val encoderRoot = File(application.filesDir, "voice-encoder")
    private var selectedVoice: VoiceProfile? = null
    var voices by mutableStateOf<List<VoiceProfile>>(emptyList())
        private set
    var voiceId by mutableStateOf("")
        private set
    var voiceName by mutableStateOf("Speech Local")
        private set
    /**
     * The applied delivery and voice are used for normal generation. The draft copies are what the
     * voice screen edits, and only saveVoiceSettings applies them.
     */
    var delivery by mutableStateOf(VoiceDelivery.fromPreference(preferences.getString("voice_delivery", null)))
        private set
    var draftVoiceId by mutableStateOf("")
        private set
    var draftDelivery by mutableStateOf(delivery)
        private set
    var voiceTestText by mutableStateOf(
        preferences.getString("voice_test_text", DEFAULT_VOICE_TEST_TEXT) ?: DEFAULT_VOICE_TEST_TEXT
    )
        private set
    var voiceTestRecording by mutableStateOf<Recording?>(null)
        private set
    var voiceEncoderReady by mutableStateOf(false)
        private set
    var capturing by mutableStateOf(false)
        private set
    var captureSeconds by mutableStateOf(0)
        private set
    /**
     * Set to a fresh flag only while the microphone is capturing, so finishVoiceRecording can end
     * capture early. It is written on the executor and read on the main thread.
     */
    @Volatile private var captureFinish: AtomicBoolean? = null
    /**
     * The first reason given by interruptBackgroundGeneration. The failing task shows it as its
     * final status instead of the generic stop message.
     */
    private var generationInterruption: String? = null
    /**
     * Maps a 64-character hex RecordingIdentity key to a saved recording, so the same model, text,
     * voice and delivery replays the stored WAV instead of generating again.
     */
    private val recordingCache = mutableMapOf<String, Recording>()
    private var warmEngine: NanoEngine? = null
    private var warmDirectory: File? = null
    private var pack: File? = null
    /**
     * preloadControl cancels only the warm-up preload; control cancels the task that is currently
     * running.
     */
    private var preloadControl: GenerationControl? = null
    private var control: GenerationControl? = null
    var preloading by mutableStateOf(false)
        private set
    var preloaded by mutableStateOf(false)
        private set
    internal var preloadSeconds = 0.0
        private set
    internal var lastGenerationModelLoadSeconds: Double? = null
        private set
    /**
     * Levels from TRIM_MEMORY_RUNNING_LOW upward, and onLowMemory, queue a release of the warm
     * engine; lower trim levels are ignored.
     */
    private val memoryCallback = object : ComponentCallbacks2 {
        override fun onConfigurationChanged(newConfig: Configuration) = Unit
        override fun onLowMemory() = releaseWarmEngine()
        override fun onTrimMemory(level: Int) {
            if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) releaseWarmEngine()
        }
    }

    /**
     * Registers for memory callbacks first, then loads all saved state on the executor. The stale
     * passage cache is removed, and the saved voice id is matched against the profiles on disk.
     */
    init {
        application.registerComponentCallbacks(memoryCallback)
        executor.execute {
            passageCache.deleteRecursively()
            pack = store.current()
            refreshModels()
            val savedVoices = voiceProfiles.available()
            // If the saved voice id is no longer among the profiles, selectedVoice stays null and
            // the default Speech Local voice is used.
            selectedVoice = savedVoices.firstOrNull { it.id == preferences.getString("voice_id", "") }
            val restoredVoiceId = selectedVoice?.id.orEmpty()
            update { draftVoiceId = restoredVoiceId }
            refreshVoices(savedVoices)
            // Restore saved recordings, newest first; unreadable entries are skipped.
            val saved = recordingsDir.listFiles()
                ?.filter { it.extension == "json" }
                ?.sortedByDescending { it.lastModified() }
                ?.mapNotNull { file ->
                    runCatching {
                        val json = JSONObject(file.readText())
                        val wav = File(recordingsDir, "${file.nameWithoutExtension}.wav")
                        // A JSON file whose WAV is missing yields null, and mapNotNull drops it
                        // along with any entry that failed to parse.
                        if (!wav.isFile) return@runCatching null
                        val recording = Recording(
                            wav,
                            json.getString("text"),
                            json.getString("summary"),
                            SpeechTiming.read(json.optJSONArray("parts"), json.getString("text").length)
                        )
                        val cacheKey = json.optString("cacheKey")
                        // A missing key reads as an empty string and fails this match. Because the
                        // list is sorted newest first, putIfAbsent keeps the newest recording for
                        // each key.
                        if (Regex("[a-f0-9]{64}").matches(cacheKey)) {
                            recordingCache.putIfAbsent(cacheKey, recording)
                        }
                        recording
                    }.getOrNull()
                }
                .orEmpty()
            // busy must be false before prepareEngine runs, because prepareEngine returns at once
            // while busy.
            update {
                ready = pack != null
                recordings = saved
                latest = saved.firstOrNull()
                busy = false
                status = if (ready) "Preparing local engine…" else "Import the Nano model to begin"
                prepareEngine()
            }
        }
    }

    /**
     * Falls back to Speech Local when the draft id is empty or matches no saved voice.
     */
    val draftVoiceName: String
        get() = voices.firstOrNull { it.id == draftVoiceId }?.name ?: "Speech Local"

    val voiceSettingsChanged: Boolean
        get() = draftVoiceId != voiceId || draftDelivery != delivery

    /**
     * Posts the action to the main thread and skips it once the ViewModel is cleared. Every
     * Compose state write from executor jobs goes through here.
     */
    private fun update(action: () -> Unit) {
        handler.post { if (!cleared) action() }
    }

    /**
     * The message is dropped once the current task is cancelled, so a late progress report cannot
     * overwrite "Stopping…".
     */
    private fun progress(message: String) = update {
        if (control?.cancelled?.get() != true) status = message
    }

    /**
     * Called on the executor. Only the reset of preloaded is posted to the main thread.
     */
    private fun closeEngine() {
        warmEngine?.close()
        warmEngine = null
        warmDirectory = null
        update { preloaded = false }
    }

    /**
     * Reuses the warm engine while the pack directory stays the same and only switches its voice.
     * A different directory closes the old engine and builds a new one. Voice tests pass the draft
     * voice explicitly; other callers get the saved one.
     */
    private fun engine(directory: File, voice: VoiceProfile? = selectedVoice): NanoEngine {
        if (warmDirectory != directory || warmEngine == null) {
            closeEngine()
            warmEngine = NanoEngine(
                directory,
                true,
                voiceDirectory = voice?.directory
            )
            warmDirectory = directory
        }
        return requireNotNull(warmEngine).apply { selectVoice(voice?.directory) }
    }

    /**
     * Queued behind the current job rather than run immediately. It is skipped after shutdown,
     * because execute would then throw RejectedExecutionException.
     */
    fun releaseWarmEngine() {
        if (!cleared && !executor.isShutdown) executor.execute { closeEngine() }
    }

    /**
     * Goes through the executor and back to the main thread, so the preload check runs only after
     * already-queued jobs, such as a pending close, have finished.
     */
    fun onForeground() {
        foreground = true
        if (!cleared && !busy) executor.execute { update { prepareEngine() } }
    }

    /**
     * Pauses any playback. If the running task owns background generation, generation continues
     * and new parts only queue. Otherwise the task is cancelled, streaming is dropped and the
     * engine is released.
     */
    fun onBackground() {
        foreground = false
        preloadControl?.cancel()
        val hadPlayback = streaming || playing
        if (hadPlayback) pause()
        if (backgroundWork.owns(control)) {
            streamPaused = true
            return
        }
        control?.cancel()
        if (streaming) stopPlayback()
        releaseWarmEngine()
    }

    internal fun backgroundGenerationOwner(): GenerationControl? = backgroundWork.current()

    internal fun ownsBackgroundGeneration(owner: GenerationControl?): Boolean =
        backgroundWork.owns(owner)

    /**
     * Acts only for the owning control, and the first reason wins. It writes state directly
     * instead of through update, so callers must be on the main thread.
     */
    internal fun interruptBackgroundGeneration(owner: GenerationControl?, reason: String) {
        if (!backgroundWork.owns(owner)) return
        generationInterruption = generationInterruption ?: reason
        owner?.cancel()
        stopPlayback()
        status = requireNotNull(generationInterruption)
        error = generationInterruption
    }

    /**
     * Main-thread only. preloading is set before the job is queued, so repeated calls cannot queue
     * a second preload.
     */
    private fun prepareEngine() {
        if (!foreground || !ready || busy || preloaded || preloading || cleared) return
        preloading = true
        val cancellation = GenerationControl().also { preloadControl = it }
        executor.execute {
            try {
                cancellation.check()
                if (foreground && !cleared) {
                    preloadSelected(cancellation) { message ->
                        update {
                            // Warm-up messages are shown only while no task is busy and this
                            // preload has not been replaced.
                            if (!busy && preloadControl === cancellation) status = message
                        }
                    }
                }
            } catch (error: Throwable) {
                closeEngine()
                update {
                    if (!busy) status = "Ready · the model will load when needed"
                }
            } finally {
                update {
                    // Clears the flags only if no newer preload has taken over preloadControl.
                    if (preloadControl === cancellation) {
                        preloadControl = null
                        preloading = false
                    }
                }
            }
        }
    }

    /**
     * Runs on the executor and does nothing without a selected pack. The load time in seconds is
     * kept in preloadSeconds.
     */
    private fun preloadSelected(
        cancellation: GenerationControl,
        report: (String) -> Unit = ::progress
    ) {
        val directory = pack ?: return
        val loadStartedAt = System.nanoTime()
        val loaded = engine(directory).preload(cancellation, report)
        val loadSeconds = (System.nanoTime() - loadStartedAt) / 1_000_000_000.0
        update {
            preloaded = loaded
            preloadSeconds = loadSeconds
            // When called from a task, busy is true, but control is that task's own cancellation,
            // so the status still updates. A preload started by another task stays silent.
            if (!busy || control === cancellation) {
                status = if (loaded) {
                    "Ready · model and voice loaded"
                } else {
                    "Ready · everything stays on this phone"
                }
            }
        }
    }

    private fun refreshModels() {
        val available = store.available()
        // Reads model.json from the selected pack on the calling thread. A missing or unreadable
        // file throws, which fails the surrounding task.
        val selected = pack?.let { PackManifest(JSONObject(File(it, "model.json").readText())) }
        update {
            models = available
            modelId = selected?.id.orEmpty()
            engineLabel = selected?.label.orEmpty()
        }
    }

    /**
     * Playback keeps running. The old engine is closed before the switch, so the next engine call
     * builds from the newly selected directory.
     */
    fun selectModel(model: InstalledModel) = task(
        "Selecting local model…",
        stopAudio = false,
        backgroundGeneration = false
    ) { control ->
        control.check()
        closeEngine()
        store.select(model.directory)
        pack = model.directory
        refreshModels()
        update { preloading = true }
        preloadSelected(control)
    }

    fun importModel(uri: Uri) = task(
        "Preparing model import…",
        stopAudio = true,
        backgroundGeneration = false
    ) { control ->
        closeEngine()
        // Only if the import returns does the code go on to mark the app ready and preload.
        pack = store.import(uri, control) { progress(it) }
        refreshModels()
        update {
            ready = true
            preloading = true
        }
        preloadSelected(control)
    }

    /**
     * The draft is captured before reading. If the user edits it while the document loads, the
     * document is silently discarded.
     */
    fun importDocument(uri: Uri) {
        val baseline = text
        task(
            "Reading selected document…",
            stopAudio = true,
            backgroundGeneration = false
        ) { control ->
            val document = DocumentImport.read(getApplication<Application>(), uri, control)
            control.check()
            update {
                if (control.cancelled.get() || text != baseline) return@update
                // A blank draft is replaced at once. Otherwise the text waits in importedDocument
                // until acceptDocument or dismissDocument.
                if (text.isBlank()) {
                    edit(document)
                    status = "Document loaded · tap Generate speech"
                } else {
                    importedDocument = document
                    status = "Document ready · confirm replacing the draft"
                }
            }
        }
    }

    fun acceptDocument() {
        importedDocument?.let { edit(it) }
        importedDocument = null
        status = "Document loaded · tap Generate speech"
    }

    fun dismissDocument() {
        importedDocument = null
        status = "Import cancelled · draft preserved"
    }

    fun edit(value: String) {
        text = value
        // apply writes asynchronously; a lost write only loses the saved draft.
        preferences.edit().putString("draft", value).apply()
    }

    fun editVoiceTest(value: String) {
        voiceTestText = value
        preferences.edit().putString("voice_test_text", value).apply()
    }

    fun testVoice() {
        val value = voiceTestText
        // The test sentence must be non-blank and at most 240 characters. It is spoken with the
        // draft voice and delivery.
        if (value.isBlank() || value.length > 240) {
            error = "Enter a short test sentence of up to 240 characters."
            return
        }
        generateText(value, voiceTest = true)
    }

    fun dismissError() {
        error = null
    }

    /**
     * Reads the selection and the encoder's presence on the calling thread, then posts all four
     * values together.
     */
    private fun refreshVoices(available: List<VoiceProfile>) {
        val selected = selectedVoice
        val encoderAvailable = VoiceEncoderPackage.current(encoderRoot) != null
        update {
            voices = available
            voiceId = selected?.id.orEmpty()
            voiceName = selected?.name ?: "Speech Local"
            voiceEncoderReady = encoderAvailable
        }
    }

    /**
     * Changes only the draft and is ignored while busy. The old test recording is cleared because
     * it used the previous draft.
     */
    fun selectVoice(voice: VoiceProfile?) {
        if (busy) return
        draftVoiceId = voice?.id.orEmpty()
        voiceTestRecording = null
    }

    fun selectDelivery(value: VoiceDelivery) {
        if (busy) return
        draftDelivery = value
        voiceTestRecording = null
    }

    /**
     * An empty id means the default voice (null). Any other id must be in the current voices list
     * and pass VoiceProfiles.validate, or the task fails with the thrown message.
     */
    private fun resolveVoice(id: String): VoiceProfile? {
        if (id.isEmpty()) return null
        val voice = voices.firstOrNull { it.id == id }
            ?: throw IllegalArgumentException("Choose an available saved voice.")
        return VoiceProfiles.validate(voice.directory)
    }

    /**
     * The draft values and voice list are captured on the main thread before the job is queued, so
     * later edits do not change what gets saved.
     */
    fun saveVoiceSettings() {
        val selectedId = draftVoiceId
        val selectedDelivery = draftDelivery
        val availableVoices = voices
        task(
            "Saving voice and delivery…",
            stopAudio = false,
            backgroundGeneration = false
        ) { control ->
            val voice = resolveVoice(selectedId)
            control.check()
            val persisted = preferences.edit()
                .putString("voice_id", selectedId)
                .putString("voice_delivery", selectedDelivery.name)
                .commit()
            if (!persisted) throw IllegalStateException(
                "Could not save voice settings. Please try Save again."
            )
            selectedVoice = voice
            refreshVoices(availableVoices)
            update { delivery = selectedDelivery }
            // Preloads the engine with the newly saved voice when a model is installed.
            if (pack != null) preloadSelected(control)
            update {
                status = "Saved · ${voice?.name ?: "Speech Local"} · " +
                    "${selectedDelivery.label}. Ready on the Speech screen."
            }
        }
    }

    fun importVoiceEncoder(uri: Uri) = task(
        "Preparing local voice encoder…", stopAudio = true, backgroundGeneration = false
    ) { control ->
        closeEngine()
        getApplication<Application>().contentResolver.openInputStream(uri).use { input ->
            val stream = requireNotNull(input) { "Could not open the selected encoder ZIP." }
            VoiceEncoderPackage.import(stream, encoderRoot, control) { progress(it) }
        }
        refreshVoices(voiceProfiles.available())
        update { status = "Voice creation ready · record or import a speech sample" }
    }

    fun microphoneDenied() {
        error = "Microphone permission was not granted. Speech playback still works; " +
            "you can import a PCM WAV sample instead."
    }

    fun finishVoiceRecording() {
        captureFinish?.set(true)
    }

    /**
     * Recording needs the app in the foreground and the microphone permission; without the
     * permission it only sets the error.
     */
    fun recordVoice(name: String) {
        if (!foreground) return
        if (getApplication<Application>().checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            microphoneDenied()
            return
        }
        createVoice(name, null)
    }

    fun importVoiceSample(uri: Uri, name: String) = createVoice(name, uri)

    /**
     * A sample comes either from a chosen WAV file (uri) or from the microphone (uri null). The
     * name must be 1–80 characters after trimming, and the voice encoder must already be imported.
     */
    private fun createVoice(name: String, uri: Uri?) = task(
        "Preparing new voice…", stopAudio = true, backgroundGeneration = false
    ) { control ->
        control.check()
        if (!foreground) throw IllegalStateException("Keep Speech open while creating a voice.")
        if (name.trim().length !in 1..80) {
            throw IllegalArgumentException("Enter a voice name of 1–80 characters.")
        }
        val encoder = VoiceEncoderPackage.current(encoderRoot)
            ?: throw IllegalArgumentException(
                "Import the Speech Nano voice encoder ZIP once before creating a voice."
            )
        closeEngine()
        val samples = if (uri != null) {
            // The sample is copied to a temporary cache file and then read as PCM. The finally
            // block deletes the copy whether reading succeeds or throws.
            val source = File.createTempFile(
                "speech-voice-", ".wav", getApplication<Application>().cacheDir
            )
            try {
                val copied = getApplication<Application>().contentResolver
                    .openInputStream(uri)?.use { input ->
                        var total = 0L
                        FileOutputStream(source).use { output ->
                            val buffer = ByteArray(64 * 1024)
                            while (true) {
                                control.check()
                                val read = input.read(buffer)
                                if (read < 0) break
                                total += read
                                // The limit is checked before the chunk that crosses it is
                                // written. After 305 full 64 KiB reads the total is 19,988,480
                                // bytes; the next full read makes 20,054,016 and throws.
                                if (total > 20_000_000L) {
                                    throw IllegalArgumentException("Choose a PCM WAV sample smaller than 20 MB.")
                                }
                                output.write(buffer, 0, read)
                            }
                        }
                    } != null
                if (!copied) throw IllegalArgumentException("Could not open the selected sample.")
                VoicePcm.read(source)
            } finally {
                source.delete()
            }
        } else {
            // The capture callback reports elapsed seconds for the status. The finish flag and
            // capturing are reset in finally, even when capture fails.
            val finishSignal = AtomicBoolean(false)
            captureFinish = finishSignal
            update {
                capturing = true
                captureSeconds = 0
            }
            try {
                VoiceCapture.capture(finishSignal, control) { seconds ->
                    update {
                        captureSeconds = seconds
                        status = "Recording sample · $seconds/${VoicePcm.MAX_SECONDS} seconds"
                    }
                }
            } finally {
                captureFinish = null
                update { capturing = false }
            }
        }
        control.check()
        val created = voiceProfiles.create(name, samples, encoder, control) { progress(it) }
        control.check()
        refreshVoices(voiceProfiles.available())
        update {
            // The new voice becomes only the draft choice; saveVoiceSettings must run before
            // normal generation uses it.
            draftVoiceId = created.id
            voiceTestRecording = null
            status = "Voice created · ${created.name}. " +
                "Test it, then Save to use it on Speech."
        }
    }

    fun generate() = generateText(text)

    /**
     * Voice, delivery and engine label are captured on the main thread before queuing. It returns
     * silently when no model pack is selected.
     */
    internal fun generateText(source: String, voiceTest: Boolean = false) {
        val model = pack ?: return
        val selectedVoiceId = if (voiceTest) draftVoiceId else voiceId
        val selectedDelivery = if (voiceTest) draftDelivery else delivery
        val selectedEngineLabel = engineLabel
        task(
            "Preparing your sentence…", stopAudio = true, backgroundGeneration = true
        ) { control ->
            val voice = if (voiceTest) resolveVoice(selectedVoiceId) else selectedVoice
            val voiceName = voice?.name ?: "Speech Local"
            val label = "$selectedEngineLabel · $voiceName · ${selectedDelivery.label}"
            val parts = SpeechPassage.split(source)
            val playbackBuffer = PassagePlaybackBuffer(parts)
            val cacheKey = RecordingIdentity.key(
                model, source, voice?.directory, selectedDelivery
            )
            val cached = recordingCache[cacheKey]
            // A cache hit needs the WAV to exist and be larger than 44 bytes, the size of a
            // standard PCM WAV header, so a header-only file is never replayed.
            if (cached?.file?.isFile == true && cached.file.length() > 44) {
                update {
                    latest = cached
                    status = "Ready from local cache"
                    if (voiceTest) voiceTestRecording = cached
                    if (!control.cancelled.get()) {
                        streaming = true
                        playbackReadiness.partReady(true)
                        if (!foreground) {
                            streamPaused = true
                            paused = true
                        }
                        // A cached recording is queued as a single part with its full timing list.
                        pendingAudio.addLast(
                            PlaybackAudio(cached.file, cached.text, cached.timings)
                        )
                        playNextPart()
                    }
                }
                // Skips generation; task's finish step still runs and clears busy.
                return@task
            }
            // Previous part files can be removed safely here, because task already stopped
            // playback before this job was queued.
            passageCache.deleteRecursively()
            val temporary = File(passageCache, UUID.randomUUID().toString()).apply { mkdirs() }
            val played = mutableListOf<File>()
            val timings = JSONArray()
            var offset = 0.0
            val started = System.nanoTime()
            var modelLoadSeconds = 0.0
            parts.forEachIndexed { index, passage ->
                control.check()
                // Each part needs more than 32 MiB of free cache space before it is generated.
                if (getApplication<Application>().cacheDir.usableSpace <= 32L * 1024 * 1024) {
                    throw IllegalArgumentException(
                        "Free some phone storage before continuing this passage."
                    )
                }
                val generation = engine(model, voice).generateWithDelivery(
                    passage.text, selectedDelivery, control,
                    { progress("Part ${index + 1}/${parts.size} · $it") }
                )
                control.check()
                modelLoadSeconds += generation.modelLoadSeconds
                val wav = File(temporary, "$index.wav")
                WavFile.write(wav, generation.samples)
                played += wav
                // start and end are character offsets into the source text, and seconds is the
                // cumulative audio offset. With parts of 1.8 s and 2.4 s, the second part gets
                // seconds 1.8 and the final offset is 4.2.
                timings.put(JSONObject().put("start", passage.start).put("end", passage.end)
                    .put("seconds", offset).put("duration", generation.audioSeconds))
                offset += generation.audioSeconds
                val playable = playbackBuffer.partReady(
                    generation.audioSeconds,
                    generation.elapsedSeconds
                )
                update {
                    // Parts from a task that has been replaced or cancelled are dropped instead of
                    // queued.
                    if (control !== this.control || control.cancelled.get()) return@update
                    streaming = true
                    if (!foreground) {
                        streamPaused = true
                        paused = true
                    }
                    // Each part file starts at its own zero, so its single timing begins at 0.0
                    // rather than at the cumulative offset.
                    pendingAudio.addLast(
                        PlaybackAudio(
                            wav,
                            source,
                            listOf(
                                SpeechTiming(
                                    passage.start,
                                    passage.end,
                                    0.0,
                                    generation.audioSeconds
                                )
                            )
                        )
                    )
                    playbackReadiness.partReady(playable)
                    // Starts playback when nothing is playing and playback is not paused.
                    // Otherwise it tries to prepare this part as the follower for gapless
                    // chaining.
                    if (player == null && !streamPaused) playNextPart()
                    else prepareFollowingPart()
                }
            }
            control.check()
            recordingsDir.mkdirs()
            val id = "${System.currentTimeMillis()}-${UUID.randomUUID()}"
            val destination = File(recordingsDir, "$id.wav")
            try {
                // All part WAVs are joined into one saved recording, with a cancellation check
                // passed to the concatenation.
                WavFile.concatenate(destination, played) { control.check() }
                val elapsed = (System.nanoTime() - started) / 1_000_000_000.0
                // Produces text such as "label · 4.2 s audio · 9.8 s generation · 2 parts", where
                // the generation time is measured from before the first part.
                val summary = String.format(
                    Locale.US,
                    "%s · %.1f s audio · %.1f s generation · %d parts",
                    label, offset, elapsed, parts.size
                )
                File(recordingsDir, "$id.json").writeText(
                    JSONObject()
                        .put("text", source)
                        .put("summary", summary)
                        .put("model", label)
                        .put("cacheKey", cacheKey)
                        .put("parts", timings)
                        .toString()
                )
                val recording = Recording(
                    destination,
                    source,
                    summary,
                    SpeechTiming.read(timings, source.length)
                )
                recordingCache[cacheKey] = recording
                update {
                    lastGenerationModelLoadSeconds = modelLoadSeconds
                    latest = recording
                    recordings = listOf(recording) + recordings
                    if (voiceTest) voiceTestRecording = recording
                    status = if (foreground && !streamPaused) {
                        "Recording ready · playback continues as parts become available"
                    } else "Recording ready · resume playback when you are ready"
                }
            } catch (failure: Throwable) {
                destination.delete()
                throw failure
            }
        }
    }

    /**
     * Needs at least two installed models. Each model speaks the whole text in one generation,
     * without splitting into parts. engine() rebuilds for each directory, so only one model is
     * loaded at a time.
     */
    fun compareModels() {
        val source = text
        val selectedDelivery = delivery
        val installed = models.toList()
        if (installed.size < 2) return
        task("Generating comparison recordings…", stopAudio = true, backgroundGeneration = true) {
            control ->
            installed.forEach { model ->
                control.check()
                val generation = engine(model.directory)
                    .generateWithDelivery(source, selectedDelivery, control, {
                        progress("${model.label} · $it")
                    })
                control.check()
                val comparisonLabel =
                    "${model.label} · ${selectedVoice?.name ?: "Speech Local"} · " +
                        selectedDelivery.label
                val recording = saveRecording(
                    source, comparisonLabel, generation,
                    RecordingIdentity.key(
                        model.directory, source, selectedVoice?.directory, selectedDelivery
                    )
                )
                update { latest = recording; recordings = listOf(recording) + recordings }
            }
            update { status = "Both recordings are ready · compare them below" }
        }
    }

    /**
     * Writes one WAV with no parts array. For example, 3.0 s of audio made in 6.0 s is summarised
     * as "2.00× real time".
     */
    private fun saveRecording(
        source: String,
        label: String,
        generation: Generation,
        cacheKey: String
    ): Recording {
        recordingsDir.mkdirs()
        val id = "${System.currentTimeMillis()}-${UUID.randomUUID()}"
        val wav = File(recordingsDir, "$id.wav")
        WavFile.write(wav, generation.samples)
        val summary = String.format(
            Locale.US,
            "%.1f s audio · %.1f s generation · %.2f× real time",
            generation.audioSeconds,
            generation.elapsedSeconds,
            generation.elapsedSeconds / generation.audioSeconds
        )
        File(recordingsDir, "$id.json").writeText(
            JSONObject().put("text", source).put("summary", "$label · $summary")
                .put("model", label).put("cacheKey", cacheKey).toString()
        )
        val recording = Recording(wav, source, "$label · $summary")
        recordingCache[cacheKey] = recording
        return recording
    }

    /**
     * Main-thread entry point for all long work. It silently returns while another task is busy,
     * and it refuses background generation unless the app is in the foreground.
     */
    private fun task(
        message: String,
        stopAudio: Boolean = true,
        backgroundGeneration: Boolean = false,
        action: (GenerationControl) -> Unit
    ) {
        if (busy) return
        if (backgroundGeneration && !foreground) {
            error = "Open Speech to start creating audio."
            return
        }
        if (stopAudio) stopPlayback()
        val cancellation = GenerationControl().also { control = it }
        busy = true
        error = null
        status = message
        generationInterruption = null
        // If the service cannot start, ownership, control and busy are rolled back and the action
        // never runs.
        if (backgroundGeneration) {
            try {
                backgroundWork.begin(cancellation)
                SpeechGenerationService.start(getApplication())
            } catch (error: Exception) {
                backgroundWork.finish(cancellation)
                control = null
                busy = false
                status = "Could not start speech generation"
                this.error = "Android could not start background generation. " +
                    "Keep Speech visible and try again."
                return
            }
        }
        // Runs on the main thread after the action. streaming stays on while parts are still
        // playing or queued, so streamed audio outlives generation. A successful, uncancelled task
        // triggers another preload.
        val finish: () -> Unit = {
            if (cancellation.cancelled.get()) stopPlayback()
            if (backgroundGeneration) {
                backgroundWork.finish(cancellation)
                SpeechGenerationService.stop(getApplication())
            }
            control = null
            busy = false
            preloading = false
            if (streaming && player == null && followingPlayer == null && pendingAudio.isEmpty()) {
                streaming = false
            }
            if (foreground && !cancellation.cancelled.get() && error == null) {
                prepareEngine()
            }
        }
        executor.execute {
            try {
                action(cancellation)
            } catch (error: Throwable) {
                closeEngine()
                update {
                    if (stopAudio) stopPlayback()
                    if (cancellation.cancelled.get()) {
                        status = generationInterruption ?: "Stopped · ready when you are"
                    } else {
                        status = "Could not complete the request"
                        this.error = if (error is OutOfMemoryError) {
                            "This phone ran out of memory. " +
                                "Close other apps and try a shorter sentence."
                        } else {
                            error.message ?: "The local speech engine could not complete this request."
                        }
                    }
                }
            } finally {
                // A generation that finished while the app was in the background frees the engine
                // straight away.
                if (backgroundGeneration && !foreground) closeEngine()
                update(finish)
            }
        }
    }

    /**
     * Cancels both the preload and the task. While busy, the status reads "Stopping…" until the
     * task's own catch block sets the final message.
     */
    fun stop() {
        preloadControl?.cancel()
        control?.cancel()
        stopPlayback()
        status = when {
            busy -> "Stopping…"
            ready -> "Ready · everything stays on this phone"
            else -> "Import the Nano model to begin"
        }
    }

    fun pause() {
        // While streaming, streamPaused makes later parts queue instead of starting.
        if (streaming) streamPaused = true
        if (playing) runCatching { player?.takeIf(MediaPlayer::isPlaying)?.pause() }
        playing = false
        paused = true
    }

    /**
     * In the background it only records the pause. Otherwise playbackReadiness learns whether any
     * audio exists. If the current player is still preparing, its prepared listener starts it,
     * because streamPaused is now false.
     */
    fun resumeStream() {
        if (!foreground) {
            streamPaused = true
            paused = true
            return
        }
        playbackReadiness.requestStart(
            pendingAudio.isNotEmpty() || player != null || followingPlayer != null
        )
        streamPaused = false
        paused = false
        if (player != null) {
            if (streamPrepared) {
                player?.start()
                playing = true
            }
        } else {
            playNextPart()
        }
    }

    /**
     * Does nothing while paused, in the background, not ready, or already playing. An empty queue
     * clears the highlight and ends streaming unless a task is still generating parts.
     */
    private fun playNextPart() {
        if (streamPaused || !foreground || !playbackReadiness.canStart || player != null) return
        val next = pendingAudio.removeFirstOrNull() ?: run {
            playing = false
            highlightStart = -1
            highlightEnd = -1
            if (!busy) streaming = false
            return
        }
        try {
            val nextPlayer = streamPlayer(next)
            player = nextPlayer
            streamPrepared = false
            nextPlayer.prepareAsync()
        } catch (error: Exception) {
            stopPlayback()
            this.error = error.message ?: "Playback failed."
        }
    }

    /**
     * The listeners compare the calling player with player and followingPlayer by identity, so
     * callbacks from released or replaced players do nothing.
     */
    @Throws(IOException::class)
    private fun streamPlayer(audio: PlaybackAudio): MediaPlayer = MediaPlayer().apply {
        try {
            setAudioAttributes(AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .setUsage(AudioAttributes.USAGE_MEDIA).build())
            setDataSource(audio.file.absolutePath)
            setOnPreparedListener { preparedPlayer ->
                when {
                // The current part starts unless paused, the highlight follows it, any prepared
                // follower is linked, and the next queued part begins preparing.
                player === preparedPlayer -> {
                    streamPrepared = true
                    if (!streamPaused) {
                        preparedPlayer.start()
                        playing = true
                    }
                    trackSpokenText(preparedPlayer, audio.text, audio.timings)
                    linkFollowingPart()
                    prepareFollowingPart()
                }
                followingPlayer === preparedPlayer -> {
                    followingPrepared = true
                    linkFollowingPart()
                }
                }
            }
            // Promotes the follower to current and releases the finished player. If the follower
            // is still preparing, it is now player, so its prepared listener takes the first
            // branch and starts it.
            setOnCompletionListener { completedPlayer ->
                if (player !== completedPlayer) return@setOnCompletionListener
                val nextPlayer = followingPlayer
                val nextAudio = followingAudio
                val nextPrepared = followingPrepared
                val nextLinked = followingLinked
                followingPlayer = null
                followingAudio = null
                followingPrepared = false
                followingLinked = false
                player = nextPlayer
                streamPrepared = nextPrepared
                playing = nextPrepared && !streamPaused
                completedPlayer.release()
                // Without a follower, playback pulls the next part from the queue, or ends the
                // stream if the queue is empty.
                if (nextPlayer == null || nextAudio == null) {
                    playing = false
                    playNextPart()
                } else if (nextPrepared) {
                    when {
                        // A linked follower was already started by MediaPlayer itself, so it is
                        // paused if playback was paused, and started by hand only when it was not
                        // linked.
                        streamPaused -> if (nextPlayer.isPlaying) nextPlayer.pause()
                        !nextLinked -> nextPlayer.start()
                    }
                    playing = !streamPaused
                    trackSpokenText(nextPlayer, nextAudio.text, nextAudio.timings)
                    prepareFollowingPart()
                }
            }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            setOnErrorListener { failedPlayer, _, _ ->
                if (player === failedPlayer || followingPlayer === failedPlayer) {
                    stopPlayback()
                    error = "Speech playback failed. The finished recording can still be played."
                }
                true
            }
        } catch (error: Exception) {
            release()
            throw error
        }
    }

    /**
     * Keeps at most one follower, and only while a current player exists during streaming.
     */
    private fun prepareFollowingPart() {
        if (!streaming || player == null || followingPlayer != null) return
        val next = pendingAudio.removeFirstOrNull() ?: return
        try {
            val nextPlayer = streamPlayer(next)
            followingPlayer = nextPlayer
            followingAudio = next
            followingPrepared = false
            followingLinked = false
            nextPlayer.prepareAsync()
        } catch (error: Exception) {
            stopPlayback()
            this.error = error.message ?: "Playback failed."
        }
    }

    /**
     * Links only after both players are prepared, and only while the current one is playing or
     * paused. If setNextMediaPlayer throws, the follower stays unlinked and the completion
     * listener starts it instead.
     */
    private fun linkFollowingPart() {
        val activePlayer = player ?: return
        val nextPlayer = followingPlayer ?: return
        if (!streamPrepared || !followingPrepared || followingLinked) return
        followingLinked = runCatching {
            if (activePlayer.isPlaying || streamPaused) {
                activePlayer.setNextMediaPlayer(nextPlayer)
                true
            } else false
        }.getOrDefault(false)
    }

    fun deleteRecording(recording: Recording) {
        // Ignored while busy or when the file is not among the listed recordings.
        if (busy || recordings.none { it.file == recording.file }) return
        task("Deleting recording…", stopAudio = false, backgroundGeneration = false) { control ->
            control.check()
            update { if (latest?.file == recording.file) stopPlayback() }
            RecordingFiles.delete(recordingsDir, recording.file)
            // Removes cache entries for the file, so a later cache hit cannot point at a deleted
            // recording.
            recordingCache.entries.removeAll { it.value.file == recording.file }
            update {
                recordings = recordings.filterNot { it.file == recording.file }
                if (latest?.file == recording.file) latest = recordings.firstOrNull()
                if (voiceTestRecording?.file == recording.file) voiceTestRecording = null
                status = "Recording deleted"
            }
        }
    }

    fun play(recording: Recording? = latest) {
        if (busy || recording == null) return
        // Resumes a paused player on the same recording, through resumeStream while streaming. Any
        // other case stops playback and builds a fresh player.
        if (paused && latest == recording && player != null) {
            if (streaming) resumeStream() else {
                player?.start()
                playing = true
                paused = false
            }
            return
        }
        stopPlayback()
        latest = recording
        try {
            val next = MediaPlayer()
            player = next
            next.apply {
                setAudioAttributes(AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build())
                setDataSource(recording.file.absolutePath)
                setOnPreparedListener { it.start(); playing = true; paused = false
                    trackSpokenText(it, recording.text, recording.timings) }
                setOnCompletionListener { stopPlayback() }
                setOnErrorListener { _, _, _ -> stopPlayback(); error = "The recording could not be played."; true }
                prepareAsync()
            }
        } catch (error: Exception) { stopPlayback(); this.error = error.message ?: "Playback failed." }
    }

    /**
     * Main-thread reset of all playback state. The player is detached from its follower before
     * release, inside runCatching, since the call can throw in some player states.
     */
    private fun stopPlayback() {
        highlightTick?.let(handler::removeCallbacks)
        highlightTick = null
        highlightStart = -1
        highlightEnd = -1
        playbackText = ""
        player?.let {
            runCatching { it.setNextMediaPlayer(null) }
            it.release()
        }
        player = null
        followingPlayer?.release()
        followingPlayer = null
        followingAudio = null
        followingPrepared = false
        followingLinked = false
        playing = false
        paused = false
        streaming = false
        streamPaused = false
        streamPrepared = false
        playbackReadiness.reset()
        pendingAudio.clear()
    }

    /**
     * Replaces the previous tick and re-reads the position every 120 ms until the player changes
     * or the ViewModel is cleared. While paused it keeps rescheduling without moving the
     * highlight.
     */
    private fun trackSpokenText(
        currentPlayer: MediaPlayer,
        source: String,
        timings: List<SpeechTiming>
    ) {
        highlightTick?.let(handler::removeCallbacks)
        playbackText = source
        val tick = object : Runnable {
            override fun run() {
                if (!cleared && player === currentPlayer) {
                    if (playing) {
                        val active = SpeechTiming.active(
                            timings,
                            runCatching { currentPlayer.currentPosition }.getOrDefault(0)
                        )
                        // With no timings the whole text is highlighted, from 0 to its length;
                        // with timings but no active span, the highlight is cleared to -1.
                        highlightStart = active?.start ?: if (timings.isNotEmpty()) -1 else 0
                        highlightEnd = active?.end ?: if (timings.isNotEmpty()) -1 else source.length
                    }
                    handler.postDelayed(this, 120)
                }
            }
        }
        highlightTick = tick
        handler.post(tick)
    }

    fun export(uri: Uri) {
        val recording = latest ?: return
        // Opens the destination with "wt" mode so an existing file is truncated, then copies the
        // latest recording in 64 KiB chunks with a cancellation check before each read.
        task("Saving your WAV recording…", stopAudio = true, backgroundGeneration = false) { control ->
            getApplication<Application>().contentResolver.openOutputStream(uri, "wt")
                ?.use { output -> recording.file.inputStream().use {
                    val buffer = ByteArray(65536)
                    while (true) {
                        control.check()
                        val count = it.read(buffer)
                        if (count < 0) break
                        output.write(buffer, 0, count)
                    }
                } }
                ?: throw IllegalArgumentException("The selected destination could not be opened.")
            update { status = "WAV recording saved" }
        }
    }

    /**
     * Setting cleared first makes later update posts do nothing. closeEngine is queued before
     * shutdown, and shutdown still runs already-queued jobs, so the engine is closed on the
     * executor thread.
     */
    override fun onCleared() { cleared = true; preloadControl?.cancel(); control?.cancel()
        backgroundWork.current()?.let { backgroundWork.finish(it) }
        SpeechGenerationService.stop(getApplication())
        stopPlayback()
        getApplication<Application>().unregisterComponentCallbacks(memoryCallback)
        executor.execute { closeEngine() }
        executor.shutdown() }

    companion object {
        const val DEFAULT_VOICE_TEST_TEXT =
            "Hello! This is a sample of my voice. How does it sound to you?"
    }
}
