/*
 * Fades the progressBarHolder overlay in or out over 200 ms. Each call starts a worker thread that
 * looks up the view and then posts the animation and visibility change to the UI thread; the view
 * and the last animation are kept in fields and overwritten on every call.
 */
package cyvalin.sga.totem

import android.view.View
import android.view.animation.AlphaAnimation
import android.widget.FrameLayout
import kotlin.concurrent.thread

class Spinner {
    var progressBarHolder: FrameLayout? = null
    var inAnimation: AlphaAnimation? = null
    var outAnimation: AlphaAnimation? = null
    fun show(activity: MainActivity) {
        try {
            thread {
                progressBarHolder = activity.findViewById(R.id.progressBarHolder)

                activity.runOnUiThread {
                    val anim = AlphaAnimation(0.0f, 1.0f)
                    inAnimation = anim
                    anim.duration = 200
                    progressBarHolder!!.animation = inAnimation
                    progressBarHolder!!.visibility = View.VISIBLE
                }
            }
        }catch(ex: Exception) {
            ex.printStackTrace()
        }
    }

    fun hide(activity: MainActivity) {
        try {
            thread {
                progressBarHolder = activity.findViewById(R.id.progressBarHolder)

                activity.runOnUiThread {
                    val anim = AlphaAnimation(1.0f, 0.0f)
                    outAnimation = anim
                    anim.duration = 200
                    progressBarHolder!!.animation = outAnimation
                    // GONE, unlike INVISIBLE, also removes the overlay from layout.
                    progressBarHolder!!.visibility = View.GONE
                }
            }
        }catch(ex: Exception) {
            ex.printStackTrace()
        }
    }

}
