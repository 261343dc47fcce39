package raltevio.wallet.platform

import android.webkit.MimeTypeMap

/**
 * What to offer for a page's file input. A pure plan from what the input asks for
 * (its `accept` types, `multiple` and `capture`) and whether the device has a camera;
 * [PlatformView] shows the options, [FilePicker] opens the one chosen.
 */
object FileChoice {

    /** A source the user can pick from. */
    enum class Option { PHOTO, VIDEO, FILES }

    /** Which system picker serves [Option.FILES]. */
    sealed interface Picker {
        /**
         * The photo picker, for inputs that accept only pictures and videos. [mimeType] is set
         * when the input names exactly one concrete type.
         */
        data class Visual(val mimeType: String?, val images: Boolean, val videos: Boolean) : Picker

        /** The document picker, over [mimeTypes]. */
        data class Documents(val mimeTypes: List<String>) : Picker
    }

    /**
     * [options] in the order they are offered; [direct] is the source to open without asking,
     * or null to let the user choose.
     */
    data class Plan(
        val options: List<Option>,
        val multiple: Boolean,
        val picker: Picker,
        val direct: Option?,
    )

    /**
     * Plans the answer to one file request. [acceptTypes] are the input's `accept` values as the
     * WebView hands them over: MIME types, wildcards such as `image/` + `*` or extensions such as
     * `.pdf`, possibly several to an entry, separated by commas. None means any file.
     */
    fun plan(acceptTypes: List<String>, multiple: Boolean, captureEnabled: Boolean, hasCamera: Boolean): Plan {
        val types = acceptTypes
            .flatMap { it.split(',') }
            .map { it.trim().lowercase() }
            .filter { it.isNotEmpty() }
            .map(::mimeOf)
        val anything = types.isEmpty() || ANY in types
        val images = anything || types.any { it.startsWith(IMAGE) }
        val videos = anything || types.any { it.startsWith(VIDEO) }
        val visualOnly = !anything && types.all { it.startsWith(IMAGE) || it.startsWith(VIDEO) }

        val picker = if (visualOnly) {
            Picker.Visual(types.singleOrNull()?.takeUnless { it.endsWith("/*") }, images, videos)
        } else {
            Picker.Documents(if (anything) listOf(ANY) else types.distinct())
        }
        // A capture is one file, and only a camera can take it.
        val options = buildList {
            if (hasCamera && images) add(Option.PHOTO)
            if (hasCamera && videos) add(Option.VIDEO)
            add(Option.FILES)
        }
        // `capture` asks for the camera straight away; pictures win when both are accepted.
        val direct = when {
            captureEnabled && Option.PHOTO in options -> Option.PHOTO
            captureEnabled && Option.VIDEO in options -> Option.VIDEO
            options.size == 1 -> options.single()
            else -> null
        }
        return Plan(options, multiple, picker, direct)
    }

    /** An extension becomes its MIME type; one the system does not know allows any file. */
    private fun mimeOf(type: String): String =
        if (type.startsWith('.')) {
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(type.removePrefix(".")) ?: ANY
        } else {
            type
        }

    private const val ANY = "*/*"
    private const val IMAGE = "image/"
    private const val VIDEO = "video/"
}
