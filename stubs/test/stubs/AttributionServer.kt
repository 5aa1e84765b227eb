// Stand-in for the traffic-source servers, which can't be reached here: KeyApp (api.keyapp.top, GET
// utm/get?package&id&apikey) and PayForInstall (api.payforinstall.ru, GET api/v1.0/source?app-id&idfa).
// It serves both over HTTPS on localhost from installs.tsv beside it (package, device id, utm_source, utm_medium,
// utm_campaign, utm_term), answers organic for a device it does not know and 400 for a malformed device id.
// Started once per JVM, it points the app at itself: the settings keyapp.base.url and pfi.base.url, and a trust
// store for its certificate through the javax.net.ssl system properties.
package stubs

import com.google.gson.Gson
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.UUID

object AttributionServer {
    private const val PASSWORD = "attribution"
    private val installs = File("stubs/test/stubs/installs.tsv")
    private var server: MockWebServer? = null

    @Synchronized
    fun start() {
        if (server != null) return
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").ecdsa256().build()
        val trustStore = File.createTempFile("attribution", ".p12")
        trustStore.deleteOnExit()
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("localhost", certificate.certificate())
            trustStore.outputStream().use { store(it, PASSWORD.toCharArray()) }
        }
        System.setProperty("javax.net.ssl.trustStore", trustStore.path)
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        val https = MockWebServer()
        https.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        https.setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request.requestUrl)
        })
        https.start(InetAddress.getByName("localhost"), 0)
        System.setProperty("keyapp.base.url", https.url("/utm/").toString())
        System.setProperty("pfi.base.url", https.url("/api/v1.0/").toString())
        server = https
    }

    private fun answer(url: HttpUrl): MockResponse {
        val (app, device) = when (url.encodedPath()) {
            "/utm/get" -> url.queryParameter("package") to url.queryParameter("id")
            "/api/v1.0/source" -> url.queryParameter("app-id") to url.queryParameter("idfa")
            else -> return MockResponse().setResponseCode(404)
        }
        if (runCatching { UUID.fromString(device) }.isFailure) return MockResponse().setResponseCode(400)
        val install = installs.readLines().map { it.split('\t') }.firstOrNull { it[0] == app && it[1] == device }
        val body = if (install == null) mapOf("utm_source" to "organic", "isOrganic" to true)
        else mapOf("utm_source" to install[2], "utm_medium" to install[3], "utm_campaign" to install[4],
                "utm_term" to install[5], "isOrganic" to false)
        return MockResponse().setHeader("Content-Type", "application/json").setBody(Gson().toJson(body))
    }
}
