/*
 * Wraps the activity's private SharedPreferences as a string key-value store; each call fetches
 * the preferences again, and a missing key reads back as an empty string.
 */
package cyvalin.sga.totem

import android.content.Context

class LocalStorage(activity: MainActivity) {
    var activity: MainActivity? = null

    init {
        this.activity = activity
    }

    fun setItem(key:String?, value: String?) {
        if(activity != null) {
            val sharedPref = activity!!.getPreferences(Context.MODE_PRIVATE)
            val editor = sharedPref.edit()
            editor.putString(key, value)
            // commit writes synchronously, so a following getItem sees the value.
            editor.commit()
        }
    }

    fun getItem(key:String): String {
        var value = ""
        if(activity != null) {
            val sharedPref = activity!!.getPreferences(Context.MODE_PRIVATE)
            value = sharedPref.getString(key, "").toString()
        }
        return value
    }
}
