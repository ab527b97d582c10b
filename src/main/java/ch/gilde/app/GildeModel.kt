/*
 * A view model that keeps the restaurant catalog, favorites and visit notes as Compose state,
 * storing them on the device when no user is signed in and in Supabase tables when one is. Config,
 * details and the catalog come from bundled assets at construction, and a cached catalog file may
 * then replace the list. The auth session status is collected for the model's lifetime. Remote
 * writes mark the restaurant id as pending and apply their result only if the same user id is
 * still set when they finish.
 */
package ch.gilde.app

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.CancellationSignal
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.FlowType
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.status.SessionStatus
import io.github.jan.supabase.functions.Functions
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.postgrest.from
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

class GildeModel(app: Application) : AndroidViewModel(app) {

  // bundled restaurant details keyed by restaurant id
  val restaurantDetails: Map<Long, RestaurantExtra> = runCatching {
    // A missing or malformed asset gives an empty map, and a duplicate id keeps the last entry.
    app.assets.open("restaurant-details.json").bufferedReader().use { it.readText() }
      .let { json.decodeFromString<List<RestaurantExtra>>(it) }
      .associateBy { it.id }
  }.getOrDefault(emptyMap())

  /** Runtime config from assets/config.local.json, falling back to assets/config.json. */
  val config: Config = runCatching {
    // Any failure to open or decode config.local.json falls back to config.json, and a failure
    // there is not caught, so construction throws.
    json.decodeFromString<Config>(app.assets.open("config.local.json").bufferedReader().use { it.readText() })
  }.getOrElse {
    json.decodeFromString<Config>(app.assets.open("config.json").bufferedReader().use { it.readText() })
  }

  /** Non-null only when a Supabase URL and key are configured. */
  val client: SupabaseClient? = if (config.supabaseUrl.isNotBlank() && config.supabasePublishableKey.isNotBlank()) {
    createSupabaseClient(config.supabaseUrl, config.supabasePublishableKey) {
      install(Postgrest)
      install(Functions)
      install(Auth) {
        // The scheme and host form the deep link that the PKCE sign-in redirect returns to.
        scheme = "ch.gilde.app.staging"
        host = "login-callback"
        flowType = FlowType.PKCE
      }
    }
  } else {
    null
  }

  var restaurants by mutableStateOf<List<Restaurant>>(
    runCatching {
      json.decodeFromString<List<Restaurant>>(app.assets.open("restaurants.json").bufferedReader().use { it.readText() })
    }.getOrDefault(emptyList())
  )

  // local (incognito) mode favorites persisted on-device
  private val prefs = app.getSharedPreferences("gilde-places", Context.MODE_PRIVATE)
  /**
   * Favorites are stored as decimal strings, and entries that do not parse as Long are dropped.
   * The !! relies on the non-null default.
   */
  var local by mutableStateOf(prefs.getStringSet("favorites", emptySet())!!.mapNotNull { it.toLongOrNull() }.toSet())
  // incognito-mode visit/notes, stored as a JSON-encoded list in the same prefs
  var localMemories by mutableStateOf(
    runCatching {
      // A malformed stored list gives an empty map, and memories with the same restaurant_id keep
      // the last one.
      val raw = prefs.getString("memories", "[]")!!
      json.decodeFromString<List<Memory>>(raw).associateBy { it.restaurant_id }
    }.getOrDefault(emptyMap())
  )
  // signed-in memories keyed by restaurant id
  var cloudMemories by mutableStateOf<Map<Long, Memory>>(emptyMap())
  /**
   * Restaurant ids with a memory upsert in flight. saveMemory ignores a second save for such an id
   * until the first finishes.
   */
  var memoryPending by mutableStateOf<Set<Long>>(emptySet())
  var memoriesReady by mutableStateOf(true)

  // signed-in favorites from guest_favorites
  var cloud by mutableStateOf<Set<Long>>(emptySet())
  /**
   * Restaurant ids with a favorite insert or delete in flight. toggle ignores taps on them.
   */
  var pending by mutableStateOf<Set<Long>>(emptySet())
  var userId by mutableStateOf<String?>(null)
  var email by mutableStateOf<String?>(null)
  var message by mutableStateOf<String?>(null)
  var live by mutableStateOf(false)

  var location by mutableStateOf<android.location.Location?>(null)
  var locating by mutableStateOf(false)

  /**
   * The choice depends only on userId, so a signed-in user sees cloud even while it is still
   * empty.
   */
  val favorites: Set<Long> get() = if (userId == null) local else cloud

  /** Memories of the signed-in user, or the local ones when signed out. */
  val memories: Map<Long, Memory> get() = if (userId == null) localMemories else cloudMemories

  init {
    // use the catalog cached in filesDir, if any
    val cacheFile = java.io.File(app.filesDir, "catalog.json")

    // If the cached file fails to decode, the bundled list stays in place.
    if (cacheFile.exists()) {
      runCatching {
        restaurants = json.decodeFromString<List<Restaurant>>(cacheFile.readText())
      }
    }

    // Follow the auth session for the lifetime of the model.
    viewModelScope.launch {
      // With no client the chain yields null and the coroutine ends without collecting anything.
      client?.auth?.sessionStatus?.collect(GildeModelSessionCollector(this@GildeModel, viewModelScope))
    }

    refresh()
  }

  fun refresh() {
    val client = client ?: return
    viewModelScope.launch { refreshCatalog(client) }
  }

  fun toggle(r: Restaurant) {
    if (r.id in pending) return
    val current = userId
    val c = client
    if (current != null && c != null) {
      // signed-in: mark pending and write to guest_favorites for this user
      val remove = r.id in cloud
      pending = pending + r.id
      viewModelScope.launch {
        val result = runCatching {
          if (remove) {
            c.from("guest_favorites").delete {
              filter {
                eq("user_id", current)
                eq("restaurant_id", r.id)
              }
            }
          } else {
            c.from("guest_favorites").insert(listOf(Favorite(current, r.id)))
          }
        }
        // apply only if the same user is still signed in
        if (result.isSuccess && userId == current) cloud = if (remove) cloud - r.id else cloud + r.id
        // The failure message is shown even if the user has changed since.
        if (result.isFailure) message = "Favorit konnte nicht gespeichert werden. Bitte erneut versuchen."
        // After a user change the pending set belongs to the new state, and logout has already
        // cleared it.
        if (userId == current) pending = pending - r.id
      }
    } else {
      // incognito: local only
      local = if (r.id in local) local - r.id else local + r.id
      // apply() writes asynchronously, while the in-memory set is already updated.
      prefs.edit().putStringSet("favorites", local.map { it.toString() }.toSet()).apply()
    }
  }

  fun saveMemory(r: Restaurant, visited: Boolean, note: String) {
    if (!memoriesReady || r.id in memoryPending) return
    val current = userId
    // Notes are cut to 2000 characters. Signed-out memories carry an empty user id.
    val memory = Memory(current.orEmpty(), r.id, visited, note.take(2000))
    if (current != null && client != null) {
      memoryPending = memoryPending + r.id
      viewModelScope.launch {
        val result = runCatching { client.from("guest_memories").upsert(listOf(memory)) }
        if (result.isSuccess && userId == current) cloudMemories = cloudMemories + (r.id to memory)
        if (result.isFailure && userId == current) message = "Besuch oder Notiz konnte nicht gespeichert werden. Bitte erneut versuchen."
        if (userId == current) memoryPending = memoryPending - r.id
      }
    } else {
      val updated = localMemories + (r.id to memory)
      // commit() writes synchronously and reports success, so localMemories changes only when the
      // device copy was saved.
      val saved = prefs.edit().putString("memories", json.encodeToString(updated.values.toList())).commit()
      if (saved) localMemories = updated else message = "Deine Notiz konnte nicht gespeichert werden."
    }
  }

  fun login(provider: String) {
    val c = client ?: return
    viewModelScope.launch { startLogin(provider, c) }
  }

  fun logout() {
    viewModelScope.launch {
      // With a null client the call yields null without throwing, so the signed-in state is still
      // cleared.
      val result = runCatching { client?.auth?.signOut() }
      if (result.isSuccess) {
        userId = null
        cloud = emptySet()
        // With userId already cleared, the session collector may see no user change and keep
        // these: writes still running for the old user are released here (their results are
        // not applied to the signed-out state).
        pending = emptySet()
        memoryPending = emptySet()
      }
      if (result.isFailure) message = "Abmelden fehlgeschlagen."
    }
  }

  fun locate() {
    // Prefer the network provider; fall back to GPS.
    val app = getApplication<Application>()
    // Only coarse permission is checked. Without it the lookup is skipped and a hint to search by
    // place or postal code is shown.
    if (ContextCompat.checkSelfPermission(app, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      message = "Standort ist optional. Suche nach Ort oder PLZ."
      return
    }
    val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    locating = true
    try {
      // GPS is chosen whenever the network provider is off, even if GPS is off too. Failures from
      // the call below then land in the catch.
      val provider = when {
        lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) -> LocationManager.NETWORK_PROVIDER
        else -> LocationManager.GPS_PROVIDER
      }
      // The callback runs on the main executor, so the Compose state is written on the main
      // thread. A null result leaves location unchanged and shows a message.
      LocationManagerCompat.getCurrentLocation(lm, provider, null as CancellationSignal?, ContextCompat.getMainExecutor(app)) { loc ->
        locating = false
        if (loc != null) location = loc else message = "Standort nicht verfügbar. Suche nach Ort oder PLZ."
      }
    } catch (e: Exception) {
      // Resetting locating here keeps the UI from staying in a locating state when the request
      // throws before any callback.
      locating = false
      message = "Standort nicht verfügbar. Suche nach Ort oder PLZ."
    }
  }

  /** Distance in km from the current location to a restaurant, or null if unknown. */
  fun distance(r: Restaurant): Float? {
    // Either a missing device location or missing coordinates gives null rather than a distance.
    val here = location ?: return null
    val lat = r.latitude ?: return null
    val lon = r.longitude ?: return null
    val target = android.location.Location("restaurant").apply { latitude = lat; longitude = lon }
    // distanceTo returns metres, so 2500 m becomes 2.5 km.
    return here.distanceTo(target) / 1000f
  }
}
