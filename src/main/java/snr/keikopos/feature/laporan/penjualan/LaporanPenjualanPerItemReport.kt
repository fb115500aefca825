/*
 * Builds a landscape "sales per item" list report for a date range. generatePenjualanPerItem reads
 * sale heads and details from the report data source and filters the details by item code,
 * location and customer name. It then maps them to rows and hands them to susunPenjualanPerItem,
 * which sorts, formats and totals them without any database access.
 */
package snr.keikopos.feature.laporan.penjualan

import kotlinx.coroutines.runBlocking
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.feature.laporan.generator.ListReportData

/**
 * Murni: susun struktur tabel → ListReportData (mudah diuji tanpa DB); footer total baris.
 */
fun susunPenjualanPerItem(
    baris: List<BarisPenjualanPerItem>,
    dari: String,
    sampai: String,
    fmt: (Double) -> String,
): ListReportData {
    val headers = listOf("No. Faktur", "Tanggal", "Kode", "Nama Barang", "Satuan", "Lokasi",
        "Qty", "Harga", "Disc", "SubTotal", "SubHPP", "Customer", "User")
    // Sorts by date, then transaction number, then idx, so a transaction's lines stay together in
    // idx order.
    val urut = baris.sortedWith(compareBy({ it.tanggal }, { it.noTrx }, { it.idx }))
    val rows = urut.map {
        listOf(it.noTrx, it.tanggal, it.kode, it.nama, it.satuan, it.lokasi,
            fmt(it.qty), fmt(it.harga), fmt(it.disc), fmt(it.subTotal), fmt(it.subHpp),
            it.customer, it.user)
    }
    // An empty report gets no footer; otherwise the 13 cells line up with the headers, and only
    // qty, disc, subTotal and subHpp are summed.
    val footers = if (rows.isEmpty()) emptyList() else listOf(
        "TOTAL", "", "", "", "", "",
        fmt(urut.sumOf { it.qty }), "", fmt(urut.sumOf { it.disc }),
        fmt(urut.sumOf { it.subTotal }), fmt(urut.sumOf { it.subHpp }), "", "",
    )
    return ListReportData("PENJUALAN PER ITEM", "Periode: $dari s/d $sampai", headers, rows, footers,
        landscape = true)
}

/** Generate: detail jual dalam rentang, left-join head→customer/user → susun. */
fun generatePenjualanPerItem(
    dari: String,
    sampai: String,
    selectedBarang: String,   // kode barang; "" = semua
    selectedLokasi: String,   // "" = semua
    selectedCustomer: String,   // nama customer; "" = semua
    fmt: (Double) -> String,
): ListReportData {
    val sumber = RepositoryHelper.sumberDataLaporan
    // Heads are keyed by noTrx so each detail can look up its customer and user; if a noTrx
    // repeats, associateBy keeps the last head.
    val heads = runBlocking { sumber.jualHeads(dari, sampai) }.associateBy { it.noTrx }
    // A detail whose noTrx has no head gets a null customer, so it is dropped whenever a customer
    // filter is set.
    val details = runBlocking { sumber.jualDetailsRentang(dari, sampai) }
        .filter {
            (selectedBarang.isEmpty() || it.kodeBarang == selectedBarang) &&
                (selectedLokasi.isEmpty() || it.lokasi == selectedLokasi) &&
                (selectedCustomer.isEmpty() || heads[it.noTrx]?.namaCustomer == selectedCustomer)
        }
    val baris = details.map { d ->
        val h = heads[d.noTrx]
        // Null detail fields become "" or 0.0, so the later sort and sums never see null.
        BarisPenjualanPerItem(
            tanggal = d.tanggal ?: "", noTrx = d.noTrx, idx = d.idx,
            kode = d.kodeBarang ?: "", nama = d.namaBarang ?: "", satuan = d.satuan ?: "", lokasi = d.lokasi ?: "",
            qty = d.qty ?: 0.0, harga = d.harga ?: 0.0, disc = d.subDiscount ?: 0.0,
            subTotal = d.subTotal ?: 0.0, subHpp = d.subHpp ?: 0.0,
            customer = h?.namaCustomer ?: "", user = h?.userId ?: "",
        )
    }
    return susunPenjualanPerItem(baris, dari, sampai, fmt)
}
