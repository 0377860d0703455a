/*
 * Tests kiosk locking of the booth: locking through the page bridge with a PIN prompt, unlocking
 * by five taps in the top-right corner followed by the PIN, the block after wrong PINs, and
 * automatic locking after a page load. It also covers how back, Space, Enter, pause, resume, a
 * screen turn and destroy behave. Locked means the activity manager reports any lock task mode.
 * The helpers type into whichever AlertDialog came last and dispatch single touch-down events, so
 * each step is driven as a user would drive it.
 */
package pl.garnovan.fotobudka

import android.app.ActivityManager
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptsWebView::class])
class LockTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun MainActivity.locked() =
        getSystemService(ActivityManager::class.java)!!.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun View.editText(): EditText? =
        this as? EditText ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).editText() } }

    private fun typePin(pin: String) {
        dialog().window!!.decorView.editText()!!.setText(pin)
        // idle(0) runs whatever the click posted to the main looper before the test checks the
        // result.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle(0)
    }

    private fun MainActivity.tap(corner: Boolean) {
        val width = window.decorView.width.toFloat()
        // Only ACTION_DOWN is sent, 5 px below the top; a corner tap lands 5 px from the right
        // edge and any other tap lands mid-width.
        dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, if (corner) width - 5 else width / 2, 5f, 0))
    }

    private fun MainActivity.tapCorner(times: Int) = repeat(times) { tap(corner = true) }

    @Test
    fun lockAsksForThePinSavesItLocksAndShowsIt() {
        val booth = startBooth().get()
        (booth.page.getJavascriptInterface("AndroidLock") as MainActivity.LockBridge).lock()
        typePin("2468")
        assertEquals("2468", Prefs.getPin(app))
        assertTrue(booth.locked())
        assertTrue(booth.page.sent("window.fotobudkaBlokada(true)").isNotEmpty())
        assertEquals(booth.getString(R.string.lock_info_message, "2468"), dialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
    }

    @Test
    fun fiveCornerTapsWithin3SecondsOpenTheUnlockDialogAndTheRightPinUnlocks() {
        Prefs.setPin(app, "1357")
        val booth = startBooth().get()
        val before = ShadowDialog.getLatestDialog()
        // Corner taps count only while the activity is in lock task mode.
        booth.tapCorner(5)
        assertSame("not locked: taps do nothing", before, ShadowDialog.getLatestDialog())
        booth.startLockTask()
        // Four corner taps, then a middle tap resets the count, so the next corner tap counts 1.
        // Three more make 4, then 3.1 s pass and the next tap starts again at 1. The four taps
        // after that reach 5 within 3 s and open the dialog.
        booth.tapCorner(4); booth.tap(corner = false); booth.tapCorner(1)
        booth.tapCorner(3); idle(3100); booth.tapCorner(1)
        assertSame("a tap elsewhere or 3 s reset the count", before, ShadowDialog.getLatestDialog())
        booth.tapCorner(4)
        assertNotSame(before, ShadowDialog.getLatestDialog())
        typePin("1357")
        assertFalse(booth.locked())
        assertTrue(booth.page.sent("window.fotobudkaBlokada(false)").isNotEmpty())
    }

    @Test
    fun threeWrongPinsBlockTheUnlockDialogFor30Seconds() {
        Prefs.setPin(app, "1357")
        val booth = startBooth().get()
        booth.startLockTask()
        // Each round waits 5 s before the wrong PIN, so the third miss starts the 30 s block.
        repeat(3) { booth.tapCorner(5); idle(5000); typePin("0000") }
        val blocked = ShadowDialog.getLatestDialog()
        idle(10_500); booth.tapCorner(5)
        // At 10.5 s into the block, 19.5 s remain, shown rounded up as 20.
        assertEquals(booth.getString(R.string.pin_wait, 20), ShadowToast.getTextOfLatestToast())
        idle(19_000); booth.tapCorner(5)
        // At 29.5 s the taps still open no dialog; at 30.5 s they do, and the booth stays locked
        // throughout.
        assertSame(blocked, ShadowDialog.getLatestDialog())
        idle(1000); booth.tapCorner(5)
        assertNotSame(blocked, ShadowDialog.getLatestDialog())
        assertTrue(booth.locked())
    }

    @Test
    fun autoLockLocksOnceASecondAfterThePageLoads() {
        Prefs.setAutoLock(app, true); Prefs.setPin(app, "1234")
        val booth = startBooth().get()
        booth.page.webViewClient.onPageFinished(booth.webView, BOOTH_URL)
        // The lock comes 1 s after the load: it has not happened at 900 ms, and it has at 1000 ms.
        idle(900)
        assertFalse(booth.locked())
        idle(100)
        assertTrue(booth.locked())
        booth.stopLockTask()
        // A second load after an unlock does not lock again, even 2 s later.
        booth.page.webViewClient.onPageFinished(booth.webView, BOOTH_URL); idle(2000)
        assertFalse(booth.locked())
    }

    @Test
    fun noAutoLockWhenOffOrWithoutAFourCharacterPin() {
        // Auto-lock needs both the setting on and a four-character PIN; a three-character PIN is
        // not enough.
        for ((autoLock, pin) in listOf(false to "1234", true to "123")) {
            Prefs.setAutoLock(app, autoLock); Prefs.setPin(app, pin)
            val booth = startBooth().get()
            booth.page.webViewClient.onPageFinished(booth.webView, BOOTH_URL); idle(2000)
            assertFalse("$autoLock $pin", booth.locked())
        }
    }

    @Test
    fun backGoesBackUnlessLockedAndSpaceOrEnterTriggerThePage() {
        val booth = startBooth().get()
        booth.page.setCanGoBack(true)
        booth.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, booth.page.goBackInvocations)
        booth.startLockTask()
        // While locked, back neither goes back in the page nor finishes the activity.
        booth.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, booth.page.goBackInvocations)
        assertFalse(booth.isFinishing)
        for (key in listOf(KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_ENTER)) {
            booth.page.scripts.clear()
            // Both keys send the same trigger event to the page, once per press.
            booth.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key))
            assertEquals(1, booth.page.sent("window.onAndroidEvent('hardwareBtn', {'key':'trigger'})").size)
        }
    }

    @Test
    fun pauseResumeTurnAndDestroy() {
        val controller = startBooth()
        val booth = controller.get()
        controller.pause()
        assertTrue(booth.page.wasOnPauseCalled())
        booth.page.scripts.clear()
        // While paused, a battery broadcast sends no status to the page; after resume the same
        // broadcast sends exactly one.
        app.sendBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)); idle(0)
        assertTrue(booth.page.sent("'statusUpdate'").isEmpty())
        controller.resume()
        assertTrue(booth.page.wasOnResumeCalled())
        assertTrue(booth.page.sent("window.fotobudkaBlokada(false)").isNotEmpty())
        app.sendBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)); idle(0)
        assertEquals(1, booth.page.sent("'statusUpdate'").size)
        // A landscape turn keeps the same activity instance and so the same page.
        controller.configurationChange(Configuration(booth.resources.configuration).apply {
            orientation = Configuration.ORIENTATION_LANDSCAPE; screenWidthDp = 800; screenHeightDp = 480
        })
        assertSame("the booth handles a turn itself and keeps its page", booth, controller.get())
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Destroy stops and shuts down speech and stops the watchdog, so 30 s later no script at
        // all reaches the page.
        controller.pause().stop().destroy()
        assertTrue(tts.isStopped && tts.isShutdown)
        booth.page.scripts.clear()
        idle(30_000)
        assertTrue("the watchdog stops with the booth", booth.page.scripts.isEmpty())
    }
}
