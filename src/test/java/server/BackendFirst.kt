package server

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * The backend is up before the app is created: Robolectric calls this before it creates each
 * test's Application (the start, StartApp, and every test), so the app's first config fetches reach it.
 */
class BackendFirst : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        BackendServer.start()
    }
}
