/*
 * Follows the app's start chain the way a launcher would. It resolves the launcher intent and
 * builds the matching activity; if that activity finishes already in onCreate, it takes the intent
 * the activity started next and repeats. The first activity that stays open is brought to visible,
 * and its visible text views are printed.
 */
package pl.garnovan.fotobudka

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as Android's launcher does, with Robolectric as the host, and prints the screen
 * that shows. Run it with `mvn test -Dtest=Launch`; it is no test and asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        var intent: Intent? = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        var cause = "launcher"
        while (intent != null) {
            val info = app.packageManager.resolveActivity(intent, 0)!!.activityInfo
            // The intent is pinned to the resolved class, so the built activity receives this
            // exact intent with its action and extras.
            intent = Intent(intent).setClassName(info.packageName, info.name)
            @Suppress("UNCHECKED_CAST")
            val controller = Robolectric.buildActivity(Class.forName(info.name) as Class<Activity>, intent).create()
            val activity = controller.get()
            println("$cause started ${info.name}")
            if (!activity.isFinishing) {
                controller.start().postCreate(null).resume().visible()
                println("showing ${activity.javaClass.simpleName}:")
                show(activity.window.decorView)
                return
            }
            println("${activity.javaClass.simpleName} finished in onCreate")
            // Null ends the loop when the finishing activity started nothing.
            intent = shadowOf(activity).nextStartedActivity
            cause = activity.javaClass.simpleName
        }
    }

    private fun show(view: View) {
        // An invisible view is skipped together with all its children.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView) {
            // Buttons and edit fields are TextViews too, so they are printed under their resource
            // entry name, or no name when the view has no id.
            val name = if (view.id == View.NO_ID) "" else view.resources.getResourceEntryName(view.id)
            // Empty text falls back to the hint.
            println("  ${view.javaClass.simpleName} $name: " + (view.text?.takeIf { it.isNotEmpty() } ?: "hint: ${view.hint}"))
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i))
    }
}
