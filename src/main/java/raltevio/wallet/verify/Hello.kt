package raltevio.wallet.verify

import raltevio.wallet.net.Json

/**
 * The client's opening frame:
 * ```
 * { "type": "hello", "nonce": "...", "attestation": null,
 *   "device":   { "model": "...",
 *                 "camera": { "facing": "front", "width": ..., "height": ..., "fps": ...,
 *                             "processing": { ... } } },
 *   "feedback": 2 }
 * ```
 * `camera.processing` is present only when the camera describes its capabilities.
 */
object Hello {
    /** The feedback code this client sends. */
    const val FEEDBACK = 2

    /** The flash-soon code. */
    const val FLASH_SOON = 2

    /**
     * linkedMapOf keeps insertion order, so keys reach Json.encode in the order listed, matching
     * the documented frame.
     */
    fun encode(nonce: String, model: String, camera: CameraDescription): String {
        // With no capabilities this is null and the `processing` key is left out of `camera`. It
        // is never sent as null.
        val processing = camera.capabilities?.let {
            linkedMapOf<String, Any?>(
                "hardware_level" to it.hardwareLevel,
                "manual_post_processing" to it.manualPostProcessing,
                "raw" to it.raw,
                "tone_curve" to it.toneCurve,
                "identity_transform" to it.identityTransform,
            )
        }
        // FEEDBACK and FLASH_SOON share the value 2 but are separate constants. Only FEEDBACK goes
        // in the hello frame.
        return Json.encode(
            linkedMapOf<String, Any?>(
                "type" to "hello",
                "nonce" to nonce,
                // No attestation is sent.
                "attestation" to null,
                "device" to linkedMapOf<String, Any?>(
                    "model" to model,
                    "camera" to linkedMapOf<String, Any?>(
                        "facing" to "front",
                        "width" to camera.width,
                        "height" to camera.height,
                        "fps" to camera.fps,
                    ).also { base ->
                        // Omitted, not null, when the camera has no capabilities.
                        if (processing != null) base["processing"] = processing
                    },
                ),
                "feedback" to FEEDBACK,
            ),
        )
    }
}
