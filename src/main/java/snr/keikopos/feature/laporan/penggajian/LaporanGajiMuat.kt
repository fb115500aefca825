/*
 * Reads payroll headers from the repository, keeps those whose period passes a filter, and gathers
 * each kept header's non-deleted detail rows. daftarGaji builds a period label and hands the rows
 * from detailPeriode to laporanDaftarGaji, while buktiPotong filters by period prefix and hands
 * its rows to laporanBuktiPotong.
 */
package snr.keikopos.feature.laporan.penggajian

import snr.keikopos.db.entities.GajiDetailEntity
import snr.keikopos.feature.laporan.generator.ListReportData
import snr.keikopos.feature.laporan.generator.formatReportNumber
import snr.keikopos.shared.repository.PenggajianRepository

object LaporanGajiMuat {

    suspend fun detailPeriode(
        repo: PenggajianRepository,
        periodeDari: String? = null,
        periodeSampai: String? = null
    ): List<GajiDetailEntity> {
        // Only the first 7 characters of each bound are used for the comparison
        val dari = periodeDari?.trim().orEmpty().take(7)
        val sampai = periodeSampai?.trim().orEmpty().take(7)
        // Bounds compare as strings, so order holds only when periods share one fixed-width
        // format; an empty bound leaves that side open.
        val heads = repo.gajiList().filter { h ->
            val p = h.periode.trim()
            (dari.isEmpty() || p >= dari) && (sampai.isEmpty() || p <= sampai)
        }
        val out = mutableListOf<GajiDetailEntity>()
        for (h in heads) {
            // Makes one detail call per kept header and drops rows whose isDeleted is not 0.
            out.addAll(repo.gajiDetail(h.noTrx).filter { it.isDeleted == 0 })
        }
        return out
    }

    suspend fun daftarGaji(
        repo: PenggajianRepository,
        namaPerusahaan: String,
        periodeDari: String? = null,
        periodeSampai: String? = null,
        labelPeriode: String? = null,
        fmt: (Double) -> String = ::formatReportNumber
    ): ListReportData {
        // A non-blank label wins; otherwise the non-blank bounds are joined with " s/d ", and
        // equal bounds appear once.
        val label = labelPeriode?.takeIf { it.isNotBlank() } ?: listOf(periodeDari, periodeSampai)
            .filter { !it.isNullOrBlank() }
            .distinct()
            .joinToString(" s/d ")
        val detail = detailPeriode(repo, periodeDari, periodeSampai)
        return laporanDaftarGaji(namaPerusahaan, label, detail)
    }

    suspend fun buktiPotong(
        repo: PenggajianRepository,
        namaPerusahaan: String,
        tahun: String? = null,
        fmt: (Double) -> String = ::formatReportNumber
    ): ListReportData {
        val t = tahun?.trim().orEmpty()
        // An empty year keeps every header.
        val heads = repo.gajiList().filter { h ->
            t.isEmpty() || h.periode.trim().startsWith(t)
        }
        val baris = mutableListOf<GajiDetailEntity>()
        for (h in heads) baris.addAll(repo.gajiDetail(h.noTrx).filter { it.isDeleted == 0 })
        // An empty year is shown as "-".
        return laporanBuktiPotong(namaPerusahaan, t.ifEmpty { "-" }, baris)
    }
}
