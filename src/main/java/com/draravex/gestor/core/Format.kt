package com.draravex.gestor.core

import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime

/** R$ formatting. Money is locale-neutral in the app: "R$ 12,50". */
fun money(value: Double?): String {
    if (value == null) return "-"
    // Rounds to whole cents first: 12.499 → 1250 → reais 12, centavos "50" → "R$ 12,50".
    val cents = kotlin.math.round(value * 100).toLong()
    // The sign goes in front, once: -12.5 → "R$ -12,50", -0.5 → "R$ -0,50".
    val sign = if (cents < 0) "-" else ""
    val reais = kotlin.math.abs(cents) / 100
    val centavos = (kotlin.math.abs(cents) % 100).toString().padStart(2, '0')
    return "R$ $sign$reais,$centavos"
}

/**
 * Strings that are not numeric render as "-", the same as null.
 */
fun money(value: String?): String = money(value?.toDoubleOrNull())

/** Parse an ISO-ish timestamp into an Instant; values without an offset are read as UTC. */
fun parseBackendInstant(value: String?): Instant? {
    if (value.isNullOrBlank()) return null
    // Values with Z or an offset parse as an Instant; the rest are read as local time in UTC.
    // Anything else yields null.
    return runCatching { Instant.parse(value) }.getOrNull()
        ?: runCatching { LocalDateTime.parse(value).toInstant(TimeZone.UTC) }.getOrNull()
}

/** Elapsed label: "3:07" (m:ss) until <1h, then "1h07". */
fun elapsedLabel(since: Instant?, now: Instant): String {
    if (since == null) return "-"
    // Clamped at zero, so a future start shows "0:00". Example: 3727 s → hours 1, minutes 2 →
    // "1h02".
    val totalSeconds = (now - since).inWholeSeconds.coerceAtLeast(0)
    val hours = totalSeconds / 3600
    val minutes = (totalSeconds % 3600) / 60
    val seconds = totalSeconds % 60
    return if (hours > 0) "${hours}h${minutes.toString().padStart(2, '0')}"
    else "$minutes:${seconds.toString().padStart(2, '0')}"
}

/** Age severity: >=20 min DANGER, >=10 min WARN by default. */
fun elapsedSeverity(
    since: Instant?,
    now: Instant,
    warnMinutes: Int = 10,
    dangerMinutes: Int = 20,
): ElapsedSeverity {
    if (since == null) return ElapsedSeverity.OK
    // inWholeMinutes truncates, so 9m59s is still OK and exactly 10m is WARN.
    val minutes = (now - since).inWholeMinutes
    return when {
        minutes >= dangerMinutes -> ElapsedSeverity.DANGER
        minutes >= warnMinutes -> ElapsedSeverity.WARN
        else -> ElapsedSeverity.OK
    }
}

/** HH:mm in the device timezone for compact card times. */
fun hourLabel(value: String?): String {
    val instant = parseBackendInstant(value) ?: return "-"
    // Uses the device time zone, so the same backend value shows different hours on devices in
    // different zones.
    val local = instant.toLocalDateTime(TimeZone.currentSystemDefault())
    return "${local.hour.toString().padStart(2, '0')}:${local.minute.toString().padStart(2, '0')}"
}
