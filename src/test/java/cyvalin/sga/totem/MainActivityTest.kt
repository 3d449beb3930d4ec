/*
 * Tests that run MainActivity under Robolectric through TotemHost.start, against a local HTTP
 * server on a free port and a raw socket on port 9100 that stands in for the printer. Each test
 * instance opens both in its field initializers, and stop closes them after the test. The server
 * serves the totem details, the logo and the ticket issue, and records every request path. The
 * printer socket keeps every byte it receives. Tests tap buttons by their labels, then poll with
 * waitFor, because requests and printing finish on other threads and only reach the screen once
 * the main looper runs.
 */
package cyvalin.sga.totem

import android.content.Context
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.sun.net.httpserver.HttpServer
import cyvalin.sga.totem.TotemHost.Companion.buttons
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Paths in arrival order, appended from the server's handler threads, so every read and write
     * locks on the list.
     */
    val requests = ArrayList<String>()
    /**
     * When set, an issue path falls through to the else branch, where the DETAILS lookup misses
     * and the server answers 404.
     */
    var issueFails = false
    /**
     * Port 0 lets the OS choose a free port, and start builds the base URL from
     * server.address.port.
     */
    val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val path = exchange.requestURI.path
            synchronized(requests) { requests.add(path) }
            // The issue path gets a fixed ticket, /logo.png gets the logo, and any other path is
            // looked up by what follows the details prefix. For example, /totem/detalhes/chave/K1
            // gives DETAILS["K1"], and NOPE gives null, which becomes a 404.
            val body = when {
                path.startsWith("/api/emitir-senha/") && !issueFails -> """{"id": "7", "data": "A001"}"""
                path == "/logo.png" -> "logo"
                else -> DETAILS[path.removePrefix("/totem/detalhes/chave/")]
            }?.toByteArray()
            // A length of -1 tells HttpServer there is no body.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        start()
    }
    val printed = ByteArrayOutputStream()
    var connections = 0
    val printer = ServerSocket(9100, 50, InetAddress.getByName("127.0.0.1")).also { socket ->
        thread(isDaemon = true) {
            // Each connection is read until the client closes it, then counted. Once the socket is
            // closed, accept fails, runCatching swallows the error and the loop ends.
            while (!socket.isClosed) runCatching {
                socket.accept().use { it.getInputStream().readBytes().let { bytes -> synchronized(printed) { connections++; printed.write(bytes) } } }
            }
        }
    }

    @After
    fun stop() {
        server.stop(0)
        printer.close()
    }

    /**
     * The key defaults to K1. prepare runs on the activity before setup, so flags it sets are
     * already in place when the activity is created.
     */
    fun start(key: String = "K1", prepare: (MainActivity) -> Unit = {}) =
        TotemHost.start("http://127.0.0.1:${server.address.port}/", key, "127.0.0.1", prepare)

    fun labels(activity: MainActivity) = buttons(activity).map { it.text.toString() }

    /**
     * first throws if no button has the label, which fails the test.
     */
    fun tap(activity: MainActivity, label: String) = buttons(activity).first { it.text.toString() == label }.performClick()

    fun issued() = synchronized(requests) { requests.filter { it.startsWith("/api/emitir-senha/") } }

    /**
     * Polls every 100 ms and idles the main looper between checks. The final assert checks the
     * condition once more, so a timeout fails the test.
     */
    fun waitFor(seconds: Long = 10, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!condition() && System.currentTimeMillis() < end) {
            Thread.sleep(100)
            ShadowLooper.idleMainLooper()
        }
        assertTrue(condition())
    }

    @Test
    fun startShowsTopLevelServicesInTheTemplateStyleAndLoadsTheLogo() {
        val activity = start()
        assertEquals(TOP, labels(activity))
        val button = buttons(activity)[0]
        // Reads the tint from the button background's drawable state. 0xFF112233 is the template's
        // cor3 value "112233" with full alpha.
        assertEquals(0xFF112233.toInt(), ReflectionHelpers.getField<ColorStateList>(button.background.constantState, "mTint").defaultColor)
        assertEquals(40f, button.textSize)
        // The logo is fetched in the background, so the test polls for the request.
        waitFor { synchronized(requests) { "/logo.png" in requests } }
    }

    @Test
    fun unknownKeyToastsAndAsksAgainAfter30Seconds() {
        start("NOPE")
        assertEquals("Falha ao obter as informações do totem", ShadowToast.getTextOfLatestToast())
        val asked = { synchronized(requests) { requests.count { it == "/totem/detalhes/chave/NOPE" } } }
        assertEquals(1, asked())
        // Moving the looper clock forward 30 s should trigger the retry, so the count goes from 1
        // to 2.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS)
        assertEquals(2, asked())
    }

    @Test
    fun subServicesShowWithBackAndBackReturnsToTheTopLevel() {
        val activity = start()
        tap(activity, "Documentos")
        assertEquals(listOf("RG", "CPF", "Voltar"), labels(activity))
        tap(activity, "Voltar")
        assertEquals(TOP, labels(activity))
    }

    @Test
    fun eachPriorityIssuesAPrintedTicketAndTheStartScreenComesBack() {
        val activity = start()
        // Each label sends its number as the preferencial path segment, and 3 is the id of RG.
        for ((label, priority) in listOf("Normal" to 0, "Prioritário" to 1, "Prioritário 80+" to 2)) {
            tap(activity, "Documentos")
            tap(activity, "RG")
            assertEquals(listOf("Normal", "Prioritário", "Prioritário 80+", "Voltar"), labels(activity))
            tap(activity, label)
            assertEquals(TOP, labels(activity))
            waitFor { issued().lastOrNull() == "/api/emitir-senha/servico/3/preferencial/$priority" }
        }
        // ISO-8859-1 maps every byte to one char, so any printer bytes can be decoded for the
        // search.
        waitFor { printed.toString(Charsets.ISO_8859_1).let { "SENHA" in it && "A001" in it && "RG" in it } }
    }

    @Test
    fun priorityBranches() {
        // K2 has only one service, so the priority choices show at once and there is no Voltar.
        val single = start("K2")
        assertEquals(listOf("Normal", "Prioritário", "Prioritário 80+"), labels(single))

        val no80 = start { it.hidePriority80 = true }
        tap(no80, "Atendimento")
        assertEquals(listOf("Normal", "Prioritário", "Voltar"), labels(no80))

        // With hidePriority set, a tap issues the ticket at once with priority 0 and returns to
        // the start screen.
        val none = start { it.hidePriority = true }
        tap(none, "Atendimento")
        waitFor { issued() == listOf("/api/emitir-senha/servico/1/preferencial/0") }
        assertEquals(TOP, labels(none))
    }

    @Test
    fun failedIssueOrPrintingToasts() {
        // The first pass fails at the server. The second pass closes the printer socket, so the
        // ticket is issued but printing fails.
        issueFails = true
        val activity = start()
        tap(activity, "Atendimento")
        tap(activity, "Normal")
        waitFor { ShadowToast.getTextOfLatestToast() == "Perda de comunicação com o servidor!" }
        issueFails = false
        printer.close()
        tap(activity, "Atendimento")
        tap(activity, "Normal")
        waitFor { ShadowToast.getTextOfLatestToast() == "Falha ao imprimir a senha A001" }
    }

    @Test
    fun whatsappStep() {
        val activity = start { it.enableWhatsappField = true }
        // Child 0 of the button area is a row whose child 1 is the number field.
        val field = (activity.findViewById<LinearLayout>(R.id.buttons).getChildAt(0) as LinearLayout).getChildAt(1) as EditText
        activity.inactivity = 60
        // Typing resets the inactivity counter. A 12-digit number keeps the user on the step, and
        // the 13-digit number below is accepted.
        field.setText("551199887766")
        assertTrue(activity.inactivity < 60)
        tap(activity, "Avançar")
        assertTrue(buttons(activity).any { it.text == "Avançar" })
        field.setText("5511998877665")
        tap(activity, "Avançar")
        assertEquals(TOP + "Voltar", labels(activity))
        tap(activity, "Atendimento")
        tap(activity, "Normal")
        waitFor { issued() == listOf("/api/emitir-senha/servico/1/preferencial/0/whatsapp/5511998877665") }
        activity.inactivity = 60
        // After the issue the number step is shown again, and skipping it also resets inactivity.
        tap(activity, "Continuar sem informar o número")
        assertTrue(activity.inactivity < 60)
        assertEquals(TOP + "Voltar", labels(activity))
    }

    @Test
    fun sixLogoTapsOpenTheSettings() {
        val activity = start()
        val logo = activity.findViewById<View>(R.id.logo)
        // Five taps open nothing, and the sixth opens the settings dialog.
        repeat(5) { logo.performClick() }
        assertNull(ShadowDialog.getLatestDialog())
        logo.performClick()
        var dialog = ShadowDialog.getLatestDialog() as AlertDialog

        fun open(): AlertDialog {
            repeat(6) { logo.performClick() }
            return ShadowDialog.getLatestDialog() as AlertDialog
        }
        fun field(dialog: AlertDialog, id: Int) = dialog.findViewById<TextView>(id)!!
        val preferences = RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE)

        assertEquals(listOf("http://127.0.0.1:${server.address.port}/", "K1", "127.0.0.1"),
            listOf(R.id.server, R.id.key, R.id.printer).map { field(dialog, it).text.toString() })
        field(dialog, R.id.key).text = "K2"
        // The negative button discards the edit, so the stored key stays K1.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("K1", preferences.getString("key", ""))

        dialog = open()
        field(dialog, R.id.key).text = "K2"
        // The positive button saves K2 and reloads, showing K2's priority choices.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("K2", preferences.getString("key", ""))
        assertEquals(listOf("Normal", "Prioritário", "Prioritário 80+"), labels(activity))

        // Cancelling must clear dialogConfig.opened.
        open().cancel()
        ShadowLooper.idleMainLooper()
        assertFalse(activity.dialogConfig.opened)

        // The neutral button finishes the activity.
        open().getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aScreenLeftAloneFor60SecondsGoesBackToTheStart() {
        val activity = start()
        tap(activity, "Documentos")
        // A 75 s real-time budget covers the 60 s inactivity timeout.
        waitFor(75) { labels(activity) == TOP }
    }

    @Test
    fun startReachesThePrinter() {
        start()
        // Starting the app alone opens at least one printer connection.
        waitFor { synchronized(printed) { connections > 0 } }
    }

    @Test
    fun screenStaysOnInImmersiveFullScreen() {
        val activity = start()
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        // Only these three bits are compared, so other UI flags may also be set.
        val flags = View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE
        assertEquals(flags, activity.window.decorView.systemUiVisibility and flags)
    }

    companion object {
        /**
         * The top-level labels for K1: its services whose rels are empty.
         */
        val TOP = listOf("Atendimento", "Documentos")
        /**
         * Details keyed by totem key. A service's id_servico_pai rel places it under that parent,
         * so RG and CPF sit under Documentos.
         */
        val DETAILS = mapOf(
            "K1" to """{"servicos": [{"id": 1, "nome": "Atendimento", "rels": []}, {"id": 2, "nome": "Documentos", "rels": []},
                {"id": 3, "nome": "RG", "rels": [{"id_servico_pai": 2}]}, {"id": 4, "nome": "CPF", "rels": [{"id_servico_pai": 2}]}],
                "template": {"cor3": "112233", "tamanho_fonte": 40, "logo": "/logo.png"}}""",
            "K2" to """{"servicos": [{"id": 5, "nome": "Protocolo", "rels": []}], "template": {"logo": "/logo.png"}}""")
    }
}
