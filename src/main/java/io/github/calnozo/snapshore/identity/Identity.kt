/*
 * Builds an Identity only through loadOrCreate. It either reads the PKCS12 file back or makes a
 * P-256 key with a self-signed certificate and writes the file through a side file and a rename.
 * The KeyStore stays in memory: the fingerprint is computed once when the object is built, from
 * the certificate under the deviceId alias, and sslContext builds its key managers from the same
 * store with the same password.
 */
package io.github.calnozo.snapshore.identity

import io.github.calnozo.snapshore.pairing.Pairing
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import java.io.ByteArrayInputStream
import java.io.File
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec
import java.util.Date
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Who this phone is to a laptop: a random [deviceId] and an EC P-256 key with a self-signed
 * certificate, made once and kept in one PKCS12 file, so both survive restarts. A laptop pins
 * [fingerprint] when it pairs; a new key would make every paired laptop refuse the phone.
 *
 * The file holds a single key entry whose alias is the device id. Its password only satisfies the
 * format: the file lives in the app's private storage, which is what protects it.
 */
class Identity private constructor(
    val deviceId: String,
    private val store: KeyStore,
) {
    /** SHA-256 of the certificate's DER, lower-case hex, as a laptop computes it from the TLS handshake. */
    val fingerprint: String =
        Pairing.hex(MessageDigest.getInstance("SHA-256").digest(store.getCertificate(deviceId).encoded))

    /** A TLS context that serves this identity's certificate. */
    fun sslContext(): SSLContext {
        // The store's one key entry is what the key manager offers, unlocked with the same
        // password that protects the file.
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(store, PASSWORD)
        // Takes whichever provider is first (Conscrypt on Android); the key and certificate are
        // plain JCA objects, so any provider can use them.
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    }

    companion object {
        /**
         * The same password guards both the file and the key entry inside it.
         */
        private val PASSWORD = "snapshore".toCharArray()

        /**
         * Loads the identity kept in [file], or makes one and keeps it there.
         *
         * A file that exists but cannot be read throws instead of being replaced: a new identity
         * would silently unpair every laptop.
         */
        fun loadOrCreate(file: File): Identity {
            if (file.exists()) {
                val store = KeyStore.getInstance("PKCS12")
                // A wrong password or a damaged file throws here and reaches the caller; the file
                // is never rewritten.
                file.inputStream().use { store.load(it, PASSWORD) }
                // single() throws on zero aliases or more than one, and the one alias becomes the
                // device id.
                return Identity(store.aliases().toList().single(), store)
            }
            // Lower case, because a PKCS12 store may give its aliases back lower-cased.
            val id = UUID.randomUUID().toString()
            val store = create(id)
            // A side file first, so a failed write never leaves half an identity behind.
            val tmp = File(file.parentFile, "${file.name}.tmp")
            // The store is fully written to the side file before the real name is touched. A side
            // file left over from an earlier attempt is simply overwritten.
            tmp.outputStream().use { store.store(it, PASSWORD) }
            // When the first rename fails, the target is removed and the rename tried once more.
            if (!tmp.renameTo(file)) {
                file.delete()
                tmp.renameTo(file)
            }
            // Returns the in-memory store rather than reading the file back.
            return Identity(id, store)
        }

        private fun create(id: String): KeyStore {
            // secp256r1 is the P-256 curve.
            val keys = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }
                .generateKeyPair()
            // The same name is both subject and issuer, which is what makes the certificate
            // self-signed.
            val name = X500Name("CN=Snapshore $id")
            val now = System.currentTimeMillis()
            // The serial is a non-negative random number below 2^63, well inside a certificate
            // serial's size limit.
            val holder = JcaX509v3CertificateBuilder(
                name,
                BigInteger(63, SecureRandom()),
                // A day back, so a laptop whose clock is behind does not see a certificate from the
                // future.
                Date(now - 86_400_000L),
                // RFC 5280's "no well-defined expiration": the fingerprint is what is trusted.
                Date(253402300799000L),
                name,
                keys.public,
            ).build(JcaContentSignerBuilder("SHA256withECDSA").build(keys.private))
            // The signer and the certificate come from the installed providers. BouncyCastle is
            // only used to build the certificate and is never registered, since putting its
            // provider ahead of Conscrypt's would change what TLS picks.
            val cert = CertificateFactory.getInstance("X.509")
                .generateCertificate(ByteArrayInputStream(holder.encoded)) as X509Certificate
            // load(null, null) starts an empty in-memory store that the key entry then goes into.
            return KeyStore.getInstance("PKCS12").apply {
                load(null, null)
                // The alias is the device id, and the chain is just the self-signed certificate.
                setKeyEntry(id, keys.private, PASSWORD, arrayOf(cert))
            }
        }
    }
}
