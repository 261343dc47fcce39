package raltevio.wallet.verify

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.params.ColorSpaceTransform
import android.hardware.camera2.params.RggbChannelVector
import android.hardware.camera2.params.TonemapCurve
import android.os.SystemClock
import android.util.Log
import android.util.Range
import android.util.Size
import androidx.camera.camera2.interop.Camera2CameraControl
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.camera2.interop.Camera2Interop
import androidx.camera.camera2.interop.CaptureRequestOptions
import androidx.camera.core.Camera
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.SurfaceOrientedMeteringPointFactory
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import java.io.ByteArrayOutputStream
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Drives a CameraX front-camera session for the verify flow: an optional
 * preview for the framing guide, and an [ImageAnalysis] stream that hands the
 * [Sink] one upright JPEG per analysed frame.
 *
 * The analysis output asks for a target fps range through a [Camera2Interop]
 * capture-request option (see [CaptureRate]); the rate actually delivered is
 * measured from the first frames and announced on [Sink.onCameraReady].
 *
 * Exposure and white balance are managed through [ExposureControl] and
 * [SceneMetering]; a throttled copy of the analysis stream feeds [FaceGuide].
 */
class CameraCapture(private val context: Context) {

    /**
     * onFrame and onCameraReady are called on the analysis thread, onObservation on the guidance
     * thread, and onCameraFailed on the main executor.
     */
    interface Sink {
        fun onCameraReady(description: CameraDescription)
        fun onCameraFailed(reason: String)
        fun onFrame(frame: CapturedFrame)
        fun onObservation(observation: Observation)
    }

    /** True when frame timestamps are on the elapsed-realtime clock. */
    @Volatile private var realtimeClock = false

    /**
     * Frame timestamps and now() must share one clock. Elapsed realtime keeps counting through
     * deep sleep, while System.nanoTime does not.
     */
    fun now(): Long = if (realtimeClock) SystemClock.elapsedRealtimeNanos() else System.nanoTime()

    /** A [System.nanoTime]-based frame time, translated onto the clock [now] reads. */
    fun fromFrameTime(frameTimeNanos: Long): Long =
        if (realtimeClock) frameTimeNanos + (SystemClock.elapsedRealtimeNanos() - System.nanoTime())
        else frameTimeNanos

    @Volatile private var analysisCase: ImageAnalysis? = null
    @Volatile private var lastGains: RggbChannelVector? = null

    /** True between [bind] and [unbind]. */
    val isBound: Boolean
        get() = owner != null

    private val analysis: ExecutorService = Executors.newSingleThreadExecutor()
    private val guidance: ExecutorService = Executors.newSingleThreadExecutor()
    private val guiding = AtomicBoolean(false)
    private val guide = FaceGuide()
    private val exposure = ExposureControl()
    private val scene = SceneMetering()

    private var resolution: ResolutionSelector? = null
    @Volatile private var fpsRange: IntRange = CaptureRate.FALLBACK
    @Volatile private var caps: CameraProcessing.Caps? = null
    @Volatile private var plan: CameraProcessing.Plan? = null
    @Volatile private var aeRegions = false
    @Volatile private var afRegions = false

    @Volatile private var camera: Camera? = null

    @Volatile private var lastFrameNs = Long.MIN_VALUE
    @Volatile private var lastGuideNs = Long.MIN_VALUE
    @Volatile private var handed = 0
    @Volatile private var firstFrameNs = Long.MIN_VALUE
    /** Set once [Sink.onCameraReady] has been called for this binding. */
    @Volatile private var announced = false

    /** What the capture result reported for one frame. */
    private class Meta(
        val exposureNs: Long?,
        val iso: Int?,
        val whiteBalance: WhiteBalance?,
        val processing: CameraProcessing.Report,
        val compensation: Int?,
        val aeConverged: Boolean,
    )
    /** Capture results keyed by their frame's sensor timestamp. */
    private val metadata = ConcurrentHashMap<Long, Meta>()
    /**
     * The locks last applied by [setLocks]. [setLocks] sends a whole request,
     * so a later change of the scene setting re-applies these.
     */
    private var locks = ExposureControl.Locks(false, false)

    /**
     * What the display showed over time; every frame's timestamp is resolved
     * against it. Cleared by [bind].
     */
    val timeline = DisplayTimeline()

    private var owner: LifecycleOwner? = null
    private var previewView: PreviewView? = null
    private var previewCase: Preview? = null
    private var provider: ProcessCameraProvider? = null

    /**
     * Attaches video to a framing surface. May arrive before or after [bind]
     * has brought the session up; the preview joins once both are there.
     */
    fun showPreview(view: PreviewView) {
        previewView = view
        bindPreview()
    }

    /**
     * Takes the video off its framing surface. The analysis stays bound, so frames keep flowing
     * and a later [showPreview] brings the video back.
     */
    fun hidePreview() {
        previewView = null
        val preview = previewCase ?: return
        previewCase = null
        provider?.unbind(preview)
        Log.i(TAG, "camera: preview left the binding")
    }

    private fun bindPreview() {
        val provider = provider ?: return
        val owner = owner ?: return
        val view = previewView ?: return
        // This runs from both showPreview and start, and only the second of the two binds.
        // previewCase stops a second Preview joining the same binding.
        if (camera == null || previewCase != null) return

        val builder = Preview.Builder()
        resolution?.let { builder.setResolutionSelector(it) }
        val preview = builder.build().also { it.setSurfaceProvider(view.surfaceProvider) }
        // unbindAll is not called here, so the analysis use case stays bound next to the preview.
        provider.bindToLifecycle(owner, CameraSelector.DEFAULT_FRONT_CAMERA, preview)
        previewCase = preview
        Log.i(TAG, "camera: preview joined the binding")
    }

    /** Counts bindings, so a provider arriving after [unbind] is ignored. */
    private var bindings = 0

    /**
     * Binds the front camera inside the calling screen's lifecycle: preview
     * into [previewView] when given, analysis frames flowing into [sink].
     */
    fun bind(owner: LifecycleOwner, previewView: PreviewView?, sink: Sink) {
        this.owner = owner
        this.previewView = previewView
        // It is cleared so the preview is bound again after start's unbindAll drops the old one.
        previewCase = null
        announced = false
        handed = 0
        firstFrameNs = Long.MIN_VALUE
        lastFrameNs = Long.MIN_VALUE
        lastGuideNs = Long.MIN_VALUE
        timeline.clear()
        metadata.clear()
        // Regions stay off until start has read what the device supports.
        synchronized(exposure) { exposure.reset(false, false) }
        Log.i(TAG, "camera: binding")

        val generation = ++bindings
        val providerFuture = ProcessCameraProvider.getInstance(context)
        providerFuture.addListener({
            // Both unbind and a later bind bump bindings. A listener from an earlier generation
            // returns without touching the camera.
            if (generation != bindings) {
                // Unbound before the provider arrived.
                Log.i(TAG, "camera: provider arrived after unbind; not binding")
                return@addListener
            }
            try {
                start(providerFuture.get(), owner, sink)
            } catch (e: Exception) {
                Log.w(TAG, "camera: bind failed: ${e.javaClass.simpleName}: ${e.message}")
                sink.onCameraFailed(CAMERA_BIND_FAILED)
            }
        }, ContextCompat.getMainExecutor(context))
    }

    private fun start(cameras: ProcessCameraProvider, owner: LifecycleOwner, sink: Sink) {
        provider = cameras
        val resolution = ResolutionSelector.Builder()
            .setResolutionStrategy(
                ResolutionStrategy(
                    Size(TARGET_WIDTH, TARGET_HEIGHT),
                    ResolutionStrategy.FALLBACK_RULE_CLOSEST_LOWER_THEN_HIGHER,
                ),
            )
            .build()

        // The supported ranges are read before binding so the request names a
        // range the device offers.
        val front = cameras.availableCameraInfos.firstOrNull {
            CameraSelector.DEFAULT_FRONT_CAMERA.filter(listOf(it)).isNotEmpty()
        }
        val supported = front?.let { Camera2CameraInfo.from(it) }
            ?.getCameraCharacteristic(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
            ?.map { it.lower..it.upper } ?: emptyList()
        // An empty list is passed on when there is no front camera or the characteristic is
        // absent.
        val fpsRange = CaptureRate.choose(supported)
        this.resolution = resolution
        this.fpsRange = fpsRange

        val analysisBuilder = ImageAnalysis.Builder()
            .setResolutionSelector(resolution)
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
        val interop = Camera2Interop.Extender(analysisBuilder)
        // The inclusive IntRange maps onto Camera2's inclusive Range.
        interop.setCaptureRequestOption(
            CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
            Range(fpsRange.first, fpsRange.last),
        )
        // Every capture result goes through remember, so analysed frames can find their exposure
        // and gains.
        interop.setSessionCaptureCallback(object : CameraCaptureSession.CaptureCallback() {
            override fun onCaptureCompleted(
                session: CameraCaptureSession,
                request: CaptureRequest,
                result: TotalCaptureResult,
            ) = remember(result)
        })
        val analysis = analysisBuilder.build()
        analysis.setAnalyzer(this.analysis) { image -> analyse(image, sink) }

        // This drops every use case from an earlier binding, including a preview.
        cameras.unbindAll()
        val bound = cameras.bindToLifecycle(owner, CameraSelector.DEFAULT_FRONT_CAMERA, analysis)

        val info = Camera2CameraInfo.from(bound.cameraInfo)

        // Whether frame timestamps are on the elapsed-realtime clock.
        val source = info.getCameraCharacteristic(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE)
        // This switches now() and fromFrameTime() onto the elapsed-realtime clock.
        realtimeClock = source == CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME

        aeRegions = (info.getCameraCharacteristic(CameraCharacteristics.CONTROL_MAX_REGIONS_AE) ?: 0) > 0

        // What camera-side processing this device lets the request control.
        val level = info.getCameraCharacteristic(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)
        val caps = CameraProcessing.Caps(
            hardwareLevel = level,
            capabilities = info.getCameraCharacteristic(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES).orEmptySet(),
            tonemapModes = info.getCameraCharacteristic(CameraCharacteristics.TONEMAP_AVAILABLE_TONE_MAP_MODES).orEmptySet(),
            maxCurvePoints = info.getCameraCharacteristic(CameraCharacteristics.TONEMAP_MAX_CURVE_POINTS),
            edgeModes = info.getCameraCharacteristic(CameraCharacteristics.EDGE_AVAILABLE_EDGE_MODES).orEmptySet(),
            noiseReductionModes = info.getCameraCharacteristic(CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES).orEmptySet(),
            aberrationModes = info.getCameraCharacteristic(CameraCharacteristics.COLOR_CORRECTION_AVAILABLE_ABERRATION_MODES).orEmptySet(),
            sceneModes = info.getCameraCharacteristic(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES).orEmptySet(),
            effectModes = info.getCameraCharacteristic(CameraCharacteristics.CONTROL_AVAILABLE_EFFECTS).orEmptySet(),
            stabilizationModes = info.getCameraCharacteristic(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES).orEmptySet(),
        )
        // The plan is published before caps. Once analyse sees a non-null caps, capabilities()
        // also finds the plan set.
        this.plan = CameraProcessing.plan(caps)
        this.caps = caps
        afRegions = (info.getCameraCharacteristic(CameraCharacteristics.CONTROL_MAX_REGIONS_AF) ?: 0) > 0

        // Manual exposure is only possible when the device reports the manual-sensor capability.
        val manual = CAPABILITY_MANUAL_SENSOR in caps.capabilities

        val sceneCaps = SceneCaps(
            manualSensor = manual,
            exposureRangeNs = (info.getCameraCharacteristic(
                CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE,
            ))?.let { it.lower..it.upper },
            isoRange = (info.getCameraCharacteristic(
                CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE,
            ))?.let { it.lower..it.upper },
            compensationRange = (info.getCameraCharacteristic(
                CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE,
            ))?.let { it.lower..it.upper } ?: 0..0,
            compensationStepEv = info.getCameraCharacteristic(
                CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP,
            )?.toDouble() ?: 0.0,
            fps = fpsRange,
        )

        // analysisCase must be set before any metering, since meter returns without it. A non-null
        // camera is what lets bindPreview proceed.
        this.analysisCase = analysis
        this.camera = bound
        // The capture callback and the guidance thread use exposure and scene under this same
        // lock.
        synchronized(exposure) {
            exposure.reset(aeRegions, afRegions)
            scene.bind(aeRegions, sceneCaps)
            // Without AE regions the scene is metered by SceneMetering, whose
            // options go out with the request straight away.
            if (scene.strategy != Strategy.REGIONS) {
                setLocks(bound, ExposureControl.Locks(false, false))
            }
        }
        // The preview may have been offered before the provider arrived.
        bindPreview()
        Log.i(
            TAG,
            "camera: bound (lifecycle ${owner.lifecycle.currentState}, " +
                "realtime clock $realtimeClock, AE regions $aeRegions " +
                "(scene metering ${scene.strategy}), " +
                "AF regions $afRegions, fps $fpsRange of ${supported.joinToString()}, " +
                "level ${caps.hardwareLevel}, " +
                "manual post-processing ${caps.manualPostProcessing}, " +
                "raw ${caps.raw}, tone curve ${plan?.curve != null}, " +
                "edge off ${plan?.edgeOff}, noise reduction off ${plan?.noiseReductionOff})",
        )
    }

    /** Whether the camera-side processing plan is applied to requests. */
    private var processingOn = false

    /**
     * White-balance gains applied with the identity transform while processing
     * is on; taken from [lastGains] at [newSession].
     */
    private var heldGains: RggbChannelVector? = null

    /**
     * Resets exposure and scene metering for a new session and re-applies the
     * request with exposure and white balance unlocked.
     */
    fun newSession() {
        synchronized(exposure) {
            exposure.reset(aeRegions, afRegions)
            scene.newSession()
            // Camera-side processing only goes into requests when the plan changes something.
            processingOn = plan?.anything == true
            // Hold the gains the camera last chose on its own.
            heldGains = lastGains
            camera?.let { setLocks(it, ExposureControl.Locks(false, false)) }
        }
    }

    /** Locks exposure and white balance for the flashes, when [ExposureControl] calls for it. */
    fun flashing() {
        synchronized(exposure) {
            val locks = exposure.flash() ?: return
            scene.hold()
            setLocks(camera ?: return, locks)
            Log.i(TAG, "camera: exposure and white balance locked for the flashes")
        }
    }

    /**
     * Moves exposure control to [next], applying whatever lock change and
     * re-metering it asks for.
     */
    fun phase(next: Phase) {
        synchronized(exposure) {
            val step = exposure.phase(next, now()) ?: return
            val cam = camera ?: return
            step.locks?.let {
                // Unlocking auto exposure also hands the scene back to metering.
                if (!it.autoExposure) scene.release()
                setLocks(cam, it)
            }
            step.request?.let { meter(cam, it) }
            Log.i(TAG, "camera: ${next.wire}: exposure released; re-metering the scene")
        }
    }

    private fun setLocks(camera: Camera, locks: ExposureControl.Locks) {
        // Kept so that a later scene-setting change resends the same locks.
        this.locks = locks
        // Camera2CameraControl.setCaptureRequestOptions replaces every option set before, so each
        // call must carry the locks, the scene options and the processing plan together. Leaving
        // one out drops it from the running request.
        val builder = CaptureRequestOptions.Builder()
            .setCaptureRequestOption(CaptureRequest.CONTROL_AE_LOCK, locks.autoExposure)
            .setCaptureRequestOption(CaptureRequest.CONTROL_AWB_LOCK, locks.whiteBalance)
        sceneOptions(builder)
        val plan = plan
        if (processingOn && plan != null) {
            // A contrast curve, stated explicitly for all three channels.
            plan.curve?.let {
                builder.setCaptureRequestOption(CaptureRequest.TONEMAP_MODE, CaptureRequest.TONEMAP_MODE_CONTRAST_CURVE)
                builder.setCaptureRequestOption(CaptureRequest.TONEMAP_CURVE, TonemapCurve(it, it, it))
            }
            // Auto white balance off: the identity transform with the held gains.
            heldGains?.let { gains ->
                if (plan.identityTransform) {
                    // AWB has to be off for the gains and transform given here to take effect.
                    builder.setCaptureRequestOption(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_OFF)
                    builder.setCaptureRequestOption(CaptureRequest.COLOR_CORRECTION_MODE, CaptureRequest.COLOR_CORRECTION_MODE_TRANSFORM_MATRIX)
                    builder.setCaptureRequestOption(CaptureRequest.COLOR_CORRECTION_TRANSFORM, IDENTITY)
                    builder.setCaptureRequestOption(CaptureRequest.COLOR_CORRECTION_GAINS, gains)
                }
            }
            if (plan.edgeOff) builder.setCaptureRequestOption(CaptureRequest.EDGE_MODE, CaptureRequest.EDGE_MODE_OFF)
            if (plan.noiseReductionOff) builder.setCaptureRequestOption(CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_OFF)
            if (plan.aberrationOff) builder.setCaptureRequestOption(CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE, CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE_OFF)
            if (plan.sceneOff) builder.setCaptureRequestOption(CaptureRequest.CONTROL_SCENE_MODE, CaptureRequest.CONTROL_SCENE_MODE_DISABLED)
            if (plan.effectOff) builder.setCaptureRequestOption(CaptureRequest.CONTROL_EFFECT_MODE, CaptureRequest.CONTROL_EFFECT_MODE_OFF)
            if (plan.stabilizationOff) builder.setCaptureRequestOption(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF)
        }
        Camera2CameraControl.from(camera.cameraControl).setCaptureRequestOptions(builder.build())
    }

    /**
     * Scene-metering options, sent only when metering does not use AE regions:
     * auto control without scene mode or face detection, plus either an
     * exposure compensation or a manual exposure.
     */
    private fun sceneOptions(options: CaptureRequestOptions.Builder) {
        // With AE regions, metering goes through FocusMeteringAction in meter() instead.
        if (scene.strategy == Strategy.REGIONS) return
        options.setCaptureRequestOption(
            CaptureRequest.CONTROL_MODE,
            CaptureRequest.CONTROL_MODE_AUTO,
        )
        options.setCaptureRequestOption(
            CaptureRequest.CONTROL_SCENE_MODE,
            CaptureRequest.CONTROL_SCENE_MODE_DISABLED,
        )
        options.setCaptureRequestOption(
            CaptureRequest.STATISTICS_FACE_DETECT_MODE,
            CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF,
        )
        when (val setting = scene.setting) {
            is SceneSetting.Manual -> {
                // Camera2 only honours the sensor exposure time, sensitivity and frame duration
                // while AE mode is off.
                options.setCaptureRequestOption(
                    CaptureRequest.CONTROL_AE_MODE,
                    CaptureRequest.CONTROL_AE_MODE_OFF,
                )
                options.setCaptureRequestOption(CaptureRequest.SENSOR_EXPOSURE_TIME, setting.exposureNs)
                options.setCaptureRequestOption(CaptureRequest.SENSOR_SENSITIVITY, setting.iso)
                options.setCaptureRequestOption(CaptureRequest.SENSOR_FRAME_DURATION, setting.frameDurationNs)
            }
            is SceneSetting.Auto -> if (scene.strategy == Strategy.COMPENSATION) {
                // The compensation is only sent for the COMPENSATION strategy. Auto under any
                // other strategy adds nothing.
                options.setCaptureRequestOption(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, setting.compensation)
            }
            // With no setting yet, no exposure option is added.
            null -> {}
        }
    }

    /** Starts focus and metering at the requested regions, without auto-cancel. */
    private fun meter(camera: Camera, request: ExposureControl.Request) {
        // After unbind there is no analysis case, and no metering starts.
        val case = analysisCase ?: return
        // Normalised coordinates on the analysis output.
        val factory = SurfaceOrientedMeteringPointFactory(1f, 1f, case)
        fun meterPoint(region: MeteringRegion) =
            factory.createPoint(region.x.toFloat(), region.y.toFloat(), region.size.toFloat())

        val points = listOfNotNull(
            request.exposure?.let { meterPoint(it) to FocusMeteringAction.FLAG_AE },
            request.focus?.let { meterPoint(it) to FocusMeteringAction.FLAG_AF },
        )
        // With neither an exposure nor a focus region there is nothing to start.
        val head = points.firstOrNull() ?: return
        val action = FocusMeteringAction.Builder(head.first, head.second).apply {
            points.drop(1).forEach { (point, flag) -> addPoint(point, flag) }
        }.disableAutoCancel().build()
        val result = camera.cameraControl.startFocusAndMetering(action)
        result.addListener({
            try {
                result.get()
            } catch (e: CancellationException) {
                // Superseded by later metering.
            } catch (e: ExecutionException) {
                // A cancelled operation means newer metering or an unbind took over, so it is not
                // logged.
                if (e.cause !is CameraControl.OperationCanceledException) {
                    Log.w(TAG, "camera: metering failed: ${e.cause?.javaClass?.simpleName}")
                }
            }
        }, ContextCompat.getMainExecutor(context))
    }

    fun unbind() {
        // Invalidate any provider callback still in flight.
        bindings++
        owner = null
        previewView = null
        previewCase = null
        Log.i(TAG, "camera: unbinding")
        synchronized(exposure) {
            processingOn = false
            heldGains = null
            // Clearing the options keeps locks and processing settings from carrying into the next
            // binding.
            camera?.let {
                Camera2CameraControl.from(it.cameraControl)
                    .clearCaptureRequestOptions()
            }
            camera = null
            analysisCase = null
        }
        provider?.unbindAll()
        metadata.clear()
    }

    fun close() {
        unbind()
        // Shutdown lets queued analysis and guidance jobs run to the end without accepting new
        // ones.
        analysis.shutdown()
        guidance.shutdown()
    }

    /** Keeps what the camera reported for a frame until the frame itself arrives. */
    private fun remember(result: TotalCaptureResult) {

        // A result without a sensor timestamp cannot be matched to a frame, so it is dropped.
        val ts = result[CaptureResult.SENSOR_TIMESTAMP] ?: return
        result[CaptureResult.COLOR_CORRECTION_GAINS]?.let {
            // Gains from results with AWB off are the ones this class forced. They are skipped so
            // that heldGains only ever takes gains the camera chose on its own.
            if (result[CaptureResult.CONTROL_AWB_MODE] != CaptureRequest.CONTROL_AWB_MODE_OFF) {
                lastGains = it
            }
        }
        // Manual exposure counts as converged; otherwise only the settled AE states do.
        val converged = result[CaptureResult.CONTROL_AE_MODE] == CaptureRequest.CONTROL_AE_MODE_OFF ||
            result[CaptureResult.CONTROL_AE_STATE] in AE_SETTLED
        synchronized(exposure) { exposure.exposureState(converged, ts) }
        // Where the gains cannot be read, white balance is not reported for the frame.
        val gains = result[CaptureResult.COLOR_CORRECTION_GAINS]
        // This is keyed by sensor timestamp, which analyse looks up with the image timestamp.
        metadata[ts] = Meta(
            exposureNs = result[CaptureResult.SENSOR_EXPOSURE_TIME],
            iso = result[CaptureResult.SENSOR_SENSITIVITY],
            whiteBalance = gains?.let {
                WhiteBalance(it.red, it.greenEven, it.greenOdd, it.blue)
            },
            processing = processingOf(result),
            compensation = result[CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION],
            aeConverged = converged,
        )
        // Bounded against leaks if a frame result ever goes missing.
        if (metadata.size > MAX_METADATA) {
            val cutoff = ts - METADATA_WINDOW_NS
            metadata.keys.removeIf { it < cutoff }
        }
    }

    /** Reports what the camera applied, as read from the capture result. */
    private fun processingOf(result: TotalCaptureResult): CameraProcessing.Report {
        val curve = result[CaptureResult.TONEMAP_CURVE]
        return CameraProcessing.report(
            result[CaptureResult.TONEMAP_MODE],
            curve?.let { FloatArray(it.getPointCount(0) * 2).also { d -> it.copyColorCurve(0, d, 0) } },
            curve?.let { FloatArray(it.getPointCount(1) * 2).also { d -> it.copyColorCurve(1, d, 0) } },
            curve?.let { FloatArray(it.getPointCount(2) * 2).also { d -> it.copyColorCurve(2, d, 0) } },
            result[CaptureResult.COLOR_CORRECTION_MODE],
            result[CaptureResult.CONTROL_AWB_MODE],
            result[CaptureResult.COLOR_CORRECTION_TRANSFORM]?.let { t ->
                FloatArray(9) { t.getElement(it % 3, it / 3).toFloat() }
            },
            result[CaptureResult.EDGE_MODE],
            result[CaptureResult.NOISE_REDUCTION_MODE],
        )
    }

    private fun analyse(image: ImageProxy, sink: Sink) {
        image.use {
            val ts = it.imageInfo.timestamp
            // Drop frames that arrive sooner than the chosen rate allows.
            if (!FramePacing.due(ts, lastFrameNs, CaptureRate.interval(fpsRange.last))) return@use
            lastFrameNs = ts

            // Post-increment: firstFrameNs is the timestamp of the first frame that passed pacing,
            // and handed includes the current frame.
            if (handed++ == 0) firstFrameNs = ts

            // Normalise to upright on-device.
            val raw = it.toBitmap()
            val rotation = it.imageInfo.rotationDegrees
            val bitmap = if (rotation == 0) raw else {
                val upright = Bitmap.createBitmap(
                    raw,
                    0,
                    0,
                    raw.width,
                    raw.height,
                    Matrix().apply { postRotate(rotation.toFloat()) },
                    true,
                )
                // createBitmap may hand back its source. The source is only recycled when a
                // distinct bitmap came back.
                if (upright !== raw) raw.recycle()
                upright
            }

            // Announced once exposure has settled, with the rate measured over
            // the frames handed so far.
            if (!announced) {
                // Announcement waits for both exposure control and scene metering to settle. Until
                // then frames are still handed to onFrame.
                val converged = synchronized(exposure) { exposure.settled(ts, scene.settled()) }
                if (converged) {
                    announced = true
                    // The rate comes from the frames handed and the span between the first and
                    // current timestamps, within fpsRange.
                    val rate = CaptureRate.announced(handed, ts - firstFrameNs, fpsRange)
                    Log.i(
                        TAG,
                        "camera: first frame ${bitmap.width}x${bitmap.height}, " +
                            "rotation $rotation, $rate fps",
                    )
                    sink.onCameraReady(
                        CameraDescription(
                            bitmap.width,
                            bitmap.height,
                            rate,
                            caps?.let { c -> capabilities(c) },
                        ),
                    )
                }
            }

            val jpeg = ByteArrayOutputStream(65536).use { stream ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, stream)
                stream.toByteArray()
            }
            // The frame's capture result may not have arrived; its values are then absent.
            val tag = metadata.remove(ts)
            sink.onFrame(
                CapturedFrame(
                    jpeg,
                    ts,
                    timeline.at(ts),
                    tag?.exposureNs,
                    tag?.iso,
                    tag?.whiteBalance,
                    tag?.processing,
                ),
            )

            // Guidance runs on a throttled copy so detection never stalls the
            // capture hand-off above; the bitmap recycles when guidance ends.
            if (FramePacing.due(ts, lastGuideNs, GUIDE_INTERVAL_NS) &&
                guiding.compareAndSet(false, true)
            ) {
                lastGuideNs = ts
                val geometry = FrameGeometry(bitmap.width, bitmap.height, rotation)
                // Only manual and compensation metering use scene samples.
                val sampleScene = synchronized(exposure) {
                    scene.strategy == Strategy.MANUAL || scene.strategy == Strategy.COMPENSATION
                }
                // The bitmap now belongs to this job, and its finally block recycles it. Nothing
                // on the capture path touches it after the JPEG is written.
                try {
                    guidance.execute {
                        try {
                            val observation = guide.observe(bitmap)
                            val sceneSample = if (sampleScene) {
                                sceneSample(bitmap, observation.face, tag, ts)
                            } else {
                                null
                            }
                            synchronized(exposure) {
                                exposure.observe(observation.face, geometry, ts)?.let { request ->
                                    camera?.let { meter(it, request) }
                                }
                                // A non-null result means the scene setting changed, so the request is
                                // sent again.
                                sceneSample?.let { scene.observe(it) }?.let {
                                    camera?.let { cam ->
                                        // A new scene setting goes out with the locks currently held.
                                        setLocks(cam, locks)
                                        Log.i(TAG, "camera: scene metering ${scene.strategy}: $it")
                                    }
                                }
                            }
                            // The sink is called outside the exposure lock.
                            sink.onObservation(observation)
                        } finally {
                            // This recycles even when detection throws, and frees the slot for the
                            // next guidance job.
                            bitmap.recycle()
                            guiding.set(false)
                        }
                    }
                } catch (e: RejectedExecutionException) {
                    // The guidance executor has shut down, so the job never runs.
                    bitmap.recycle()
                    guiding.set(false)
                }
            } else {
                // Frames that do not go to guidance are recycled here.
                bitmap.recycle()
            }
        }
    }

    /** What the device lets the request control, as announced to the sink. */
    private fun capabilities(c: CameraProcessing.Caps): CameraCapabilities {
        val plan = plan
        return CameraCapabilities(
            hardwareLevel = c.hardwareLevel,
            manualPostProcessing = c.manualPostProcessing,
            raw = c.raw,
            toneCurve = plan?.curve != null,
            identityTransform = plan?.identityTransform == true,
        )
    }

    /**
     * A 64x48 (or 48x64) downscale of the upright frame, with the exposure the
     * camera reported for it.
     */
    private fun sceneSample(
        upright: Bitmap,
        face: FaceBox?,
        meta: Meta?,
        frame: Long,
    ): SceneSample {
        // Landscape frames scale to 64x48 and portrait ones to 48x64. A 640x480 frame becomes
        // 64x48, and a 480x640 one becomes 48x64.
        val downscaled = if (upright.width >= upright.height) {
            Bitmap.createScaledBitmap(upright, SCENE_LONG, SCENE_SHORT, true)
        } else {
            Bitmap.createScaledBitmap(upright, SCENE_SHORT, SCENE_LONG, true)
        }
        val pixels = IntArray(downscaled.width * downscaled.height)
        downscaled.getPixels(pixels, 0, downscaled.width, 0, 0, downscaled.width, downscaled.height)
        // createScaledBitmap may return the source when sizes already match. The caller's bitmap
        // is then left alone.
        if (downscaled !== upright) downscaled.recycle()

        return SceneSample(
            reading = SceneReading.of(pixels, downscaled.width, downscaled.height, face),
            exposureNs = meta?.exposureNs,
            iso = meta?.iso,
            compensation = meta?.compensation,
            aeConverged = meta?.aeConverged == true,
            t = frame,
        )
    }

    companion object {
        private const val TAG = "RaltevioVerify"

        /** Throttle for the guidance detector; capture runs at full rate. */
        private const val GUIDE_INTERVAL_NS = 333_000_000L

        private const val JPEG_QUALITY = 80
        // Once more than this many results are held, those older than the
        // window are evicted.
        private const val MAX_METADATA = 90
        /**
         * Results older than 2 s are evicted once the map is over MAX_METADATA.
         */
        private const val METADATA_WINDOW_NS = 2_000_000_000L
        private const val SCENE_LONG = 64
        private const val SCENE_SHORT = 48

        /**
         * The target is 640x480, falling back to the closest lower size, then the closest higher
         * one.
         */
        private const val TARGET_WIDTH = 640

        private const val TARGET_HEIGHT = 480

        /** 3x3 identity colour transform. */
        private val IDENTITY = ColorSpaceTransform(
            intArrayOf(1, 1, 0, 1, 0, 1, 0, 1, 1, 1, 0, 1, 0, 1, 0, 1, 1, 1),
        )

        /** Reason given to [Sink.onCameraFailed] when binding fails. */
        const val CAMERA_BIND_FAILED = "camera_bind"

        /** Auto-exposure states counted as converged. */
        private val AE_SETTLED = intArrayOf(
            CameraMetadata.CONTROL_AE_STATE_CONVERGED,
            CameraMetadata.CONTROL_AE_STATE_LOCKED,
            CameraMetadata.CONTROL_AE_STATE_FLASH_REQUIRED,
        ).toSet()

        private const val CAPABILITY_MANUAL_SENSOR =
            CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR
    }
}

/** The array's values as a set, or an empty set for null. */
internal fun IntArray?.orEmptySet(): Set<Int> = this?.toSet() ?: emptySet()
