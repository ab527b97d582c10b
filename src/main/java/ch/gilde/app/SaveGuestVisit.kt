package ch.gilde.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import io.github.jan.supabase.postgrest.from
import java.time.LocalDate

private suspend fun saveGuestVisit(
    vm: GildeModel,
    restaurant: Restaurant,
    haptic: androidx.compose.ui.hapticfeedback.HapticFeedback,
    onBack: () -> Unit,
    busy: MutableState<Boolean>,
    date: LocalDate,
    food: MutableIntState,
    hospitality: MutableIntState,
    note: MutableState<String>,
    notice: MutableState<String>,
) {
    // Rejects repeat taps while a save runs. Busy is cleared only on failure, because success
    // leaves the screen.
    if (busy.value) return
    busy.value = true
    val client = vm.client
    val userId = vm.userId
    // No client or user: skip the server insert.
    if (client == null || userId == null) {
        vm.saveMemory(restaurant, true, note.value)
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        onBack()
        return
    }
    runCatching {
        client.from("guest_visits").insert(
            listOf(
                NewVisit(
                    userId,
                    restaurant.id,
                    date.toString(),
                    food.intValue,
                    hospitality.intValue,
                    note.value,
                )
            )
        )
    }.onSuccess {
        // Memory is saved only after the insert succeeds, so a failed insert records nothing.
        vm.saveMemory(restaurant, true, note.value)
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        onBack()
    }.onFailure {
        notice.value = "Der Besuch konnte nicht gespeichert werden. Bitte erneut versuchen."
        // Re-enabling allows a retry. The ratings and note stay in their state holders.
        busy.value = false
    }
}

/** A visit as GildeVisit enters it. */
data class GildeMemory(
    val restaurantId: Long,
    val visitedOn: String,
    val food: Int,
    val hospitality: Int,
    val note: String,
)

private object NoHaptic : androidx.compose.ui.hapticfeedback.HapticFeedback {
    override fun performHapticFeedback(hapticFeedbackType: HapticFeedbackType) {}
}

/**
 * Records the visit in guest_visits and then the memory. When the insert fails the memory is
 * still kept on the device (not synced) and the failure is thrown, so the caller can offer
 * another sync.
 */
internal suspend fun GildeModel.saveCloudMemory(memory: GildeMemory) {
    val restaurant = restaurants.first { it.id == memory.restaurantId }
    var saved = false
    val notice = mutableStateOf("")
    saveGuestVisit(
        this, restaurant, NoHaptic, { saved = true }, mutableStateOf(false), LocalDate.parse(memory.visitedOn),
        mutableIntStateOf(memory.food), mutableIntStateOf(memory.hospitality), mutableStateOf(memory.note), notice,
    )
    if (!saved) {
        // Not through saveMemory: its upsert would fail the same way and drop the memory.
        userId?.let { cloudMemories = cloudMemories + (restaurant.id to Memory(it, restaurant.id, true, memory.note)) }
        throw IllegalStateException(notice.value)
    }
}
