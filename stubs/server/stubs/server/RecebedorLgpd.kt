// Stand-in for the LGPD service that receives the terms acceptance EnvioDadosReceiver posts (setting maxlgpd.envio.url).
package stubs.server

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class RecebedorLgpd {
    val recebidos = CopyOnWriteArrayList<String>()
    private var servidor: HttpServer? = null

    /** Starts on a free loopback port and returns the address to post to. */
    fun start(): String {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        s.createContext("/lgpd/aceite") { t ->
            recebidos.add(t.requestBody.readBytes().toString(Charsets.UTF_8))
            t.sendResponseHeaders(200, -1)
            t.close()
        }
        s.start()
        servidor = s
        return "http://127.0.0.1:${s.address.port}/lgpd/aceite"
    }

    fun stop() {
        servidor?.stop(0)
        servidor = null
    }
}
