package cyvalin.sga.totem

import android.content.Context
import android.widget.Button
import android.widget.LinearLayout
import com.squareup.picasso.PicassoProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    val requests = ArrayList<String>()
    val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val path = exchange.requestURI.path
            synchronized(requests) { requests.add(path) }
            val body = when {
                path == "/totem/detalhes/chave/K1" -> DETAILS
                else -> null
            }
            if (body == null) {
                exchange.sendResponseHeaders(404, -1)
            } else {
                val bytes = body.toByteArray()
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                exchange.responseBody.write(bytes)
            }
            exchange.close()
        }
        start()
    }

    @After
    fun stopServer() = server.stop(0)

    fun start(key: String = "K1", prepare: (MainActivity) -> Unit = {}): MainActivity {
        val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java)
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
            .putString("server", "http://127.0.0.1:${server.address.port}/")
            .putString("key", key)
            .putString("printer", "127.0.0.1")
            .commit()
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        prepare(controller.get())
        controller.setup()
        ShadowLooper.idleMainLooper()
        return controller.get()
    }

    fun labels(activity: MainActivity): List<String> {
        val buttons = activity.findViewById<LinearLayout>(R.id.buttons)
        return (0 until buttons.childCount).map { (buttons.getChildAt(it) as Button).text.toString() }
    }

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
