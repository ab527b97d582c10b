/*
 * Classifies a scanned string as a 16-digit card number, a recognised balance-page link, or null.
 * Bare digits are tried first; otherwise http(s) input is rewritten to https, checked by
 * isBoncardBalanceUrl, and its query values are searched for card numbers. Any exception while
 * parsing yields null.
 */
package ch.gilde.app

import java.net.URI
import java.net.URLDecoder

fun parseCardNumber(raw: String): String? {
    return (parseCardScanPayload(raw) as? CardScanPayload.Number)?.number
}

fun parseCardScanPayload(raw: String): CardScanPayload? = runCatching {
    val value = raw.trim()
    if (value.toByteArray(Charsets.UTF_8).size > 2048) return null
    // Grouped input, such as four blocks separated by spaces or hyphens, still matches because
    // those characters are dropped before the check.
    value.digitsOnly()?.let { return CardScanPayload.Number(it) }
    if ('\n' in value || '\r' in value) return null
    val uri = URI(value)
    if (!uri.scheme.equals("https", ignoreCase = true) && !uri.scheme.equals("http", ignoreCase = true)) return null
    val canonical = "https" + value.substring(value.indexOf(':'))
    if (!isBoncardBalanceUrl(canonical)) return null
    val numbers = URI(canonical).rawQuery.orEmpty().split('&').mapNotNull {
        if ('=' !in it) return@mapNotNull null
        URLDecoder.decode(it.substringAfter('='), "UTF-8").digitsOnly()
    }.distinct()
    // Because of distinct(), one number repeated across parameters is accepted, while two
    // different numbers reject the link.
    when (numbers.size) {
        0 -> CardScanPayload.BalanceLink(canonical)
        1 -> CardScanPayload.Number(numbers.single())
        else -> null
    }
}.getOrNull()

fun isBoncardBalanceUrl(raw: String): Boolean = runCatching {
    val uri = URI(raw)
    uri.scheme.equals("https", ignoreCase = true) &&
        uri.rawUserInfo == null && (uri.port == -1 || uri.port == 443) &&
        ((uri.host.equals("shop.boncard.ch", ignoreCase = true) && uri.path == "/gilde/balance") ||
            (uri.host.equals("www.boncard-payment-services.ch", ignoreCase = true) &&
                uri.path.equals("/saldo/defaultsaldo.aspx", ignoreCase = true)))
}.getOrDefault(false)

private fun String.digitsOnly(): String? = filterNot { it.isWhitespace() || it == '-' }
    .takeIf { it.matches(Regex("[0-9]{16}")) }
