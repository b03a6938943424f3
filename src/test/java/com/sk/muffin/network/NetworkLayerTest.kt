/*
 * Tests the app's OkHttp client and Retrofit setup against a real local HTTP server.
 * LocalServerTest starts a JDK HttpServer on a free loopback port for each test instance and
 * records the request headers of the latest exchange. The server answers a JSON body whose
 * responseCode is the path's last segment, and a /status/ prefix also makes that segment the HTTP
 * status. NetworkHeadersTest checks the headers every request carries and how MuffinResponse
 * exposes its result. NetworkErrorsTest checks which statuses and connection failures become which
 * exceptions and messages.
 */
package com.sk.muffin.network

import com.sk.muffin.R
import com.sk.muffin.dataStore
import com.sk.muffin.datastore.PrefKey
import com.sk.muffin.di.NetworkModule
import com.sk.muffin.ext.blockingSet
import com.sk.muffin.ext.muffinUuid
import com.sk.muffin.network.exception.AuthExpiredException
import com.sk.muffin.network.exception.LocalNetworkException
import com.sk.muffin.network.exception.MuffinApiException
import com.sk.muffin.network.exception.MuffinServerException
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import retrofit2.http.GET
import retrofit2.http.Path

/** A plain-http server on an ephemeral loopback port: /{code} answers 200 with that responseCode, /status/{code} answers that HTTP status. */
open class LocalServerTest {
    protected val loopback: InetAddress = InetAddress.getLoopbackAddress()
    /**
     * Port 0 lets the system choose a free port, which is read back through server.address.
     */
    private val server = HttpServer.create(InetSocketAddress(loopback, 0), 0).apply {
        createContext("/") { exchange ->
            headers = exchange.requestHeaders
            val path = exchange.requestURI.path
            // For example, /status/503 gives status 503 and responseCode 503, while /7 gives
            // status 200 and responseCode 7.
            val body = """{"responseCode":${path.substringAfterLast('/')},"message":"m","result":"done"}""".toByteArray()
            exchange.sendResponseHeaders(if (path.startsWith("/status/")) path.substringAfterLast('/').toInt() else 200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    protected val base = "http://${loopback.hostAddress}:${server.address.port}/"
    protected var headers: Headers? = null
    /**
     * Built on first use, inside the running test.
     */
    protected val client by lazy { NetworkModule.provideBaseOkHttpClient() }

    /**
     * Stops with no delay, freeing the port after every test.
     */
    @After
    fun stopServer() = server.stop(0)
}

/**
 * In a sandbox of its own (the extra instrumented package only tells it apart), so that the
 * header map, built once per process, is built from this test's store.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.sk.muffin.network.headers"])
class NetworkHeadersTest : LocalServerTest() {
    /**
     * Its path is just the code, so calls hit the server's /{code} route.
     */
    interface Api {
        @GET("{code}")
        suspend fun get(@Path("code") code: Int): MuffinResponse<String>
    }

    @Test
    fun requestsCarryTheAppHeadersAndMuffinResponsesSucceedOnlyOnCodeZero() {
        // The Retrofit base URL comes from the data store, so it is pointed at the local server
        // before the Retrofit instance is built.
        dataStore.blockingSet(PrefKey.BASE_URL, base)
        val api = NetworkModule.provideDefaultRetrofit(client).create(Api::class.java)
        assertEquals("done", runBlocking { api.get(0) }.result)
        val sent = headers!!
        assertEquals("application/json;charset=UTF-8", sent.getFirst("Content-Type"))
        assertEquals(dataStore.muffinUuid(), sent.getFirst("x-app-device-uuid"))
        assertEquals("3.1.70", sent.getFirst("x-app-version"))
        assertEquals("android", sent.getFirst("x-app-device-os"))
        assertEquals(TimeZone.getDefault().id, sent.getFirst("x-app-timezone-id"))

        // A nonzero responseCode does not fail the call itself. Reading result throws a
        // MuffinApiException holding the code and message.
        val failed = runBlocking { api.get(7) }
        assertEquals(MuffinApiException(7, "m"), assertThrows(MuffinApiException::class.java) { failed.result })
    }
}

@RunWith(RobolectricTestRunner::class)
class NetworkErrorsTest : LocalServerTest() {
    /**
     * Returns the status of responses that are not turned into exceptions, and closes them.
     */
    private fun call(url: String) = client.newCall(Request.Builder().url(url).build()).execute().use { it.code }

    @Test
    fun failuresAreMappedToServerAuthAndNetworkErrors() {
        val context = RuntimeEnvironment.getApplication()
        // 5xx statuses and also 403 and 404 all map to the same server error message.
        for (status in listOf(500, 503, 599, 403, 404)) {
            val e = assertThrows(MuffinServerException::class.java) { call("${base}status/$status") }
            assertEquals(context.getString(R.string.server_response_error_message), e.message)
        }
        // Only 401 maps to the auth-expired error.
        val expired = assertThrows(AuthExpiredException::class.java) { call("${base}status/401") }
        assertEquals(context.getString(R.string.auth_expired_desc), expired.message)
        // Each failed reply is closed, so its connection goes back to the pool for the next request.
        assertEquals(1, client.connectionPool.connectionCount())
        // 400, 402 and 409 come back as plain responses.
        assertEquals(listOf(400, 402, 409), listOf(400, 402, 409).map { call("${base}status/$it") })

        // Binds and then closes a socket, so nothing listens on that port and the connection is
        // refused. The .invalid host never resolves. Both failures map to the same network error.
        val closedPort = ServerSocket(0, 1, loopback).use { it.localPort }
        for (url in listOf("http://${loopback.hostAddress}:$closedPort/", "http://unknown.host.invalid/")) {
            val e = assertThrows(LocalNetworkException::class.java) { call(url) }
            assertEquals(context.getString(R.string.network_unstable), e.message)
        }
    }
}
