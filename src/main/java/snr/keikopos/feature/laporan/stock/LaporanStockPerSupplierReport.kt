package snr.keikopos.feature.laporan.stock

import kotlinx.coroutines.runBlocking
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.db.entities.BarangEntity
import snr.keikopos.feature.laporan.generator.ListReportData
import snr.keikopos.feature.laporan.generator.ReportGroup
import snr.keikopos.feature.laporan.html_builder.denganJudulJenis
import snr.keikopos.feature.laporan.html_builder.judulJenis
import snr.keikopos.models.toEntity

val HEADER_STOK_PER_SUPPLIER = listOf(
    "Kode", "Nama Barang", "Satuan", "Order", "Nilai Order", "HPP", "Terjual",
    "Sisa Stok", "Nilai Stok"
)

fun generateStokPerSupplier(
    dari: String,
    sampai: String,
    selectedSupplier: String,
    fmt: (Double) -> String
): ListReportData {
    // Pastikan database sudah siap sebelum repositori dipakai.
    DatabaseHelper.database

    // Only non-deleted items are kept, and a null status counts as active; only status 0 is
    // excluded.
    val barang = runBlocking { RepositoryHelper.barangRepository.getBarangList() }
        .map { it.toEntity() }
        .filter { it.isDeleted == 0 && (it.status == null || it.status != 0) }

    // A supplier without a name is shown by its code.
    val namaSupplier = runBlocking { RepositoryHelper.supplierRepository.getSupplierList() }
        .filter { it.isDeleted == 0 }
        .associate { it.kode to (it.nama ?: it.kode) }

    // Sisa stok real-time per kode barang.
    val stokPerKode = runBlocking { RepositoryHelper.sumberDataStok.vBarangSemua() }
        .filter { it.isDeleted == 0 }
        .groupBy { it.kode }
        .mapValues { (_, list) -> list.sumOf { it.stok ?: 0.0 } }

    // Jumlah terjual pada periode yang dipilih.
    val terjualPerKode = runBlocking { RepositoryHelper.sumberDataLaporan.jualDetailsRentang(dari, sampai) }
        .filter { it.isDeleted == 0 }
        .groupBy { it.kodeBarang.orEmpty() }
        .mapValues { (_, list) -> list.sumOf { it.qty ?: 0.0 } }

    // Item type names are used for the sub-headings inserted by denganJudulJenis; a missing name
    // falls back to the code.
    val namaJenis = runBlocking { RepositoryHelper.jenisRepository.getJenisList() }
        .filter { it.isDeleted == 0 }
        .associate { it.kode to (it.nama ?: it.kode) }
    return bangunStokPerSupplier(
        barang, namaSupplier, stokPerKode, terjualPerKode, selectedSupplier, fmt,
        "Periode $dari s/d $sampai", namaJenis
    )
}

/**
 * Rumus order per barang: jika jumlah terjual lebih besar dari sisa stok, order = terjual - stok;
 * jika tidak, order = 0. Dipakai sama oleh laporan list maupun data baris per barang.
 */
fun hitungOrderSupplier(terjual: Double, stok: Double): Double =
    if (terjual > stok) terjual - stok else 0.0

/**
 * Menyusun laporan "Stok per Supplier": semua barang dikelompokkan per supplier, dengan jumlah
 * terjual (periode), sisa stok, dan nilai stok (HPP × stok). Saat [selectedSupplier] diisi, hanya
 * supplier itu yang ditampilkan; kosong = semua supplier.
 */
fun bangunStokPerSupplier(
    barang: List<BarangEntity>,
    namaSupplier: Map<String, String>,
    stokPerKode: Map<String, Double>,
    terjualPerKode: Map<String, Double>,
    selectedSupplier: String,
    fmt: (Double) -> String,
    periode: String,
    namaJenis: Map<String, String> = emptyMap()
): ListReportData {
    val groups = barang
        .filter { selectedSupplier.isEmpty() || it.supplier == selectedSupplier }
        .groupBy { it.supplier.orEmpty().ifBlank { "" } }
        .toList()
        .sortedBy { (kode, _) ->
            if (kode.isBlank()) "zzzz" else (namaSupplier[kode] ?: kode).lowercase()
        }

    val reportGroups = mutableListOf<ReportGroup>()
    var grandNilai = 0.0
    var grandTerjual = 0.0
    var grandOrder = 0.0
    var grandNilaiOrder = 0.0

    groups.forEach { (kodeSupplier, list) ->
        val nama = kodeSupplier.let {
            if (it.isBlank()) "(Tanpa Supplier)" else namaSupplier[it] ?: it
        }
        // Rows are sorted by item name case-insensitively before the type headings are inserted.
        val urut = list.sortedBy { it.nama.orEmpty().lowercase() }
        val data = denganJudulJenis(
            urut,
            tipeProduk = { it.tipeProduk },
            jenis = { it.jenis },
            jumlahKolom = HEADER_STOK_PER_SUPPLIER.size,
            judul = { judulJenis(it, namaJenis) }
        ) { b ->
            val stok = stokPerKode[b.kode] ?: 0.0
            // A missing HPP counts as 0, so the stock value and order value for that item are 0.
            val hpp = b.hpp ?: 0.0
            val terjual = terjualPerKode[b.kode] ?: 0.0
            // With a negative stock the order covers the shortfall too. For example, terjual 5 and
            // stok -2 gives order 7.
            val order = hitungOrderSupplier(terjual, stok)
            listOf(b.kode, b.nama.orEmpty(), b.satuan.orEmpty(), fmt(order),
                fmt(order * hpp), fmt(hpp), fmt(terjual), fmt(stok), fmt(stok * hpp))
        }

        // Totals are recomputed from the same inputs as the rows above, so both must use the same
        // formula or the TOTAL row will disagree with its rows.
        var totalNilai = 0.0
        var totalTerjual = 0.0
        var totalOrder = 0.0
        var totalNilaiOrder = 0.0
        urut.forEach { b ->
            val stok = stokPerKode[b.kode] ?: 0.0
            val hpp = b.hpp ?: 0.0
            val terjual = terjualPerKode[b.kode] ?: 0.0
            val order = hitungOrderSupplier(terjual, stok)
            totalOrder += order
            totalNilaiOrder += order * hpp
            totalTerjual += terjual
            totalNilai += stok * hpp
        }
        grandNilai += totalNilai
        grandTerjual += totalTerjual
        grandOrder += totalOrder
        grandNilaiOrder += totalNilaiOrder

        // The total row must have the same column count as HEADER_STOK_PER_SUPPLIER; order, order
        // value, sold and stock value go in the matching columns.
        reportGroups += ReportGroup(
            listOf("Supplier", "Order", "Nilai Order", "Terjual", "Nilai Stok"),
            listOf(nama, fmt(totalOrder), fmt(totalNilaiOrder),
                fmt(totalTerjual), fmt(totalNilai)),
            HEADER_STOK_PER_SUPPLIER, data.rows, data.rowStyles,
            subtotalRow = listOf("", "TOTAL $nama", "", fmt(totalOrder),
                fmt(totalNilaiOrder), "", fmt(totalTerjual), "", fmt(totalNilai))
        )
    }

    // The grand totals add up the per-supplier totals, so they only cover the suppliers that
    // passed the filter.
    return ListReportData(
        title = "Stok per Supplier",
        subtitle = "$periode — barang per supplier, jumlah terjual, sisa stok, dan nilai stok",
        footers = listOf("GRAND TOTAL", "", "", fmt(grandOrder),
            fmt(grandNilaiOrder), "", fmt(grandTerjual), "", fmt(grandNilai)),
        groups = reportGroups,
        landscape = true
    )
}

/**
 * Satu baris per barang aktif beserta supplier, HPP/harga, sisa stok, jumlah terjual,
 * dan order + nilai order menurut [hitungOrderSupplier].
 */
fun bangunBarisStokPerSupplier(
    barang: List<BarangEntity>,
    stokPerKode: Map<String, Double>,
    terjualPerKode: Map<String, Double>
): List<StokPerSupplierBaris> =
    barang.filter { it.isDeleted == 0 && (it.status == null || it.status != 0) }
        .map { b ->
            val stok = stokPerKode[b.kode] ?: 0.0
            // Items with no sales in the period count as 0 sold.
            val terjual = terjualPerKode[b.kode] ?: 0.0
            val hpp = b.hpp ?: 0.0
            val order = hitungOrderSupplier(terjual, stok)
            StokPerSupplierBaris(
                b.kode,
                b.nama.orEmpty(),
                b.satuan.orEmpty(),
                b.supplier.orEmpty(),
                hpp,
                b.harga ?: 0.0,
                stok,
                terjual,
                order,
                order * hpp
            )
        }

/**
 * Memuat data "Stok per Supplier" untuk [dari]..[sampai]: satu baris per barang beserta
 * supplier, HPP/harga, sisa stok real-time, jumlah terjual periode, dan order + nilai order —
 * rumus [hitungOrderSupplier] yang sama dengan laporan list. Juga daftar opsi supplier untuk filter.
 */
fun loadStokPerSupplierData(
    dari: String,
    sampai: String
): Pair<List<StokPerSupplierBaris>, List<SupplierOption>> {
    // Pastikan database sudah siap sebelum repositori dipakai.
    DatabaseHelper.database
    // Deleted and inactive items are not filtered here; bangunBarisStokPerSupplier applies the
    // same isDeleted/status filter itself.
    val barang = runBlocking { RepositoryHelper.barangRepository.getBarangList() }.map { it.toEntity() }
    val supplierData = runBlocking { RepositoryHelper.supplierRepository.getSupplierList() }
        .filter { it.isDeleted == 0 }
    val namaSupplier = supplierData.associate { it.kode to (it.nama ?: it.kode) }
    val stokPerKode = runBlocking { RepositoryHelper.sumberDataStok.vBarangSemua() }
        .filter { it.isDeleted == 0 }
        .groupBy { it.kode }
        .mapValues { (_, list) -> list.sumOf { it.stok ?: 0.0 } }
    // Sales are grouped by item code; rows with a null code are grouped under "", which matches no
    // item.
    val terjualPerKode = runBlocking { RepositoryHelper.sumberDataLaporan.jualDetailsRentang(dari, sampai) }
        .filter { it.isDeleted == 0 }
        .groupBy { it.kodeBarang.orEmpty() }
        .mapValues { (_, list) -> list.sumOf { it.qty ?: 0.0 } }
    val baris = bangunBarisStokPerSupplier(barang, stokPerKode, terjualPerKode)
    // The empty code stands for "all suppliers", matching the isEmpty() check used by
    // bangunStokPerSupplier.
    val options = listOf(SupplierOption("", "SEMUA Supplier")) +
        supplierData.sortedBy { (it.nama ?: it.kode).lowercase() }
            .map { SupplierOption(it.kode, it.nama ?: it.kode) }
    return baris to options
}

/**
 * Gaya baris "Stok per Supplier": order > 0 & stok minus → "danger";
 * order > 0 & stok habis → "warn"; order > 0 lainnya → "ok"; tanpa order namun
 * stok habis tanpa terjual → "warn"; selainnya tanpa gaya.
 */
fun gayaBarisStokSupplier(order: Double, stok: Double, terjual: Double): String = when {
    // Branch order matters: every order > 0 case is caught before the no-order check, so "danger"
    // and "warn" take priority over "ok".
    order > 0 && stok < 0 -> "danger"
    order > 0 && stok == 0.0 -> "warn"
    order > 0 -> "ok"
    // Reaching this branch means order is 0, so terjual <= stok. Here both are zero: an item with
    // nothing in stock and no sales in the period.
    stok == 0.0 && terjual == 0.0 -> "warn"
    else -> ""
}
