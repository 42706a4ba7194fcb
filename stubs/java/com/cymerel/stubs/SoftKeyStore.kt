// Stand-in for the Android Keystore where the host has none (Robolectric): a JCA provider named
// "AndroidKeyStore" with KeyStore.AndroidKeyStore (keys kept in memory) and KeyGenerator.AES, which
// takes a KeyGenParameterSpec and stores a real software AES key under its alias. Not secure hardware.
package com.cymerel.stubs

import java.io.InputStream
import java.io.OutputStream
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

object SoftKeyStore {
    internal val keys: MutableMap<String, Key> = ConcurrentHashMap()

    /** Installs the provider once per JVM; the host side of a run calls this before the app starts. */
    @JvmStatic
    fun register() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(SoftKeyStoreProvider())
    }
}

class SoftKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "Software stand-in for the Android Keystore") {
    init {
        put("KeyStore.AndroidKeyStore", SoftKeyStoreSpi::class.java.name)
        put("KeyGenerator.AES", SoftAesKeyGenerator::class.java.name)
    }
}

class SoftKeyStoreSpi : KeyStoreSpi() {
    private val keys get() = SoftKeyStore.keys
    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificate(alias: String): Certificate? = null
    override fun engineGetCreationDate(alias: String): Date? = if (alias in keys) Date() else null
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { keys[alias] = key }
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
    override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys)
    override fun engineContainsAlias(alias: String) = alias in keys
    override fun engineSize() = keys.size
    override fun engineIsKeyEntry(alias: String) = alias in keys
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
    override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
}

class SoftAesKeyGenerator : KeyGeneratorSpi() {
    private var alias = ""
    private var bits = 256

    // The spec is android.security.keystore.KeyGenParameterSpec, read by reflection so the
    // provider works whichever class loader the app's Android classes come from.
    override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
        alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
        bits = (params.javaClass.getMethod("getKeySize").invoke(params) as Int).takeIf { it > 0 } ?: 256
    }
    override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec required")
    override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec required")
    override fun engineGenerateKey(): SecretKey =
        SecretKeySpec(ByteArray(bits / 8).also(SecureRandom()::nextBytes), "AES").also { SoftKeyStore.keys[alias] = it }
}
