package raltevio.wallet

import raltevio.wallet.ffi.AddressException
import raltevio.wallet.ffi.AddressInfo

/** How an address question was answered. */
sealed interface AddressCheck {
    /** Nothing has been typed, so there is no question to answer. */
    data object Blank : AddressCheck

    /** The core accepted the address and described it. */
    data class Valid(val info: AddressInfo) : AddressCheck

    /** The core refused the address. */
    data class Invalid(val reason: AddressException) : AddressCheck
}
