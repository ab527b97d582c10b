package ch.gilde.app

import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import ch.gilde.backend.GildeBackend
import io.github.jan.supabase.auth.user.UserSession
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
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

/** A session of [email], signed in by e-mail code at the stand-in outside the app ([type] "email", or "signup" for a new address). */
fun GildeBackend.session(email: String, type: String): UserSession {
    fun post(op: String, body: String) = (URL("$url/auth/v1/$op").openConnection() as HttpURLConnection).run {
        requestMethod = "POST"
        doOutput = true
        setRequestProperty("apikey", key)
        setRequestProperty("Content-Type", "application/json")
        outputStream.use { it.write(body.encodeToByteArray()) }
        inputStream.reader().readText()
    }
    post("otp", """{"email": "$email", "create_user": true}""")
    return json.decodeFromString(post("verify", """{"type": "$type", "token": "${lastCode(email)}", "email": "$email"}"""))
}
