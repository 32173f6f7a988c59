/*
 * Sends HTTP POST requests and returns the response body as text, and can swap in a TLS context
 * that trusts certificates bundled in the app's assets. The three public post helpers encode their
 * bodies and all pass them to request. request sets the timeouts and headers, writes the body, and
 * turns any status outside 200..299 into an IOException that carries the error body. When
 * sberTrust is set on an HTTPS URL, buildSberTrustingSslContext builds the SSLContext on the first
 * call and stores it in cachedSslContext, so later calls reuse it whatever Context they pass.
 */
package com.zaldevel.keyboard.voice

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

object HttpClient {
    private const val CONNECT_TIMEOUT_MS = 15_000
    private const val READ_TIMEOUT_MS = 30_000

    /** Кэш SSL-контекста (собирается один раз из assets). */
    private var cachedSslContext: SSLContext? = null

    /**
     * Sends formBody as UTF-8 with no Content-Type added, so callers must put one in headers if
     * the server needs it.
     */
    fun postForm(url: String, headers: Map<String, String>, formBody: String, sberTrust: Boolean, context: Context): String =
        request(url, "POST", headers, formBody.toByteArray(Charsets.UTF_8), sberTrust, context)

    /**
     * Map plus lets the right side win, so a caller's own "Content-Type" key with this exact
     * spelling is replaced by application/json.
     */
    fun postJson(url: String, headers: Map<String, String>, jsonBody: String, sberTrust: Boolean, context: Context): String =
        request(url, "POST", headers + ("Content-Type" to "application/json"), jsonBody.toByteArray(Charsets.UTF_8), sberTrust, context)

    fun postBinary(url: String, headers: Map<String, String>, body: ByteArray, sberTrust: Boolean, context: Context): String =
        request(url, "POST", headers, body, sberTrust, context)

    private fun request(
        url: String,
        method: String,
        headers: Map<String, String>,
        body: ByteArray?,
        sberTrust: Boolean,
        context: Context
    ): String {
        // The cast only holds for http and https URLs; other schemes fail here with
        // ClassCastException.
        val connection = URL(url).openConnection() as HttpURLConnection
        // Only HTTPS connections get the custom socket factory; for a plain http URL, sberTrust
        // has no effect.
        if (sberTrust && connection is HttpsURLConnection) {
            connection.sslSocketFactory = buildSberTrustingSslContext(context).socketFactory
        }
        connection.connectTimeout = CONNECT_TIMEOUT_MS
        connection.readTimeout = READ_TIMEOUT_MS
        connection.requestMethod = method
        headers.forEach { (k, v) -> connection.setRequestProperty(k, v) }
        if (body != null) {
            connection.doOutput = true
            // doOutput must be set before outputStream is opened; use closes the stream before
            // responseCode sends the request and reads the reply.
            connection.outputStream.use { it.write(body) }
        }
        val code = connection.responseCode
        // errorStream can be null, and then result is empty, so a failure message reads like "HTTP
        // 500: ".
        val input = if (code in 200..299) connection.inputStream else connection.errorStream
        val result = input?.bufferedReader(Charsets.UTF_8)?.readText().orEmpty()
        if (code !in 200..299) throw IOException("HTTP $code: $result")
        return result
    }

    fun readAllBytes(input: InputStream): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        var read: Int
        // read returns -1 at end of stream; each chunk of up to 8192 bytes is copied with its real
        // length, so a short final read adds no stale buffer bytes; the input is not closed here.
        while (input.read(buffer).also { read = it } != -1) {
            output.write(buffer, 0, read)
        }
        return output.toByteArray()
    }

    /**
     * Контекст, доверяющий сертификатам Sber из assets/certs, а при их
     * неудаче — системным корням. Если ни один сертификат не загружен,
     * используются только системные корни.
     */
    private fun buildSberTrustingSslContext(context: Context): SSLContext {
        // The first context built is returned for every later call for the life of this object, so
        // changes to the asset files are not picked up after that.
        cachedSslContext?.let { return it }

        val certFiles = listOf("russian_trusted_root_ca.pem", "russian_trusted_sub_ca.pem")
        val cf = CertificateFactory.getInstance("X.509")
        // load(null, null) sets up an empty in-memory keystore, which must happen before
        // setCertificateEntry can be called.
        val store = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null, null) }

        // Системный TrustManager как fallback для не-Sber доменов.
        val systemTmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(null as KeyStore?) }

        // Загружаем Sber-сертификаты из assets/certs.
        var loaded = false
        certFiles.forEach { file ->
            try {
                context.assets.open("certs/$file").use { stream ->
                    val cert = cf.generateCertificate(stream)
                    // The file name is used as the alias, so the two certificates get separate
                    // entries.
                    store.setCertificateEntry(file, cert)
                    // loaded becomes true if at least one file parses; a missing or unreadable
                    // file is skipped without error.
                    loaded = true
                }
            } catch (_: Exception) {
                // сертификат отсутствует или повреждён — пропускаем
            }
        }

        val sslContext = SSLContext.getInstance("TLS")
        if (loaded) {
            val sberTmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                .apply { init(store) }
            val sberTrustManager = sberTmf.trustManagers.filterIsInstance<X509TrustManager>().firstOrNull()
            val systemTrustManager = systemTmf.trustManagers.filterIsInstance<X509TrustManager>().firstOrNull()
            // Both managers present gives the composite; otherwise whichever one exists is used,
            // and the code throws only when neither is available.
            val trustManager = when {
                sberTrustManager != null && systemTrustManager != null ->
                    CompositeTrustManager(sberTrustManager, systemTrustManager)
                else -> sberTrustManager ?: systemTrustManager
                    ?: throw IllegalStateException("Не удалось получить ни один TrustManager")
            }
            sslContext.init(null, arrayOf(trustManager), null)
        } else {
            // Без Sber-сертификатов — только системные корни
            sslContext.init(null, systemTmf.trustManagers, null)
        }

        return sslContext.also { cachedSslContext = it }
    }

    /** Пробует primary (Sber-certs), при неудаче — fallback (системные). */
    private class CompositeTrustManager(
        private val primary: X509TrustManager,
        private val fallback: X509TrustManager
    ) : X509TrustManager {
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
            // Client-certificate checks go only to primary, with no fallback.
            primary.checkClientTrusted(chain, authType)
        }
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
            // A server chain is accepted if either the bundled certificates or the system roots
            // validate it; when both reject it, the fallback's exception propagates.
            try {
                primary.checkServerTrusted(chain, authType)
            } catch (_: Exception) {
                fallback.checkServerTrusted(chain, authType)
            }
        }
        /**
         * The two issuer arrays are simply joined, so an issuer known to both appears twice.
         */
        override fun getAcceptedIssuers(): Array<out X509Certificate> =
            primary.acceptedIssuers + fallback.acceptedIssuers
    }
}
