package ru.solredex.stubs.device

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

/**
 * STAND-IN for the device's key store (the device's part, not the app's): Android's "AndroidKeyStore"
 * JCA provider, which Robolectric does not have and which EncryptedSharedPreferences / MasterKey (through
 * Tink's AndroidKeystoreKmsClient) need. A plain in-memory provider of that name: `KeyGenerator "AES"`
 * initialised with a KeyGenParameterSpec makes an AES key and keeps it under the spec's alias, and
 * `KeyStore "AndroidKeyStore"` reads, lists and deletes those keys. The keys are ordinary AES keys, so the
 * JDK's own AES/GCM cipher uses them; nothing is kept in hardware or on disk (they live as long as the JVM).
 * Installed by the example and the tests with [install], never by the SDK.
 */
class AndroidKeyStoreProvider : Provider(NAME, "1.0", "In-memory stand-in for the device's AndroidKeyStore") {
    init {
        put("KeyStore.$NAME", AndroidKeyStoreSpi::class.java.name)
        put("KeyGenerator.AES", AndroidKeyStoreAesKeyGenerator::class.java.name)
    }

    companion object {
        const val NAME = "AndroidKeyStore"
        internal val keys = ConcurrentHashMap<String, Pair<SecretKey, Date>>()

        /** Adds the provider once per JVM (after the JDK's own, so plain "AES" requests stay with them). */
        fun install() {
            if (Security.getProvider(NAME) == null) Security.addProvider(AndroidKeyStoreProvider())
        }
    }
}

/** `KeyGenerator.getInstance("AES", "AndroidKeyStore")`: init with a KeyGenParameterSpec, then generateKey. */
class AndroidKeyStoreAesKeyGenerator : KeyGeneratorSpi() {
    private var alias: String? = null
    private var bits = 256
    private var random = SecureRandom()

    override fun engineInit(random: SecureRandom?) {
        throw UnsupportedOperationException("AndroidKeyStore keys need a KeyGenParameterSpec")
    }

    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        val spec = params as? KeyGenParameterSpec
            ?: throw java.security.InvalidAlgorithmParameterException("KeyGenParameterSpec required")
        alias = spec.keystoreAlias
        if (spec.keySize > 0) bits = spec.keySize
        if (random != null) this.random = random
    }

    override fun engineInit(keysize: Int, random: SecureRandom?) {
        throw UnsupportedOperationException("AndroidKeyStore keys need a KeyGenParameterSpec")
    }

    override fun engineGenerateKey(): SecretKey {
        val name = alias ?: throw IllegalStateException("not initialised")
        val key = SecretKeySpec(ByteArray(bits / 8).also { random.nextBytes(it) }, "AES")
        AndroidKeyStoreProvider.keys[name] = key to Date()
        return key
    }
}

/** `KeyStore.getInstance("AndroidKeyStore")`: secret-key entries only, no certificates, nothing to store. */
class AndroidKeyStoreSpi : KeyStoreSpi() {
    private val keys get() = AndroidKeyStoreProvider.keys

    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    override fun engineStore(stream: OutputStream?, password: CharArray?) {
        throw UnsupportedOperationException("AndroidKeyStore cannot be stored")
    }

    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]?.first
    override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
        keys[alias]?.let { KeyStore.SecretKeyEntry(it.first) }

    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
        keys[alias] = (key as? SecretKey ?: throw java.security.KeyStoreException("secret keys only")) to Date()
    }

    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) {
        throw java.security.KeyStoreException("wrapped keys are not supported")
    }

    override fun engineSetCertificateEntry(alias: String, cert: Certificate) {
        throw java.security.KeyStoreException("certificates are not supported")
    }

    override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificate(alias: String): Certificate? = null
    override fun engineGetCreationDate(alias: String): Date? = keys[alias]?.second
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
    override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
    override fun engineSize(): Int = keys.size
    override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String): Boolean = false
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
}
