/*
 * Builds the "Penjualan Per Supplier" report. generatePenjualanPerSupplier loads the item and
 * supplier masters, the sales detail lines and the note heads through blocking repository calls.
 * It joins each line to its item's supplier and to the customer, applies optional filters, and
 * hands flat rows to bangunPenjualanPerSupplier. That function groups the rows by supplier code,
 * sorts them, sums each group and the grand total, and returns a ListReportData. The header list,
 * the width list, each detail row and the footer all have eleven cells in the same column order
 * and must stay aligned.
 */
package snr.keikopos.feature.laporan.penjualan

import kotlinx.coroutines.runBlocking
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.feature.laporan.generator.ListReportData
import snr.keikopos.feature.laporan.generator.ReportGroup

/** Header kolom detail laporan "Penjualan Per Supplier". */
val HEADER_PENJUALAN_PER_SUPPLIER = listOf(
    "No. Nota", "Tgl", "Customer", "Kode", "Nama Barang", "Satuan", "Qty", "Harga", "Disc", "Sub HPP", "Sub Total"
)

/** Lebar kolom laporan "Penjualan Per Supplier". */
private val LEBAR_PENJUALAN_PER_SUPPLIER = listOf(
    "10%", "8%", "16%", "7%", "19%", "4%", "5%", "8%", "6%", "8%", "9%"
)

/** Nama tampil sebuah grup supplier; kosong = barang tanpa supplier. */
internal fun namaGrupSupplier(kodeSupplier: String, namaSupplier: Map<String, String>): String =
    if (kodeSupplier.isBlank()) "(Tanpa Supplier)" else (namaSupplier[kodeSupplier] ?: kodeSupplier)

/**
 * Susun ReportData "Penjualan Per Supplier" — dikelompokkan per supplier pemilik barang.
 * Detail transaksi berada di ReportGroup per-supplier.
 */
fun bangunPenjualanPerSupplier(
    baris: List<BarisPenjualanPerSupplier>,
    namaSupplier: Map<String, String>,
    dari: String,
    sampai: String,
    fmt: (Double) -> String
): ListReportData {
    // Groups sort by lowercase display name; the blank code gets the sort key "zzzz", which pushes
    // "(Tanpa Supplier)" toward the end.
    val perSupplier = baris.groupBy { it.kodeSupplier }.toList()
        .sortedBy { if (it.first.isBlank()) "zzzz" else namaGrupSupplier(it.first, namaSupplier).lowercase() }

    val groups = mutableListOf<ReportGroup>()
    // Grand totals accumulate over all groups and are used only in the footer.
    var gQty = 0.0; var gSubHpp = 0.0; var gSubTotal = 0.0; var gDisc = 0.0
    perSupplier.forEach { (kodeSupplier, items) ->
        val nama = namaGrupSupplier(kodeSupplier, namaSupplier)
        // Rows inside a group are ordered by date, then note number, then idx.
        val urut = items.sortedWith(compareBy({ it.tanggal }, { it.noTrx }, { it.idx }))
        val sQty = urut.sumOf { it.qty }; val sSubHpp = urut.sumOf { it.subHpp }
        val sSubTotal = urut.sumOf { it.subTotal }; val sDisc = urut.sumOf { it.subDiscount }
        gQty += sQty; gSubHpp += sSubHpp; gSubTotal += sSubTotal; gDisc += sDisc
        val rows = urut.map { b ->
            listOf(b.noTrx, b.tanggal, b.customer, b.kodeBarang, b.namaBarang, b.satuan,
                fmt(b.qty), fmt(b.harga), fmt(b.subDiscount), fmt(b.subHpp), fmt(b.subTotal))
        }
        // The Nota cell counts distinct note numbers, so lines from notes A, A and B show "2".
        // Laba example: sub total 100, disc 5 and HPP 60 give 35.
        groups.add(
            ReportGroup(
                headColumns = listOf("Supplier", "Nota", "Qty", "Disc", "Sub HPP", "Sub Total", "Laba"),
                headData = listOf(
                    nama,
                    urut.map { it.noTrx }.distinct().size.toString(),
                    fmt(sQty),
                    fmt(sDisc),
                    fmt(sSubHpp),
                    fmt(sSubTotal),
                    // Laba = sub total dikurangi discount dan HPP.
                    fmt(sSubTotal - sDisc - sSubHpp)
                ),
                detailHeaders = HEADER_PENJUALAN_PER_SUPPLIER,
                detailRows = rows,
                detailColumnWidths = LEBAR_PENJUALAN_PER_SUPPLIER
            )
        )
    }

    // Footer cells line up under Qty, Disc, Sub HPP and Sub Total; Harga and Laba get no grand
    // value.
    return ListReportData(
        title = "PENJUALAN PER SUPPLIER",
        subtitle = "Periode: $dari s/d $sampai — penjualan barang menurut supplier pemilik barang",
        footers = listOf("GRAND TOTAL", "", "", "", "", "", fmt(gQty), "", fmt(gDisc), fmt(gSubHpp), fmt(gSubTotal)),
        groups = groups,
    )
}

/** Ambil data penjualan per supplier dari DB lalu susun ReportData. */
fun generatePenjualanPerSupplier(
    dari: String,
    sampai: String,
    selectedSupplier: String,
    selectedLokasi: String,
    selectedBarang: String,
    fmt: (Double) -> String
): ListReportData {
    DatabaseHelper.database
    // Supplier pemilik tiap barang; master barang & supplier untuk nama
    val barang = runBlocking { RepositoryHelper.barangRepository.getBarangList() }
        .filter { it.isDeleted == 0 }
        .associate { it.kode to (it.supplier ?: "") }
    val namaSupplier = runBlocking { RepositoryHelper.supplierRepository.getSupplierList() }
        .filter { it.isDeleted == 0 }
        .associate { it.kode to (it.nama ?: it.kode) }

    val details = runBlocking { RepositoryHelper.sumberDataLaporan.jualDetailsRentang(dari, sampai) }
        .filter { it.isDeleted == 0 }
    // Maps each note number to its customer name for the join below.
    val customerPerNota = runBlocking { RepositoryHelper.sumberDataLaporan.jualHeads(dari, sampai) }
        .associate { it.noTrx to (it.namaCustomer ?: "") }

    val baris = details.mapNotNull { d ->
        val kodeBarang = d.kodeBarang ?: ""
        // An item missing from the master or deleted gets "", so its lines land in the no-supplier
        // group.
        val kodeSupplier = barang[kodeBarang] ?: ""
        // An empty filter string disables that filter; a non-empty one needs an exact match.
        if (selectedSupplier.isNotEmpty() && kodeSupplier != selectedSupplier) return@mapNotNull null
        if (selectedBarang.isNotEmpty() && kodeBarang != selectedBarang) return@mapNotNull null
        if (selectedLokasi.isNotEmpty() && (d.lokasi ?: "") != selectedLokasi) return@mapNotNull null
        // The date keeps only its first ten characters. Null texts become "" and null numbers
        // become 0.0 before summing.
        BarisPenjualanPerSupplier(
            noTrx = d.noTrx,
            tanggal = (d.tanggal ?: "").take(10),
            idx = d.idx,
            customer = customerPerNota[d.noTrx] ?: "",
            kodeBarang = kodeBarang,
            namaBarang = d.namaBarang ?: "",
            satuan = d.satuan ?: "",
            qty = d.qty ?: 0.0,
            harga = d.harga ?: 0.0,
            subDiscount = d.subDiscount ?: 0.0,
            subHpp = d.subHpp ?: 0.0,
            subTotal = d.subTotal ?: 0.0,
            kodeSupplier = kodeSupplier
        )
    }

    return bangunPenjualanPerSupplier(baris, namaSupplier, dari, sampai, fmt)
}
