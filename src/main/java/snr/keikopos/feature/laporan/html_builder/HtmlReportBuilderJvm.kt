package snr.keikopos.feature.laporan.html_builder

import java.time.LocalDateTime
import java.time.Year
import java.time.format.DateTimeFormatter

// ================= DATE & TIME (JVM) =================

internal fun getCurrentYear(): Int =
    Year.now().value

/**
 * Uses the JVM default time zone, formatted day first with 24-hour time, for example "05-03-2024
 * 14:07"; getCurrentYear reads the same clock.
 */
internal fun getCurrentDateTime(): String =
    LocalDateTime
        .now()
        .format(
            DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm")
        )
