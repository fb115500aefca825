package snr.keikopos.feature.laporan.custom

import kotlin.comparisons.compareBy

import snr.keikopos.db.RepositoryHelper

// ═════════════════════════════════════════════════════════════════════
// Pratinjau data — bind dataset & kolom → LIST BARIS. Mengembalikan baris
// murni (Map kolom→nilai string) dalam urutan kolom dataset.
// ═════════════════════════════════════════════════════════════════════

private fun angka(v: Double?): String = v?.toString() ?: ""
/**
 * Null becomes an empty string so every cell in the row is a plain string.
 */
private fun teks(v: String?): String = v ?: ""
private fun bendera(v: Int?): String = v?.toString() ?: ""

/** Rakit satu baris dalam urutan kolom dataset (kunci = kolom.key). */
private fun rakit(dataset: DatasetDef, isi: Map<String, String>): Map<String, String> =
    dataset.kolom.associate { it.key to (isi[it.key] ?: "") }

/**
 * Returns the first match when ids repeat, or null when none match.
 */
fun datasetKatalog(id: String): DatasetDef? = DAFTAR_DATASET.firstOrNull { it.id == id }

/** True bila dataset punya setidaknya satu kolom bertipe TANGGAL. */
fun DatasetDef.punyaKolomPeriode(): Boolean = kolom.any { it.tipe == KolomTipe.TANGGAL }

/**
 * Lengkapi jam default bila `dari`/`sampai` hanya tanggal (atau pakai batas terlebar
 * bila kosong), lalu muat baris dataset. Id tak dikenal menghasilkan daftar kosong.
 */
suspend fun muatBaris(datasetId: String, dari: String?, sampai: String?): List<Map<String, String>> {
    // An unknown id returns an empty list before any query runs.
    val ds = datasetKatalog(datasetId) ?: return emptyList()
    // A 10-character value is taken as a bare date (yyyy-MM-dd) and widened to the start of that
    // day; a null start falls back to the earliest possible timestamp, so the range is open below.
    val d = dari?.let { if (it.length == 10) "$it 00:00:00" else it } ?: "0000-01-01 00:00:00"
    // A bare end date is widened to the last second of the day so that day's rows stay inside the
    // range; a null end means no upper bound.
    val s = sampai?.let { if (it.length == 10) "$it 23:59:59" else it } ?: "9999-12-31 23:59:59"
    return when (datasetId) {
        PENJUALAN_BARIS.id   -> penjualanBaris(ds, d, s)
        PEMBELIAN_BARIS.id   -> pembelianBaris(ds, d, s)
        STOK_BARANG.id       -> stokBarang(ds)
        PIUTANG_CUSTOMER.id  -> piutangCustomer(ds, d, s)
        HUTANG_SUPPLIER.id   -> hutangSupplier(ds, d, s)
        MUTASI_STOK.id       -> mutasiStok(ds)
        KAS_MASUK.id         -> kasMasukBaris(ds, d, s)
        KAS_KELUAR.id        -> kasKeluarBaris(ds, d, s)
        RETUR_JUAL.id        -> returJualBaris(ds, d, s)
        RETUR_BELI.id        -> returBeliBaris(ds, d, s)
        TRANSFER_STOK.id     -> transferStokBaris(ds, d, s)
        STOCK_OPNAME.id      -> stockOpnameBaris(ds, d, s)
        UNIT_BARANG.id       -> unitBarang(ds)
        PENJUALAN_NOTA.id    -> penjualanNota(ds, d, s)
        PEMBELIAN_NOTA.id    -> pembelianNota(ds, d, s)
        SALES_ORDER.id       -> salesOrderBaris(ds, d, s)
        PECAH_STOK.id        -> pecahStokBaris(ds, d, s)
        MASTER_BARANG.id     -> masterBarang(ds)
        MASTER_SUPPLIER.id   -> masterSupplier(ds)
        MASTER_CUSTOMER.id   -> masterCustomer(ds)
        MASTER_USER.id       -> masterUser(ds)
        else -> emptyList()
    }
}

// ── Penjualan: baris ─────────────────────────────────────────────────
private suspend fun penjualanBaris(dataset: DatasetDef, dari: String, sampai: String): List<Map<String, String>> {
    val sumber = RepositoryHelper.getSumberDataLaporan()
    // Header transaksi per rentang (salesman lewat noOrder; user/metode/total/sisa).
    val heads = sumber.jualHeads(dari, sampai)
    // Salesman names are looked up in one batch over the order numbers of all heads; notes without
    // noOrder get an empty salesman.
    val bynoOrder = salesmanPerOrder(heads.mapNotNull { h -> h.noOrder })
    // If two heads share the same noTrx, the last one wins; detail rows with no matching head get
    // empty header fields.
    val headPerNota = heads.associateBy { it.noTrx }
    return sumber.jualDetailsRentang(dari, sampai)
        .sortedWith(
            compareBy({ it.tanggal ?: "" }, { it.noTrx ?: "" }, { it.idx ?: 0 })
        )
        .map { x ->
            val h = headPerNota[x.noTrx]
            // Keys missing from this map, or not among the dataset columns, are dropped or filled
            // with an empty string by rakit, so the row always has exactly the dataset's columns.
            rakit(dataset, mapOf(
                "tanggal" to teks(x.tanggal),
                "noTrx" to x.noTrx,
                "idx" to bendera(x.idx),
                "kodeBarang" to teks(x.kodeBarang),
                "namaBarang" to teks(x.namaBarang),
                "satuan" to teks(x.satuan),
                "lokasi" to teks(x.lokasi),
                "qty" to angka(x.qty),
                "harga" to angka(x.harga),
                "subDiscount" to angka(x.subDiscount),
                "subTotal" to angka(x.subTotal),
                "hpp" to angka(x.hpp),
                "subHpp" to angka(x.subHpp),
                "customer" to teks(h?.customer),
                "namaCustomer" to teks(h?.namaCustomer),
                "salesman" to teks(h?.noOrder?.let { bynoOrder[it] }),
                "metodeBayar" to teks(h?.metodeBayar),
                "userId" to teks(h?.userId),
                "totalNota" to angka(h?.total),
                "sisaNota" to angka(h?.sisa)
            ))
        }
}
