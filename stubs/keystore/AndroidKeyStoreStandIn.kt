// Stand-in for the device's AndroidKeyStore JCA provider, which Robolectric and the JVM lack (no
// served package provides one). It registers a provider named "AndroidKeyStore" with a KeyStore,
// an EC KeyPairGenerator (installation signing keys) and an AES KeyGenerator (refresh-credential
// cipher key). Keys are ordinary JDK keys held in memory for the life of the JVM, or until clear().
// The tests and the start command call AndroidKeyStoreStandIn.install() before the app builds its
// identity.
package me.quanebex.colorprism2.stubs.keystore

import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.PublicKey
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

object AndroidKeyStoreStandIn {
    const val PROVIDER_NAME = "AndroidKeyStore"

    internal val entries = ConcurrentHashMap<String, Entry>()

    internal class Entry(val key: Key, val certificate: Certificate?, val created: Date = Date())

    /**
     * Registers the provider last in the JVM's list, so requests that name no provider keep going
     * to the JDK's (or Robolectric's Conscrypt). A provider left by another class loader (an
     * earlier Robolectric sandbox) is replaced, so the classes it sees are the caller's.
     */
    @Synchronized
    fun install() {
        val present = Security.getProvider(PROVIDER_NAME)
        if (present is StandInProvider) return
        if (present != null) Security.removeProvider(PROVIDER_NAME)
        Security.addProvider(StandInProvider())
    }

    /** The first other provider whose engine for a service can be made and set up. */
    internal fun <T> fromOtherProviders(service: String, make: (Provider) -> T): T {
        var failure: Exception? = null
        for (provider in Security.getProviders(service).orEmpty()) {
            if (provider.name == PROVIDER_NAME) continue
            try {
                return make(provider)
            } catch (error: Exception) {
                failure = error
            }
        }
        throw java.security.ProviderException("No provider can make $service", failure)
    }

    /** Forgets every key, as a fresh device would. */
    fun clear() = entries.clear()

    /**
     * Reads the alias and the algorithm parameters of android.security.keystore.KeyGenParameterSpec
     * by name, so a spec loaded by another sandbox's class loader is accepted too.
     */
    internal fun keystoreSpec(params: AlgorithmParameterSpec?): Pair<String, AlgorithmParameterSpec?> {
        if (params == null || params.javaClass.name != "android.security.keystore.KeyGenParameterSpec") {
            throw InvalidAlgorithmParameterException("AndroidKeyStore needs a KeyGenParameterSpec")
        }
        val alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
        val algorithmSpec = params.javaClass.getMethod("getAlgorithmParameterSpec").invoke(params) as AlgorithmParameterSpec?
        return alias to algorithmSpec
    }
}

private class StandInProvider : Provider(AndroidKeyStoreStandIn.PROVIDER_NAME, "1.0", "AndroidKeyStore stand-in") {
    init {
        put("KeyStore.AndroidKeyStore", StandInKeyStoreSpi::class.java.name)
        put("KeyPairGenerator.EC", StandInEcKeyPairGeneratorSpi::class.java.name)
        put("KeyGenerator.AES", StandInAesKeyGeneratorSpi::class.java.name)
    }
}

/** The certificate that AndroidKeyStore makes with a key pair; here it only carries the public key. */
private class StandInCertificate(private val publicKey: PublicKey) : Certificate("X.509") {
    override fun getEncoded(): ByteArray = publicKey.encoded
    override fun verify(key: PublicKey) = Unit
    override fun verify(key: PublicKey, sigProvider: String) = Unit
    override fun toString(): String = "AndroidKeyStore stand-in certificate"
    override fun getPublicKey(): PublicKey = publicKey
}

class StandInKeyStoreSpi : KeyStoreSpi() {
    private val entries get() = AndroidKeyStoreStandIn.entries

    override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.key
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
        entries[alias]?.certificate?.let { arrayOf(it) }
    override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.certificate
    override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.created
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
        entries[alias] = AndroidKeyStoreStandIn.Entry(key, chain?.firstOrNull())
    }
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
        throw UnsupportedOperationException("AndroidKeyStore does not import encoded keys")
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
        throw UnsupportedOperationException("AndroidKeyStore stand-in keeps key entries only")
    override fun engineDeleteEntry(alias: String) {
        entries.remove(alias)
    }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
    override fun engineContainsAlias(alias: String): Boolean = entries.containsKey(alias)
    override fun engineSize(): Int = entries.size
    override fun engineIsKeyEntry(alias: String): Boolean = entries.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String): Boolean = false
    override fun engineGetCertificateAlias(cert: Certificate): String? =
        entries.entries.firstOrNull { it.value.certificate == cert }?.key
    override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
    override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
}

class StandInEcKeyPairGeneratorSpi : KeyPairGeneratorSpi() {
    private var alias: String? = null
    private var curve: AlgorithmParameterSpec = ECGenParameterSpec("secp256r1")
    private var random: SecureRandom? = null

    override fun initialize(keysize: Int, random: SecureRandom?) =
        throw InvalidAlgorithmParameterException("AndroidKeyStore needs a KeyGenParameterSpec")

    override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        val (keyAlias, algorithmSpec) = AndroidKeyStoreStandIn.keystoreSpec(params)
        alias = keyAlias
        if (algorithmSpec != null) curve = algorithmSpec
        this.random = random
    }

    override fun generateKeyPair(): KeyPair {
        val keyAlias = alias ?: throw IllegalStateException("Not initialized")
        val pair = AndroidKeyStoreStandIn.fromOtherProviders("KeyPairGenerator.EC") { provider ->
            val generator = KeyPairGenerator.getInstance("EC", provider)
            if (random != null) generator.initialize(curve, random) else generator.initialize(curve)
            generator.generateKeyPair()
        }
        AndroidKeyStoreStandIn.entries[keyAlias] =
            AndroidKeyStoreStandIn.Entry(pair.private, StandInCertificate(pair.public))
        return pair
    }
}

class StandInAesKeyGeneratorSpi : KeyGeneratorSpi() {
    private var alias: String? = null
    private var keySize = 256

    override fun engineInit(random: SecureRandom?) =
        throw IllegalStateException("AndroidKeyStore needs a KeyGenParameterSpec")

    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        alias = AndroidKeyStoreStandIn.keystoreSpec(params).first
        val size = params?.javaClass?.getMethod("getKeySize")?.invoke(params) as? Int
        if (size != null && size > 0) keySize = size
    }

    override fun engineInit(keysize: Int, random: SecureRandom?) =
        throw IllegalStateException("AndroidKeyStore needs a KeyGenParameterSpec")

    override fun engineGenerateKey(): SecretKey {
        val keyAlias = alias ?: throw IllegalStateException("Not initialized")
        val key = AndroidKeyStoreStandIn.fromOtherProviders("KeyGenerator.AES") { provider ->
            KeyGenerator.getInstance("AES", provider).apply { init(keySize) }.generateKey()
        }
        AndroidKeyStoreStandIn.entries[keyAlias] = AndroidKeyStoreStandIn.Entry(key, null)
        return key
    }
}
