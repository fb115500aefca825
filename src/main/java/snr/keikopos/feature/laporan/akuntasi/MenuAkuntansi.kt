/*
 * Defines the accounting and payroll menu entries. Each muat blocks on a suspend repository call
 * with runBlocking, which FormLaporan runs on the IO dispatcher. The result then goes through
 * AkuntansiExportConverter, or LaporanGajiMuat for payroll, into ListReportData, with a subtitle
 * built from the filter period. Neraca and Laba Rugi derive a comparison period from compareMode
 * through pembanding. Jurnal Umum also has its own HTML, with a company header read from
 * SessionManager.
 */
package snr.keikopos.feature.laporan.akuntasi

import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import snr.keikopos.data.SessionManager
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.feature.laporan.FilterConfig
import snr.keikopos.feature.laporan.IsianFilter
import snr.keikopos.feature.laporan.MenuLaporan
import snr.keikopos.feature.laporan.html_builder.JurnalUmumBaris
import snr.keikopos.feature.laporan.html_builder.bangunJurnalUmum
import snr.keikopos.feature.laporan.html_builder.buildJurnalUmumHtml
import snr.keikopos.feature.laporan.penggajian.LaporanGajiMuat

/**
 * A getter, so RepositoryHelper.jurnalRepository is read again on each use instead of once at
 * load.
 */
private val jurnal get() = RepositoryHelper.jurnalRepository
private val periode = FilterConfig(showPeriode = true)
private val banding = FilterConfig(showPeriode = true, showCompareMode = true)
/**
 * These values must match the strings pembanding checks; "Tanpa", a blank or any other value means
 * no comparison.
 */
private val opsiBanding = mapOf("compareMode" to listOf("Tanpa", "Bulan Lalu", "Tahun Lalu"))
/**
 * Entries using this config take the year from the first four characters of sampai.
 */
private val tahunan = FilterConfig(showPeriode = true, periodeMode = "tahun")

/** Entri menu laporan akuntansi (grup "Akuntansi") dan penggajian (grup "Penggajian"). */
val menuAkuntansi: List<MenuLaporan> = listOf(
    MenuLaporan("Akuntansi", "Neraca", banding.copy(periodeMode = "tanggal"), opsiBanding, muat = { f ->
        val lalu = pembanding(f)?.second
        AkuntansiExportConverter.neracaToReportData(runBlocking { jurnal.neraca(f.sampai, lalu) },
            "Per ${f.sampai}" + (lalu?.let { " dibanding $it" } ?: ""), lalu != null)
    }),
    MenuLaporan("Akuntansi", "Laba Rugi", banding, opsiBanding, muat = { f ->
        val lalu = pembanding(f)
        AkuntansiExportConverter.labaRugiToReportData(runBlocking { jurnal.labaRugi(f.dari, f.sampai, lalu) },
            label(f) + (lalu?.let { " dibanding ${it.first} s/d ${it.second}" } ?: ""), lalu != null)
    }),
    MenuLaporan("Akuntansi", "Laba Rugi per Bulan", tahunan, muat = { f ->
        val tahun = f.sampai.take(4).toInt()
        AkuntansiExportConverter.labaRugiMultiBulanToReportData(runBlocking { jurnal.labaRugiMultiBulan(tahun) }, tahun)
    }),
    MenuLaporan("Akuntansi", "Neraca Mutasi", periode, muat = { f ->
        AkuntansiExportConverter.neracaMutasiToReportData(runBlocking { jurnal.neracaMutasi(f.dari, f.sampai) }, label(f))
    }),
    MenuLaporan("Akuntansi", "Arus Kas", periode, muat = { f ->
        AkuntansiExportConverter.arusKasToReportData(runBlocking { jurnal.arusKas(f.dari, f.sampai) }, label(f))
    }),
    MenuLaporan("Akuntansi", "Perubahan Modal", periode, muat = { f ->
        AkuntansiExportConverter.perubahanModalToReportData(runBlocking { jurnal.perubahanModal(f.dari, f.sampai) }, label(f))
    }),
    MenuLaporan("Akuntansi", "Buku Besar", FilterConfig(showPeriode = true, showAkun = true), muat = { f ->
        AkuntansiExportConverter.bukuBesarToReportData(runBlocking { jurnal.bukuBesar(f.akun.trim(), f.dari, f.sampai) }, label(f))
    }),
    MenuLaporan("Akuntansi", "Jurnal Umum", periode,
        muat = { f -> AkuntansiExportConverter.jurnalUmumToReportData(jurnalUmum(f), label(f)) },
        html = { f ->
            val p = runBlocking { SessionManager.getInstance().getCurrentPerusahaan() }
            buildJurnalUmumHtml(jurnalUmum(f), label(f), p?.naPer.orEmpty(), p?.alamat.orEmpty(), p?.tlp.orEmpty())
        }),
    MenuLaporan("Penggajian", "Daftar Gaji", periode, muat = { f ->
        runBlocking { LaporanGajiMuat.daftarGaji(RepositoryHelper.penggajianRepository, namaPerusahaan(), f.dari, f.sampai) }
    }),
    MenuLaporan("Penggajian", "Bukti Potong PPh 21", tahunan, muat = { f ->
        runBlocking { LaporanGajiMuat.buktiPotong(RepositoryHelper.penggajianRepository, namaPerusahaan(), f.sampai.take(4)) }
    }),
)

/**
 * Subtitle text for the period, for example "<dari> s/d <sampai>".
 */
private fun label(f: IsianFilter) = "${f.dari} s/d ${f.sampai}"

/**
 * The comparison period of the filter's period: the same dates a month or a year earlier, a
 * month-end staying a month-end (31 March → 29 February); null without comparison.
 */
private fun pembanding(f: IsianFilter): Pair<String, String>? {
    // Number of months to shift back; returning from inside when ends the function with null.
    val bulan = when (f.compareMode) { "Bulan Lalu" -> 1L; "Tahun Lalu" -> 12L; else -> return null }
    // A date on the last day of its month moves to the last day of the shifted month. So a period
    // ending on the last day of a 30-day month compares with the 31st of the month before.
    // Mid-month days are only shifted.
    fun geser(t: String) = LocalDate.parse(t).let { d ->
        d.minusMonths(bulan).let { if (d.dayOfMonth == d.lengthOfMonth()) it.withDayOfMonth(it.lengthOfMonth()) else it }
    }.toString()
    // Each end is shifted on its own. A date that does not parse as ISO throws, which the form
    // shows as a failure.
    return geser(f.dari) to geser(f.sampai)
}

/** The live journals of the period as general-journal rows. */
private fun jurnalUmum(f: IsianFilter): List<JurnalUmumBaris> = runBlocking {
    // Journal heads with a non-zero isDeleted are dropped; the period's details are passed on
    // unfiltered.
    bangunJurnalUmum(jurnal.getHeads(f.dari, f.sampai).filter { it.isDeleted == 0 }, jurnal.getDetails(f.dari, f.sampai))
}

/**
 * Gives an empty name when there is no current company.
 */
private fun namaPerusahaan() = runBlocking { SessionManager.getInstance().getCurrentPerusahaan()?.naPer.orEmpty() }
