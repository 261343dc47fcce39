/*
 * Reads the text of a QR code from one camera frame's luminance plane, or returns null when none
 * can be read. The plane is checked, wrapped as a luminance source, binarized and passed to a
 * QR-only reader with try-harder and UTF-8 hints.
 */
package raltevio.wallet.scan

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.ChecksumException
import com.google.zxing.DecodeHintType
import com.google.zxing.FormatException
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

object QrDecoder {
    private val HINTS: Map<DecodeHintType, Any> = mapOf(
        DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
        DecodeHintType.TRY_HARDER to true,
        DecodeHintType.CHARACTER_SET to "UTF-8",
    )

    fun decode(luma: ByteArray, width: Int, height: Int, rowStride: Int = width): String? {
        require(width > 0 && height > 0 && rowStride >= width) { "not a frame" }
        require(luma.size >= rowStride * height) { "the plane is shorter than the frame" }

        // Passing rowStride as the data width skips row padding: with rowStride 1088 and width
        // 1080, eight bytes at the end of each row are ignored.
        val source = PlanarYUVLuminanceSource(
            luma, rowStride, height, 0, 0, width, height, false,
        )
        // Only not-found, checksum and format failures become null; any other exception reaches
        // the caller.
        return try {
            QRCodeReader()
                .decode(BinaryBitmap(HybridBinarizer(source)), HINTS)
                .text
        } catch (notFound: NotFoundException) {
            null
        } catch (badChecksum: ChecksumException) {
            null
        } catch (badLayout: FormatException) {
            null
        }
    }
}
