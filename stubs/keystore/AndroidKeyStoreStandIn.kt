// Stand-in for the device's "AndroidKeyStore" JCA provider, which Robolectric does not have.
// In memory only, for tests and the start command (never part of the app): it keeps AES keys by
// alias, as androidx.security.crypto's MasterKey and Tink's AndroidKeystoreKmsClient create and
// read them, so that EncryptedSharedPreferences opens under Robolectric.
package com.torsabex.emonote.stubs.keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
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

object AndroidKeyStoreStandIn {
    const val NAME = "AndroidKeyStore"

    /** Keys by alias, shared by every KeyStore instance of the process, as on a device. */
    internal val keys = ConcurrentHashMap<String, Key>()

    /** Registers the provider once; later calls do nothing. */
    @Synchronized
    fun install() {
        if (Security.getProvider(NAME) == null) Security.addProvider(AndroidKeyStoreProvider())
    }
}

class AndroidKeyStoreProvider : Provider(AndroidKeyStoreStandIn.NAME, "1.0", "In-memory AndroidKeyStore stand-in") {
    init {
        put("KeyStore.AndroidKeyStore", InMemoryKeyStoreSpi::class.java.name)
        put("KeyGenerator.AES", AesKeyGeneratorSpi::class.java.name)
    }
}

class InMemoryKeyStoreSpi : KeyStoreSpi() {
    private val keys get() = AndroidKeyStoreStandIn.keys

    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    override fun engineLoad(param: KeyStore.LoadStoreParameter?) {}
    override fun engineStore(stream: OutputStream?, password: CharArray?) {}

    /**
     * getEncoded of this key gives its bytes; keys from the device keystore never expose their
     * material.
     */
    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificate(alias: String): Certificate? = null
    /**
     * Time of the call, not of storing, unlike the device keystore.
     */
    override fun engineGetCreationDate(alias: String): Date? = if (keys.containsKey(alias)) Date() else null

    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
        keys[alias] = key
    }

    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) {
        throw UnsupportedOperationException("encoded key entries")
    }

    override fun engineSetCertificateEntry(alias: String, cert: Certificate) {
        throw UnsupportedOperationException("certificate entries")
    }

    override fun engineDeleteEntry(alias: String) {
        keys.remove(alias)
    }

    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
    override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
    override fun engineSize(): Int = keys.size
    override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String): Boolean = false
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
}

/** AES key generator: the key goes into the store under the spec's alias, as the device does. */
class AesKeyGeneratorSpi : KeyGeneratorSpi() {
    private var alias: String? = null
    private var sizeBits = 256
    private var random: SecureRandom = SecureRandom()

    override fun engineInit(random: SecureRandom?) {
        throw IllegalStateException("AndroidKeyStore needs a KeyGenParameterSpec")
    }

    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        // Only alias and size are read; the device keystore also enforces the spec's purposes,
        // block modes and paddings.
        val spec = params as? KeyGenParameterSpec
            ?: throw java.security.InvalidAlgorithmParameterException("KeyGenParameterSpec required")
        alias = spec.keystoreAlias
        if (spec.keySize > 0) sizeBits = spec.keySize
        if (random != null) this.random = random
    }

    override fun engineInit(keysize: Int, random: SecureRandom?) {
        throw IllegalStateException("AndroidKeyStore needs a KeyGenParameterSpec")
    }

    override fun engineGenerateKey(): SecretKey {
        val bytes = ByteArray(sizeBits / 8).also { random.nextBytes(it) }
        val key = SecretKeySpec(bytes, "AES")
        AndroidKeyStoreStandIn.keys[alias ?: throw IllegalStateException("not initialised")] = key
        return key
    }
}
