package snr.keikopos.feature.laporan.helper

import kotlinx.coroutines.runBlocking
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.feature.laporan.generator.ListReportData
import snr.keikopos.feature.laporan.generator.formatReportNumber
import snr.keikopos.feature.laporan.generator.hoistConstantColumns
import snr.keikopos.feature.laporan.generator.toGroupedReport

// Builds the per-unit stock card (kartu stock per unit).
// It loads the units, their sales, returns and counterparties for a period, then lays out the rows and headers.
fun generateKartuStockPerUnit(
    kodeBarang: String,
    dari: String,
    sampai: String,
    unitId: String? = null
): ListReportData {
    val returJualDao = DatabaseHelper.database.returJualDao()
    val returBeliDao = DatabaseHelper.database.returBeliDao()
    val sumber = RepositoryHelper.sumberDataLaporan
    val sumberStok = RepositoryHelper.sumberDataStok

    // A null or blank unitId keeps every unit of the item.
    val units = runBlocking { sumberStok.unitBarang(kodeBarang) }.filter { unitId.isNullOrBlank() || it.id == unitId }
    if (units.isEmpty()) {
        return ListReportData("KARTU STOCK PER UNIT", "Barang: $kodeBarang", listOf("Info"), listOf(listOf("Tidak ada unit ditemukan")))
    }
    val namaBarang = runBlocking { RepositoryHelper.sumberDataStok.barangByKode(kodeBarang) }?.nama ?: kodeBarang

    val jualDetails = runBlocking { sumber.jualDetailsBarang(kodeBarang, dari, sampai) }
    val returJualDetails = runBlocking { returJualDao.selectDetailsByBarangAndPeriode(kodeBarang, dari, sampai, null) }
    val returBeliDetails = runBlocking { returBeliDao.selectDetailsByBarangAndPeriode(kodeBarang, dari, sampai, null) }
    val lawan = runBlocking { petaLawanTransaksi(dari, sampai) }

    data class TrxItem(val tanggal: String, val noTrx: String, val tipe: String, val qty: Double, val lawan: String)

    // Build semua rows dulu:[kodeProduksi, barcode, tanggal, noTrx, tipe, lawan, qty, saldo]
    // (lawan di indeks 5 supaya konsisten; akan diulik setelah keputusan kolom)
    val LAWAN_IDX = 5
    val rows = mutableListOf<List<String>>()

    for (unit in units) {
        // The supplier name from the purchase transaction wins; the unit's own supplier name or
        // code is used only when that is blank.
        val lawanUnit = lawan.supplier(unit.noTrxBeli).ifBlank { unit.namaSupplier?.ifBlank { null } ?: unit.supplierKode ?: "" }

        val trxList = mutableListOf<TrxItem>()
        val created = unit.created
        // The purchase row counts only when the unit was created inside the period; otherwise its
        // stock is already part of the opening balance.
        if (!created.isNullOrBlank() && created in dari..sampai) {
            trxList += TrxItem(created, "UNIT-${unit.barcode ?: unit.id}", "+Beli", unit.stok, lawanUnit)
        }
        jualDetails.filter { it.unitId == unit.id || it.varianId == unit.id }
            .forEach { trxList += TrxItem(it.tanggal ?: "", it.noTrx, "-Jual", it.qty ?: 0.0, lawan.customer(it.noTrx)) }
        returJualDetails.filter { it.unitId == unit.id || it.varianId == unit.id }
            .forEach { trxList += TrxItem(it.tanggal ?: "", it.noTrx, "+Retur Jual", it.qty ?: 0.0, lawan.customerRetur(it.noTrx)) }
        returBeliDetails.filter { it.unitId == unit.id || it.varianId == unit.id }
            .forEach { trxList += TrxItem(it.tanggal ?: "", it.noTrx, "-Retur Beli", it.qty ?: 0.0, lawan.supplierRetur(it.noTrx)) }

        val kodeProduksi = unit.kodeProduksi ?: ""
        val barcode = unit.barcode ?: ""

        if (trxList.isEmpty()) {
            // A unit with no transactions still gets one row so it shows on the card, with its
            // status in the Tipe column and its current stock as the saldo.
            rows.add(listOf(kodeProduksi, barcode, "-", "-", unit.status, "", "-", formatReportNumber(unit.stok)))
            continue
        }

        // Dates are compared as strings, so the order is only chronological when tanggal uses a
        // sortable format; items with a null date became "" and sort first.
        trxList.sortBy { it.tanggal }
        val periodIn = trxList.filter { it.tipe.startsWith("+") }.sumOf { it.qty }
        val periodOut = trxList.filter { it.tipe.startsWith("-") }.sumOf { it.qty }
        // Saldo awal periode = stok akhir unit - periodIn + periodOut
        val openingStok = unit.stok - periodIn + periodOut
        var running = openingStok
        trxList.forEach { trx ->
            val delta = trx.qty * if (trx.tipe.startsWith("+")) 1 else -1
            running += delta
            rows.add(listOf(kodeProduksi, barcode, trx.tanggal, trx.noTrx, trx.tipe, trx.lawan, formatReportNumber(trx.qty), formatReportNumber(running)))
        }
    }

    // Kolom Lawan hanya ditampilkan kalau ada baris yang mengisinya
    val adaLawan = rows.any { (it.getOrNull(LAWAN_IDX) ?: "").isNotBlank() }

    val headers = buildList {
        add("Kode Produksi")
        add("Barcode")
        add("Tanggal")
        add("No Trx")
        add("Tipe")
        if (adaLawan) add("Lawan")
        add("Qty")
        add("Saldo")
    }
    val rowsFinal = if (adaLawan) {
        rows
    } else {
        // Removing index 5 keeps each row aligned with the headers, which leave out "Lawan" in the
        // same case.
        rows.map { r -> r.filterIndexed { i, _ -> i != LAWAN_IDX } }
    }

    val data = ListReportData(
        title = "KARTU STOCK PER UNIT — $namaBarang",
        period = "Periode: $dari s/d $sampai",
        headers = headers,
        rows = rowsFinal
    )

    // Hoist kolom konstan ke header, lalu kelompokkan per Kode Produksi dan Barcode.
    return data
        .hoistConstantColumns()
        .toGroupedReport(listOf("Kode Produksi", "Barcode"))
}
