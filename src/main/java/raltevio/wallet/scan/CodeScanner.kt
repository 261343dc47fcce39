package raltevio.wallet.scan

import android.content.Context
import android.util.Log
import android.util.Size
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import raltevio.wallet.verify.CameraPermission
import raltevio.wallet.verify.CheckHandoff

/**
 * Turns camera frames into a [CheckHandoff].
 *
 * Owns the camera, nothing else: what to do with the handoff is for the caller.
 */
class CodeScanner(
    private val context: Context,
    private val permission: CameraPermission,
    private val main: Executor,
    private val onHandoff: (CheckHandoff) -> Unit,
) {
    /**
     * Scanning is the only state in which decoded text is acted on.
     */
    sealed interface State {
        data object Idle : State

        /** `wrongCode` is a notice, not a state: the camera keeps trying for the real one. */
        data class Scanning(val wrongCode: Boolean) : State

        data object CameraFailed : State
        data object NoCamera : State
    }

    private val stateHolder = mutableStateOf<State>(State.Idle)
    val state: State
        get() = stateHolder.value

    /**
     * Frames are analysed on a thread of their own.
     */
    private val analysis = Executors.newSingleThreadExecutor()
    /**
     * Set while a frame is being decoded, so frames from the analysis thread never overlap.
     */
    private val decoding = AtomicBoolean(false)

    private fun setState(state: State) {
        stateHolder.value = state
    }

    /** Asks for the camera; scanning starts once permission is given. */
    fun start() {
        permission.request { given ->
            setState(if (given) State.Scanning(wrongCode = false) else State.NoCamera)
        }
    }

    fun cancel() {
        unbind()
        setState(State.Idle)
    }

    private var provider: ProcessCameraProvider? = null

    /**
     * Counts binds; a callback from an earlier one that finally reaches the front is thrown away.
     */
    private var bindings = 0

    /**
     * Binds the preview and frame analysis to [owner]'s lifecycle.
     */
    fun bind(owner: LifecycleOwner, previewView: PreviewView) {
        // Each bind and unbind moves this counter on. Work tagged with an older value is dropped,
        // and that includes the provider callback, decoded text and a bind failure.
        val generation = ++bindings
        val providerFuture = ProcessCameraProvider.getInstance(context)
        providerFuture.addListener({
            if (generation != bindings) return@addListener
            try {
                // The provider is kept so unbind can release the camera.
                val provider = providerFuture.get().also { this@CodeScanner.provider = it }
                // Preview and analysis share one selector aiming at 1280x720.
                val frame = ResolutionSelector.Builder()
                    .setResolutionStrategy(
                        // Falls back to the closest smaller size, then larger, rather than failing.
                        ResolutionStrategy(
                            Size(WIDTH, HEIGHT),
                            ResolutionStrategy.FALLBACK_RULE_CLOSEST_LOWER_THEN_HIGHER,
                        ),
                    )
                    .build()

                val preview = Preview.Builder()
                    .setResolutionSelector(frame)
                    .build()
                    .also { it.setSurfaceProvider(previewView.surfaceProvider) }

                val analysis = ImageAnalysis.Builder()
                    .setResolutionSelector(frame)
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_YUV_420_888)
                    .build()
                    .apply { setAnalyzer(this@CodeScanner.analysis) { image -> analyse(image, generation) } }

                // Earlier use cases are unbound first, so a second bind replaces the first instead
                // of adding to it.
                provider.unbindAll()
                provider.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
            } catch (e: Exception) {
                // Only the exception's class is logged.
                Log.w(TAG, "camera: bind failed: ${e.javaClass.simpleName}")
                // A failure from a superseded bind never shows CameraFailed.
                main.execute { if (generation == bindings) setState(State.CameraFailed) }
            }
        }, ContextCompat.getMainExecutor(context))
    }

    fun unbind() {
        // A bind still in flight must be unable to bring the camera back after this.
        bindings++
        provider?.unbindAll()
        // Cleared so that a second unbind does nothing.
        provider = null
    }

    fun close() {
        unbind()
        // The analysis executor is not recreated, so the scanner cannot be bound again after
        // close.
        analysis.shutdown()
    }

    /**
     * One frame at a time; the rest are dropped rather than queued, so a slow frame never turns
     * into a slow preview.
     */
    @Suppress("NestedBlockDepth")
    private fun analyse(frame: ImageProxy, generation: Int) {
        // The frame is always closed here, or the camera stops delivering new ones.
        frame.use { frame ->
            // Only one frame is decoded at a time; frames arriving meanwhile are dropped.
            if (!decoding.compareAndSet(false, true)) return
            try {
                // ImageProxy.getPlanes()[0] is the Y (luminance) plane. YUV_420_888's Y is
                // full-resolution, so rowStride*height bytes cover everything the decoder samples.
                val plane = frame.planes[0]
                val buffer = plane.buffer
                // This sizes the copy to rowStride times height. At 1280x720 with a row stride of
                // 1280, that is 921,600 bytes.
                val luminance = ByteArray(plane.rowStride * frame.height)
                // The buffer can hold fewer bytes than this, because the last row may lack its
                // stride padding. The copy is clamped to avoid BufferUnderflowException, and the
                // unfilled tail stays zero.
                buffer.get(luminance, 0, minOf(buffer.remaining(), luminance.size))
                // No code in the frame drops it without any notice.
                val text = QrDecoder.decode(luminance, frame.width, frame.height, plane.rowStride)
                    ?: return
                main.execute { if (generation == bindings) seen(text) }
            } finally {
                decoding.set(false)
            }
        }
    }

    /** Handles decoded text while scanning. */
    private fun seen(text: String) {
        // Text arriving after scanning ended is ignored, such as a second code decoded before the
        // cancel took effect.
        if (state !is State.Scanning) return
        val handoff = accept(text)
        if (handoff == null) {
            // The camera keeps running; only the wrong-code notice is raised.
            setState(State.Scanning(wrongCode = true))
            return
        }
        // The camera is released and the state set to Idle before the caller gets the handoff, so
        // later frames are discarded.
        cancel()
        onHandoff(handoff)
    }

    companion object {
        private const val WIDTH = 1280

        private const val HEIGHT = 720

        private const val TAG = "RaltevioScan"

        /** Parses scanned text into a handoff, or null when it is not a check. */
        fun accept(text: String): CheckHandoff? = CheckHandoff.parse(text.trim())
    }
}
