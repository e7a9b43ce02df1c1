// Stand-in for the tenant server, on the JDK's HTTP server at 127.0.0.1. It serves the tenants of a
// JSON file: the list for a known app tenant id, a tenant's record for its version request, and
// HTTP 404 for an unknown id. Run alone: main(file, port).
package tenantserver

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

object TenantServer {
    fun start(file: String, port: Int = 0): HttpServer {
        val tenants = JsonParser.parseString(File(file).readText()).asJsonArray
        return HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/tenant/") { exchange ->
                val id = exchange.requestURI.query?.substringAfter("tenantId=")
                val tenant = tenants.firstOrNull { it.asJsonObject["id"].asString == id }
                val body = when {
                    tenant == null -> null
                    exchange.requestURI.path.endsWith("list") -> JsonObject().apply { add("data", tenants) }
                    else -> tenant
                }
                val bytes = (body ?: "unknown tenant $id").toString().toByteArray()
                exchange.sendResponseHeaders(if (body == null) 404 else 200, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }
    }

    @JvmStatic
    fun main(args: Array<String>) {
        val server = start(args.getOrElse(0) { "stubs/tenants.json" }, args.getOrElse(1) { "8080" }.toInt())
        println("tenant server on ${server.address}")
    }
}
