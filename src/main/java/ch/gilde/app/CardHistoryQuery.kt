/*
 * Serializable wallet card id plus integer offset; serial names keep the p_ prefixes.
 */
package ch.gilde.app

import kotlinx.serialization.Serializable

@Serializable
internal data class CardHistoryQuery(
    val p_wallet_card_id: String,
    val p_offset: Int,
)
