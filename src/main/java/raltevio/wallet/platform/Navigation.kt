package raltevio.wallet.platform

/** What happens to a top-level navigation. */
enum class Navigation {
    STAY,

    BROWSER,

    HAND_OFF,

    BLOCK,
}
