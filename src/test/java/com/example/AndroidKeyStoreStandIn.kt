/*
 * Registers a JCA provider named AndroidKeyStore. Its key store and its AES key generator share
 * one in-memory map of secret keys by alias. install removes any provider of that name and then
 * adds one that maps the KeyStore and KeyGenerator.AES services to the nested classes, which the
 * JCA creates by class name. A key made by the generator goes into the map under the alias from
 * its KeyGenParameterSpec and is read back through the store. The map lives in the object, so keys
 * survive remove and a later install.
 */
package com.example

import android.security.keystore.KeyGenParameterSpec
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

/**
 * Stand-in for the phone's Android Keystore, a device part that Robolectric lacks: a provider named
 * "AndroidKeyStore" whose key store keeps secret keys in memory and whose AES key generator makes
 * the key named by a KeyGenParameterSpec, so that the app's EncryptedSharedPreferences work as on a
 * phone. [remove] takes it away, as a keystore error would.
 */
object AndroidKeyStoreStandIn {
    private const val NAME = "AndroidKeyStore"
    /**
     * A concurrent map, so Store and Generator instances on different threads can use it without
     * extra locking. Nothing here ever clears it.
     */
    private val keys = ConcurrentHashMap<String, SecretKey>()

    fun install() {
        // Security.addProvider adds nothing and returns -1 when a provider with the same name is
        // already installed, so the old one is taken out first.
        remove()
        Security.addProvider(object : Provider(NAME, "1.0", "Android Keystore stand-in") {
            init {
                // The JCA instantiates these classes reflectively from the names. That is why they
                // are public nested classes with no-argument constructors rather than inner
                // classes.
                put("KeyStore.$NAME", Store::class.java.name)
                put("KeyGenerator.AES", Generator::class.java.name)
            }
        })
    }

    fun remove() = Security.removeProvider(NAME)

    class Store : KeyStoreSpi() {
        // The password is ignored, and an unknown alias yields null, which means no key entry.
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) {
            // The cast makes any key that is not a SecretKey fail with a ClassCastException, so
            // only secret keys can be stored.
            keys[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
        }
        // The enumeration walks the live key view of the concurrent map, so it does not throw if
        // keys change while it is read.
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys)
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        // Loading and storing do nothing, so KeyStore.load(null) succeeds and no key ever leaves
        // memory.
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    class Generator : KeyGeneratorSpi() {
        private var alias = ""
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")
        /**
         * Only a KeyGenParameterSpec is accepted; any other spec type fails the cast. Only its
         * alias is read. The key size, purposes and modes in the spec have no effect.
         */
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = (params as KeyGenParameterSpec).keystoreAlias
        }
        /**
         * Always 32 random bytes, so the key is 256-bit AES whatever the spec asked for. The key
         * is stored under the alias before it is returned, and generating again with the same
         * alias replaces the stored key.
         */
        override fun engineGenerateKey(): SecretKey =
            SecretKeySpec(ByteArray(32).also { SecureRandom().nextBytes(it) }, "AES").also { keys[alias] = it }
    }
}
