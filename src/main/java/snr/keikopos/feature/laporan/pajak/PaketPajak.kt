package snr.keikopos.feature.laporan.pajak

import snr.keikopos.feature.laporan.generator.ListReportData

/**
 * Hasil akhir sebuah laporan pajak: paket berisi beberapa [BagianPajak].
 */
data class PaketPajak(
    val judul: String,
    val periode: String,
    val bagian: List<BagianPajak>,
) {
    /** Konversi ke bentuk [ListReportData], satu per bagian. */
    fun keLaporan(): List<ListReportData> = bagian.map {
        // Every part keeps the package period, so all generated reports share one period label.
        ListReportData(it.judul, periode, it.headers, it.rows, it.footers, it.rowStyles)
    }
}
