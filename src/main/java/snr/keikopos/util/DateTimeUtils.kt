package snr.keikopos.util

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Both use the system default time zone and read the clock again on each access.
 */
object DateTimeUtils {
    /** Today as "yyyy-MM-dd". */
    val currentDateString: String get() = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))

    /** Now as "yyyy-MM-dd HH:mm:ss", the form dates are stored in. */
    val currentDateTimeString: String get() = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
}
