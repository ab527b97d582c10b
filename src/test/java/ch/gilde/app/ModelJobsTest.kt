package ch.gilde.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.platform.app.InstrumentationRegistry
import ch.gilde.backend.GildeBackend
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.from
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Steps shared by the model's job tests: taps, e-mail code and provider sign-in, rows of the stand-in. */
abstract class ModelSteps {
    abstract val b: GildeBackend
    abstract val compose: androidx.compose.ui.test.junit4.AndroidComposeTestRule<*, MainActivity>

    val vm: GildeModel get() = ViewModelProvider(compose.activity)[GildeModel::class.java]

    /** Waits for [check], running the main looper, where the model's coroutines resume, in between. */
    fun until(check: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); check() }
    fun shown(s: String) = compose.onAllNodesWithText(s).fetchSemanticsNodes().isNotEmpty()

    /** The node with text [s] once it shows, scrolled into view in the screen's list. */
    fun on(s: String): SemanticsNodeInteraction {
        until { shown(s) || runCatching { compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(s)) }.isSuccess }
        return compose.onNodeWithText(s).also { runCatching { it.performScrollTo() } }
    }

    fun tap(s: String) { on(s).performClick() }
    fun back() = compose.activity.onBackPressedDispatcher.onBackPressed()
    fun icon(description: String): SemanticsNodeInteraction {
        until { compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }
        return compose.onNodeWithContentDescription(description)
    }
    fun type(label: String, text: String) { on(label).performTextInput(text) }
    fun rows(table: String) = b.rows(table)
    fun insert(table: String, row: String) = b.insert(table, Json.parseToJsonElement(row).jsonObject)
    operator fun JsonObject.invoke(key: String) = this[key]?.jsonPrimitive?.contentOrNull

    /** Onboarding "Zur Anmeldung" → "Mit E-Mail fortfahren" → code → signed in. */
    fun signIn(email: String = ANNA) {
        tap("Zur Anmeldung")
        tap("Mit E-Mail fortfahren")
        codeSignIn(email)
    }

    /**
     * Anna signed in, once her stored favourite has loaded: a write the test makes before the
     * session's load is applied would be overwritten by it.
     */
    fun signInWithAFavourite() {
        insert("guest_favorites", """{"user_id": "$ANNA_ID", "restaurant_id": 8}""")
        signIn()
        until { 8L in vm.cloud }
    }

    fun codeSignIn(email: String) {
        type("E-Mail", email)
        tap("Code senden")
        until { b.lastCode(email) != null }
        type("Code", b.lastCode(email)!!)
        tap("Anmelden")
        until { vm.userId != null }
    }

    /** Follows the provider page the app opened (302 to the callback) and delivers the callback to MainActivity. */
    fun providerCallback() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        until { app.peekNextStartedActivity() != null }
        val page = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertTrue(page.dataString, page.dataString!!.startsWith("${b.url}/auth/v1/authorize?provider=google&redirect_to="))
        val http = URL(page.dataString).openConnection() as HttpURLConnection
        http.instanceFollowRedirects = false
        assertEquals(302, http.responseCode)
        deliver(http.getHeaderField("Location"))
    }

    fun deliver(uri: String) {
        val launch = compose.activity.intent
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
        // ActivityScenario knows its activity by the launch intent, which onNewIntent's setIntent replaced.
        compose.activity.intent = launch
    }

    companion object {
        const val ANNA = "anna.meier@example.ch"
        const val ANNA_ID = "5d0c6a2e-1f3b-4c8e-9a71-2b6f0e4d9c11"
        const val LUCA_ID = "8e4b2f90-7c1a-4d35-b6e2-9f0a3c5d7e22"

        /** The memory dialog (a text field in a dialog) never idles on screens wider than 320dp (robolectric#8460). */
        const val NARROW = "w320dp-h891dp-port-xhdpi"
    }
}

@RunWith(RobolectricTestRunner::class)
class ModelJobsTest : ModelSteps() {
    @get:Rule(order = 0)
    val stand = BackendRule()

    @get:Rule(order = 1)
    override val compose = createAndroidComposeRule<MainActivity>()

    override val b get() = stand.backend
    private val seehus get() = vm.restaurants.first { it.id == 1L }

    @Test
    fun emailCodeSignInFromOnboardingAndProfileAndSignOut() {
        // E-mail sign-in, a new address typed with spaces and capitals: sent to the normalised address; a wrong code is refused.
        tap("Zur Anmeldung")
        tap("Mit E-Mail fortfahren")
        type("E-Mail", "  Neu.Gast@Example.CH ")
        tap("Code senden")
        until { b.lastCode("neu.gast@example.ch") != null }
        val code = b.lastCode("neu.gast@example.ch")!!
        type("Code", if (code == "000000") "111111" else "000000")
        tap("Anmelden")
        on("Der Code ist ungültig oder abgelaufen. Bitte fordere einen neuen an.")
        on("Code").performTextClearance()
        // The stand-in takes a new user's code only as "signup": the EMAIL try fails, the SIGNUP retry signs in.
        type("Code", code)
        tap("Anmelden")
        until { vm.email == "neu.gast@example.ch" }
        on("Restaurants")
        // Sign out from the profile.
        tap("Profil")
        on("neu.gast@example.ch")
        tap("Abmelden")
        on("Mit E-Mail-Code anmelden")
        assertEquals(null, vm.userId)
        // E-mail sign-in from the profile, a confirmed user (EMAIL at once); back on the profile signed in.
        tap("Mit E-Mail-Code anmelden")
        codeSignIn(ANNA)
        on(ANNA)
        on("Abmelden")
        assertEquals(ANNA_ID, vm.userId)
    }

    @Test
    fun providerSignInThroughTheCallback() {
        tap("Zur Anmeldung")
        tap("Mit Google fortfahren")
        // Provider sign-in: a callback with an error parameter only sets the message.
        deliver("ch.gilde.app.staging://login-callback?error=access_denied")
        on("Anmeldung wurde abgebrochen oder konnte nicht abgeschlossen werden.")
        tap("OK")
        providerCallback()
        until { vm.userId == LUCA_ID }
        on("Seehus am Quai")
        assertEquals("luca.brunner@example.ch", vm.email)
    }

    @Test
    fun sessionLoadsCloudDataAndAUserChangeClearsIt() {
        insert("guest_favorites", """{"user_id": "$ANNA_ID", "restaurant_id": 2}""")
        insert("guest_memories", """{"user_id": "$ANNA_ID", "restaurant_id": 1, "visited": true, "note": "Fensterplatz"}""")
        insert("guest_favorites", """{"user_id": "$LUCA_ID", "restaurant_id": 3}""")
        signIn()
        until { vm.memoriesReady && vm.cloud == setOf(2L) }
        assertEquals("Fensterplatz", vm.memories[1L]?.note)
        on("Seehus am Quai")
        icon("Schon besucht").assertExists()
        // The session: another user signs in (a provider callback) without signing out first.
        vm.login("google")
        providerCallback()
        until { vm.userId == LUCA_ID && vm.cloud == setOf(3L) && vm.memoriesReady }
        assertEquals(emptyMap<Long, Memory>(), vm.memories)
    }

    @Test
    @Config(qualifiers = NARROW)
    fun favouriteAndMemorySignedIn() {
        signInWithAFavourite()
        tap("Seehus am Quai")
        // Favourites in guest_favorites: add, then remove.
        icon("Als Favorit speichern").performClick()
        until { rows("guest_favorites").any { it("user_id") == ANNA_ID && it("restaurant_id") == "1" } }
        until { vm.pending.isEmpty() }
        icon("Favorit entfernen").performClick()
        until { rows("guest_favorites").none { it("restaurant_id") == "1" } && vm.favorites == setOf(8L) }
        // Memories in guest_memories, shown on the detail.
        tap("Merken")
        compose.onNode(isToggleable()).performClick()
        type("Private Notiz", "Fensterplatz reservieren")
        tap("Speichern")
        until { rows("guest_memories").singleOrNull()?.let { it("visited") == "true" && it("note") == "Fensterplatz reservieren" } == true }
        on("✓ Besucht")
        on("Fensterplatz reservieren")
        // The model cuts a note at 2000 characters.
        vm.saveMemory(seehus, true, "x".repeat(2500))
        until { rows("guest_memories").single()("note")?.length == 2000 }
    }

    @Test
    fun visitSignedOutSignedInAndAFailedSync() {
        // A visit without an account: no ratings, the memory stays on the device.
        tap("Zur Anmeldung")
        tap("Ohne Konto entdecken")
        tap("Seehus am Quai")
        tap("Besuch eintragen")
        on("Ohne Konto speichern wir deinen Besuch und deine Notiz nur auf diesem Gerät.")
        assertTrue(!shown("Essen"))
        type("Notiz", "Lokal notiert")
        tap("Besuch eintragen")
        until { vm.localMemories[1L]?.note == "Lokal notiert" }
        on("✓ Besucht")
        // Signed in: the visit with its ratings in guest_visits, then the memory.
        back()
        tap("Profil")
        tap("Mit E-Mail-Code anmelden")
        codeSignIn(ANNA)
        tap("Restaurants")
        tap("Seehus am Quai")
        tap("Besuch eintragen")
        compose.onAllNodesWithContentDescription("4 von 5")[0].performClick()
        type("Notiz", "Zander")
        tap("Besuch eintragen")
        until { rows("guest_memories").isNotEmpty() }
        on("✓ Besucht")
        val visit = rows("guest_visits").single()
        assertEquals(
            listOf(ANNA_ID, "1", LocalDate.now(java.time.ZoneOffset.UTC).toString(), "4", "5", "Zander"),
            listOf("user_id", "restaurant_id", "visited_on", "food_rating", "hospitality_rating", "note").map { visit(it) },
        )
        assertEquals("Zander", rows("guest_memories").single()("note"))
        // A failed sync (the session was ended elsewhere) keeps the memory and says so on the visit screen.
        val logout = URL("${b.url}/auth/v1/logout?scope=global").openConnection() as HttpURLConnection
        logout.requestMethod = "POST"
        logout.setRequestProperty("apikey", b.key)
        logout.setRequestProperty("Authorization", "Bearer " + vm.client!!.auth.currentAccessTokenOrNull())
        assertEquals(204, logout.responseCode)
        tap("Besuch eintragen")
        on("Notiz").performTextClearance()
        type("Notiz", "Offline notiert")
        tap("Besuch eintragen")
        until { vm.memories[1L]?.note == "Offline notiert" }
        on("Der Besuch wurde gespeichert. Synchronisation erneut versuchen: Der Besuch konnte nicht gespeichert werden. Bitte erneut versuchen.")
        assertEquals(null, vm.message)
    }

    @Test
    fun catalogRefreshCachesAndAFailedRefreshKeepsIt() {
        until { vm.live }
        insert("guest_restaurants", """{"id": 9, "name": "Gasthaus Neu", "slug": "neu", "street": "Dorfstrasse 1", "postal_code": "9000",
            "city": "St. Gallen", "canton": "SG", "description": "Neu im Guide.", "categories": ["Saisonal"]}""")
        // The catalog: refresh replaces the list and writes filesDir/catalog.json.
        vm.refresh()
        tap("Zur Anmeldung")
        tap("Ohne Konto entdecken")
        until { vm.restaurants.size == 9 }
        on("Gasthaus Neu")
        val app = RuntimeEnvironment.getApplication()
        assertTrue(File(app.filesDir, "catalog.json").readText().contains("Gasthaus Neu"))
        // An unreadable catalog: the next start reads the cache; a failed refresh keeps the list and says so.
        insert("guest_restaurants", """{"id": 10, "name": "Ohne Adresse"}""")
        val next = GildeModel(app)
        assertEquals(9, next.restaurants.size)
        vm.refresh()
        on("Live-Katalog nicht erreichbar. Der gespeicherte Bestand bleibt verfügbar.")
        until { next.message != null }
        assertEquals(listOf(9, 9), listOf(vm.restaurants.size, next.restaurants.size))
    }

    @Test
    fun reviewsListSubmitAndASecondPendingIsRefused() {
        signIn()
        tap("Seehus am Quai")
        tap(" Erfahrungen aus der Community")
        until { compose.onAllNodes(hasText("18.05.2025", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        type("Was hat dich überzeugt? Was könnte verbessert werden?", "Sehr feiner Zander und ein freundlicher Service.")
        tap("Zur Prüfung einreichen")
        on("Danke. Deine Bewertung wartet jetzt auf Prüfung und wird nie ungeprüft veröffentlicht.")
        tap("Zur Prüfung einreichen")
        on("Sobald deine bestehende Bewertung freigegeben oder abgelehnt wurde, kannst du wieder eine einreichen.")
        assertEquals(listOf("pending"), rows("guest_reviews").filter { it("user_id") == ANNA_ID }.map { it("status") })
    }

    @Test
    fun inquiryConsentAndApplicationSignedOutThenIn() {
        tap("Zur Anmeldung")
        tap("Ohne Konto entdecken")
        tap("Profil")
        // Signed out, each form asks to sign in first.
        for ((entry, hint) in listOf(
            " Geschäftsstelle kontaktieren" to "Bitte melde dich im Profil an, damit wir deine Anfrage zuordnen können.",
            " Benachrichtigungen & Newsletter" to "Melde dich an, um deine Wahl zu speichern.",
            "Gilde werden" to "Für den Antrag ist ein Anmeldecode erforderlich. Bitte nutze den Mitgliederzugang.",
            " Mitgliederbereich & Shop" to "Melde dich im Profil an. Danach erkennen wir deine Mitgliedschaft automatisch.",
        )) {
            tap(entry)
            on(hint)
            back()
        }
        tap("Mit E-Mail-Code anmelden")
        codeSignIn(ANNA)
        // Contact the office.
        tap(" Geschäftsstelle kontaktieren")
        type("Betreff", "Gutschein")
        type("Deine Nachricht", "Wie lange ist mein Gutschein gültig?")
        tap("Anfrage absenden")
        on("Danke. Deine Anfrage wurde sicher übermittelt.")
        assertEquals("Gutschein", rows("support_inquiries").single { it("user_id") == ANNA_ID }("subject"))
        back()
        // Notification and newsletter consent, with the notification permission given (Android asks only for a permission the manifest declares).
        val app = RuntimeEnvironment.getApplication()
        val declared = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in declared)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        insert("guest_preferences", """{"user_id": "$ANNA_ID", "push_opt_in": false, "newsletter_opt_in": true}""")
        tap(" Benachrichtigungen & Newsletter")
        val switches = compose.onAllNodes(isToggleable())
        until { runCatching { switches[1].assertIsOn() }.isSuccess } // the stored choice has loaded
        switches[0].performClick()
        switches[1].performClick()
        tap("Auswahl speichern")
        on("Deine Auswahl wurde gespeichert.")
        val consent = rows("guest_preferences").single()
        assertEquals(
            listOf(ANNA_ID, "true", "false", null),
            listOf("user_id", "push_opt_in", "newsletter_opt_in", "newsletter_opted_in_at").map { consent(it) },
        )
        assertTrue(consent("push_opted_in_at") != null)
        back()
        // Apply to join the guild.
        tap("Gilde werden")
        type("Vorname", "Anna")
        type("Nachname", "Meier")
        type("Postleitzahl", "8002")
        type("Ort", "Zürich")
        tap("Antrag senden")
        on("Dein Antrag ist eingegangen.")
        assertEquals("submitted", rows("gilde_friend_applications").single { it("user_id") == ANNA_ID }("status"))
    }

    @Test
    fun memberAreaCorrectionAndShopOrder() {
        signIn()
        tap("Profil")
        tap(" Mitgliederbereich & Shop")
        // Member area: the linked profile, then a correction that shows in the list.
        on("Anna Meier")
        on("✓ Mitgliedschaft verbunden")
        type("Neuer Wert", "Annemarie")
        tap("Änderung speichern")
        until { rows("fairgate_corrections").isNotEmpty() && !shown("Wird gespeichert …") }
        on("Änderung wurde übermittelt.")
        on("In Prüfung")
        val correction = rows("fairgate_corrections").single()
        assertEquals(listOf(ANNA_ID, "first_name", "Annemarie"), listOf("user_id", "field", "proposed_value").map { correction(it) })
        // Partner content: the shop, a product, an order request for two.
        tap("Gilde-Shop")
        on("Gilde-Geschenkkarte 100")
        tap("Gilde-Geschenkkarte 100")
        tap("+")
        type("Nachricht an die Geschäftsstelle", "Bitte als Geschenk")
        tap(" Bestellanfrage senden")
        on("Deine Bestellanfrage wurde gesendet. Die Geschäftsstelle meldet sich bei dir.")
        val order = rows("gilde_shop_requests").single()
        assertEquals(listOf(ANNA_ID, "product-1", "2", "Bitte als Geschenk"), listOf("user_id", "product_id", "quantity", "note").map { order(it) })
    }

    @Test
    @Config(qualifiers = NARROW)
    fun pendingWritesAreGuardedAndAUserChangeDropsTheirResult() {
        signInWithAFavourite()
        tap("Seehus am Quai")
        // The stand-in answers nothing while its lock is held, so the writes stay pending.
        synchronized(b) {
            icon("Als Favorit speichern").performClick()
            tap("Merken")
            tap("Speichern")
            compose.waitForIdle()
            icon("Als Favorit speichern").assertIsNotEnabled()
            on("Merken").assertIsNotEnabled()
            vm.toggle(seehus) // a second tap while the first write runs is ignored
            vm.saveMemory(seehus, true, "ignoriert")
        }
        until { vm.pending.isEmpty() && vm.memoryPending.isEmpty() }
        assertEquals(setOf(1L, 8L), vm.cloud)
        assertEquals(2, rows("guest_favorites").size)
        assertEquals("false", rows("guest_memories").single()("visited"))
        // The user changes (signed out here) while a favourite is written: its result is not applied.
        synchronized(b) {
            vm.toggle(vm.restaurants.first { it.id == 3L })
            runBlocking { vm.client!!.auth.clearSession() }
            until { vm.userId == null }
        }
        until { rows("guest_favorites").size == 3 }
        compose.waitForIdle()
        assertEquals(emptySet<Long>(), vm.cloud + vm.pending)
    }

    @Test
    fun signingOutWhileWritesRunLeavesTheLocalOnesFree() {
        signInWithAFavourite()
        val again = b.session(ANNA, "email")
        // Taken once: reaching the view model through the activity runs the main looper.
        val model = vm
        val place = seehus
        val token = model.client!!.auth.currentAccessTokenOrNull()
        // "Abmelden": the stand-in ends the session first, then answers a favourite and a memory
        // written before the app has its answer, while the session's own load runs again.
        model.logout()
        while (runCatching { (URL("${b.url}/auth/v1/user").openConnection() as HttpURLConnection).run {
                setRequestProperty("apikey", b.key)
                setRequestProperty("Authorization", "Bearer $token")
                responseCode
            } }.getOrNull() != 401) Thread.sleep(20)
        synchronized(b) {
            model.toggle(place)
            model.saveMemory(place, true, "Vor dem Abmelden")
            runBlocking { model.client!!.auth.importSession(again) }
            until { model.userId == null }
        }
        until { model.pending.isEmpty() && model.memoryPending.isEmpty() }
        model.toggle(place)
        model.saveMemory(place, true, "Auf dem Gerät")
        assertEquals(setOf(1L), model.local)
        assertEquals("Auf dem Gerät", model.localMemories[1L]?.note)
    }

    @Test
    fun aFailedMemoryLoadKeepsSavingDisabled() {
        insert("guest_memories", """{"user_id": "$ANNA_ID", "restaurant_id": 1, "visited": "bald"}""")
        signIn()
        on("Deine Besuche und Notizen konnten nicht geladen werden.")
        tap("OK")
        tap("Seehus am Quai")
        on("Merken").assertIsNotEnabled()
        vm.saveMemory(seehus, true, "Trotzdem")
        compose.waitForIdle()
        assertEquals(1, rows("guest_memories").size)
        assertTrue(!vm.memoriesReady && vm.memoryPending.isEmpty())
    }
}

/** A provider user whose e-mail is not confirmed (src/test/resources/unconfirmed-seed.json). */
@RunWith(RobolectricTestRunner::class)
class UnconfirmedReviewTest : ModelSteps() {
    @get:Rule(order = 0)
    val stand = BackendRule("src/test/resources/unconfirmed-seed.json")

    @get:Rule(order = 1)
    override val compose = createAndroidComposeRule<MainActivity>()

    override val b get() = stand.backend

    @Test
    fun anUnconfirmedUserCannotSubmitAReview() {
        tap("Zur Anmeldung")
        tap("Mit Google fortfahren")
        providerCallback()
        until { vm.userId != null }
        tap("Seehus am Quai")
        tap(" Erfahrungen aus der Community")
        on("Bestätige zuerst deine E-Mail-Adresse, um eine Bewertung einzureichen.")
        assertTrue(!shown("Zur Prüfung einreichen"))
        // The back end refuses the app's review insert with the row-level security error the app names.
        val refused = runCatching {
            runBlocking { vm.client!!.from("guest_reviews").insert(NewReview(vm.userId!!, 1, 5, "Ohne bestätigte Adresse eingereicht.")) }
        }
        assertTrue(refused.exceptionOrNull()?.message.orEmpty().contains("row-level security"))
    }
}
