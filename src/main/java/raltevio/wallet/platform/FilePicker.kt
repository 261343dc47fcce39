package raltevio.wallet.platform

import android.net.Uri

/**
 * Opens the system picker on behalf of a page's own browser file input and hands the chosen content
 * back through [open]'s callback.
 */
interface FilePicker {

    /** The outcome of opening the picker: the user's uris, or the reason there are none. */
    sealed interface Result {
        /** The chosen uris. */
        class Chosen(val uris: Array<Uri>) : Result

        /** The user backed out of the picker without choosing. */
        data object Cancelled : Result

        /** The page asked for the camera and the camera was not granted. */
        data object CameraRefused : Result

        /** No app on the device can handle the choice. */
        data object NoApp : Result
    }

    /** True where the device has a camera the page could mean by `capture`. */
    val hasCamera: Boolean

    /** Opens the system picker for what the page asked and delivers the [Result] to [done]. */
    fun open(option: FileChoice.Option, plan: FileChoice.Plan, done: (Result) -> Unit)
}
