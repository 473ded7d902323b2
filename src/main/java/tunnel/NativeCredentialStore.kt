package tunnel

import android.content.Context
import android.content.SharedPreferences

import runtime.ActionRunner

/**
 * The saved account's SharedPreferences file, written by the app's sign-in. prepare runs before
 * every establish; stopTunnel clears the file through runner under this object's lock.
 */
class NativeCredentialStore(context: Context) {
    val prefs: SharedPreferences = context.getSharedPreferences("saved_account", Context.MODE_PRIVATE)
    val runner = ActionRunner()
    var hasSavedAccount = false

    @Synchronized
    fun prepare() {
        hasSavedAccount = prefs.all.isNotEmpty()
    }
}
