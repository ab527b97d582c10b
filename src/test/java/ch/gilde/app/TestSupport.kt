package ch.gilde.app

import androidx.lifecycle.ViewModelProvider
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import ch.gilde.backend.GildeBackend
import java.io.File
import java.lang.reflect.Modifier
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric

/**
 * Starts the back-end stand-in from stubs/backend, seeded from stubs/backend/seed.json (or [seed]), on the
 * port the build's assets/config.local.json points the app at; stops it after the test. Also
 * creates the manifest's androidx.startup provider, which Android creates at app start and
 * Robolectric only on first use, so supabase's initializers run before the model is made. The
 * process-wide AppInitializer and AndroidViewModelFactory are dropped first: they would keep the
 * first test's application, and with it its files, preferences and stored session.
 */
class BackendRule(private val seed: String = "stubs/backend/seed.json") : ExternalResource() {
    lateinit var backend: GildeBackend

    override fun before() {
        for (type in listOf(AppInitializer::class.java, ViewModelProvider.AndroidViewModelFactory::class.java)) {
            type.declaredFields.filter { Modifier.isStatic(it.modifiers) && it.type == type }.forEach { it.isAccessible = true; it.set(null, null) }
        }
        Robolectric.setupContentProvider(InitializationProvider::class.java, "ch.gilde.app.androidx-startup")
        backend = GildeBackend(File(seed), System.getProperty("gilde.backend.port").toInt()).start()
    }

    override fun after() = backend.stop()
}
