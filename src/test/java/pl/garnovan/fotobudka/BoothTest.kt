/*
 * Drives the booth activity through its dealings with the page: loading the saved URL, the camera
 * and microphone prompt, granting page permissions by host, load errors and finished loads, and
 * the timed watchdog that reports status, reloads a silent page and asks for config checks. Each
 * test starts a fresh activity with startBooth and reads the results from the recording WebView
 * shadow. It moves the main looper clock with idle to reach the timed steps.
 */
package pl.garnovan.fotobudka

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.BatteryManager
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.webkit.PermissionRequest
import android.webkit.WebSettings
import android.webkit.WebResourceRequest
import java.lang.reflect.Proxy
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptsWebView::class])
class BoothTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun grantedBoothLoadsTheUrlAtOnceAndKeepsTheScreenOn() {
        val booth = startBooth().get()
        assertEquals(BOOTH_URL, booth.page.lastLoadedUrl)
        assertTrue(booth.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, booth.webView.settings.mixedContentMode)
    }

    @Test
    fun boothAsksForCameraAndMicrophoneFirstAndLoadsAfterTheAnswer() {
        // Without the grant, the page is held back until the permission answer comes; here the
        // answer denies both, and the URL is still loaded.
        val booth = startBooth(granted = false).get()
        assertNull(booth.page.lastLoadedUrl)
        val asked = shadowOf(booth).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), asked.requestedPermissions)
        booth.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        assertEquals(BOOTH_URL, booth.page.lastLoadedUrl)
    }

    /**
     * Records the page's answer, which is either the list of granted resources or the word denied.
     */
    private class Request(host: String) : PermissionRequest() {
        private val origin = Uri.parse("https://$host/photobooth.php")
        var answer: Any? = null
        override fun getOrigin() = origin
        override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
        override fun grant(resources: Array<String>) { answer = resources.toList() }
        override fun deny() { answer = "denied" }
    }

    @Test
    fun pageGetsCameraAndMicrophoneOnlyFromTheBoothHost() {
        val chrome = startBooth().get().page.webChromeClient
        // A host in upper case still counts as the booth host, so the match ignores case; a host
        // that only begins with the booth host is refused.
        val own = Request("BOOTH.Example").also { chrome.onPermissionRequest(it) }
        val other = Request("booth.example.evil.test").also { chrome.onPermissionRequest(it) }
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE), own.answer)
        assertEquals("denied", other.answer)
    }

    /**
     * A proxy stands in for the request; it answers only isForMainFrame and returns null for every
     * other method.
     */
    private fun request(mainFrame: Boolean) = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, method, _ ->
        if (method.name == "isForMainFrame") mainFrame else null
    } as WebResourceRequest

    @Test
    fun loadErrorsAndFinishedPage() {
        val booth = startBooth().get()
        val client = booth.page.webViewClient
        val errorView = booth.findViewById<View>(R.id.errorView)
        // An error in a subframe leaves the error view hidden; only a main-frame error shows it.
        client.onReceivedError(booth.webView, request(mainFrame = false), null)
        assertEquals(View.GONE, errorView.visibility)
        client.onReceivedError(booth.webView, request(mainFrame = true), null)
        assertEquals(View.VISIBLE, errorView.visibility)
        // Cleared so the counts below see only what onPageFinished sends.
        booth.page.scripts.clear()
        client.onPageFinished(booth.webView, BOOTH_URL)
        assertEquals(View.GONE, errorView.visibility)
        // Each finished load installs exactly one print override, which routes window.print to the
        // AndroidPrint bridge.
        assertEquals(1, booth.page.sent("window.print=function(){try{AndroidPrint.printPage();}").size)
        assertTrue(booth.page.sent("window.fotobudkaBlokada(false)").isNotEmpty())
        // By 45 s in, the watchdog has reloaded the page once.
        idle(45_000)
        assertEquals("the watchdog reloads a page that failed once", 1, booth.page.reloadInvocations)
    }

    /**
     * Pulls the JSON argument out of the last statusUpdate script, taking the text between the
     * event name and the end of the call.
     */
    private fun lastStatus(booth: MainActivity) =
        JSONObject(booth.page.sent("'statusUpdate'").last().first.substringAfter("'statusUpdate', ").substringBefore("); }"))

    @Test
    fun watchdogSendsTheStatus() {
        shadowOf(app.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 64)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "booth-7")
        val booth = startBooth().get()
        // By 15 s in, the watchdog has sent a status; with no internet capability set on the
        // active network, it reports offline.
        idle(15_000)
        val status = lastStatus(booth)
        assertEquals(64, status.getInt("batteryLevel"))
        assertEquals("booth-7", status.getString("deviceId"))
        assertFalse(status.getBoolean("isOnline"))
    }

    @Test
    fun silentPageIsReloadedAfter40SecondsAndAPingHoldsThatOff() {
        val booth = startBooth().get()
        // The ping at 35 s restarts the silence count. At 45 s the page is only 10 s past the ping
        // and is kept; at 85 s it is 50 s past the ping and is reloaded once.
        idle(35_000)
        (booth.page.getJavascriptInterface("AndroidWatchdog") as MainActivity.WatchdogBridge).ping()
        idle(10_000)
        assertEquals(0, booth.page.reloadInvocations)
        idle(40_000)
        assertEquals(1, booth.page.reloadInvocations)
    }

    @Test
    fun configRefreshSendsConfigCheckOnceItsSecondsHavePassed() {
        val booth = startBooth().get()
        idle(15_000)
        // The callback gets the page's answer, here 30. At 15 s no configCheck goes out yet, and
        // by 35 s the next answer brings exactly one.
        booth.page.sent("PHOTOBOOTH_CONFIG").last().second!!.onReceiveValue("30")
        assertTrue(booth.page.sent("'configCheck'").isEmpty())
        idle(20_000)
        booth.page.sent("PHOTOBOOTH_CONFIG").last().second!!.onReceiveValue("30")
        assertEquals(1, booth.page.sent("'configCheck'").size)
    }
}
