// Stand-in for Android's "AndroidKeyStore", which Robolectric does not have (README, Stand-ins): the
// host's part, so it is compiled with the tests and not the app. A JCA provider of that name with
// what vault/KeystoreDeviceKeys.kt asks for: a key store of AES keys by alias (look up, list,
// delete) and an AES KeyGenerator that takes a KeyGenParameterSpec and keeps the key under its
// alias. The keys are plain AES keys in memory, for any provider's AES/GCM cipher. This host has no
// secure hardware: a StrongBox spec is refused as on a phone without StrongBox, and user
// authentication is not enforced. The start and the tests call install(), which begins empty.
package stubs.keystore

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.StrongBoxUnavailableException
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreProvider private constructor() : Provider(NAME, "1.0", "AndroidKeyStore stand-in for Robolectric") {

    private class Entry(val key: SecretKey, val created: Date = Date())

    private val held = ConcurrentHashMap<String, Entry>()

    init {
        putService(object : Service(this, "KeyStore", NAME, Store::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = Store()
        })
        putService(object : Service(this, "KeyGenerator", "AES", Generator::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = Generator()
        })
    }

    inner class Store : KeyStoreSpi() {
        /** As on Android, there is nothing to load: the keys are the provider's. */
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit

        override fun engineGetKey(alias: String, password: CharArray?): Key? = held[alias]?.key

        override fun engineGetCreationDate(alias: String): Date? = held[alias]?.created

        override fun engineDeleteEntry(alias: String) {
            held.remove(alias)
        }

        override fun engineAliases(): Enumeration<String> = Collections.enumeration(held.keys.toList())

        override fun engineContainsAlias(alias: String): Boolean = held.containsKey(alias)

        override fun engineSize(): Int = held.size

        override fun engineIsKeyEntry(alias: String): Boolean = held.containsKey(alias)

        override fun engineIsCertificateEntry(alias: String): Boolean = false

        override fun engineGetCertificate(alias: String): Certificate? = null

        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null

        override fun engineGetCertificateAlias(cert: Certificate): String? = null

        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("keys are made by the KeyGenerator")

        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("keys are made by the KeyGenerator")

        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("no certificates here")

        override fun engineStore(stream: OutputStream?, password: CharArray?) =
            throw UnsupportedOperationException("the Android key store is not written out")
    }

    inner class Generator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random = SecureRandom()

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            val spec = params as? KeyGenParameterSpec
                ?: throw InvalidAlgorithmParameterException("AndroidKeyStore keys need a KeyGenParameterSpec")
            if (bits(spec) !in AES_KEY_BITS) throw InvalidAlgorithmParameterException("AES keys are 128, 192 or 256 bits")
            this.spec = spec
            random?.let { this.random = it }
        }

        override fun engineInit(random: SecureRandom?) =
            throw UnsupportedOperationException("AndroidKeyStore keys need a KeyGenParameterSpec")

        override fun engineInit(keysize: Int, random: SecureRandom?) =
            throw UnsupportedOperationException("AndroidKeyStore keys need a KeyGenParameterSpec")

        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec) { "the KeyGenerator is not initialised" }
            if (spec.isStrongBoxBacked) throw StrongBoxUnavailableException("no StrongBox on this host")
            val key = SecretKeySpec(ByteArray(bits(spec) / 8).also { random.nextBytes(it) }, "AES")
            held[spec.keystoreAlias] = Entry(key)
            return key
        }

        private fun bits(spec: KeyGenParameterSpec) = if (spec.keySize == -1) DEFAULT_KEY_BITS else spec.keySize
    }

    companion object {
        const val NAME = "AndroidKeyStore"
        private const val DEFAULT_KEY_BITS = 128
        private val AES_KEY_BITS = setOf(128, 192, 256)

        /** Puts an empty key store in place of any earlier one. */
        fun install() {
            Security.removeProvider(NAME)
            Security.addProvider(AndroidKeyStoreProvider())
        }
    }
}
