package raltevio.wallet.ledger

import android.Manifest
import android.os.Build

/**
 * Whether this Android version can reach a Ledger, and which runtime permissions that needs.
 */
object LedgerAvailability {

    /** The smallest Android version a Ledger is reached on. */
    const val MIN_SDK = 30

    /**
     * Below 30 this is false, so the empty permission list only ever applies to unsupported
     * versions.
     */
    fun supported(sdkInt: Int = Build.VERSION.SDK_INT): Boolean = sdkInt >= MIN_SDK

    /**
     * What Android needs someone to agree to before it will scan: the Bluetooth scan and connect
     * permissions from Android 12, fine location on Android 11, and nothing below that.
     */
    fun runtimePermissions(sdkInt: Int = Build.VERSION.SDK_INT): List<String> = when {
        // 31 is Android 12.
        sdkInt >= 31 -> listOf(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
        )
        sdkInt >= 30 -> listOf(Manifest.permission.ACCESS_FINE_LOCATION)
        else -> emptyList()
    }

    /**
     * Below MIN_SDK, factory is never called and the result is null.
     */
    fun <T> ifSupported(sdkInt: Int = Build.VERSION.SDK_INT, factory: () -> T): T? =
        if (supported(sdkInt)) factory() else null
}
