package snr.keikopos.feature.laporan.custom

import snr.keikopos.db.RepositoryHelper
import snr.keikopos.models.ReturBeliHeadModel
import snr.keikopos.models.ReturJualHeadModel

/**
 * Retur penjualan per baris (per detail barang). Kalau header tanpa detail, keluar satu
 * baris kosong-barang agar retur tetap terlihat dalam laporan.
 */
private suspend fun returJualBaris(
    dataset: DatasetDef,
    d: String,
    s: String,
): List<Map<String, String>> {
    val repo = RepositoryHelper.returJualRepository
    // At most 20000 headers are read in one page; retur beyond that in the range are not reported.
    // A null result yields an empty report, not an error.
    val riwayat = repo
        .getPagedHistory(pageSize = 20000, dateStart = d, dateEnd = s)
        ?.items ?: emptyList()
    // The repository query already takes the date range, yet rows are filtered again by string
    // comparison on tanggal; this only orders correctly if tanggal, d and s share one sortable
    // text format. A null tanggal becomes "" and drops out whenever d is non-empty.
    val heads = riwayat
        .filter { !it.isDeleted && (it.tanggal ?: "") >= d && (it.tanggal ?: "") <= s }
        .sortedWith(compareBy<ReturJualHeadModel>({ it.tanggal }, { it.noTrx }))
    val out = mutableListOf<Map<String, String>>()
    for (head in heads) {
        // Details are ordered by idx with null treated as 0, so unnumbered lines come first;
        // deleted lines are excluded before the empty check, so a retur whose lines are all
        // deleted still gets one header-only row.
        val details = repo.getDetails(head.noTrx)
            .orEmpty().filter { !it.isDeleted }.sortedBy { it.idx ?: 0 }
        if (details.isEmpty()) {
            out.add(
                rakit(
                    dataset,
                    mapOf(
                        "tanggal" to teks(head.tanggal), "noTrx" to head.noTrx,
                        "customer" to teks(head.customer), "namaCustomer" to teks(head.namaCustomer),
                        "metodeBayar" to teks(head.metodeBayar), "nominal" to angka(head.nominal),
                        "userId" to teks(head.userId),
                    ),
                ),
            )
        } else {
            details.forEach { det ->
                out.add(
                    rakit(
                        dataset,
                        mapOf(
                            "tanggal" to teks(det.tanggal ?: head.tanggal),
                            "noTrx" to teks(det.noTrx ?: head.noTrx),
                            "idx" to bendera(det.idx),
                            "kodeBarang" to teks(det.kodeBarang), "namaBarang" to teks(det.namaBarang),
                            "satuan" to teks(det.satuan), "lokasi" to teks(det.lokasi),
                            "qty" to angka(det.qty), "harga" to angka(det.harga),
                            "subHarga" to angka(det.subHarga),
                            "customer" to teks(head.customer), "namaCustomer" to teks(head.namaCustomer),
                            "metodeBayar" to teks(head.metodeBayar), "nominal" to angka(head.nominal),
                            "userId" to teks(head.userId),
                        ),
                    ),
                )
            }
        }
    }
    return out
}

/** Retur pembelian per baris (per detail barang). */
private suspend fun returBeliBaris(
    dataset: DatasetDef,
    d: String,
    s: String,
): List<Map<String, String>> {
    val repo = RepositoryHelper.returBeliRepository
    val riwayat = repo
        .getPagedHistory(pageSize = 20000, dateStart = d, dateEnd = s)
        ?.items ?: emptyList()
    // Same range filter as retur penjualan; keep both in step so the two reports cover identical
    // dates.
    val heads = riwayat
        .filter { !it.isDeleted && (it.tanggal ?: "") >= d && (it.tanggal ?: "") <= s }
        .sortedWith(compareBy<ReturBeliHeadModel>({ it.tanggal }, { it.noTrx }))
    val out = mutableListOf<Map<String, String>>()
    for (head in heads) {
        val details = repo.getDetails(head.noTrx)
            .orEmpty().filter { !it.isDeleted }.sortedBy { it.idx ?: 0 }
        // A header without detail still yields one row, with item columns left to rakit's
        // defaults.
        if (details.isEmpty()) {
            out.add(
                rakit(
                    dataset,
                    mapOf(
                        "tanggal" to teks(head.tanggal), "noTrx" to head.noTrx,
                        "supplier" to teks(head.supplier), "namaSupplier" to teks(head.namaSupplier),
                        "metodeBayar" to teks(head.metodeBayar), "nominal" to angka(head.nominal),
                        "userId" to teks(head.userId),
                    ),
                ),
            )
        } else {
            details.forEach { det ->
                out.add(
                    rakit(
                        dataset,
                        mapOf(
                            "tanggal" to teks(det.tanggal ?: head.tanggal),
                            "noTrx" to teks(det.noTrx ?: head.noTrx),
                            "idx" to bendera(det.idx),
                            "kodeBarang" to teks(det.kodeBarang), "namaBarang" to teks(det.namaBarang),
                            "satuan" to teks(det.satuan), "lokasi" to teks(det.lokasi),
                            "qty" to angka(det.qty), "harga" to angka(det.harga),
                            "subHarga" to angka(det.subHarga), "hpp" to angka(det.hpp),
                            "supplier" to teks(head.supplier), "namaSupplier" to teks(head.namaSupplier),
                            "metodeBayar" to teks(head.metodeBayar), "nominal" to angka(head.nominal),
                            "userId" to teks(head.userId),
                        ),
                    ),
                )
            }
        }
    }
    return out
}
