package raltevio.wallet.verify

/**
 * Gestures the node may prompt the holder to make, with their wire names.
 */
enum class Gesture(val wire: String) {
    OPEN_PALM("open_palm"),
    FINGERS_1("fingers_1"),
    FINGERS_2("fingers_2"),
    FINGERS_3("fingers_3"),
    TOUCH_NOSE("touch_nose"),
    FIST("fist"),
    THUMBS_UP("thumbs_up");

    companion object {
        /**
         * Unknown wire names give null, not an exception.
         */
        fun fromWire(value: String): Gesture? = entries.find { it.wire == value }
    }
}
