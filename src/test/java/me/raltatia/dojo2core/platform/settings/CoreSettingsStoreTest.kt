/*
 * Checks that the settings store writes the server URL, API key and motion level to a DataStore,
 * and that clearing the key leaves the other values in place. Each read takes the first emission
 * of the settings flow, so it sees what the earlier suspending saves wrote.
 */
package me.raltatia.dojo2core.platform.settings

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import me.raltatia.dojo2core.kernel.state.MotionLevel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CoreSettingsStoreTest {
    @Test
    fun `server url, api key and motion level are saved, read back and the key cleared`(): Unit = runBlocking {
        val store = CoreSettingsStore(coreSettingsDataStore(ApplicationProvider.getApplicationContext()))
        // Only the URL save is checked for a Result; the key and motion saves are called just for
        // their effect.
        assertEquals(Result.success(Unit), store.saveServerUrl("http://127.0.0.1:8080"))
        store.saveApiKey("secret")
        store.saveMotionLevel(MotionLevel.MINIMAL)
        val saved = store.settings.first()
        assertEquals("http://127.0.0.1:8080", saved.serverUrl)
        assertEquals("secret", saved.apiKey)
        assertEquals(MotionLevel.MINIMAL, saved.motionLevel)

        store.clearApiKey()
        assertNull(store.settings.first().apiKey)
        // The URL is read again after the clear to show that clearing removes only the key.
        assertEquals("http://127.0.0.1:8080", store.settings.first().serverUrl)
    }
}
