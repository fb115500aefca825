/*
 * Builds the grouped sales report for one period. It loads the period's sale note headers once,
 * then the `when` on `groupBy` picks a path. The three item groupings aggregate detail lines per
 * item code, and the note groupings aggregate headers per key through the local `perNota` helper
 * using `nettoNota`. Every branch yields a list of `SalesGroupRow`, and the grand total is the sum
 * of those rows' `nilai`. Each repository read runs under `runBlocking`, so the caller's thread
 * waits for the whole load.
 */
package snr.keikopos.feature.laporan.penjualan

import kotlinx.coroutines.runBlocking
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.db.entities.JualDetailEntity
import snr.keikopos.db.entities.JualHeadEntity

/** Pengelompokan laporan penjualan (SalesGroupedReportGenerator). */
enum class SalesGroupBy { BARANG, TOP_SALES, CUSTOMER, USER, SALES_USERS, TIPE_CUSTOMER, NOTA, CARA_BAYAR, SALES_STOCK }

/** One group row; which fields are shown depends on the grouping. */
data class SalesGroupRow(
    val label: String,
    val qty: Double = 0.0,
    val nilai: Double = 0.0,
    val profit: Double = 0.0,
    val count: Int = 0,
    val tunai: Double = 0.0,
    val nonTunai: Double = 0.0,
)

/**
 * Result of `muatSalesGroupReportData`. `fromDate` and `toDate` are the `dari`/`sampai` strings as
 * passed in, and `grandTotal` always equals the sum of `nilai` over `groups`.
 */
data class SalesGroupReportData(
    val groupBy: SalesGroupBy,
    val fromDate: String,
    val toDate: String,
    val groups: List<SalesGroupRow>,
    val grandTotal: Double,
)

/** Nilai bersih nota: total − diskon − diskon akhir + charge. */
internal fun nettoNota(h: JualHeadEntity): Double = h.total - (h.discount ?: 0.0) - (h.discAkhir ?: 0.0) + (h.charge ?: 0.0)

/** Nilai bersih baris: subtotal − diskon baris. */
private fun nettoBaris(d: JualDetailEntity): Double = (d.subTotal ?: 0.0) - (d.subDiscount ?: 0.0)

/**
 * Kelompokkan penjualan periode menurut [groupBy]. Barang: nilai & laba dari baris detail (TOP_SALES
 * urut nilai terbesar; SALES_STOCK: stok = sisa + terjual, sisa = stok sekarang). Lainnya: nilai
 * bersih nota. Grand total = jumlah nilai grup.
 */
fun muatSalesGroupReportData(dari: String, sampai: String, groupBy: SalesGroupBy): SalesGroupReportData {
    val sumber = RepositoryHelper.sumberDataLaporan
    /**
     * The headers are loaded for every grouping. `runBlocking` suspends nothing here; it blocks
     * the calling thread until the repository returns.
     */
    val heads = runBlocking { sumber.jualHeads(dari, sampai) }
    /**
     * Groups headers by the key and sorts the keys ascending with `toSortedMap`. Each group sums
     * `nettoNota`, counts its notes, and sums `tunai`/`nonTunai` with null as 0. Example: two
     * "UMUM" notes with netto 100 and 50 give a row with nilai 150 and count 2.
     */
    fun perNota(kunci: (JualHeadEntity) -> String) = heads.groupBy(kunci).toSortedMap().map { (k, hs) ->
        SalesGroupRow(k, nilai = hs.sumOf { nettoNota(it) }, count = hs.size,
            tunai = hs.sumOf { it.tunai ?: 0.0 }, nonTunai = hs.sumOf { it.nonTunai ?: 0.0 })
    }
    /**
     * The `when` covers every `SalesGroupBy` value. Adding a new value to the enum therefore
     * forces a new branch here.
     */
    val groups = when (groupBy) {
        SalesGroupBy.BARANG, SalesGroupBy.TOP_SALES, SalesGroupBy.SALES_STOCK -> {
            // Only the item groupings read detail lines, using the same period bounds as the
            // headers.
            val details = runBlocking { sumber.jualDetailsRentang(dari, sampai) }
            // Current stock per item code, summed over all `vBarangSemua` rows sharing that code
            // with null stock as 0. It is only filled for SALES_STOCK; other groupings get an
            // empty map.
            val stok = if (groupBy != SalesGroupBy.SALES_STOCK) emptyMap() else
                runBlocking { RepositoryHelper.sumberDataStok.vBarangSemua() }.groupBy { it.kode }.mapValues { (_, l) -> l.sumOf { it.stok ?: 0.0 } }
            // Lines with a null item code are grouped together under the empty key.
            val baris = details.groupBy { it.kodeBarang ?: "" }.map { (kode, ds) ->
                val qty = ds.sumOf { it.qty ?: 0.0 }
                val nilai = ds.sumOf { nettoBaris(it) }
                // The name comes from the group's first line. A null name gives a label such as
                // "K01 - ".
                val label = "$kode - ${ds.first().namaBarang ?: ""}"
                // SALES_STOCK puts current stock plus sold qty in `qty` and current stock
                // truncated to Int in `count`, leaving `profit` at 0. Example: stock 8 and 2 sold
                // give qty 10, count 8. Other item groupings take profit as nilai minus summed
                // line HPP and count the distinct note numbers.
                if (groupBy == SalesGroupBy.SALES_STOCK) SalesGroupRow(label, qty = (stok[kode] ?: 0.0) + qty, nilai = nilai, count = (stok[kode] ?: 0.0).toInt())
                else SalesGroupRow(label, qty = qty, nilai = nilai, profit = nilai - ds.sumOf { it.subHpp ?: 0.0 }, count = ds.map { it.noTrx }.distinct().size)
            }
            // TOP_SALES orders rows by nilai, largest first. BARANG and SALES_STOCK order by the
            // label string, which starts with the item code.
            if (groupBy == SalesGroupBy.TOP_SALES) baris.sortedByDescending { it.nilai } else baris.sortedBy { it.label }
        }
        // Notes with a null or blank customer name fall into one "UMUM" group.
        SalesGroupBy.CUSTOMER -> perNota { it.namaCustomer.orEmpty().ifBlank { "UMUM" } }
        // USER and SALES_USERS build identical rows keyed by the note's user id.
        SalesGroupBy.USER, SalesGroupBy.SALES_USERS -> perNota { it.userId.orEmpty().ifBlank { "(Tanpa User)" } }
        SalesGroupBy.TIPE_CUSTOMER -> {
            // Maps customer kode to price type. For duplicate kodes, `associate` keeps the last
            // one. Notes whose customer is not in the list, or whose type is blank, fall into
            // "(Tanpa Tipe)".
            val tipe = runBlocking { RepositoryHelper.customerRepository.getCustomerList() }.associate { it.kode to it.tipeHarga.orEmpty() }
            perNota { tipe[it.customer].orEmpty().ifBlank { "(Tanpa Tipe)" } }
        }
        // NOTA gives one row per header, in the order the repository returned them and unsorted.
        // Each row has count 1.
        SalesGroupBy.NOTA -> heads.map { SalesGroupRow(it.noTrx, nilai = nettoNota(it), count = 1, tunai = it.tunai ?: 0.0, nonTunai = it.nonTunai ?: 0.0) }
        SalesGroupBy.CARA_BAYAR -> perNota { it.metodeBayar.orEmpty().ifBlank { "(Tanpa Metode)" } }
    }
    return SalesGroupReportData(groupBy, dari, sampai, groups, groups.sumOf { it.nilai })
}
