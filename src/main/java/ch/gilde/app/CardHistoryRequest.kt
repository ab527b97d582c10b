/*
 * Serializable wallet card id, card number and CVC, encoded as one object.
 */
package ch.gilde.app

import kotlinx.serialization.Serializable

@Serializable
internal data class CardHistoryRequest(
    val p_wallet_card_id: String,
    val p_card_number: String,
    val p_cvc: String,
)
