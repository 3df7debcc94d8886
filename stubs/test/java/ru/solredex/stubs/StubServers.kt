// Stub: stands in for the network. The app calls fixed HTTPS hosts (api.videohub.example, rutube.ru,
// api.service.example, auth.example, api.lenta-stats.example and the files they name); here one HTTPS server on
// 127.0.0.1 answers for all of them, reached through an HTTP CONNECT proxy that the JVM's proxy settings point at,
// with a certificate made at start (a CA made with the JDK's keytool, put in a trust store under target/stubs/).
package ru.solredex.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import java.security.Security
import java.security.cert.Certificate
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlin.concurrent.thread

/** One request as the stub server saw it. */
class StubRequest(
    val host: String,
    val method: String,
    /** path and query as sent, e.g. "/blogs/blogsapi.php?action=new&page=1" */
    val uri: String,
    val headers: Map<String, List<String>>,
    val body: ByteArray
) {
    val path: String get() = uri.substringBefore('?')
    fun header(name: String): String? = headers.entries.firstOrNull { it.key.equals(name, true) }?.value?.firstOrNull()
    fun query(name: String): String? = queryParams(uri)[name]
    fun bodyText(): String = String(body, Charsets.UTF_8)
    override fun toString() = "$method https://$host$uri"
}

object StubServers {
    /** Host names in the certificate: the app's hosts and the file hosts under them. */
    val certHosts = listOf(
        "api.videohub.example", "*.videohub.example", "rutube.ru", "*.rutube.ru",
        "api.service.example", "auth.example", "api.lenta-stats.example",
        "cdn.example", "apps.example", "track.example", "*.track.example"
    )
    private const val PASSWORD = "stubpass"
    private val dir = File("target/stubs")

    private val handlers = ConcurrentHashMap<String, HttpHandler>()

    /** Every request served, oldest first (any thread). */
    val requests = CopyOnWriteArrayList<StubRequest>()

    /** The last code `send_code` made for each email. */
    val emailCodes = ConcurrentHashMap<String, String>()

    var httpsPort = 0; private set
    var proxyPort = 0; private set
    lateinit var sslContext: SSLContext; private set

    fun requests(host: String): List<StubRequest> = requests.filter { it.host == host }

    /** Mounts [handler] for [host] (exact name, or "*.parent" for any name under parent). */
    fun handle(host: String, handler: HttpHandler) {
        handlers[host.lowercase()] = handler
    }

    @Synchronized
    fun start() {
        if (proxyPort != 0) return
        ContentApi.mount()
        AuthStubs.mount()
        StatsStub.mount()
        handle("rutube.ru", ru.solredex.stubs.rutube.RutubeStub())
        handle("media.videohub.example", ru.solredex.stubs.rutube.VideoPageStub())

        // Robolectric puts Conscrypt first; the JDK's own TLS then fails on first use (its EC group table asks
        // Conscrypt for curves it lacks): build that table once with Conscrypt out of the way.
        val first = Security.getProviders().first()
        if (first.name == "Conscrypt") {
            Security.removeProvider(first.name)
            try { Class.forName("sun.security.ssl.NamedGroup", true, null) } finally { Security.insertProviderAt(first, 1) }
        }
        val trustStore = makeCertificates()
        val keyStore = KeyStore.getInstance("JKS").apply { File(dir, "server.jks").inputStream().use { load(it, PASSWORD.toCharArray()) } }
        val kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(keyStore, PASSWORD.toCharArray()) }
        val serverContext = SSLContext.getInstance("TLS", "SunJSSE").apply { init(kmf.keyManagers, null, null) }
        val executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }

        val https = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 50)
        https.httpsConfigurator = HttpsConfigurator(serverContext)
        https.createContext("/") { dispatch(it) }
        https.executor = executor
        https.start()
        httpsPort = https.address.port
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 50)
        http.createContext("/") { dispatch(it) }
        http.executor = executor
        http.start()

        val proxy = ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"))
        thread(isDaemon = true, name = "stub-proxy") {
            while (true) {
                val client = proxy.accept()
                thread(isDaemon = true, name = "stub-proxy-conn") { tunnel(client, https.address.port, http.address.port) }
            }
        }

        // The client side: the JVM's proxy and trust settings.
        // Android's HttpURLConnection sends every header it is given; the JDK's drops "Origin" and a few others unless
        // told not to (read once, when its HttpURLConnection class is first used).
        System.setProperty("sun.net.http.allowRestrictedHeaders", "true")
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", proxy.localPort.toString())
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", proxy.localPort.toString())
        System.setProperty("javax.net.ssl.trustStore", trustStore.absolutePath)
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
        System.setProperty("javax.net.ssl.trustStoreType", "JKS")
        val trusted = KeyStore.getInstance("JKS").apply { trustStore.inputStream().use { load(it, PASSWORD.toCharArray()) } }
        val tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE").apply { init(trusted) }
        sslContext = SSLContext.getInstance("TLS", "SunJSSE").apply { init(null, tmf.trustManagers, null) }
        // the default context may have been made already (with the JDK's trust store): replace it
        SSLContext.setDefault(sslContext)
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.socketFactory)
        proxyPort = proxy.localPort
    }

    private fun dispatch(exchange: HttpExchange) {
        try {
            val host = (exchange.requestHeaders.getFirst("Host") ?: "").substringBefore(':').lowercase()
            val body = exchange.requestBody.readBytes()
            val headers = exchange.requestHeaders.mapValues { it.value.toList() }
            requests += StubRequest(host, exchange.requestMethod, exchange.requestURI.rawPath +
                (exchange.requestURI.rawQuery?.let { "?$it" } ?: ""), headers, body)
            exchange.setStreams(ByteArrayInputStream(body), null)
            val handler = handlers[host] ?: handlers["*." + host.substringAfter('.')]
            if (handler == null) respond(exchange, 404, "text/plain", "no stub for host $host".toByteArray())
            else handler.handle(exchange)
        } catch (e: Exception) {
            System.err.println("stub server: ${exchange.requestURI}: $e")
            runCatching { respond(exchange, 500, "text/plain", e.toString().toByteArray()) }
        } finally {
            exchange.close()
        }
    }

    /** Proxy connection: CONNECT goes to the HTTPS server, a plain request to the HTTP one. */
    private fun tunnel(client: Socket, httpsPort: Int, httpPort: Int) {
        client.use {
            val input = client.getInputStream()
            val head = ByteArrayOutputStream()
            while (!head.toString(Charsets.ISO_8859_1).endsWith("\r\n\r\n")) {
                val b = input.read()
                if (b < 0) return
                head.write(b)
            }
            val connect = head.toString(Charsets.ISO_8859_1).startsWith("CONNECT ")
            Socket("127.0.0.1", if (connect) httpsPort else httpPort).use { server ->
                if (connect) client.getOutputStream().apply { write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray()); flush() }
                else server.getOutputStream().write(head.toByteArray())
                val up = thread(isDaemon = true) { pipe(input, server.getOutputStream()); runCatching { server.shutdownOutput() } }
                pipe(server.getInputStream(), client.getOutputStream())
                runCatching { client.shutdownOutput() }
                up.join()
            }
        }
    }

    private fun pipe(from: InputStream, to: OutputStream) {
        try {
            val buf = ByteArray(16384)
            while (true) {
                val n = from.read(buf)
                if (n < 0) break
                to.write(buf, 0, n)
                to.flush()
            }
        } catch (_: Exception) {
        }
    }

    /** A CA and a server certificate signed by it (keytool), returns the trust store holding the CA. */
    private fun makeCertificates(): File {
        dir.mkdirs()
        val ca = File(dir, "ca.jks"); val server = File(dir, "server.jks"); val trust = File(dir, "truststore.jks")
        listOf(ca, server, trust).forEach { it.delete() }
        val common = arrayOf("-storetype", "JKS", "-storepass", PASSWORD, "-keypass", PASSWORD)
        keytool(null, "-genkeypair", "-keystore", ca.path, *common, "-alias", "ca", "-keyalg", "RSA", "-keysize", "2048",
            "-validity", "3650", "-dname", "CN=Lenta stub CA", "-ext", "bc:c")
        keytool(null, "-genkeypair", "-keystore", server.path, *common, "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
            "-validity", "3650", "-dname", "CN=Lenta stub server")
        val csr = keytool(null, "-certreq", "-keystore", server.path, *common, "-alias", "server")
        val san = "SAN=" + certHosts.joinToString(",") { "dns:$it" } + ",ip:127.0.0.1"
        val cert = keytool(csr, "-gencert", "-keystore", ca.path, *common, "-alias", "ca", "-rfc", "-validity", "3650", "-ext", san)
        val caCert = keytool(null, "-exportcert", "-keystore", ca.path, *common, "-alias", "ca", "-rfc")
        keytool(caCert, "-importcert", "-keystore", server.path, *common, "-alias", "ca", "-noprompt")
        keytool(cert, "-importcert", "-keystore", server.path, *common, "-alias", "server")
        keytool(caCert, "-importcert", "-keystore", trust.path, *common, "-alias", "lenta-stub-ca", "-noprompt")
        return trust
    }

    private fun keytool(input: ByteArray?, vararg args: String): ByteArray {
        val p = ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, *args).redirectErrorStream(false).start()
        p.outputStream.use { if (input != null) it.write(input) }
        val out = p.inputStream.readBytes()
        val err = p.errorStream.readBytes()
        check(p.waitFor() == 0) { "keytool ${args.first()}: ${String(out)} ${String(err)}" }
        return out
    }
}

/** Query parameters of a raw uri, decoded. */
fun queryParams(uri: String): Map<String, String> =
    uri.substringAfter('?', "").split('&').filter { it.isNotEmpty() }.associate {
        java.net.URLDecoder.decode(it.substringBefore('='), "UTF-8") to java.net.URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

fun respond(exchange: HttpExchange, status: Int, contentType: String, body: ByteArray) {
    exchange.responseHeaders.set("Content-Type", contentType)
    exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
    exchange.responseBody.use { it.write(body) }
}

fun respondJson(exchange: HttpExchange, status: Int, json: Any) =
    respond(exchange, status, "application/json; charset=utf-8", json.toString().toByteArray())
