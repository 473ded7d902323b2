package tunnel

import android.content.Context

import xray.XrayController

/**
 * Makes the controller and the credential store once per process and hands the same ones back on
 * every call, so that stop and recovery act on what start started.
 */
object ServiceLocator {
    private var controller: XrayController? = null
    private var credentialStore: NativeCredentialStore? = null

    @Synchronized
    fun controller(context: Context): XrayController =
        controller ?: XrayController().also { controller = it }

    @Synchronized
    fun nativeCredentialStore(context: Context): NativeCredentialStore =
        credentialStore ?: NativeCredentialStore(context.applicationContext).also { credentialStore = it }
}
