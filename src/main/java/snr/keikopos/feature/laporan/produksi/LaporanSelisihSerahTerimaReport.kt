/*
 * Builds a report of the difference between handover value and receipt value for production orders
 * of type "TITIP" within a date range. generateSelisihSerahTerima blocks the calling thread to
 * load orders, partner names, product names and production results. It joins them into rows and
 * passes those to susunSelisihSerahTerima, which sorts them, formats numbers with the caller's fmt
 * and adds a totals footer.
 */
package snr.keikopos.feature.laporan.produksi

import kotlinx.coroutines.runBlocking
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.feature.laporan.generator.ListReportData

/**
 * Susun laporan "Selisih Harga Serah & Harga Terima". Selisih ini biaya jasa
 * rekanan (biaya produksi, dasar PPh 23). Baris diurutkan per tanggal lalu
 * No. SPK; footer TOTAL hanya ada bila ada baris.
 */
fun susunSelisihSerahTerima(
    baris: List<BarisSelisihSerahTerima>,
    dari: String,
    sampai: String,
    fmt: (Double) -> String,
): ListReportData {
    val headers = listOf(
        "Tanggal Terima", "No. SPK", "No. Nota", "Rekanan", "Produk",
        "Qty", "Nilai Serah", "Nilai Terima", "Selisih (Biaya Jasa)",
    )
    // Dates are compared as strings, not parsed values, and rows on the same date are ordered by
    // noSpk.
    val urut = baris.sortedWith(compareBy({ it.tanggal }, { it.noSpk }))
    val rows = urut.map {
        listOf(
            it.tanggal, it.noSpk, it.noNota, it.rekanan, it.produk,
            fmt(it.qty), fmt(it.nilaiSerah), fmt(it.nilaiTerima), fmt(it.selisih),
        )
    }
    // Totals are summed from the raw doubles, so rounding in fmt does not build up across rows.
    // The four blank cells put TOTAL under Produk.
    val footer = if (rows.isEmpty()) emptyList() else listOf(
        "", "", "", "", "TOTAL",
        fmt(urut.sumOf { it.qty }),
        fmt(urut.sumOf { it.nilaiSerah }),
        fmt(urut.sumOf { it.nilaiTerima }),
        fmt(urut.sumOf { it.selisih }),
    )
    return ListReportData(
        "SELISIH HARGA SERAH & HARGA TERIMA",
        "Biaya jasa rekanan (biaya produksi, dasar PPh 23) | Periode: $dari s/d $sampai",
        headers, rows, footer,
    )
}

/**
 * Bangun laporan dari hasil produksi SPK titip pada periode itu, disambung
 * ke nama rekanan & nama produk.
 */
fun generateSelisihSerahTerima(
    dari: String,
    sampai: String,
    fmt: (Double) -> String,
): ListReportData = runBlocking {
    val repo = RepositoryHelper.sumberDataProduksi
    val produkRepo = RepositoryHelper.barangRepository
    // Keyed by noSpk; if a noSpk repeats, associateBy keeps the last order.
    val orderTitip = repo.spkSemua().filter { it.tipeProduksi == "TITIP" }.associateBy { it.noSpk }
    val namaRekanan = repo.rekananSemua().associate { it.id to it.nama }
    // Deleted products are skipped and a null name falls back to the code, so a result whose
    // product is missing shows its code.
    val namaProduk = produkRepo.getVBarangList()
        .filter { it.isDeleted == 0 }
        .associate { it.kode to (it.nama ?: it.kode) }

    val hasil = repo.hasilSemua().filter {
        val tgl = it.tanggal
        // Both ends of the range are inclusive by string comparison. Results with a null date or a
        // non-TITIP order are dropped.
        tgl != null && tgl >= dari && tgl <= sampai && orderTitip.containsKey(it.noSpk)
    }

    val baris = hasil.map { h ->
        val o = orderTitip[h.noSpk]
        BarisSelisihSerahTerima(
            tanggal = h.tanggal ?: "",
            noSpk = h.noSpk,
            noNota = o?.noNota ?: "",
            rekanan = (o?.rekananId)?.let { namaRekanan[it] } ?: "",
            produk = namaProduk[h.kodeProduk] ?: h.kodeProduk,
            qty = h.qty,
            nilaiSerah = h.hargaKesepakatan,
            nilaiTerima = h.nilaiSerah,
        )
    }
    susunSelisihSerahTerima(baris, dari, sampai, fmt)
}
