package snr.keikopos.feature.laporan.kartu

import snr.keikopos.feature.laporan.generator.ListReportData
import snr.keikopos.feature.laporan.generator.ReportPaper
import snr.keikopos.feature.laporan.generator.hoistConstantColumns
import snr.keikopos.feature.laporan.generator.toGroupedReport

/**
 * Kartu mutasi per lawan transaksi dengan saldo berjalan (debit − kredit):
 *   saldo awal = saldo awal terkunci (atau 0) + Σ (debit − kredit) sebelum [dari],
 *   lalu tiap mutasi dalam periode (urut tanggal, no. trx): saldo += debit − kredit.
 * Lawan tanpa mutasi periode dan bersaldo awal 0 dilewati. Tanggal dibandingkan per hari.
 */
fun susunKartuMutasi(
    namaLaporan: String,
    daftarLawan: List<MutasiLawan>,
    dari: String,
    sampai: String,
    namaLawanLabel: String,
    labelDebit: String,
    labelCredit: String,
    fmt: (Double) -> String,
    tanggalSaldoAwal: String,
): ListReportData {
    val headers = listOf(namaLawanLabel, "Tanggal", "No. Trx", "Keterangan", labelDebit, labelCredit, "Saldo")
    val rows = mutableListOf<List<String>>()
    for (lawan in daftarLawan.sortedBy { it.nama }) {
        // Sorted by day, then transaction number. Time of day is ignored, so entries on the same
        // day order by noTrx.
        val urut = lawan.mutasi.sortedWith(compareBy({ it.tanggal.take(10) }, { it.noTrx }))
        // Both bounds are inclusive and compared on the first ten characters only.
        val periode = urut.filter { it.tanggal.take(10) >= dari.take(10) && it.tanggal.take(10) <= sampai.take(10) }
        // Entries before dari roll into the opening balance; entries after sampai are ignored. For
        // example, locked 100 plus an earlier debit of 50 and credit of 20 gives 130.
        val saldoAwal = (lawan.saldoAwalTerkunci ?: 0.0) +
            urut.filter { it.tanggal.take(10) < dari.take(10) }.sumOf { it.debit - it.kredit }
        if (periode.isEmpty() && saldoAwal == 0.0) continue
        rows += listOf(lawan.nama, dari, "-", "SALDO AWAL", "", "", fmt(saldoAwal))
        var saldo = saldoAwal
        for (m in periode) {
            saldo += m.debit - m.kredit
            rows += listOf(
                lawan.nama, m.tanggal.take(10), m.noTrx, m.keterangan,
                if (m.debit != 0.0) fmt(m.debit) else "",
                if (m.kredit != 0.0) fmt(m.kredit) else "",
                fmt(saldo),
            )
        }
        // The closing row totals only the period's debits and credits, so the closing balance
        // equals the opening balance plus debits minus credits.
        rows += listOf(lawan.nama, sampai, "-", "SALDO AKHIR", fmt(periode.sumOf { it.debit }), fmt(periode.sumOf { it.kredit }), fmt(saldo))
    }
    val subtitle = "Periode: $dari s/d $sampai" + if (tanggalSaldoAwal.isNotBlank()) " — saldo awal per $tanggalSaldoAwal" else ""
    return ListReportData(namaLaporan, subtitle, headers, rows, paper = ReportPaper.A4_PORTRAIT)
        .hoistConstantColumns().toGroupedReport(listOf(namaLawanLabel))
}
