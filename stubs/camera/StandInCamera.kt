// Stand-in (stubs/camera): the phone's cameras. Robolectric has no camera HAL, and CameraX turns a
// camera's YUV output into the RGBA frames ImageAnalysis hands on with a native library that can't
// load on this host, so no frame ever reaches an analyzer here. This is the device instead: it
// describes a back and a front camera to Robolectric's CameraManager, which CameraX's own Camera2
// backend opens and binds as on a phone, and it hands every analyzer the app set on a bound
// ImageAnalysis a frame of what that camera sees ([front], [back]), in the analysis's output
// format, about fifteen times a second. Frames enter the app where CameraX's would: the
// analyzer's own executor, one at a time, the next only once the last is closed. The lens shows
// nothing else: no preview, no capture results, no focus or exposure.
package stubs.camera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.PixelFormat
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.params.StreamConfigurationMap
import android.util.Range
import androidx.camera.camera2.Camera2Config
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.ImmutableImageInfo
import androidx.camera.core.impl.TagBundle
import androidx.camera.lifecycle.ProcessCameraProvider
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import kotlin.concurrent.thread
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

object StandInCamera {
    /** What the front camera sees; no frames while null. */
    @Volatile var front: Bitmap? = null

    /** What the back camera sees; no frames while null. */
    @Volatile var back: Bitmap? = null

    /** Analyzers the app set, by the analysis they were set on. */
    internal val analyzers = HashMap<ImageAnalysis, Pair<Executor, ImageAnalysis.Analyzer>>()

    /** Analyses holding a frame the app has not closed yet. */
    private val busy = HashSet<ImageAnalysis>()

    private var pump: Thread? = null

    /** Puts the two cameras into this test's device, with CameraX started afresh over them. */
    fun install(context: Context) {
        ProcessCameraProvider.shutdown().get()
        // CameraX's backend, which a phone's manifest merge names.
        ProcessCameraProvider.configureInstance(Camera2Config.defaultConfig())
        synchronized(analyzers) { analyzers.clear(); busy.clear() }
        front = null
        back = null
        val cameras = shadowOf(context.getSystemService(CameraManager::class.java))
        cameras.addCamera("0", characteristics(CameraMetadata.LENS_FACING_BACK))
        cameras.addCamera("1", characteristics(CameraMetadata.LENS_FACING_FRONT))
        if (pump == null) pump = thread(isDaemon = true, name = "stand-in camera") { while (true) { tick(); Thread.sleep(FRAME_MS) } }
    }

    private fun tick() {
        val bound = synchronized(analyzers) { analyzers.entries.map { Triple(it.key, it.value.first, it.value.second) } }
        for ((analysis, executor, analyzer) in bound) {
            val lens = analysis.camera?.cameraInfoInternal?.lensFacing ?: continue
            val scene = (if (lens == CameraSelector.LENS_FACING_FRONT) front else back) ?: continue
            if (!synchronized(analyzers) { busy.add(analysis) }) continue
            val frame = Frame.of(scene, analysis.outputImageFormat) { synchronized(analyzers) { busy.remove(analysis) } } ?: continue
            runCatching { executor.execute { analyzer.analyze(frame) } }
                // The app closed its executor: this analyzer is gone.
                .onFailure { synchronized(analyzers) { analyzers.remove(analysis) } }
        }
    }

    private fun characteristics(facing: Int): CameraCharacteristics {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        Shadow.extract<ShadowCameraCharacteristics>(characteristics).apply {
            set(CameraCharacteristics.LENS_FACING, facing)
            set(CameraCharacteristics.SENSOR_ORIENTATION, 0)
            set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
            set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
            set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, arrayOf(Range(15, 30), Range(30, 30)))
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streams())
        }
        return characteristics
    }

    /** 640x480 and 1280x720 in YUV, JPEG and the private format, at 30 fps. */
    private fun streams(): StreamConfigurationMap {
        // The map's constructor and its parts are hidden; the HAL formats are YUV 0x23, BLOB 0x21
        // and IMPLEMENTATION_DEFINED 0x22.
        val configuration = Class.forName("android.hardware.camera2.params.StreamConfiguration")
        val duration = Class.forName("android.hardware.camera2.params.StreamConfigurationDuration")
        val outputs = listOf(0x23, 0x21, 0x22).flatMap { f -> listOf(640 to 480, 1280 to 720).map { (w, h) -> Triple(f, w, h) } }
        fun <T> array(type: Class<T>, items: List<Any>) =
            java.lang.reflect.Array.newInstance(type, items.size).also { a -> items.forEachIndexed { i, x -> java.lang.reflect.Array.set(a, i, x) } }
        val make = configuration.getConstructor(Int::class.java, Int::class.java, Int::class.java, Boolean::class.java)
        val time = duration.getConstructor(Int::class.java, Int::class.java, Int::class.java, Long::class.java)
        val constructor = StreamConfigurationMap::class.java.declaredConstructors.maxBy { it.parameterCount }
        val args = constructor.parameterTypes.mapIndexed { n, type ->
            when {
                n == 0 -> array(configuration, outputs.map { (f, w, h) -> make.newInstance(f, w, h, false) })
                n == 1 -> array(duration, outputs.map { (f, w, h) -> time.newInstance(f, w, h, FRAME_NS) })
                type == Boolean::class.java -> false
                type.isArray -> java.lang.reflect.Array.newInstance(type.componentType, 0)
                else -> null
            }
        }
        return constructor.newInstance(*args.toTypedArray()) as StreamConfigurationMap
    }

    /** One frame of [scene], as ImageAnalysis delivers it: RGBA in one plane, or YUV 4:2:0 in three. */
    private class Frame(
        private val width: Int,
        private val height: Int,
        private val format: Int,
        private val planes: Array<ImageProxy.PlaneProxy>,
        private val onClose: () -> Unit,
    ) : ImageProxy {
        private val info = ImmutableImageInfo.create(TagBundle.emptyBundle(), System.nanoTime(), 0, Matrix(), 0)
        private var crop = Rect(0, 0, width, height)

        override fun close() = onClose()
        override fun getCropRect() = crop
        override fun setCropRect(rect: Rect?) { crop = rect ?: Rect(0, 0, width, height) }
        override fun getFormat() = format
        override fun getHeight() = height
        override fun getWidth() = width
        override fun getPlanes() = planes
        override fun getImageInfo(): ImageInfo = info
        override fun getImage() = null

        private class Plane(private val bytes: ByteArray, private val row: Int, private val pixel: Int) : ImageProxy.PlaneProxy {
            override fun getRowStride() = row
            override fun getPixelStride() = pixel
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
        }

        companion object {
            fun of(scene: Bitmap, output: Int, onClose: () -> Unit): Frame? {
                val w = scene.width
                val h = scene.height
                val pixels = IntArray(w * h).also { scene.getPixels(it, 0, w, 0, 0, w, h) }
                return when (output) {
                    ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888 -> {
                        val rgba = ByteArray(w * h * 4)
                        pixels.forEachIndexed { i, p ->
                            rgba[4 * i] = Color.red(p).toByte()
                            rgba[4 * i + 1] = Color.green(p).toByte()
                            rgba[4 * i + 2] = Color.blue(p).toByte()
                            rgba[4 * i + 3] = Color.alpha(p).toByte()
                        }
                        Frame(w, h, PixelFormat.RGBA_8888, arrayOf(Plane(rgba, 4 * w, 4)), onClose)
                    }
                    ImageAnalysis.OUTPUT_IMAGE_FORMAT_YUV_420_888 -> {
                        // BT.601 luma; the chroma planes are neutral grey.
                        val y = ByteArray(w * h) { i -> ((Color.red(pixels[i]) * 299 + Color.green(pixels[i]) * 587 + Color.blue(pixels[i]) * 114) / 1000).toByte() }
                        val chroma = (w + 1) / 2
                        fun grey() = Plane(ByteArray(chroma * ((h + 1) / 2)) { 128.toByte() }, chroma, 1)
                        Frame(w, h, ImageFormat.YUV_420_888, arrayOf(Plane(y, w, 1), grey(), grey()), onClose)
                    }
                    else -> null.also { onClose() }
                }
            }
        }
    }

    private const val FRAME_MS = 66L
    private const val FRAME_NS = 33_333_333L
}

/** Where the stand-in learns which analyzer the app set on which analysis. */
@Implements(value = ImageAnalysis::class, isInAndroidSdk = false)
class ShadowImageAnalysis {
    @RealObject private lateinit var real: ImageAnalysis

    @Implementation
    protected fun setAnalyzer(executor: Executor, analyzer: ImageAnalysis.Analyzer) {
        synchronized(StandInCamera.analyzers) { StandInCamera.analyzers[real] = executor to analyzer }
        reflector(Real::class.java, real).setAnalyzer(executor, analyzer)
    }

    @Implementation
    protected fun clearAnalyzer() {
        synchronized(StandInCamera.analyzers) { StandInCamera.analyzers.remove(real) }
        reflector(Real::class.java, real).clearAnalyzer()
    }

    @ForType(ImageAnalysis::class)
    private interface Real {
        @Direct fun setAnalyzer(executor: Executor, analyzer: ImageAnalysis.Analyzer)

        @Direct fun clearAnalyzer()
    }
}
