/*
 * Collects helpers: a text fetch that blocks until a worker thread finishes, copying saved
 * settings from LocalStorage into Config, and toasts and log lines.
 */
package cyvalin.sga.totem

import android.util.Log
import android.widget.Toast
import java.net.URL

class Util {
    fun request(url: String): String {
         var response = ""

         try {
             val thread = Thread {
                 try {
                     response = URL(url).readText()
                 } catch (ex: Exception) {
                     ex.printStackTrace()
                 }
             }
             thread.start()
             // join makes the caller wait for the read, so request is synchronous; any failure is
             // printed and an empty string is returned.
             thread.join()
         } catch (ex: Exception) {
             ex.printStackTrace()
         }

         return response
    }

    fun loadDataStorage(activity: MainActivity) {
        val serverStoraged = LocalStorage(activity).getItem("server")
        // An empty saved server keeps the current SERVER, while empty key and printer values fall
        // back to fixed defaults, so earlier values never persist for those two.
        if(serverStoraged != "") {
            Config.SERVER = serverStoraged
        }
        val keyStoraged = LocalStorage(activity).getItem("key")
        if(keyStoraged != "") {
            Config.TOTEM_KEY = keyStoraged
        } else {
            Config.TOTEM_KEY = "XXXXX"
        }

        val printerStoraged = LocalStorage(activity).getItem("printer")
        if(printerStoraged != "") {
            Config.PRINTER_HOST = printerStoraged
        } else {
            Config.PRINTER_HOST = "0.0.0.0"
        }
    }

    fun toast(activity: MainActivity, msg: String) {
        try {
            activity.runOnUiThread {
                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
            }
        }catch(ex: Exception) {
            ex.printStackTrace()
        }
    }

    fun log(msg: String) {
        Log.i("[TOTEM_LOG]", msg)
    }
}
