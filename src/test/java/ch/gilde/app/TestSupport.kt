package ch.gilde.app

import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import ch.gilde.backend.GildeBackend
import java.io.File
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric

/**
 * Starts the back-end stand-in from stubs/backend, seeded from stubs/backend/seed.json (or [seed]),
 * on the port the build's assets/config.local.json points the app at; stops it after the test.
 * Also creates the manifest's androidx.startup provider, which Android creates at app start and
 * Robolectric only on first use, so supabase's initializers run before the model is made. Each
 * test is a new app process: the static registries that keep the Application of the test before
 * (androidx.startup's, and with it the stored session; the view-model factory's, and with it the
 * files, prefs and services the model uses) are dropped first.
 */
class BackendRule(private val seed: String = "stubs/backend/seed.json") : ExternalResource() {
    lateinit var backend: GildeBackend

    override fun before() {
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "ch.gilde.app.androidx-startup")
        backend = GildeBackend(File(seed), System.getProperty("gilde.backend.port").toInt()).start()
    }

    override fun after() = backend.stop()
}
