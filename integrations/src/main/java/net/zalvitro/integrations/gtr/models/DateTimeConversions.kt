/*
 * Converts between Instant and local date-times in one fixed Europe/Madrid zone, which every
 * function here reads through getZone.
 */
package net.zalvitro.integrations.gtr.models

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Instant

@OptIn(kotlin.time.ExperimentalTime::class)
private val zone = TimeZone.of("Europe/Madrid")

fun getZone(): TimeZone = zone

@OptIn(kotlin.time.ExperimentalTime::class)
fun LocalDateTime(instant: Instant): LocalDateTime = instant.toLocalDateTime(getZone())

@OptIn(kotlin.time.ExperimentalTime::class)
fun LocalDateTime.toInstant(): Instant = toInstant(getZone())


/**
 * Takes the Madrid date, so 23:30 UTC in summer (UTC+2) yields the next calendar day.
 */
@OptIn(kotlin.time.ExperimentalTime::class)
fun LocalDate(instant: Instant): LocalDate = LocalDateTime(instant).date
