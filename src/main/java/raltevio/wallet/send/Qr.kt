package raltevio.wallet.send

import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.google.zxing.qrcode.encoder.Encoder

/** How much blank the code needs around itself for a camera to find the edges. */
const val QR_QUIET_ZONE_MODULES = 4

/**
 * The code that carries the text, or null when there is no code — an empty text,
 * or one the encoder cannot fit into a code.
 */
fun encodeQr(text: String): QrMatrix? {
    // An empty text gives no code at all rather than an empty one.
    if (text.isEmpty()) return null

    val code = try {
        // Encoded in byte mode as ISO-8859-1.
        Encoder.encode(
            text,
            ErrorCorrectionLevel.M,
            mapOf(EncodeHintType.CHARACTER_SET to "ISO-8859-1"),
        )
    } catch (tooLong: WriterException) {
        return null
    }

    val raw = code.matrix ?: return null
    // Only a square, non-empty matrix is turned into modules.
    if (raw.width <= 0 || raw.height != raw.width) return null
    // Cell i is column i % width and row i / width, the order that isDark reads.
    val modules = BooleanArray(raw.width * raw.width) { at ->
        raw[at % raw.width, at / raw.width].toInt() == 1
    }
    return QrMatrix(size = raw.width, modules = modules)
}
