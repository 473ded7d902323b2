package tunnel

import android.content.SharedPreferences

import java.util.concurrent.Callable

/**
 * Clears prefs. With async false it commits at once and returns commit's result; with true it
 * applies in the background and returns true.
 */
class ClearPrefsAction(private val prefs: SharedPreferences, private val async: Boolean) : Callable<Boolean> {
    override fun call(): Boolean {
        val editor = prefs.edit().clear()
        return if (async) { editor.apply(); true } else editor.commit()
    }
}
