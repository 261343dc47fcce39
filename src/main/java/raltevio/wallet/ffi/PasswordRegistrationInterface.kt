package raltevio.wallet.ffi

import java.nio.ByteBuffer

/**
 * A password client mid-registration.
 */
public interface PasswordRegistrationInterface {

    /**
     * Finish the registration with the server's response bytes.
     */
    public fun `finish`(`response`: ByteBuffer): RegistrationFinish

    /**
     * Empty, but present so companion extension functions can be declared on the interface name.
     */
    public companion object
}
