/*
 * Shared helpers for the Robolectric tests. Two shadows record what the activity hands to the
 * WebView and to the print manager. startBooth saves the booth URL and brings the launcher
 * activity up to resumed. Two extension properties reach its WebView and that view's recording
 * shadow. Tests list ScriptsWebView in their shadows config so that page resolves, and add
 * PrintsAsked as well before print jobs can be read.
 */
package pl.garnovan.fotobudka

import android.Manifest
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import android.webkit.ValueCallback
import android.webkit.WebView
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWebView

const val BOOTH_URL = "https://booth.example/photobooth.php"

/** Test helper: keeps every script handed to the page with its callback; ShadowWebView keeps only the last. */
@Implements(WebView::class)
class ScriptsWebView : ShadowWebView() {
    /**
     * Grows for the life of the WebView, so tests clear it first when they count only the scripts
     * sent by the next step.
     */
    val scripts = mutableListOf<Pair<String, ValueCallback<String>?>>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script to callback
        // Passing the call on keeps the base shadow's own record of the last script as well.
        super.evaluateJavascript(script, callback)
    }

    /**
     * Matches by substring, so a short marker such as 'statusUpdate' finds every script that
     * carries it, in the order they were sent.
     */
    fun sent(part: String) = scripts.filter { it.first.contains(part) }
}

/** Test helper: Robolectric publishes no print service, so this keeps the names of the print jobs asked for. */
@Implements(PrintManager::class)
class PrintsAsked {
    val jobs = mutableListOf<String>()

    @Implementation
    fun print(name: String, adapter: PrintDocumentAdapter?, attributes: PrintAttributes?): PrintJob? {
        jobs += name
        // Null stands for the job, since no print service exists to create one.
        return null
    }
}

/** Test helper: saves the booth URL and starts the launcher activity with it, camera and microphone granted or not. */
fun startBooth(granted: Boolean = true): ActivityController<MainActivity> {
    val app = RuntimeEnvironment.getApplication()
    // The URL is saved before the activity is built, because without a saved URL the activity
    // finishes and opens setup instead, as SetupTest shows.
    Prefs.setUrl(app, BOOTH_URL)
    if (granted) shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
    // setup() runs create, start, postCreate, resume and visible, so the activity handed back is
    // already resumed.
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

/** Test helper: lets the main looper's clock run on by ms milliseconds. */
fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

val MainActivity.webView: WebView get() = findViewById(R.id.webView)
/**
 * Resolves to the recording shadow only in tests that list ScriptsWebView among their shadows.
 */
val MainActivity.page: ScriptsWebView get() = Shadow.extract(webView)
