// Stand-in for the configuration server: on localhost, it answers each request with a config for
// the requested ID, in the given country, that offers the Yandex stand-in network.
package com.velvovik.stubs

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetSocketAddress

class ConfigServer(country: String) : AutoCloseable {

    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)

    val url = "http://localhost:${server.address.port}/config"

    init {
        server.createContext("/config") { exchange ->
            val id = JSONObject(exchange.requestBody.reader().readText()).getString("id")
            val body = """{"id":${JSONObject.quote(id)},"countryCode":"$country","networks":[{"net":"Yandex"}],
                "bannerPrices":[1],"interstitialPrices":[1],"rewardedPrices":[1]}""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
