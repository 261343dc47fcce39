/*
 * Decides, frame by frame, what exposure a camera session should apply so the frame lands near a
 * brightness target without clipping the background, but never touches the camera itself. bind
 * picks a strategy from the capabilities and seeds the setting. observe then sends each
 * SceneSample to the manual or compensation path. Each path turns the SceneReading into a gain,
 * converts it to EV, and either returns a new SceneSetting or marks the scene settled. The chosen
 * setting, the hold and the settled flag persist across calls, so bind must come first; before it,
 * observe returns null.
 */
package raltevio.wallet.verify

import kotlin.math.ln
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * Camera-owned scene exposure.
 *
 * The choice of method follows the hardware rather than an assumption.
 *
 *  - **[Strategy.REGIONS]** — the camera meters the region itself; nothing is
 *    judged here.
 *  - **[Strategy.MANUAL]** — measured exposure and sensitivity are scaled by
 *    the wanted gain and returned as fixed values. Needs a camera that admits
 *    manual capture and both ranges.
 *  - **[Strategy.COMPENSATION]** — when fixed exposure is not available, the
 *    auto-exposure bias is stepped, bounded and slow.
 *  - **[Strategy.CAMERA_DEFAULT]** — the camera's own metering stands.
 *
 * This class is the decision only: it does not touch a camera, it returns the
 * setting to apply and tracks whether the scene has settled.
 */
@Suppress("TooManyFunctions")
class SceneMetering {
    /** The method [bind] settled on; [Strategy.REGIONS] means the camera's own. */
    var strategy: Strategy = Strategy.REGIONS
        private set

    /**
     * The setting last chosen, or `null` when none is. [Strategy.REGIONS]
     * never chooses one.
     */
    var setting: SceneSetting? = null
        private set

    /**
     * Capabilities from the last bind; null until then.
     */
    private var caps: SceneCaps? = null

    /** True while scene changes are refused. */
    private var held = false
    /**
     * Set by the manual and compensation paths once a usable frame asks for no further change;
     * read through settled() together with held.
     */
    private var settled = false

    /**
     * Binds to a camera's capabilities and picks the strategy. Every strategy
     * but [Strategy.REGIONS] starts from zero compensation.
     */
    fun bind(aeRegions: Boolean, caps: SceneCaps) {
        this.caps = caps
        strategy = choose(aeRegions, caps)
        // For MANUAL the seed is Auto(0), not a Manual, so the first manual frame has no candidate
        // and locks or scales the exposure it reports.
        setting =
            when (strategy) {
                Strategy.REGIONS -> null
                // Start from the camera's own exposure, without bias.
                else -> SceneSetting.Auto(0)
            }
        // A rebind also drops any hold left from before.
        held = false
        // Strategies that judge nothing have nothing to settle.
        settled = strategy == Strategy.REGIONS || strategy == Strategy.CAMERA_DEFAULT
    }

    /** Forgets the hold for a new session. */
    fun newSession() {
        // Unlike release, this leaves the settled flag as it was.
        held = false
    }

    /** Refuses to change the scene until [release] or [newSession]. */
    fun hold() {
        held = true
    }

    /**
     * Lifts a hold. Manual and compensation strategies then have to settle
     * again before [settled] reports true.
     */
    fun release() {
        // A release without a hold does nothing, so it cannot unsettle a settled scene.
        if (held) {
            held = false
            if (strategy == Strategy.MANUAL || strategy == Strategy.COMPENSATION) {
                settled = false
            }
        }
    }

    /**
     * True once the scene is as settled as this phone can make it, or while
     * the scene is held.
     */
    fun settled(): Boolean = settled || held

    /**
     * Feeds one frame's measurement and returns a new setting when one is
     * warranted. A held scene makes this a no-op.
     */
    fun observe(sample: SceneSample): SceneSetting? {
        if (held) return null
        val caps = caps ?: return null
        return when (strategy) {
            // These strategies only ever return null; their settled flag was fixed at bind.
            Strategy.REGIONS, Strategy.CAMERA_DEFAULT -> null
            Strategy.MANUAL -> manual(sample, caps)
            Strategy.COMPENSATION -> compensation(sample, caps)
        }
    }

    private fun manual(
        sample: SceneSample,
        caps: SceneCaps,
    ): SceneSetting? {
        // Without this frame's own capture values there is nothing to scale, so wait for a frame
        // that reports both.
        val exposureNs = sample.exposureNs ?: return null
        val iso = sample.iso ?: return null
        if (exposureNs <= 0L || iso <= 0) return null

        val gain = gain(sample.reading)
        // Only a Manual setting counts as a candidate; the Auto(0) seeded by bind does not.
        val candidate = setting as? SceneSetting.Manual
        // near allows 3% of the larger value, e.g. 20,000,000 ns against 20,500,000 ns differs by
        // 500,000, within 615,000, so they match.
        val compatible =
            candidate?.let {
                // The frame was captured under the setting last chosen.
                near(exposureNs.toDouble(), it.exposureNs.toDouble()) &&
                    near(iso.toDouble(), it.iso.toDouble())
            } ?: false

        // Inside the deadband no dial turns: a frame captured under the chosen
        // setting settles it.
        if (kotlin.math.abs(ev(gain)) < DEADBAND_EV) {
            // ev is log2, so a gain of 1.1 is about 0.14 EV, inside the 1/6 EV deadband, while 1.2
            // is about 0.26 EV and outside it.
            if (candidate == null) {
                // Lock the measured exposure as it stands.
                setting = manualSetting(exposureNs, iso, 1.0, caps)
                return setting
            }
            // An incompatible frame inside the deadband returns null without settling, so settling
            // waits for a frame taken under the chosen setting.
            if (compatible) settled = true
            return null
        }

        // A frame metered under another exposure than the chosen setting would
        // scale the wrong exposure, so wait for one captured under it.
        if (candidate != null && !compatible) return null

        // The frame's measured values are scaled, not the candidate's; compatibility keeps the two
        // within 3%.
        val value = manualSetting(exposureNs, iso, gain, caps)
        settled = false
        // Data-class equality: clamping to the ISO, exposure and frame-rate limits gave back
        // exactly the setting already applied.
        if (value == candidate) {
            // Saturated at the sensor's own limits: nothing left to change.
            settled = true
            return null
        }
        setting = value
        return setting
    }

    private fun compensation(
        sample: SceneSample,
        caps: SceneCaps,
    ): SceneSetting? {
        // Before any step the setting is the Auto(0) from bind, so current starts at 0.
        val current = (setting as? SceneSetting.Auto)?.compensation ?: 0
        // Ignore a measurement taken before auto-exposure converged or under
        // another bias than the current one.
        if (!sample.aeConverged) return null
        val measuredAt = sample.compensation ?: return null
        if (measuredAt != current) return null

        val stepEv = caps.compensationStepEv
        // A non-positive step would divide by zero below; the flag is left as it was and nothing
        // changes.
        if (stepEv <= 0.0) return null
        // Settled unless a step is taken below.
        settled = true

        // At most one EV per step, so a clipped background (gain 0.5, -1 EV) or a very dark frame
        // moves the bias by no more than that.
        val first = ev(gain(sample.reading)).coerceIn(-MAX_MOVE_EV, MAX_MOVE_EV)
        val floor = maxOf(caps.compensationRange.first, -(MAX_DOWN_EV / stepEv).roundToInt())
        val ceiling = min(caps.compensationRange.last, 0) // never brighter than the camera's own exposure
        // Example with a 0.5 EV step and a range of -4..4: floor is max(-4, -round(3 / 0.5)) = -4,
        // ceiling is 0, and a gain of 0.5 gives -1 EV, so -2 steps take the bias from 0 to -2.
        val next = (current + (first / stepEv).roundToInt()).coerceIn(floor, ceiling)

        // Inside the deadband, or having saturated: nothing left to change.
        if (kotlin.math.abs(first) < DEADBAND_EV || next == current) return null
        // A step was taken, so settling waits for a converged frame captured under the new bias.
        settled = false
        setting = SceneSetting.Auto(next)
        return setting
    }

    /**
     * Splits the wanted total, exposure time times ISO times gain, between the two dials within
     * the camera's limits. Example: 20,000,000 ns at ISO 400 with gain 2 wants 1.6e10; keeping 20
     * ms asks for ISO 800, so with an ISO range of 100..640 the ISO stops at 640 and exposure
     * becomes 25,000,000 ns, if the exposure limits allow it.
     */
    private fun manualSetting(exposureNs: Long, iso: Int, gain: Double, caps: SceneCaps): SceneSetting.Manual {
        // Without an ISO range the measured ISO is the only one allowed.
        val isoRange = caps.isoRange ?: iso..iso
        // With fps 15..30 the cap is 1,000,000,000 / 15 = 66,666,666 ns; coerceAtLeast(1) keeps a
        // zero frame rate from dividing by zero.
        val maxExposure =
            min(
                caps.exposureRangeNs?.last ?: exposureNs,
                // Never slower than the lowest frame rate allows.
                NS_PER_S / caps.fps.first.coerceAtLeast(1),
            )
        val minExposure = caps.exposureRangeNs?.first ?: exposureNs
        val sensitivity = (exposureNs.toDouble() * iso.toDouble()) * gain

        // Keep the exposure time and move sensitivity; when sensitivity leaves
        // its range, exposure time carries the rest.
        var ns = exposureNs.coerceIn(minExposure, maxOf(minExposure, maxExposure))
        var targetIso = (sensitivity / ns).roundToInt()
        if (targetIso < isoRange.first) {
            targetIso = isoRange.first
            // maxOf(minExposure, maxExposure) keeps the bounds ordered, since coerceIn throws when
            // they are reversed, as when the frame-rate cap falls below the camera's shortest
            // exposure.
            ns = (sensitivity / targetIso).roundToLong().coerceIn(minExposure, maxOf(minExposure, maxExposure))
        } else if (targetIso > isoRange.last) {
            targetIso = isoRange.last
            ns = (sensitivity / targetIso).roundToLong().coerceIn(minExposure, maxOf(minExposure, maxExposure))
        }

        // The frame duration must admit the exposure.
        val minFrameDuration = maxOf(NS_PER_S / caps.fps.last.coerceAtLeast(1), ns)
        return SceneSetting.Manual(exposureNs = ns, iso = targetIso.coerceIn(isoRange.first, isoRange.last), frameDurationNs = minFrameDuration)
    }

    companion object {
        const val SAME_SETTING = 0.03

        /**
         * Smallest change worth an applied setting. Below this a frame's
         * measurement is treated as noise.
         */
        const val DEADBAND_EV = 1.0 / 6.0

        /** Largest single compensation move, in EV. */
        const val MAX_MOVE_EV = 1.0

        /**
         * How far compensation may step down, in EV. Bounded by the phone's
         * own range as well.
         */
        const val MAX_DOWN_EV = 3.0
        /**
         * Whole-frame mean brightness aimed for, in 0-255 code values.
         */
        const val TARGET_MEAN = 118.0
        /**
         * Least brightness a face is lifted to.
         */
        const val FACE_FLOOR = 40.0
        /**
         * Brightness the background percentile may be raised to at most.
         */
        const val HIGH_TARGET = 235.0
        const val CLIP_FRACTION = 0.03

        /**
         * Gain used when more than [CLIP_FRACTION] of the background clips,
         * since its percentile then under-reports the brightness. A fixed
         * darkening step rather than a proportional one.
         */
        const val CLIPPED_GAIN = 0.5

        private const val NS_PER_S = 1_000_000_000L
        /**
         * Floor on the normalised code, so a zero luma still gives a finite linear value and gain
         * never divides by zero.
         */
        private const val MIN_LINEAR = 1.0 / 255.0

        /** Picks the method for a camera's capabilities. */
        fun choose(
            aeRegions: Boolean,
            caps: SceneCaps,
        ): Strategy =
            when {
                // Order is precedence: a camera with AE regions uses them even if it also admits
                // manual capture.
                aeRegions -> Strategy.REGIONS
                caps.manualSensor && caps.exposureRangeNs != null && caps.isoRange != null -> Strategy.MANUAL
                // Needs a negative end to the range, because the compensation path never raises
                // the bias above 0.
                caps.compensationRange.first < 0 && caps.compensationStepEv > 0.0 -> Strategy.COMPENSATION
                else -> Strategy.CAMERA_DEFAULT
            }

        /**
         * Gain that satisfies every constraint at once: the face floor, the
         * whole-frame target, and the clipping guard on the background. The
         * percentile is measured only where the face is not.
         */
        fun gain(reading: SceneReading): Double {
            // More than 3% clipped background gives 0.5 outright, which is -1 EV; otherwise the
            // gain that moves the background percentile to HIGH_TARGET.
            val clipGain =
                if (reading.backgroundClip > CLIP_FRACTION) {
                    CLIPPED_GAIN
                } else {
                    linear(HIGH_TARGET) / linear(reading.backgroundHigh)
                }
            // The mean sets the whole-frame target; a face, when there is one,
            // sets a minimum brightness for itself.
            val meanGain = linear(TARGET_MEAN) / linear(reading.meanLuma)
            // Without a face this is 0, so maxOf picks meanGain.
            val faceGain =
                reading.faceLuma?.let { linear(FACE_FLOOR) / linear(it) } ?: 0.0
            // The face floor may lift the frame only as far as the background allows.
            return minOf(maxOf(meanGain, faceGain), clipGain)
        }

        /** Luma in code values to linear light, so gain is a real one. */
        fun linear(code: Double): Double {
            val v = (code / 255.0).coerceIn(MIN_LINEAR, 1.0)
            // The sRGB decoding curve: linear below 0.04045, a 2.4 power above.
            return if (v <= 0.04045) v / 12.92 else ((v + 0.055) / 1.055).pow(2.4)
        }

        /**
         * Base-2 log: gain 2 is +1 EV, 0.5 is -1 EV.
         */
        private fun ev(gain: Double): Double = ln(gain) / ln(2.0)

        private fun near(
            a: Double,
            b: Double,
        ) = kotlin.math.abs(a - b) <= maxOf(a, b) * 0.03
    }
}
