/*
 * Listens as soon as it is constructed, on a port chosen at start, so tests read the port from
 * baseUrl and close the server when done, usually through use.
 */
package me.quanebex.colorprism2.creation.core

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/** A JDK HTTP server on loopback that records each request and answers it through [respond]. */
class LoopbackServer(private val respond: (Request) -> Reply) : Closeable {
    data class Request(val method: String, val path: String, val headers: Map<String, String>, val body: String)
    data class Reply(val status: Int, val body: String = "", val contentType: String = "application/json")

    val requests = CopyOnWriteArrayList<Request>()

    /**
     * Port 0 lets the OS pick a free port, and a backlog of 0 uses the system default.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        /**
         * Header names are lowercased and only the first value of each header is kept, so tests
         * look up names such as "host" in lower case.
         */
        createContext("/") { exchange ->
            val request = Request(
                method = exchange.requestMethod,
                path = exchange.requestURI.toString(),
                headers = exchange.requestHeaders.entries.associate { (name, values) -> name.lowercase() to values.first() },
                body = exchange.requestBody.readBytes().decodeToString(),
            )
            requests += request
            val reply = respond(request)
            val bytes = reply.body.encodeToByteArray()
            exchange.responseHeaders.add("Content-Type", reply.contentType)
            // A length of -1 tells the JDK server that no body follows, so empty replies are sent
            // without one.
            exchange.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
            exchange.close()
        }
        start()
    }

    /** Base URL with a path prefix, so tests also see that requests stay below it. */
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/api/"

    override fun close() = server.stop(0)
}
