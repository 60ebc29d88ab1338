/*
 * Synthesizes every game sound as 16-bit stereo PCM at 44.1 kHz and plays it through AudioTrack,
 * with on/off flags and volumes stored in SharedPreferences. warmUp runs once and fills a 10 s
 * ambient loop plus one buffer per GameSound, then starts music through syncMusic. Before that
 * first warm-up, syncMusic and handleAppBecameActive do nothing. After it, settings changes and
 * lifecycle calls route through syncMusic, which stops, resumes or creates the single streaming
 * music track. Each play call writes a cached buffer into a fresh static track on the IO
 * dispatcher, so several effects can sound at once.
 */
package com.dralenex.android.audio

import android.content.Context
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Procedural audio engine; all sounds are synthesized at runtime.
 */
class GameAudio private constructor(private val appContext: Context) {

    /**
     * Preference reads go to the in-memory SharedPreferences copy, and apply() writes to disk in
     * the background. A getter called just after a setter therefore already sees the new value.
     */
    private val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * SupervisorJob keeps one failed effect or music coroutine from cancelling the others that
     * share this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Turning music off through this setter makes syncMusic stop and release the music track.
     * Turning it back on builds a new track, but only after warmUp has run.
     */
    var musicEnabled: Boolean
        get() = prefs.getBoolean(K_MUSIC_ON, true)
        set(value) {
            prefs.edit().putBoolean(K_MUSIC_ON, value).apply()
            syncMusic()
        }
    /**
     * Only new play calls check this flag, so an effect already sounding plays to its end.
     */
    var sfxEnabled: Boolean
        get() = prefs.getBoolean(K_SFX_ON, true)
        set(value) {
            prefs.edit().putBoolean(K_SFX_ON, value).apply()
        }
    /**
     * The default is 0.38 until the first write. A change reaches a running music track right
     * away, scaled by effectiveMusicVolume.
     */
    var musicVolume: Float
        get() = prefs.getFloat(K_MUSIC_VOL, 0.38f)
        set(value) {
            prefs.edit().putFloat(K_MUSIC_VOL, value).apply()
            musicTrack?.setVolume(effectiveMusicVolume)
        }
    /**
     * play reads this value when it launches a clip, so the clip keeps the volume it started with.
     * playOnce clamps it to 0..1.
     */
    var sfxVolume: Float
        get() = prefs.getFloat(K_SFX_VOL, 0.72f)
        set(value) {
            prefs.edit().putFloat(K_SFX_VOL, value).apply()
        }
    /**
     * Muting works by multiplying by zero, so the stored volume survives. For example, 0.38 with
     * music off gives 0.0.
     */
    private val effectiveMusicVolume: Float get() = musicVolume * if (musicEnabled) 1f else 0f

    /**
     * This holds the one live streaming track for the ambient loop. The writer coroutine compares
     * its own track to this field by identity, and exits once the field no longer holds that
     * track.
     */
    private var musicTrack: AudioTrack? = null
    private var musicJob: Job? = null
    private var ambientBuffer: ShortArray? = null
    private val sfxBuffers = mutableMapOf<GameSound, ShortArray>()
    /**
     * Once set, prepared stays true, so buffers are synthesized at most once per instance.
     */
    private var prepared = false

    /**
     * Because the method is synchronized and sets the flag first, concurrent or repeated callers
     * return at once instead of building buffers a second time. The first call does all the
     * synthesis on the calling thread.
     */
    @Synchronized
    fun warmUp() {
        if (prepared) return
        prepared = true
        ambientBuffer = makeAmbientLoop(seconds = 10.0)
        sfxBuffers[GameSound.CARD_PLAY] = makeCardPlay()
        sfxBuffers[GameSound.CARD_DEAL_TICK] = makeClickTick()
        sfxBuffers[GameSound.CARDS_DEALT] = makeCardsDealtChord()
        sfxBuffers[GameSound.BID_PLACE] = makeBidChime()
        sfxBuffers[GameSound.PASS] = makePassThud()
        sfxBuffers[GameSound.MODE_SELECT] = makeModeSelect()
        sfxBuffers[GameSound.TRICK_REVEAL] = makeTrickReveal()
        sfxBuffers[GameSound.SWITCH_SLIDE] = makePaperSlide()
        sfxBuffers[GameSound.SWITCH_COMPLETE] = makeSwitchComplete()
        sfxBuffers[GameSound.FLAME_BURST] = makeFlameBurst()
        sfxBuffers[GameSound.DECK_SHUFFLE] = makeDeckShuffle()
        sfxBuffers[GameSound.GAME_START] = makeGameStart()
        sfxBuffers[GameSound.MENU_TAP] = makeMenuTap()
        // Music starts only after the ambient buffer exists, since syncMusic returns early while
        // ambientBuffer is null.
        syncMusic()
    }

    fun handleAppBecameActive() {
        if (!prepared) return
        syncMusic()
    }

    /**
     * Only the music track is paused here. Effects already playing on IO threads run on, and
     * syncMusic later resumes the paused track.
     */
    fun handleAppWillPause() {
        musicTrack?.pause()
    }

    fun play(sound: GameSound) {
        if (!sfxEnabled) return
        // If warmUp has not run yet, the first play builds every buffer synchronously on the
        // caller's thread before it sounds.
        warmUp()
        val buf = sfxBuffers[sound] ?: return
        // Each effect gets its own static track on an IO-dispatcher thread, so effects can
        // overlap. That thread stays busy for the clip's duration.
        scope.launch { playOnce(buf, sfxVolume) }
    }

    private fun playOnce(samples: ShortArray, volume: Float) {
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_GAME)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        val format = AudioFormat.Builder()
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setSampleRate(SAMPLE_RATE)
            .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
            .build()
        // Each sample is a 16-bit short, so the byte count is twice the array length. CARD_PLAY,
        // for example, has 9702 shorts, giving 19404 bytes.
        val bytes = samples.size * 2
        val track = AudioTrack.Builder()
            .setAudioAttributes(attrs)
            .setAudioFormat(format)
            .setBufferSizeInBytes(maxOf(bytes, AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT)))
            .setTransferMode(AudioTrack.MODE_STATIC)
            .build()
        runCatching {
            track.setVolume(volume.coerceIn(0f, 1f))
            track.write(samples, 0, samples.size)
            track.play()
            val frames = samples.size / CHANNELS
            // The wait covers the clip length plus an 80 ms margin before the track is stopped.
            // For CARD_PLAY that is 4851 frames, 4851 × 1000 / 44100 = 110 ms, so the thread
            // sleeps 190 ms.
            val durationMs = frames * 1000L / SAMPLE_RATE + 80L
            Thread.sleep(durationMs)
        }
        // Teardown sits in its own runCatching, so the track is still stopped and released when
        // writing or playing threw.
        runCatching {
            track.stop()
            track.release()
        }
    }

    /**
     * This method takes one of three paths: tear down when music is disabled, update and resume an
     * existing track, or build a new streaming track with its writer coroutine.
     */
    private fun syncMusic() {
        if (!prepared) return
        val buf = ambientBuffer ?: return
        if (!musicEnabled) {
            musicTrack?.let {
                runCatching {
                    it.stop()
                    it.release()
                }
            }
            // Clearing the field also makes the writer loop's identity check fail, which ends that
            // loop.
            musicTrack = null
            musicJob?.cancel()
            musicJob = null
            return
        }
        if (musicTrack != null) {
            musicTrack?.let {
                it.setVolume(effectiveMusicVolume)
                // Resume after handleAppWillPause paused the track
                if (it.playState == AudioTrack.PLAYSTATE_PAUSED) it.play()
            }
            return
        }
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build()
        val format = AudioFormat.Builder()
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setSampleRate(SAMPLE_RATE)
            .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
            .build()
        // The buffer is the larger of the platform minimum and the whole loop. The 10 s loop is
        // 441000 frames, which is 1,764,000 bytes.
        val minBuf = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT)
        val track = AudioTrack.Builder()
            .setAudioAttributes(attrs)
            .setAudioFormat(format)
            .setBufferSizeInBytes(maxOf(minBuf, buf.size * 2))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
        track.setVolume(effectiveMusicVolume)
        // play is called before the first write. The writer then fills the stream, with each
        // blocking write of the full loop supplying audio back to back.
        track.play()
        musicTrack = track
        // The writer repeats the same loop buffer until its coroutine is cancelled or musicTrack
        // is replaced or cleared. It then stops and releases the track it owns.
        musicJob = scope.launch {
            while (isActive() && musicTrack === track) {
                track.write(buf, 0, buf.size)
            }
            runCatching {
                track.stop()
                track.release()
            }
        }
    }

    /**
     * The active flag comes from the Job in the coroutine context. The result is false when there
     * is no Job or it has been cancelled.
     */
    private fun CoroutineScope.isActive(): Boolean = coroutineContext[Job]?.isActive == true

    // --- Synthesis helpers ------------------------------------------------

    private fun allocStereo(seconds: Double): Pair<ShortArray, Int> {
        // Coercing to at least 1 keeps every buffer non-empty. The result holds frames × 2
        // interleaved shorts, left channel at even indexes and right at odd. For example, 0.11 s
        // gives 4851 frames.
        val frames = (SAMPLE_RATE * seconds).toInt().coerceAtLeast(1)
        return ShortArray(frames * CHANNELS) to frames
    }

    /**
     * The curve maps any finite input into (-1, 1) and bends smoothly near the ends instead of
     * cutting off. For example, 0.5 becomes 0.333 and 3.0 becomes 0.75.
     */
    private fun softClip(x: Double): Double = x / (1.0 + kotlin.math.abs(x))

    /**
     * The soft-clipped value is scaled to the signed 16-bit range, so 0.5 in yields 0.333 × 32767
     * → 10922.
     */
    private fun toPcm(x: Double): Short = (softClip(x).coerceIn(-1.0, 1.0) * 32767.0).toInt().toShort()

    private fun makeAmbientLoop(seconds: Double): ShortArray {
        val (out, frames) = allocStereo(seconds)
        val f1 = 98.0
        // Every frequency is a multiple of 0.1 Hz, so each part completes whole cycles in a 10 s
        // buffer and the loop joins without a jump.
        val f2 = 123.5
        val f3 = 146.8
        val twoPi = 2.0 * PI
        for (i in 0 until frames) {
            val t = i.toDouble() / SAMPLE_RATE
            // Slow swell between 0.1 and 1.0 with a 10 s period (0.1 Hz).
            val swell = 0.45 * sin(twoPi * 0.1 * t) + 0.55
            // A 4.2 Hz tremolo swings the gain between 0.84 and 1.0.
            val trem = 0.08 * sin(twoPi * 4.2 * t) + 0.92
            // The partial weights add up to 2.22, and 2.22 × 0.028 ≈ 0.062 is the peak before soft
            // clipping. That keeps the loop quiet and the clipping nearly linear.
            var s = swell * trem * 0.028 * (
                sin(twoPi * f1 * t) + 0.65 * sin(twoPi * f2 * t + 0.9) + 0.45 * sin(twoPi * f3 * t + 1.7) + 0.12 * sin(twoPi * 392.0 * t + 0.4)
            )
            out[i * 2] = toPcm(s)
            // The right channel mixes in a component 1.2 Hz (about 1%) above f2 for slight stereo
            // difference.
            out[i * 2 + 1] = toPcm(0.97 * s + 0.03 * sin(twoPi * (f2 + 1.2) * t))
        }
        return out
    }

    private fun makeCardPlay(): ShortArray {
        val (out, frames) = allocStereo(0.11)
        val twoPi = 2.0 * PI
        for (i in 0 until frames) {
            val t = i.toDouble() / SAMPLE_RATE
            val env = exp(-t * 38.0)
            // The pitch falls from 800 Hz at t = 0 toward 180 Hz. The noise click decays faster
            // still, at a rate of 120 against 38 for the overall envelope.
            val f = 180.0 + 620.0 * exp(-t * 18.0)
            val click = (Random.nextDouble(-1.0, 1.0)) * 0.08 * exp(-t * 120.0)
            val body = sin(twoPi * f * t) * 0.55
            val s = (body + click) * env * 0.9
            out[i * 2] = toPcm(s)
            out[i * 2 + 1] = toPcm(s * 0.88)
        }
        return out
    }

    private fun makeClickTick(): ShortArray {
        val (out, frames) = allocStereo(0.018)
        val twoPi = 2.0 * PI
        for (i in 0 until frames) {
            val t = i.toDouble() / SAMPLE_RATE
            val env = exp(-t * 220.0)
            val s = sin(twoPi * (1800.0) * t) * env * 0.35
            out[i * 2] = toPcm(s)
            out[i * 2 + 1] = toPcm(s * 0.95)
        }
        return out
    }

    private fun makeMenuTap(): ShortArray {
        val (out, frames) = allocStereo(0.014)
        val twoPi = 2.0 * PI
        for (i in 0 until frames) {
            val t = i.toDouble() / SAMPLE_RATE
            val env = exp(-t * 260.0)
            val s = sin(twoPi * 920.0 * t) * env * 0.2
            out[i * 2] = toPcm(s)
            out[i * 2 + 1] = toPcm(s * 0.92)
        }
        return out
    }

    private fun makeCardsDealtChord(): ShortArray {
        val (out, frames) = allocStereo(0.28)
        val twoPi = 2.0 * PI
        val freqs = doubleArrayOf(392.0, 493.88, 587.33)
        for (i in 0 until frames) {
            val t = i.toDouble() / SAMPLE_RATE
            val env = (1.0 - exp(-t * 90.0)) * exp(-t * 4.2)
            var s = 0.0
            freqs.forEachIndexed { k, f ->
                val gate = (0.0).coerceAtLeast((1.0).coerceAtMost((t - k * 0.028) * 140.0))
                s += sin(twoPi * f * t) * gate * 0.22
            }
            s *= env
            out[i * 2] = toPcm(s)
            out[i * 2 + 1] = toPcm(s * 0.92)
        }
        return out
    }

    private fun makeBidChime(): ShortArray {
        val (out, frames) = allocStereo(0.2)
        val twoPi = 2.0 * PI
        // Each triple gives a frequency, a start delay in seconds and a decay time constant. At t
        // = 0.1 s, for example, the first note's envelope is exp(-0.1/0.12) ≈ 0.43.
        val notes = listOf(
            Triple(523.25, 0.0, 0.12),
            Triple(659.25, 0.05, 0.14),
            Triple(783.99, 0.10, 0.10)
        )
        for (i in 0 until frames) {
            val t = i.toDouble() / SAMPLE_RATE
            var s = 0.0
            for ((f, delay, sustain) in notes) {
                val u = t - delay
                // A note adds nothing before its delay, and its sine phase starts from zero at its
                // own onset.
                if (u < 0) continue
                val env = exp(-u / sustain)
                s += sin(twoPi * f * u) * env * 0.2
            }
            out[i * 2] = toPcm(s)
            out[i * 2 + 1] = toPcm(s * 0.85)
        }
        return out
    }

    private fun makePassThud(): ShortArray {
        val (out, frames) = allocStereo(0.16)
        val twoPi = 2.0 * PI
        for (i in 0 until frames) {
            val t = i.toDouble() / SAMPLE_RATE
            val env = exp(-t * 28.0)
            val tone = sin(twoPi * 95.0 * t) * 0.55
            val noise = (Random.nextDouble(-1.0, 1.0)) * 0.22 * exp(-t * 55.0)
            val s = (tone + noise) * env * 0.75
            out[i * 2] = toPcm(s)
            out[i * 2 + 1] = toPcm(s * 0.9)
        }
        return out
    }

    private fun makeModeSelect(): ShortArray {
        val (out, frames) = allocStereo(0.24)
        val twoPi = 2.0 * PI
        for (i in 0 until frames) {
            val t = i.toDouble() / SAMPLE_RATE
            val env = (1.0 - exp(-t * 60.0)) * exp(-t * 5.0)
            // The pitch swings between 320 and 560 Hz at 2.5 Hz, over a fixed 554.37 Hz partner
            // tone.
            val f = 440.0 + 120.0 * sin(twoPi * 2.5 * t)
            val s = sin(twoPi * f * t) * env * 0.28 + sin(twoPi * 554.37 * t) * env * 0.18
            out[i * 2] = toPcm(s)
            out[i * 2 + 1] = toPcm(s * 0.8)
        }
        return out
    }

    private fun makeTrickReveal(): ShortArray {
        val (out, frames) = allocStereo(0.22)
        val twoPi = 2.0 * PI
        for (i in 0 until frames) {
            val t = i.toDouble() / SAMPLE_RATE
            // A half-sine over the clip's own duration brings the level to zero at both ends. It
            // is multiplied by a linear 20 ms fade-in.
            val env = sin(PI * t / (frames.toDouble() / SAMPLE_RATE)) * (if (t < 0.02) t / 0.02 else 1.0)
            val hiss = (Random.nextDouble(-1.0, 1.0)) * 0.35 * exp(-t * 14.0)
            // Because the phase is 800t + 400t², the instantaneous frequency climbs as 800 + 800t
            // Hz.
            val rise = sin(twoPi * (800.0 + 400.0 * t) * t) * 0.12 * exp(-t * 9.0)
            val s = (hiss + rise) * env
            out[i * 2] = toPcm(s)
            out[i * 2 + 1] = toPcm(s * 0.78)
        }
        return out
    }

    private fun makePaperSlide(): ShortArray {
        val (out, frames) = allocStereo(0.16)
        for (i in 0 until frames) {
            val t = i.toDouble() / SAMPLE_RATE
            val env = sin(PI * t / (frames.toDouble() / SAMPLE_RATE))
            // Separate random draws for each channel make the two sides uncorrelated noise under
            // the same half-sine envelope.
            out[i * 2] = toPcm((Random.nextDouble(-1.0, 1.0)) * 0.2 * env)
            out[i * 2 + 1] = toPcm((Random.nextDouble(-1.0, 1.0)) * 0.2 * env)
        }
        return out
    }

    private fun makeSwitchComplete(): ShortArray {
        val (out, frames) = allocStereo(0.20)
        val twoPi = 2.0 * PI
        for (i in 0 until frames) {
            val t = i.toDouble() / SAMPLE_RATE
            val env = exp(-t * 11.0)
            val s = (sin(twoPi * 523.0 * t) + 0.5 * sin(twoPi * 659.0 * t)) * env * 0.22
            out[i * 2] = toPcm(s)
            out[i * 2 + 1] = toPcm(s * 0.88)
        }
        return out
    }

    private fun makeFlameBurst(): ShortArray {
        val (out, frames) = allocStereo(0.45)
        val twoPi = 2.0 * PI
        for (i in 0 until frames) {
            val t = i.toDouble() / SAMPLE_RATE
            val env = exp(-t * 3.2)
            val noise = (Random.nextDouble(-1.0, 1.0)) * 0.45
            // The phase term rises quadratically, so the tone sweeps upward under the noise. The
            // slow 3.2 decay spreads the burst over the clip's 0.45 s.
            val tone = sin(twoPi * (220.0 + 180.0 * t) * t) * 0.25
            val s = (noise + tone) * env * 0.55
            out[i * 2] = toPcm(s)
            out[i * 2 + 1] = toPcm(s * 0.72)
        }
        return out
    }

    private fun makeDeckShuffle(): ShortArray {
        val (out, frames) = allocStereo(0.32)
        for (i in 0 until frames) {
            val t = i.toDouble() / SAMPLE_RATE
            // A 40 ms linear attack keeps the noise from starting with a click, and after that it
            // decays at a rate of 5.
            val env = (if (t < 0.04) t / 0.04 else 1.0) * exp(-t * 5.0)
            out[i * 2] = toPcm((Random.nextDouble(-1.0, 1.0)) * 0.28 * env)
            out[i * 2 + 1] = toPcm((Random.nextDouble(-1.0, 1.0)) * 0.28 * env)
        }
        return out
    }

    private fun makeGameStart(): ShortArray {
        val (out, frames) = allocStereo(0.38)
        val twoPi = 2.0 * PI
        for (i in 0 until frames) {
            val t = i.toDouble() / SAMPLE_RATE
            val env = (1.0 - exp(-t * 35.0)) * exp(-t * 3.5)
            // The target value rises linearly from 293.66 to 392.0 over the first 0.14 s and then
            // holds.
            val f = 293.66 + 98.34 * minOf(1.0, t / 0.14)
            val s = sin(twoPi * f * t) * env * 0.26 + sin(twoPi * 493.88 * t) * env * 0.12
            out[i * 2] = toPcm(s)
            out[i * 2 + 1] = toPcm(s * 0.9)
        }
        return out
    }

    companion object {
        private const val SAMPLE_RATE = 44_100
        private const val CHANNELS = 2
        private const val PREFS_NAME = "dralenex.prefs"
        private const val K_MUSIC_ON = "dralenex.audio.musicEnabled"
        private const val K_SFX_ON = "dralenex.audio.sfxEnabled"
        private const val K_MUSIC_VOL = "dralenex.audio.musicVolume"
        private const val K_SFX_VOL = "dralenex.audio.sfxVolume"

        @Volatile
        private var instance: GameAudio? = null

        fun shared(context: Context): GameAudio =
            instance ?: synchronized(this) {
                instance ?: GameAudio(context.applicationContext).also { instance = it }
            }
    }
}
