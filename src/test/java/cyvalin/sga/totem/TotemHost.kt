package cyvalin.sga.totem

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.squareup.picasso.PicassoProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/**
 * Starts the app here, with Robolectric as its Android host, doing the device's part and no more.
 * Not a test (its name is outside surefire's includes):
 * mvn test -Dtest=TotemHost -Dtotem.server=http://127.0.0.1:8080/ -Dtotem.key=TOTEM-DEMO -Dtotem.printer=127.0.0.1 -Dtotem.taps=Documentos,Voltar
 * taps, in order, the on-screen buttons with the labels given (`logo` taps the logo).
 */
@RunWith(RobolectricTestRunner::class)
class TotemHost {
    @Test
    fun run() {
        val activity = start(System.getProperty("totem.server"), System.getProperty("totem.key"), System.getProperty("totem.printer"))
        settle()
        show(activity, "start")
        // The empty default splits to [""], and the blank filter drops it.
        for (label in System.getProperty("totem.taps", "").split(",").filter { it.isNotBlank() }) {
            // first throws if no button carries the label.
            val view = if (label == "logo") activity.findViewById<View>(R.id.logo) else buttons(activity).first { it.text.toString() == label }
            view.performClick()
            settle()
            show(activity, label)
        }
    }

    fun show(activity: MainActivity, after: String) {
        println("[$after] buttons: ${buttons(activity).map { it.text }}; toast: ${ShadowToast.getTextOfLatestToast()}")
    }

    companion object {
        /** Stores the settings where the settings dialog keeps them, creates Picasso's provider as the manifest does, starts MainActivity. */
        fun start(server: String, key: String, printer: String, prepare: (MainActivity) -> Unit = {}): MainActivity {
            // commit writes synchronously, so the values are stored before the activity reads
            // them.
            RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
                .putString("server", server).putString("key", key).putString("printer", printer).commit()
            // buildActivity does not create manifest providers, so Picasso's is created here.
            Robolectric.setupContentProvider(PicassoProvider::class.java)
            val controller = Robolectric.buildActivity(MainActivity::class.java)
            // Runs before setup, so fields set here are in place before onCreate.
            prepare(controller.get())
            controller.setup()
            // Runs the work onCreate posted to the main looper.
            ShadowLooper.idleMainLooper()
            return controller.get()
        }

        /** Lets the app's threads (requests, printing) run and the main looper take what they hand it. */
        fun settle() = repeat(10) {
            // About one second of real time in total.
            Thread.sleep(100)
            ShadowLooper.idleMainLooper()
        }

        /** The views on the screen's button area that answer a tap. */
        fun buttons(activity: MainActivity): List<TextView> {
            fun walk(view: View): List<TextView> = when {
                // ViewGroups are descended into before the TextView check, so clickable layouts
                // are walked rather than collected.
                view is ViewGroup -> (0 until view.childCount).flatMap { walk(view.getChildAt(it)) }
                // TextViews without a click listener, such as labels, are left out.
                view is TextView && view.hasOnClickListeners() -> listOf(view)
                else -> listOf()
            }
            return walk(activity.findViewById(R.id.buttons))
        }
    }
}
