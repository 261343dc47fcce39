package raltevio.wallet.net

import java.io.File
import java.io.IOException
import java.nio.charset.StandardCharsets.UTF_8

import raltevio.wallet.vault.writeAtomically

/** The Solana networks the wallet can run on; [id] is the word stored and shown in messages. */
enum class Network(val id: String) {
    DEVNET("devnet"),
    MAINNET("mainnet");

    companion object {
        /** Where a new install starts: the network that has launched. */
        val FRESH_INSTALL: Network = DEVNET
    }
}

/**
 * The stored network choice, read once by the application before anything else runs and written
 * by [NetworkSwitch] just before the restart.
 */
class NetworkChoiceStore(private val directory: File) {
    private val file = File(directory, FILE)

    /** The stored network; no file, or one this build did not write, is a fresh install. */
    fun read(): Network {
        val id = runCatching { file.readBytes().toString(UTF_8) }.getOrNull() ?: return Network.FRESH_INSTALL
        return Network.entries.firstOrNull { it.id == id } ?: Network.FRESH_INSTALL
    }

    @Throws(IOException::class)
    fun write(network: Network) {
        writeAtomically(directory, file, network.id.toByteArray(UTF_8))
    }

    private companion object {
        const val FILE = "network.txt"
    }
}
