package cyvalin.sga.totem

import com.sun.net.httpserver.HttpServer
import cyvalin.sga.totem.TotemHost.Companion.buttons
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    val requests = ArrayList<String>()
    val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val path = exchange.requestURI.path
            synchronized(requests) { requests.add(path) }
            val body = when (path) {
                "/totem/detalhes/chave/K1" -> DETAILS
                else -> null
            }?.toByteArray()
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        start()
    }

    @After
    fun stopServer() = server.stop(0)

    fun start(key: String = "K1", prepare: (MainActivity) -> Unit = {}) =
        TotemHost.start("http://127.0.0.1:${server.address.port}/", key, "127.0.0.1", prepare)

    fun labels(activity: MainActivity) = buttons(activity).map { it.text.toString() }

    @Test
    fun startShowsTheTotemServices() {
        val activity = start()
        assertEquals(listOf("Atendimento", "Cadastro"), labels(activity))
    }

    companion object {
        const val DETAILS = """{"servicos": [{"id": 1, "nome": "Atendimento", "rels": []},
            {"id": 2, "nome": "Cadastro", "rels": []}],
            "template": {"cor3": "112233", "tamanho_fonte": 40, "logo": "/logo.png"}}"""
    }
}
