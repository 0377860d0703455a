/*
 * Calls each JavaScript bridge the activity registers on its WebView straight from Kotlin. It
 * checks the effect on Android's services as Robolectric shadows them: diagnostics and version,
 * brightness, vibration, torch, volume, orientation, printing, reload, cache, Wi-Fi settings,
 * toasts, logging and speech. The booth starts lazily on the first bridge lookup. A test can
 * therefore set battery, network, device id or extra shadows first, and the activity sees them
 * from its start.
 */
package pl.garnovan.fotobudka

import android.content.pm.ActivityInfo
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Vibrator
import android.print.PrintManager
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.util.Log
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptsWebView::class])
class BridgesTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Lazy, so a test's own setup lines run before the activity exists.
     */
    private val booth by lazy { startBooth().get() }

    @Suppress("UNCHECKED_CAST")
    private fun <T> bridge(name: String) = booth.page.getJavascriptInterface(name) as T

    @Test
    fun diagnosticStatusAndVersion() {
        shadowOf(app.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 31)
        val network = app.getSystemService(ConnectivityManager::class.java)
        val internet = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
        // Giving the active network the internet capability is what makes isOnline true here;
        // BoothTest leaves it out and sees false.
        shadowOf(network).setNetworkCapabilities(network.activeNetwork, internet)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "booth-3")
        val status = JSONObject(bridge<MainActivity.DiagnosticBridge>("AndroidDiagnostic").getStatus())
        assertEquals(31, status.getInt("batteryLevel"))
        assertEquals("booth-3", status.getString("deviceId"))
        assertTrue(status.getBoolean("isOnline"))
        assertEquals("1.0", bridge<MainActivity.SystemBridge>("AndroidSystem").getVersion())
    }

    @Test
    fun hardware() {
        val hardware = bridge<MainActivity.HardwareBridge>("AndroidHardware")
        // Brightness is clamped: a value below 0 becomes -1, a value above 1 becomes 1, and a
        // value in between is kept, so 0.3 stays 0.3.
        for ((asked, set) in listOf(-0.5f to -1f, 1.7f to 1f, 0.3f to 0.3f)) {
            hardware.setBrightness(asked)
            assertEquals(set, booth.window.attributes.screenBrightness, 0f)
        }
        hardware.vibrate(250)
        val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
        assertTrue(vibrator.isVibrating)
        assertEquals(250, vibrator.milliseconds)
        val cameras = app.getSystemService(CameraManager::class.java)
        // A camera with id 0 must exist for the torch to have something to switch.
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        hardware.toggleTorch(true)
        assertTrue(shadowOf(cameras).getTorchMode("0"))
        hardware.toggleTorch(false)
        assertFalse(shadowOf(cameras).getTorchMode("0"))
        val audio = app.getSystemService(AudioManager::class.java)
        hardware.setVolume(50)
        // 50 percent of the stream's maximum, rounded down by integer division, so a maximum of 15
        // would give 7.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        // Any word other than landscape or portrait leaves the orientation unspecified.
        for ((asked, set) in listOf("landscape" to ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                "portrait" to ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, "sideways" to ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)) {
            hardware.setOrientation(asked)
            assertEquals(set, booth.requestedOrientation)
        }
    }

    @Test
    @Config(shadows = [ScriptsWebView::class, PrintsAsked::class])
    fun printPageAsksThePrintManagerForAJob() {
        bridge<MainActivity.PrintBridge>("AndroidPrint").printPage()
        assertEquals(listOf("Foto"), Shadow.extract<PrintsAsked>(booth.getSystemService(PrintManager::class.java)).jobs)
    }

    @Test
    fun reloadClearCacheAndWifi() {
        val system = bridge<MainActivity.SystemBridge>("AndroidSystem")
        system.reload()
        system.clearCache()
        // Only the bridge's reload counts; clearCache clears the cache without adding a reload.
        assertEquals(1, booth.page.reloadInvocations)
        assertTrue(booth.page.wasClearCacheCalled())
        bridge<MainActivity.NetworkBridge>("AndroidNetwork").openWifi()
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(booth).nextStartedActivity.action)
    }

    @Test
    fun toastLogAndSpeech() {
        bridge<MainActivity.ToastBridge>("AndroidToast").show("Uśmiech!")
        assertEquals("Uśmiech!", ShadowToast.getTextOfLatestToast())
        val log = bridge<MainActivity.LogBridge>("AndroidLog")
        log.i("BoothPage", "gotowe"); log.e("BoothPage", "awaria")
        assertEquals(listOf(Log.INFO to "gotowe", Log.ERROR to "awaria"), ShadowLog.getLogsForTag("BoothPage").map { it.type to it.msg })
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // Polish is made available before the engine reports success, so the init callback can
        // pick it as the speaking language.
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("pl-PL"))
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals(Locale.forLanguageTag("pl-PL"), shadowOf(tts).currentLanguage)
        bridge<MainActivity.SpeechBridge>("AndroidSpeech").say("Trzy, dwa, jeden")
        assertEquals("Trzy, dwa, jeden", shadowOf(tts).lastSpokenText)
    }
}
