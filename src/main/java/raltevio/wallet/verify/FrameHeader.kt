package raltevio.wallet.verify

import java.util.Locale

/**
 * Per-frame metadata riding alongside the video: the `frame` header
 * `{ seq, t_capture_ns, t_display_rgb, exposure_ns, iso, white_balance, processing? }`.
 */
data class FrameHeader(
    /** Phone-local capture counter. */
    val seq: Long,
    /** Capture timestamp (ns). */
    val tCaptureNs: Long,
    /** The colour on screen at capture, sent as `t_display_rgb`. */
    val displayRgb: Rgb?,
    /** From the result metadata; `null` is written as JSON null. */
    val exposureNs: Long?,
    val iso: Int?,
    val whiteBalance: WhiteBalance?,
    /** The camera's post-processing report; the field is left out while `null`. */
    val processing: CameraProcessing.Report? = null,
) {
    /**
     * Fields are written in a fixed order. Null fields become JSON null, except `processing`,
     * which is left out entirely while null.
     */
    fun toJson(): String = buildString {
        append('{')
        append("\"seq\":").append(seq)
        append(",\"t_capture_ns\":").append(tCaptureNs)
        append(",\"t_display_rgb\":")
        // The colour goes out as a three-number array [r,g,b].
        if (displayRgb == null) append("null")
        else append('[').append(displayRgb.r).append(',').append(displayRgb.g)
            .append(',').append(displayRgb.b).append(']')
        // Exposure and ISO may be absent from the result metadata; null is written as JSON null,
        // not left out.
        append(",\"exposure_ns\":").append(exposureNs?.toString() ?: "null")
        append(",\"iso\":").append(iso?.toString() ?: "null")
        append(",\"white_balance\":")
        if (whiteBalance == null) append("null")
        else append('[').append(gain(whiteBalance.red)).append(',')
            .append(gain(whiteBalance.greenEven)).append(',')
            .append(gain(whiteBalance.greenOdd)).append(',')
            .append(gain(whiteBalance.blue)).append(']')
        // A nested report is only added when present, so older readers see no key.
        if (processing != null) append(",\"processing\":").append(processing.toJson())
        append('}')
    }

    /**
     * Locale.ROOT keeps '.' as the decimal separator on any device locale, e.g. 1.5f gives
     * "1.5000". NaN, infinities and negatives throw, which aborts the whole toJson call.
     */
    private fun gain(value: Float): String =
        if (value.isFinite() && value >= 0f) "%.4f".format(Locale.ROOT, value)
        else throw IllegalArgumentException("a white-balance gain is a finite, non-negative number")
}
