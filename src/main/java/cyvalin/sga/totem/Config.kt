/*
 * Holds process-wide mutable settings, some overwritten by Util.loadDataStorage from storage.
 */
package cyvalin.sga.totem

object Config {
    var SERVER = "http://server.example/"
    var TOTEM_KEY = ""
    var PRINTER_HOST = ""
    var PRINTER_PEDING = false
    var BTN_TEXT_SIZE = 50

    var COLOR3 = "#245c9e"
}
