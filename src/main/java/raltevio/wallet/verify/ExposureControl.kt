package raltevio.wallet.verify

import kotlin.math.abs

/**
 * Decides metering regions and AE/AWB locks for the capture preview: exposure meters the
 * whole scene, focus follows the detected face, or a centred region when none is found.
 * The flash locks AE and AWB; entering HIGH_FIVE releases the AE lock.
 */
class ExposureControl {
    data class Request(val exposure: MeteringRegion?, val focus: MeteringRegion?)

    data class Locks(val autoExposure: Boolean, val whiteBalance: Boolean)

    data class PhaseChange(val locks: Locks?, val request: Request?)

    private var phase: Phase? = null
    private var aeLocked = false
    private var awbLocked = false
    /**
     * Long.MIN_VALUE means no region request has been made since the last reset.
     */
    private var requestedAt = Long.MIN_VALUE

    /** Last requested focus region. */
    private var focus: MeteringRegion? = null
    private var exposureAt = Long.MIN_VALUE
    private var converged = false
    private var misses = 0
    private var firstFrameAt = Long.MIN_VALUE

    private var exposureRegions = true
    private var focusRegions = true

    fun reset(
        exposureRegions: Boolean,
        focusRegions: Boolean,
    ) {
        phase = null
        aeLocked = false
        awbLocked = false
        requestedAt = Long.MIN_VALUE
        focus = null
        exposureAt = Long.MIN_VALUE
        converged = false
        misses = 0
        firstFrameAt = Long.MIN_VALUE
        this.exposureRegions = exposureRegions
        this.focusRegions = focusRegions
    }

    /**
     * Region request to issue for this frame, or null if nothing should change.
     * Repeat requests are rate-limited to one per [REFRESH_INTERVAL_NS].
     */
    fun observe(
        face: FaceBox?,
        frame: FrameGeometry,
        t: Long,
    ): Request? {
        // After the flash locks AE, no region requests are issued until HIGH_FIVE releases the
        // lock.
        if (aeLocked || !(exposureRegions || focusRegions)) return null
        if (!focusRegions) {
            // Without focus regions, only the whole-scene exposure request is ever sent, once per
            // reset.
            return if (requestedAt == Long.MIN_VALUE) request(null, t) else null
        }
        val desired =
            if (face != null) {
                misses = 0
                faceRegion(face, frame)
            } else if (++misses < MISSES_BEFORE_CENTRE && focus != null) {
                return null
            } else {
                noFace()
            }
        val current = focus
        if (current != null && !moved(current, desired)) return null
        // The first request is never rate-limited; only repeats wait for REFRESH_INTERVAL_NS.
        if (current != null && !FramePacing.due(t, requestedAt, REFRESH_INTERVAL_NS)) return null
        return request(desired, t)
    }

    /**
     * Lock both AE and AWB at flash fire.
     */
    fun flash(): Locks? {
        // Only the first call after a reset returns locks; repeated calls return null.
        if (aeLocked) return null
        aeLocked = true
        awbLocked = true
        return Locks(true, true)
    }

    /**
     * Applies a phase; entering HIGH_FIVE releases the AE lock and issues a first
     * region request if none has been made yet.
     */
    fun phase(
        next: Phase,
        t: Long,
    ): PhaseChange? {
        if (next == phase) return null
        phase = next
        if (next != Phase.HIGH_FIVE) return null
        // Only AE is released; AWB keeps whatever lock it had.
        val unlock = if (aeLocked) Locks(false, awbLocked).also { aeLocked = false } else null
        val request =
            if ((exposureRegions || focusRegions) && requestedAt == Long.MIN_VALUE) {
                request(if (focusRegions) noFace() else null, t)
            } else {
                null
            }
        return if (unlock != null || request != null) PhaseChange(unlock, request) else null
    }

    /** Centred region used when no face is found; larger during HIGH_FIVE. */
    private fun noFace(): MeteringRegion = centre(if (phase == Phase.HIGH_FIVE) 0.7 else 0.5)

    fun exposureState(
        converged: Boolean,
        t: Long,
    ) {
        if (converged) {
            // A convergence report is ignored until SETTLE_LAG_NS after the first exposure
            // request, so a report about the metering before the request does not count. Once set,
            // converged is cleared only by a new first request or reset.
            if (!exposureRegions ||
                (exposureAt != Long.MIN_VALUE && FramePacing.due(t, exposureAt, SETTLE_LAG_NS))
            ) {
                this.converged = true
            }
        }
    }

    fun settled(
        t: Long,
        scene: Boolean = true,
    ): Boolean {
        // The deadline runs from the first call to settled. For example, if the first call is at t
        // = 1 s, it reports settled by t = 3 s whatever the exposure state.
        val since = firstFrameAt.let { if (it == Long.MIN_VALUE) t.also { firstFrameAt = t } else it }
        return (converged && scene) || aeLocked || t - since >= MAX_SETTLE_NS
    }

    private fun request(
        focusRegion: MeteringRegion?,
        t: Long,
    ): Request {
        val exposure = if (exposureRegions) SCENE else null
        // Only the first exposure request starts the settle lag and clears convergence; later
        // requests leave both alone.
        if (exposure != null && exposureAt == Long.MIN_VALUE) {
            exposureAt = t
            converged = false
        }
        focus = focusRegion
        requestedAt = t
        return Request(exposure, focusRegion)
    }

    /**
     * A centre shift of 0.06 counts as moved. A size change from 0.5 to 0.6 (ratio 1.2) does not.
     */
    private fun moved(
        a: MeteringRegion,
        b: MeteringRegion,
    ): Boolean = abs(a.x - b.x) > MOVE_THRESHOLD || abs(a.y - b.y) > MOVE_THRESHOLD ||
        b.size > a.size * SIZE_RATIO || a.size > b.size * SIZE_RATIO

    companion object {
        /** Smallest face region size, as a fraction of the buffer. */
        const val MIN_SIZE = 0.08

        /** Largest face region size, as a fraction of the buffer. */
        const val MAX_SIZE = 0.6

        /** Face region side, as a multiple of the eye distance. */
        const val FACE_SIDE = 2.0

        /** Where the region sits below the eyes, as a multiple of the eye distance. */
        const val FACE_DROP = 0.5
        /**
         * Centred region size used outside HIGH_FIVE.
         */
        const val CENTRE_SIZE = 0.5

        /** Centred region size used during HIGH_FIVE. */
        const val HIGH_FIVE_CENTRE_SIZE = 0.7

        /** The smallest move of the region centre worth a new request. */
        const val MOVE_THRESHOLD = 0.05

        /** The smallest change in region size worth a new request. */
        const val SIZE_RATIO = 1.25

        /** Minimum interval between repeat requests. */
        const val REFRESH_INTERVAL_NS = 500_000_000L

        /** How long after the first exposure request a reported convergence counts. */
        const val SETTLE_LAG_NS = 200_000_000L

        /** Deadline after which the preview counts as settled anyway. */
        const val MAX_SETTLE_NS = 2_000_000_000L

        /**
         * Consecutive faceless frames before focus moves to the centred region.
         */
        const val MISSES_BEFORE_CENTRE = 2

        /** Whole-frame metering region. */
        val SCENE = MeteringRegion(0.5, 0.5, 1.0)

        fun centre(size: Double) = MeteringRegion(0.5, 0.5, size)

        /** Region centred below the face's eyes and sized from the eye distance, in buffer coordinates. */
        fun faceRegion(
            face: FaceBox,
            frame: FrameGeometry,
        ): MeteringRegion {
            // Eye distance in upright pixels; the side is then measured against the buffer size.
            val ux = face.eyeDistance * frame.uprightWidth
            // The drop is half an eye distance, converted from upright pixels to a fraction of the
            // upright height.
            val my = face.centreY + FACE_DROP * ux / frame.uprightHeight
            val (px, py) = frame.toBuffer(face.centreX.coerceIn(0.0, 1.0), my.coerceIn(0.0, 1.0))
            val side = FACE_SIDE * ux
            // For example, eye distance 0.1 of a 480-wide upright frame gives ux = 48 and side =
            // 96. In a 640×480 buffer, size = min(0.15, 0.2) = 0.15.
            val size = (minOf(side / frame.bufferWidth, side / frame.bufferHeight)).coerceIn(MIN_SIZE, MAX_SIZE)
            return MeteringRegion(px, py, size)
        }
    }
}
