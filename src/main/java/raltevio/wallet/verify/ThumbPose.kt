package raltevio.wallet.verify

import androidx.compose.ui.geometry.Offset

/**
 * It is private to this file, so only code here can build one.
 */
private class ThumbPose(
    val from: Float,
    val to: Offset,
    val tip: Offset,
    val r: Float,
)
