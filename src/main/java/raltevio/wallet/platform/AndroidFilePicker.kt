package raltevio.wallet.platform

import android.content.ActivityNotFoundException
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import java.io.File
import java.util.UUID
import raltevio.wallet.BriefAbsence
import raltevio.wallet.verify.CameraPermission

/**
 * Chooses files on Android.
 *
 * Files come from the visual media picker or the document chooser; photos and videos
 * come from the camera, which writes into a file in our `cacheDir` that is shared
 * through a FileProvider.
 */
class AndroidFilePicker(
    private val activity: FragmentActivity,
    private val absence: BriefAbsence,
    private val cameraPermission: () -> CameraPermission,
) : FilePicker {

    /**
     * This asks the package manager on each read. It is not cached.
     */
    override val hasCamera: Boolean
        get() = activity.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)

    // Registered once, at creation, as the Activity Result API requires.
    private val visualOne = activity.registerForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri -> answer(uri?.let { arrayOf(it) }) }

    private val visualMany = activity.registerForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(),
    ) { uris -> answer(uris.toTypedArray()) }

    private val documentOne = activity.registerForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri -> answer(uri?.let { arrayOf(it) }) }

    private val documentMany = activity.registerForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments(),
    ) { uris -> answer(uris.toTypedArray()) }

    private val photo = activity.registerForActivityResult(
        ActivityResultContracts.TakePicture(),
    ) { saved -> captured(saved) }

    private val video = activity.registerForActivityResult(
        ActivityResultContracts.CaptureVideo(),
    ) { saved -> captured(saved) }

    /** The file the camera is writing into. Null when no camera was opened. */
    private var capture: File? = null

    /** Held until an answer comes back from the picker. */
    private var pending: ((FilePicker.Result) -> Unit)? = null

    override fun open(option: FileChoice.Option, plan: FileChoice.Plan, done: (FilePicker.Result) -> Unit) {
        // An earlier request still waiting is answered as cancelled.
        finish(FilePicker.Result.Cancelled)
        // This is set before launching, so an answer or launch failure that comes back at once
        // finds it.
        pending = done

        when (option) {
            FileChoice.Option.FILES -> launch { pick(plan) }
            // The permission object is fetched on every camera request.
            FileChoice.Option.PHOTO, FileChoice.Option.VIDEO -> cameraPermission().request { granted ->
                // Without the permission the camera is not opened at all.
                if (granted) launch { shoot(option == FileChoice.Option.VIDEO) } else finish(FilePicker.Result.CameraRefused)
            }
        }
    }

    private fun pick(plan: FileChoice.Plan) {
        when (val picker = plan.picker) {
            is FileChoice.Picker.Visual -> {
                // An explicit MIME type wins over the images and videos flags. With neither flag
                // set, the picker shows images only.
                val kind = picker.mimeType?.let(ActivityResultContracts.PickVisualMedia::SingleMimeType)
                    ?: when {
                        picker.images && picker.videos -> ActivityResultContracts.PickVisualMedia.ImageAndVideo
                        picker.videos -> ActivityResultContracts.PickVisualMedia.VideoOnly
                        else -> ActivityResultContracts.PickVisualMedia.ImageOnly
                    }
                val request = PickVisualMediaRequest.Builder().setMediaType(kind).build()
                if (plan.multiple) visualMany.launch(request) else visualOne.launch(request)
            }
            is FileChoice.Picker.Documents ->
                if (plan.multiple) documentMany.launch(picker.mimeTypes.toTypedArray())
                else documentOne.launch(picker.mimeTypes.toTypedArray())
        }
    }

    private fun shoot(isVideo: Boolean) {
        // A fresh, unpredictable name in the cache directory the FileProvider covers.
        val dir = File(activity.cacheDir, CAPTURES).apply { mkdirs() }
        val extension = if (isVideo) "mp4" else "jpg"
        val file = File(dir, "${UUID.randomUUID()}.$extension")

        // This is recorded before the launch, so captured() and dropCapture() can find the file
        // even if the launch throws.
        capture = file
        val uri = FileProvider.getUriForFile(activity, authority(), file)
        if (isVideo) video.launch(uri) else photo.launch(uri)
    }

    /**
     * Runs a launch; when no app can take it or the launch is refused, the capture is
     * dropped and the request ends with [FilePicker.Result.NoApp].
     */
    private fun launch(body: () -> Unit) {
        // finish() calls pickerClosed, and every outcome reaches finish().
        absence.pickerOpened()
        try {
            body()
        } catch (e: ActivityNotFoundException) {
            dropCapture()
            finish(FilePicker.Result.NoApp)
        } catch (e: SecurityException) {
            // Only the exception's class name is logged, not its message.
            Log.w(PageLog.TAG, "file picker refused: ${e.javaClass.simpleName}")
            dropCapture()
            finish(FilePicker.Result.NoApp)
        }
    }

    // A non-empty capture is handed out; anything else is deleted and answered as cancelled.
    private fun captured(saved: Boolean) {
        val file = capture
        capture = null
        // length() is 0 for a missing file, so a reported save that wrote nothing counts as
        // cancelled.
        if (saved && file?.length()?.let { it > 0 } == true) {
            answer(arrayOf(FileProvider.getUriForFile(activity, authority(), file)))
        } else {
            file?.delete()
            answer(null)
        }
    }

    private fun answer(uris: Array<Uri>?) {
        // An empty multiple selection is answered as cancelled, just like a null one.
        finish(if (uris.isNullOrEmpty()) FilePicker.Result.Cancelled else FilePicker.Result.Chosen(uris))
    }

    private fun finish(result: FilePicker.Result) {
        // This runs even when no request is pending.
        absence.pickerClosed()
        // pending is cleared before the callback, so it runs at most once. An open() made from
        // inside it then keeps its own callback.
        val done = pending ?: return
        pending = null
        done(result)
    }

    /** Deletes a capture whose result will not be used. */
    private fun dropCapture() {
        capture?.delete()
        capture = null
    }

    /**
     * For example, a package "p" gives the authority "p.captures".
     */
    private fun authority(): String = "${activity.packageName}.$CAPTURES"

    /** Removes any captures left in the cache directory. */
    fun clearCaptures() {
        // listFiles() returns null when the directory was never created, and then nothing happens.
        File(activity.cacheDir, CAPTURES).listFiles()?.forEach { it.delete() }
    }

    private companion object {
        /** The FileProvider's authority suffix and its cache subdirectory. */
        const val CAPTURES = "captures"
    }
}
