package snr.keikopos.feature.laporan.custom

import snr.keikopos.db.RepositoryHelper
import snr.keikopos.shared.penjualan.lunasDariSisa

/** Salesman per nomor order; order yang tak ditemukan atau tanpa salesman dilewati. */
private suspend fun salesmanPerOrder(noOrder: Collection<String>): Map<String, String> {
    val repo = RepositoryHelper.jualOrderRepository
    val out: MutableMap<String, String> = LinkedHashMap()
    // Duplicates are dropped so each order number is looked up only once, and blank numbers never
    // reach the repository. Lookups run one after another, one call per distinct order.
    for (n in noOrder.distinct().filter { it.isNotBlank() }) {
        val s = repo.getByNoOrder(n)?.salesman
        // An order that is missing or has a null or blank salesman gets no entry. Callers then
        // read null from the map and pass that to teks.
        if (!s.isNullOrBlank()) out[n] = s
    }
    return out
}

/** Nota penjualan non-void dalam rentang; salesman diambil dari sales order terkait. */
private suspend fun penjualanNota(dataset: DatasetDef, d: String, s: String): List<Map<String, String>> {
    // Only rows with isDeleted exactly 0 are kept. Sorting by noTrx after tanggal gives a fixed
    // row order for notes on the same date.
    val heads = RepositoryHelper.sumberDataLaporan.jualHeads(d, s)
        .filter { it.isDeleted == 0 }
        .sortedWith(compareBy({ it.tanggal }, { it.noTrx }))
    // Order numbers are gathered from all heads before building rows, so the per-row mapping only
    // reads the map. Heads without an order number are skipped here.
    val salesman = salesmanPerOrder(heads.mapNotNull { it.noOrder })
    // The "lunas" flag uses sisaFaktur when it is present and falls back to sisa only when it is
    // null.
    return heads.map { h ->
        rakit(
            dataset,
            mapOf(
                "tanggal" to teks(h.tanggal),
                "noTrx" to h.noTrx,
                "customer" to teks(h.customer),
                "namaCustomer" to teks(h.namaCustomer),
                "salesman" to teks(h.noOrder?.let { salesman[it] }),
                "noOrder" to teks(h.noOrder),
                "metodeBayar" to teks(h.metodeBayar),
                "jTempo" to teks(h.jTempo),
                "total" to angka(h.total),
                "discount" to angka(h.discount),
                "discAkhir" to angka(h.discAkhir),
                "charge" to angka(h.charge),
                "bayar" to angka(h.bayar),
                "sisa" to angka(h.sisa),
                "lunas" to bendera(lunasDariSisa(h.sisaFaktur ?: h.sisa)),
                "userId" to teks(h.userId),
            ),
        )
    }
}

/** Nota pembelian non-void dalam rentang. */
private suspend fun pembelianNota(dataset: DatasetDef, d: String, s: String): List<Map<String, String>> {
    // This uses the same filter and ordering as the sales notes, but with no salesman lookup.
    return RepositoryHelper.sumberDataLaporan.beliHeads(d, s)
        .filter { it.isDeleted == 0 }
        .sortedWith(compareBy({ it.tanggal }, { it.noTrx }))
        .map { h ->
            rakit(
                dataset,
                mapOf(
                    "tanggal" to teks(h.tanggal),
                    "noTrx" to h.noTrx,
                    "supplier" to teks(h.supplier),
                    "namaSupplier" to teks(h.namaSupplier),
                    "noDo" to teks(h.noDo),
                    "metodeBayar" to teks(h.metodeBayar),
                    "jTempo" to teks(h.jTempo),
                    "total" to angka(h.total),
                    "discount" to angka(h.discount),
                    "discAkhir" to angka(h.discAkhir),
                    "sisa" to angka(h.sisa),
                    "lunas" to bendera(lunasDariSisa(h.sisaFaktur ?: h.sisa)),
                    "biayaPerolehan" to angka(h.biayaPerolehan),
                    "tipePpn" to teks(h.tipePpn),
                    "userId" to teks(h.userId),
                ),
            )
        }
}

/** Sales order non-void dalam rentang, satu baris per order. */
private suspend fun salesOrderBaris(dataset: DatasetDef, d: String, s: String): List<Map<String, String>> {
    return RepositoryHelper.jualOrderRepository.getFiltered("", d, s, null, false)
        .filter { it.isDeleted == 0 }
        .sortedWith(compareBy({ it.tanggal }, { it.noOrder }))
        .map { o ->
            rakit(
                dataset,
                mapOf(
                    "tanggal" to teks(o.tanggal),
                    "noOrder" to o.noOrder,
                    "tglKirim" to teks(o.tglKirim),
                    "customer" to teks(o.customer),
                    "namaCustomer" to teks(o.namaCustomer),
                    "salesman" to teks(o.salesman),
                    "status" to o.status,
                    "noTrx" to teks(o.noTrx),
                    "lokasi" to teks(o.lokasi),
                    "catatan" to teks(o.catatan),
                    "total" to angka(o.total),
                    "discount" to angka(o.discount),
                    "discAkhir" to angka(o.discAkhir),
                    "userId" to teks(o.userId),
                ),
            )
        }
}
