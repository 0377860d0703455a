/*
 * Checks the first-start path and the setup screen. With nothing saved, MainActivity finishes and
 * opens SetupActivity. The setup screen shows saved values and refuses each kind of bad input with
 * its own toast, saving nothing. On good input it saves the URL, PIN and auto-lock setting and
 * opens the booth.
 */
package pl.garnovan.fotobudka

import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SetupTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun firstStartOpensSetupAndFinishes() {
        // create() alone is enough, since the redirect to setup happens inside onCreate.
        val main = Robolectric.buildActivity(MainActivity::class.java).create().get()
        assertTrue(main.isFinishing)
        assertEquals(SetupActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun setupShowsWhatIsSaved() {
        Prefs.setUrl(app, BOOTH_URL); Prefs.setPin(app, "1234"); Prefs.setAutoLock(app, true)
        val setup = Robolectric.buildActivity(SetupActivity::class.java).setup().get()
        assertEquals(BOOTH_URL, setup.findViewById<EditText>(R.id.urlInput).text.toString())
        assertEquals("1234", setup.findViewById<EditText>(R.id.pinInput).text.toString())
        assertTrue(setup.findViewById<CheckBox>(R.id.autoLockCheck).isChecked)
    }

    @Test
    fun setupRefusesWrongInputWithItsOwnToast() {
        val setup = Robolectric.buildActivity(SetupActivity::class.java).setup().get()
        // Each case names the toast it expects: a blank URL, a plain http URL, an https URL to
        // index.php, and a PIN of three or of five characters.
        val cases = listOf(
            Triple("  ", "", R.string.setup_empty),
            Triple("http://booth.example/photobooth.php", "", R.string.setup_https),
            Triple("https://booth.example/index.php", "", R.string.setup_wrong),
            Triple(BOOTH_URL, "123", R.string.pin_need_four),
            Triple(BOOTH_URL, "12345", R.string.pin_need_four),
        )
        for ((url, pin, message) in cases) {
            setup.findViewById<EditText>(R.id.urlInput).setText(url)
            setup.findViewById<EditText>(R.id.pinInput).setText(pin)
            setup.findViewById<Button>(R.id.saveButton).performClick()
            // The URL doubles as the assertion message, so a failing case names itself.
            assertEquals(url, setup.getString(message), ShadowToast.getTextOfLatestToast())
        }
        assertFalse(setup.isFinishing)
        // After all the refusals the saved URL is still unset, no activity was started and setup
        // stays open.
        assertEquals("", Prefs.getUrl(app))
        assertEquals(null, shadowOf(setup).nextStartedActivity)
    }

    @Test
    fun goodInputIsSavedAndOpensTheBooth() {
        val setup = Robolectric.buildActivity(SetupActivity::class.java).setup().get()
        // Spaces around the URL are trimmed before saving, and the query string is kept.
        setup.findViewById<EditText>(R.id.urlInput).setText(" https://booth.example/photobooth.php?id=7 ")
        setup.findViewById<EditText>(R.id.pinInput).setText("4321")
        setup.findViewById<CheckBox>(R.id.autoLockCheck).isChecked = true
        setup.findViewById<Button>(R.id.saveButton).performClick()
        assertEquals("https://booth.example/photobooth.php?id=7", Prefs.getUrl(app))
        assertEquals("4321", Prefs.getPin(app))
        assertTrue(Prefs.getAutoLock(app))
        assertEquals(MainActivity::class.java.name, shadowOf(setup).nextStartedActivity.component!!.className)
        assertTrue(setup.isFinishing)
    }
}
