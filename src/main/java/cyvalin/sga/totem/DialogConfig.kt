/*
 * Shows a settings dialog prefilled from Config and, on save, writes the three fields to
 * LocalStorage, reloads Config from storage and asks the activity to reload. The opened flag is
 * set when the dialog is shown and cleared by each button and by cancelling, which lets callers
 * see whether a dialog is already up.
 */
package cyvalin.sga.totem

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.widget.TextView
import androidx.appcompat.app.AlertDialog

class DialogConfig {
    var opened = false

    @SuppressLint("InflateParams")
    fun show(activity: MainActivity) {
        opened = true
        val messageBoxView =
            LayoutInflater.from(activity).inflate(R.layout.dialog_form, null)

        val messageBoxBuilder = AlertDialog.Builder(activity).setView(messageBoxView)

        messageBoxBuilder.setTitle("Configurações")

        val serverText: TextView = messageBoxView.findViewById(R.id.server)
        val keyText: TextView = messageBoxView.findViewById(R.id.key)
        val printerText: TextView = messageBoxView.findViewById(R.id.printer)

        serverText.text = Config.SERVER
        keyText.text = Config.TOTEM_KEY
        printerText.text = Config.PRINTER_HOST

        messageBoxBuilder.setPositiveButton("Salvar") { _, _ ->
            opened = false
            LocalStorage(activity).setItem("server", serverText.text.toString())
            LocalStorage(activity).setItem("key", keyText.text.toString())
            LocalStorage(activity).setItem("printer", printerText.text.toString())

            // Storage is written first so loadDataStorage reads the new values back; an empty
            // server field leaves SERVER unchanged, while empty key or printer fields fall back to
            // defaults.
            Util().loadDataStorage(activity)
            activity.reloadApp()
        }

        messageBoxBuilder.setNegativeButton("Cancelar") { _, _ ->
            opened = false
        }

        messageBoxBuilder.setOnCancelListener {
            opened = false
        }

        messageBoxBuilder.setNeutralButton("Encerrar Aplicação") { _, _ ->
            opened = false
            activity.finish()
        }

        messageBoxBuilder.show()
    }
}
