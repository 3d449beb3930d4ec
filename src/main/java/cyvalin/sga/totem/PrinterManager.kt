/*
 * Prints a queue ticket over a raw TCP socket to an ESC/POS printer on port 9100, and can start a
 * background loop that opens a connection to the configured printer every 30 seconds. print builds
 * the ticket as centered text lines in three font sizes, then cuts the paper; any failure is
 * logged and reported by a toast naming the ticket. print does its network work on the calling
 * thread, while pingPrinter spawns its own thread that loops forever.
 */
package cyvalin.sga.totem

import com.github.anastaciocintra.escpos.EscPos
import com.github.anastaciocintra.escpos.EscPosConst
import com.github.anastaciocintra.escpos.Style
import com.github.anastaciocintra.output.TcpIpOutputStream
import java.net.Socket
import java.text.SimpleDateFormat
import java.util.Date

class PrinterManager {
    fun print(activity: MainActivity, host: String, servico: String, preferencial: String, senha: String, senhaId: String) {
        try {
            val font1 = Style().setFontSize(Style.FontSize._1, Style.FontSize._1).setJustification(EscPosConst.Justification.Center)
            val font2 = Style().setFontSize(Style.FontSize._2, Style.FontSize._2).setJustification(EscPosConst.Justification.Center)
            val font3 = Style().setFontSize(Style.FontSize._3, Style.FontSize._3).setJustification(EscPosConst.Justification.Center)
            val formato = SimpleDateFormat("dd/MM/yyyy HH:mm:ss")
            val horario = formato.format(Date())
            // preferencial "1" maps to PRIORITÁRIO and "2" to PRIORITÁRIO 80+; any other value,
            // including empty, stays NORMAL.
            var tipo = "NORMAL"
            if(preferencial == "1") {
                tipo = "PRIORITÁRIO"
            } else if(preferencial == "2") {
                tipo = "PRIORITÁRIO 80+"
            }
            val printerOutputStream = Socket(host, 9100).getOutputStream()
            val escpos = EscPos(printerOutputStream)
            // The code page is set before any text is written so the accented Portuguese
            // characters in the ticket use a matching table.
            escpos.setCharacterCodeTable(EscPos.CharacterCodeTable.CP860_Portuguese)
            escpos.writeLF(font2, "SENHA")
            escpos.writeLF(font2, "--------------------")
            escpos.writeLF(font2, (tipo + "\n"))
            escpos.writeLF(font3, (senha + "\n"))
            escpos.writeLF(font2, servico)
            escpos.writeLF(font2, "--------------------")
            escpos.writeLF(font1, horario)
            escpos.writeLF(font2, "\n\n\n\n")
            escpos.cut(EscPos.CutMode.FULL)
            escpos.close()
        } catch(e: Exception) {
            e.printStackTrace()
            Util().toast(activity, "Falha ao imprimir a senha " + senha)
        }
    }
    fun pingPrinter() {
        val thread = Thread {
            while (true) {
                try {
                    println(Thread.currentThread().toString() + " has run.")
                    // The host is read from Config on every pass, so a changed PRINTER_HOST is
                    // used on the next attempt.
                    val printerOutputStream = TcpIpOutputStream(Config.PRINTER_HOST, 9100)
                    val escpos = EscPos(printerOutputStream)
                    // allows to release all attached resources.
                    escpos.close()
                } catch (e: Exception) {
                }
                //delayed 30000 milliseconds
                Thread.sleep(30000)
            }
        }
        thread.start()
    }
}
