package raltevio.wallet

/** The permission to post notifications, which alerts need on newer phones. */
interface NotificationPermission {
    /** True when notifications may be posted now. */
    fun granted(): Boolean

    /** Asks the user for the permission; [granted] tells the answer once it comes. */
    fun request()
}
