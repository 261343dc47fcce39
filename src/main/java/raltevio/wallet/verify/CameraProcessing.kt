package raltevio.wallet.verify

import kotlin.math.abs
import kotlin.math.pow

/**
 * What the capture asks the hardware to do, and what it then reports having done.
 *
 * Everything here is pure: it is handed the device's capabilities and returns a plan,
 * so it can be unit-tested without a camera.
 */
object CameraProcessing {

    // Camera2 register values, as plain ints.
    const val TONEMAP_CONTRAST_CURVE = 0
    /**
     * These values are all zero. Each is compared only against its own result field.
     */
    const val COLOR_CORRECTION_TRANSFORM_MATRIX = 0
    const val AWB_OFF = 0

    const val MODE_OFF = 0
    const val SCENE_MODE_DISABLED = 0
    /** Capability value for manual post-processing. */
    const val CAPABILITY_MANUAL_POST_PROCESSING = 2
    /** Capability value whose presence means RAW output is available. */
    const val CAPABILITY_RAW = 3

    /** Largest number of points written into a tone curve. */
    const val MAX_POINTS = 64
    /** Maximum deviation allowed when comparing curve points and matrix entries. */
    const val TOLERANCE = 0.01f

    // Values used in a [Report].
    const val SRGB = "srgb"
    const val IDENTITY = "identity"
    const val OFF = "off"
    const val OTHER = "other"

    /** Which processing to turn off or pin for a capture. */
    data class Plan(
        /** Tone curve as (in, out) pairs in [0,1]. Null means no curve is set. */
        val curve: FloatArray?,
        /** Set the colour-correction transform to identity. */
        val identityTransform: Boolean,
        val edgeOff: Boolean,
        val noiseReductionOff: Boolean,
        val aberrationOff: Boolean,
        val sceneOff: Boolean = false,
        val effectOff: Boolean = false,
        val stabilizationOff: Boolean = false
    ) {
        /** Whether the plan changes anything at all. */
        val anything: Boolean
            get() = curve != null || identityTransform || edgeOff || noiseReductionOff ||
                aberrationOff || sceneOff || effectOff || stabilizationOff
    }

    /** What the hardware actually did, read off the capture result. */
    data class Report(
        val tonemap: String?,   // "srgb" | "other" | null
        val ccm: String?,       // "identity" | "other" | null
        val edge: String?,      // "off" | "other" | null
        val noiseReduction: String? // "off" | "other" | null
    ) {
        /**
         * Output counts as linear only when both the tone curve and the colour transform are
         * confirmed neutral. Edge and noise reduction are not considered.
         */
        val linear: Boolean get() = tonemap == "srgb" && ccm == "identity"

        fun toJson(): String {
            fun v(s: String?) = if (s == null) "null" else "\"$s\""
            return "{\"tonemap\":${v(tonemap)},\"ccm\":${v(ccm)}," +
                "\"edge\":${v(edge)},\"noise_reduction\":${v(noiseReduction)}}"
        }
    }

    /** The device capabilities that decide the plan. */
    data class Caps(
        val hardwareLevel: Int?,
        val capabilities: Set<Int?>,
        val tonemapModes: Set<Int?>,
        val maxCurvePoints: Int?,
        val edgeModes: Set<Int?>,
        val noiseReductionModes: Set<Int?>,
        val aberrationModes: Set<Int?>,
        val sceneModes: Set<Int?> = emptySet(),
        val effectModes: Set<Int?> = emptySet(),
        val stabilizationModes: Set<Int?> = emptySet()
    ) {
        /**
         * This capability alone decides whether the plan pins an identity transform.
         */
        val manualPostProcessing: Boolean get() = CAPABILITY_MANUAL_POST_PROCESSING in capabilities
        val raw: Boolean get() = CAPABILITY_RAW in capabilities
    }

    /**
     * Builds the plan. A mode is only set where the device advertises it, so bare [Caps]
     * (nothing advertised) give a plan that changes nothing.
     */
    fun plan(c: Caps): Plan {
        // A null point count counts as zero, so no curve is planned.
        val points = c.maxCurvePoints ?: 0
        return Plan(
            curve = if (TONEMAP_CONTRAST_CURVE in c.tonemapModes && points >= 2)
                srgbCurve(minOf(points, MAX_POINTS)) else null,
            identityTransform = c.manualPostProcessing,
            edgeOff = MODE_OFF in c.edgeModes,
            noiseReductionOff = MODE_OFF in c.noiseReductionModes,
            aberrationOff = MODE_OFF in c.aberrationModes,
            sceneOff = SCENE_MODE_DISABLED in c.sceneModes,
            effectOff = MODE_OFF in c.effectModes,
            stabilizationOff = MODE_OFF in c.stabilizationModes
        )
    }

    /**
     * The sRGB transfer curve as [n] (in, out) pairs, sampled at evenly spaced outputs
     * in [0,1].
     */
    fun srgbCurve(n: Int): FloatArray {
        // Throws IllegalArgumentException below two points.
        require(n >= 2) { "a curve has two points at least" }
        val out = FloatArray(2 * n)
        for (i in 0 until n) {
            // Outputs are evenly spaced and inputs are their decoded values. With n = 3, x is 0,
            // 0.5 and 1, giving pairs (0,0), (≈0.214,0.5) and (1,1).
            val x = i.toDouble() / (n - 1)
            out[2 * i] = srgbDecode(x).toFloat()
            out[2 * i + 1] = x.toFloat()
        }
        return out
    }

    /**
     * Maps an encoded sRGB value in [0,1] to linear light.
     */
    private fun srgbDecode(v: Double): Double =
        if (v <= 0.04045) v / 12.92 else ((v + 0.055) / 1.055).pow(2.4)

    /**
     * The report from what the capture result holds. A null input means the result did
     * not say, and the matching report field is null.
     */
    fun report(
        tonemapMode: Int?,
        curveRed: FloatArray?,
        curveGreen: FloatArray?,
        curveBlue: FloatArray?,
        colorCorrectionMode: Int?,
        awbMode: Int?,
        transform: FloatArray?,
        edgeMode: Int?,
        noiseReductionMode: Int?
    ): Report = Report(
        tonemap = when {
            tonemapMode == null -> null
            tonemapMode != TONEMAP_CONTRAST_CURVE -> "other"
            // Each of the three channels must lie on the sRGB curve. A missing channel gives
            // "other", not null, because the mode itself was reported.
            listOf(curveRed, curveGreen, curveBlue).all(::isSrgb) -> "srgb"
            else -> "other"
        },
        ccm = if (colorCorrectionMode == null || awbMode == null) null
        else if (colorCorrectionMode == COLOR_CORRECTION_TRANSFORM_MATRIX &&
            awbMode == AWB_OFF && isIdentity(transform)) "identity" else "other",
        edge = offOr(edgeMode),
        noiseReduction = offOr(noiseReductionMode)
    )

    private fun offOr(mode: Int?): String? =
        mode?.let { if (it == MODE_OFF) "off" else "other" }

    /** True if every (in, out) pair lies on the sRGB curve within [TOLERANCE]. */
    fun isSrgb(curve: FloatArray?): Boolean {
        // Fewer than two pairs, or an odd count, is not a usable curve.
        if (curve == null || curve.size < 4 || curve.size % 2 != 0) return false
        for (i in 0 until curve.size / 2) {
            val x = curve[2 * i].toDouble()
            val y = curve[2 * i + 1].toDouble()
            if (x !in 0.0..1.0) return false
            // This is the inverse of srgbDecode. A linear x at or below 0.0031308 maps to about
            // 0.04045 or less, which is the decode threshold.
            val encoded = if (x <= 0.0031308) x * 12.92 else 1.055 * x.pow(1.0 / 2.4) - 0.055
            if (abs(y - encoded) > TOLERANCE) return false
        }
        return true
    }

    fun isIdentity(m: FloatArray?): Boolean {
        if (m == null || m.size != 9) return false
        // Row-major 3x3: indices 0, 4 and 8 are the diagonal and must be one, the rest zero.
        return (m.indices).all { abs(m[it] - if (it % 4 == 0) 1f else 0f) <= TOLERANCE }
    }
}
