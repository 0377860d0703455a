/*
 * Keeps the booth address, unlock PIN and auto-lock flag in one private SharedPreferences file,
 * opened by name on each call, so any Context can read or write them. Readers return an empty
 * string or false for keys never saved.
 */
package pl.garnovan.fotobudka

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

object Prefs {
    private const val PREFS_NAME = "fotobudka_prefs"
    private const val KEY_URL = "booth_url"
    private const val KEY_PIN = "lock_pin"
    private const val KEY_AUTO_LOCK = "auto_lock"

    private fun get(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getUrl(context: Context): String =
        get(context).getString(KEY_URL, "") ?: ""

    /**
     * The edit block applies asynchronously, so a read right after still sees the new value.
     */
    fun setUrl(context: Context, url: String) =
        get(context).edit { putString(KEY_URL, url) }

    fun getPin(context: Context): String =
        get(context).getString(KEY_PIN, "") ?: ""

    fun setPin(context: Context, pin: String) =
        get(context).edit { putString(KEY_PIN, pin) }

    fun getAutoLock(context: Context): Boolean =
        get(context).getBoolean(KEY_AUTO_LOCK, false)

    fun setAutoLock(context: Context, value: Boolean) =
        get(context).edit { putBoolean(KEY_AUTO_LOCK, value) }
}
