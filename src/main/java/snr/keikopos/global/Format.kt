package snr.keikopos.global

import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

// Format angka Indonesia: ribuan ".", desimal ",".
private fun pola(pola: String) =
    DecimalFormat(pola, DecimalFormatSymbols(Locale.ROOT).apply {
        // Locale.ROOT with these separators gives the same output whatever the machine's default
        // locale is.
        groupingSeparator = '.'
        decimalSeparator = ','
    }).apply { roundingMode = RoundingMode.HALF_UP }

/** Angka dengan pemisah ribuan dan paling banyak 2 desimal; null ditulis "0". */
fun formatNumber(value: Double?): String = pola("#,##0.##").format(value ?: 0.0)

/** Sama dengan [formatNumber] untuk nilai tak-null, mis. 12500.5 → "12.500,5". */
fun formatThousandSeparator(value: Double): String = formatNumber(value)

/** Rupiah tanpa desimal, mis. "Rp 12.500". */
fun formatCurrency(value: Double): String = "Rp " + pola("#,##0").format(value)

/** Angka dengan tepat [decimals] digit desimal. */
fun formatDecimal(value: Double, decimals: Int): String =
    pola(if (decimals > 0) "#,##0." + "0".repeat(decimals) else "#,##0").format(value)

/** "yyyy-MM-dd[ HH:mm[:ss]]" → "dd/MM/yyyy[ HH:mm]"; teks lain dikembalikan apa adanya. */
fun formatDateTimeString(value: String): String = runCatching {
    val s = value.trim()
    // take(10) must be exactly yyyy-MM-dd; any parse failure returns the input unchanged through
    // getOrDefault.
    val tanggal = LocalDate.parse(s.take(10)).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))
    // Skips the separator at index 10 and keeps only HH:mm, so seconds are dropped.
    val jam = s.drop(11).take(5)
    if (jam.length == 5 && jam[2] == ':') "$tanggal $jam" else tanggal
}.getOrDefault(value)

/** Huruf besar di awal tiap kata, sisanya kecil. */
fun toProperCase(value: String): String =
    value.lowercase().split(' ').joinToString(" ") { it.replaceFirstChar(Char::titlecase) }
