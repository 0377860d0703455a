/*
 * Lets the user enter the booth address, an optional PIN and the auto-lock setting, prefilled from
 * Prefs. On save, the first failing check shows a toast and keeps this screen open. Only when all
 * checks pass are the values stored and MainActivity started.
 */
package pl.garnovan.fotobudka

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

class SetupActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setup)

        val urlInput = findViewById<EditText>(R.id.urlInput)
        val pinInput = findViewById<EditText>(R.id.pinInput)
        val autoLockCheck = findViewById<CheckBox>(R.id.autoLockCheck)
        val saveButton = findViewById<Button>(R.id.saveButton)

        // Wczytaj zapisane wartości
        urlInput.setText(Prefs.getUrl(this))
        pinInput.setText(Prefs.getPin(this))
        autoLockCheck.isChecked = Prefs.getAutoLock(this)

        saveButton.setOnClickListener {
            val url = urlInput.text.toString().trim()
            val pin = pinInput.text.toString().trim()

            // Checks run top to bottom, so a URL lacking both https and photobooth.php shows only
            // the HTTPS message.
            when {
                url.isEmpty() -> {
                    Toast.makeText(this, R.string.setup_empty, Toast.LENGTH_SHORT).show()
                }
                !url.startsWith("https://") -> {
                    Toast.makeText(this, R.string.setup_https, Toast.LENGTH_LONG).show()
                }
                !url.contains("photobooth.php") -> {
                    Toast.makeText(this, R.string.setup_wrong, Toast.LENGTH_LONG).show()
                }
                // An empty PIN is allowed and saved as empty; otherwise it must be exactly four
                // characters, so 123 or 12345 is rejected, with no digit check here.
                pin.isNotEmpty() && pin.length != 4 -> {
                    Toast.makeText(this, R.string.pin_need_four, Toast.LENGTH_SHORT).show()
                }
                else -> {
                    Prefs.setUrl(this, url)
                    Prefs.setPin(this, pin)
                    Prefs.setAutoLock(this, autoLockCheck.isChecked)
                    startActivity(Intent(this, MainActivity::class.java))
                    // finish() removes this screen so Back from MainActivity does not return to
                    // setup.
                    finish()
                }
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }
}
