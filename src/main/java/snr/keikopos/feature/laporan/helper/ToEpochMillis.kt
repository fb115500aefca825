package snr.keikopos.feature.laporan.helper

import java.time.LocalDate
import java.time.ZoneId

/** Awal hari [tanggal] ("yyyy-MM-dd") dalam epoch ms, zona waktu lokal. */
fun toEpochMillis(tanggal: String): Long =
    LocalDate.parse(tanggal.take(10)).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
