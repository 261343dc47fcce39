@file:JvmName("AddressCheckKt")

package raltevio.wallet

import raltevio.wallet.ffi.AddressException
import raltevio.wallet.ffi.inspectAddress

/**
 * Inspect an address through the core.
 *
 * Geometry is the core's to judge, so this reads no prefixes and length-checks
 * nothing.
 *
 * @param input The address exactly as typed.
 */
fun checkAddress(input: String): AddressCheck =
    if (input.isBlank()) {
        // Whitespace-only input counts as blank, so the core is never asked about it.
        AddressCheck.Blank
    } else {
        try {
            AddressCheck.Valid(inspectAddress(input))
        } catch (e: AddressException) {
            // Only AddressException becomes Invalid; anything else thrown propagates.
            AddressCheck.Invalid(e)
        }
    }
