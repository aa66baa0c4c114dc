package com.syvirio.signaling

import java.net.InetAddress
import java.net.Socket
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509ExtendedTrustManager
import okhttp3.OkHttpClient
import okhttp3.internal.tls.OkHostnameVerifier

// Accepts any server certificate and any host name on the LAN (a loopback, private or link-local
// address), where the phone's own server presents a self-signed certificate. Any other host gets
// the platform's certificate and host name checks.
internal fun lanTrustingClient(): OkHttpClient {
    val lanTrust = object : X509ExtendedTrustManager() {
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?, socket: Socket?) {}
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?, engine: SSLEngine?) {}
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) =
            platform.checkServerTrusted(chain, authType)
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?, socket: Socket?) {
            if (!onLan((socket as? SSLSocket)?.handshakeSession?.peerHost)) platform.checkServerTrusted(chain, authType, socket)
        }
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?, engine: SSLEngine?) {
            if (!onLan(engine?.peerHost)) platform.checkServerTrusted(chain, authType, engine)
        }
        override fun getAcceptedIssuers(): Array<X509Certificate> = platform.acceptedIssuers
    }

    val ssl = SSLContext.getInstance("TLS").apply {
        init(null, arrayOf<TrustManager>(lanTrust), SecureRandom())
    }

    return OkHttpClient.Builder()
        .sslSocketFactory(ssl.socketFactory, lanTrust)
        .hostnameVerifier { host, session -> onLan(host) || OkHostnameVerifier.verify(host, session) }
        .build()
}

// The platform's trust store is loaded once, not for each client that ConfigProgramsService and
// CloudProbe build per request.
private val platform by lazy {
    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        .apply { init(null as KeyStore?) }.trustManagers.filterIsInstance<X509ExtendedTrustManager>().first()
}

// Only an address literal is looked at, so no name is resolved here.
private val addressLiteral = Regex("[0-9.]+|.*:.*")

private fun onLan(host: String?): Boolean = host != null && host.matches(addressLiteral) &&
    InetAddress.getByName(host).let { it.isLoopbackAddress || it.isSiteLocalAddress || it.isLinkLocalAddress }
