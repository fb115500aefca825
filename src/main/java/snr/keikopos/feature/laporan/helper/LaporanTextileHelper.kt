/*
 * Builds the textile unit reports: stock per item, movements, stock cards, sales, variants, WIP at
 * partners, finished-goods HPP, purchases, aging, stock per location and a single unit's history.
 * Each generator reads its sources through blocking calls. It indexes the records into maps keyed
 * by item code, unit id, noDo or noSpk, and turns each unit into a list of display strings whose
 * order must match its header list. The result then goes through hoistConstantColumns and usually
 * toGroupedReport. Several reports add subtotal and total rows with buildAlignedSummary, which
 * reads the formatted numbers back from those strings. Dates and timestamps are compared as
 * strings throughout, so ordering depends on their text form.
 */
package snr.keikopos.feature.laporan.helper

import kotlin.time.Clock
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.daysUntil
import kotlinx.datetime.toLocalDateTime
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.batasDari
import snr.keikopos.db.batasSampai
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.feature.laporan.generator.ListReportData
import snr.keikopos.feature.laporan.generator.formatReportNumber
import snr.keikopos.feature.laporan.generator.hoistConstantColumns
import snr.keikopos.feature.laporan.generator.toGroupedReport
import snr.keikopos.feature.laporan.html_builder.denganJudulJenis
import snr.keikopos.shared.laporan.SumberDataStok

/**
 * Age in days from which a WIP row still waiting for a result gets the "warn" style in
 * gayaBarisUmurWip; the generateUnitWip subtitle repeats 14 and 30 as text, so changing either
 * constant also needs that text changed.
 */
const val UMUR_WIP_WARN_HARI = 14

/**
 * Age in days from which the same rows get the "danger" style; it is checked before the warn
 * threshold, so it must stay the larger of the two.
 */
const val UMUR_WIP_DANGER_HARI = 30

/**
 * Turns a comma-separated status filter into upper-case tokens, dropping blanks, e.g. " wip,
 * tersedia,," gives ["WIP", "TERSEDIA"]; null or blank input gives an empty list, which callers
 * read as "no status filter". Duplicate tokens are kept.
 */
fun parseFilterStatus(status: String?): List<String> {
    val raw = status.orEmpty()
    return raw.split(",")
        .map { it.trim().uppercase() }
        .filter { it.isNotBlank() }
}

/**
 * Loads units for a filter by choosing one source query in a fixed order of precedence, the first
 * matching branch winning. Location is applied only when no item code is given, or when an item
 * code is given without any status; with both item code and status, lokasi has no effect.
 */
private suspend fun loadUnits(
    sumberStok: SumberDataStok,
    kodeBarang: String? = null,
    status: String? = null,
    lokasi: String? = null,
): List<BarangUnitEntity> {
    val statusList = parseFilterStatus(status)

    // Ambil awal sesuai filter
    var list = when {
        // Several statuses plus an item code: fetch that item's units and keep those whose status
        // is in the list.
        !kodeBarang.isNullOrBlank() && statusList.size > 1 -> {
            sumberStok.unitBarang(kodeBarang)
                .filter { it.status in statusList }
        }

        // Several statuses without an item code: scan all units and filter in memory.
        statusList.size > 1 -> {
            sumberStok.unitSemua()
                .filter { it.status in statusList }
        }

        // One status plus an item code: filtered in memory, because unitStatus is only used when
        // there is no item code.
        !kodeBarang.isNullOrBlank() && statusList.size == 1 -> {
            sumberStok.unitBarang(kodeBarang)
                .filter { it.status == statusList[0] }
        }

        // Item code and location with no status use the dedicated combined query, so the later
        // location filter is skipped for this case.
        !kodeBarang.isNullOrBlank() && !lokasi.isNullOrBlank() -> {
            sumberStok.unitBarangLokasi(kodeBarang, lokasi)
        }

        !kodeBarang.isNullOrBlank() -> {
            sumberStok.unitBarang(kodeBarang)
        }

        // A single status with no item code uses the status query directly.
        statusList.size == 1 -> {
            sumberStok.unitStatus(statusList[0])
        }

        else -> {
            sumberStok.unitSemua()
        }
    }

    // Lokasi tetap bisa difilter tambahan kalau kodeBarang kosong
    if (!lokasi.isNullOrBlank() && kodeBarang.isNullOrBlank()) {
        list = list.filter { it.lokasi == lokasi }
    }

    return list
}

/**
 * Produces the filter caption, e.g. "wip,tersedia" gives "WIP, TERSEDIA", and null or blank gives
 * "Semua status".
 */
fun labelFilterStatus(status: String?): String {
    val list = parseFilterStatus(status)
    return if (list.isEmpty()) {
        "Semua status"
    } else {
        list.joinToString(", ") { it }
    }
}

/**
 * Laporan stok unit, dikelompokkan per kode barang + nama barang.
 * Kolom NoTrx / Note diisi dari transaksi sesuai status unit
 * (beli untuk TERSEDIA, SPK untuk WIP, jual untuk TERJUAL / HABIS).
 */
fun generateStokUnitPerKodeProduksi(
    kodeBarang: String? = null,
    status: String? = null
): ListReportData {
    // Three sources are used below: report data for purchases and sales, stock data for units and
    // items, and production data for SPK, materials and partners.
    val sumber        = RepositoryHelper.sumberDataLaporan
    val sumberStok    = RepositoryHelper.sumberDataStok
    val sumberProduksi = DatabaseHelper.sumberDataProduksi
    // No location is passed, so loadUnits picks its branch from kodeBarang and status only.
    val units = runBlocking { loadUnits(sumberStok, kodeBarang, status) }
    val headers = listOf(
        "Kode Barang", "Nama Barang",
        "No. DO", "Lokasi", "Barcode", "Nama Unit",
        "Stok", "Nilai HPP", "Status", "NoTrx", "Note"
    )
    // Deleted items are left out of the name map, so units of a deleted item show a blank Nama
    // Barang.
    val barangMap = runBlocking {
        RepositoryHelper.sumberDataStok.vBarangSemua()
    }.filter { it.isDeleted == 0 }.associateBy { it.kode }

    val filterStr = "Status: ${labelFilterStatus(status)}"
    // An empty result returns the bare report with no footers, before any transaction data is
    // loaded.
    if (units.isEmpty())
        return ListReportData(
            "LAPORAN STOCK UNIT",
            filterStr,
            headers,
            emptyList()
        )

    // --- Note per unit, sesuai status ---
    // Aturan:
    //   TERSEDIA → noTrx dari BeliHead via noDo, note = namaSupplier
    //   WIP      → noTrx dari material produksi (noSpk), note = rekanan/vendor
    //   TERJUAL/HABIS/PARTIAL → noTrx dari JualDetail terbaru, note = namaCustomer
    val beliSemua = runBlocking { sumber.beliSemuaHeads() }
    // Pilih BeliHead terbaru per noDo saat ada duplikasi noDo.
    val beliByNoDo = beliSemua
        .filter { !it.noDo.isNullOrBlank() }
        .groupBy { it.noDo!! }
        .mapValues { (_, heads) -> heads.maxByOrNull { it.tanggal ?: "" } }
    // associateBy keeps the last head for a repeated noTrx, so a duplicated sales number resolves
    // to whichever head was read last.
    val jualSemua = runBlocking { sumber.jualSemuaHeads() }
    val jualHeadByNoTrx = jualSemua.associateBy { it.noTrx }
    // Ambil semua JualDetail yang relevan dengan unit TERJUAL/HABIS/PARTIAL di set ini
    val unitIdsTerjual = units.filter { it.status == "TERJUAL" || it.status == "HABIS" || it.status == "PARTIAL" }.map { it.id }.toSet()
    // Reading every JualDetail is skipped when no unit is TERJUAL, HABIS or PARTIAL; rows without a unitId
    // are dropped before grouping so the non-null assertion holds.
    val jualForUnit = if (unitIdsTerjual.isEmpty()) emptyMap()
    else runBlocking { sumber.jualSemuaDetails() }
        .filter { it.unitId != null && it.unitId in unitIdsTerjual }
        .groupBy { it.unitId!! }
    // Unit WIP di set ini → ambil material produksinya untuk render noTrx (noSpk)
    // + note (rekanan).
    val unitIdsWip = units.filter { it.status == "WIP" }.map { it.id }.toSet()
    // All production materials are read, then only those of the WIP units in this set are kept;
    // with no WIP units the map is empty and WIP rows fall back to "-" and rekananWip.
    val materialForUnit = runBlocking {
        sumberProduksi.bahanSemua()
    }.filter { it.unitId != null && it.unitId in unitIdsWip }.groupBy { it.unitId!! }
    // SPK + rekanan untuk menurunkan nama rekanan dari noSpk material.
    val spkMap     = runBlocking { sumberProduksi.spkSemua() }.associateBy { it.noSpk }
    // Keyed by partner id so that an SPK's rekananId resolves to a name in the WIP branch.
    val rekananMap = runBlocking { sumberProduksi.rekananSemua() }.associateBy { it.id }

    // Rows are sorted by item code, then production code, delivery note and unit name, with null
    // texts sorted as empty, so units of one item stay adjacent before grouping.
    val rows = units.sortedWith(
        compareBy({ it.kodeBarang }, { it.kodeProduksi ?: "" }, { it.suratJalan ?: "" }, { it.nama })
    ).map { u ->
        val beli = u.noDo?.let { beliByNoDo[it] }
        // Any status other than TERSEDIA and WIP falls into the sales branch, so an unexpected
        // status also shows sales references or "-".
        val (noTrxLast, noteStr) = when (u.status) {
            "TERSEDIA" -> {
                // noTrx of the newest purchase head whose noDo equals the unit's noDo; a unit with
                // no noDo or no matching head shows "-".
                val sj       = beli?.noTrx ?: "-"
                // Supplier prefers the name stored on the unit, then the purchase head's supplier,
                // then the unit's supplier code.
                val supplier = u.namaSupplier ?: beli?.namaSupplier ?: u.supplierKode ?: "-"
                sj to supplier
            }
            "WIP" -> {
                // noTrx = kumpulan noSpk material. Note = rekanan dari SPK material,
                // fallback snapshot u.rekananWip.
                val mats     = materialForUnit[u.id].orEmpty()
                // All distinct SPK numbers the unit was sent under, joined with ", "; with no
                // materials the blank join becomes "-".
                val spkList  = mats.map { it.noSpk }.distinct().joinToString(", ").ifBlank { "-" }
                // Each material's SPK leads to its rekananId and then a partner name; SPK or
                // partners not found in the maps are skipped silently.
                val rekanans = mats.mapNotNull { spkMap[it.noSpk]?.rekananId }
                    .mapNotNull { rekananMap[it]?.nama }
                    .distinct()
                // When no partner name resolves, the name stored on the unit is used if non-blank,
                // otherwise "-".
                val note = rekanans.joinToString(", ").ifBlank { u.rekananWip?.takeIf { it.isNotBlank() } ?: "-" }
                spkList to note
            }
            else -> {
                // TERJUAL / HABIS / PARTIAL — ambil JualDetail terbaru untuk unit ini
                val details  = jualForUnit[u.id].orEmpty().sortedByDescending { it.tanggal ?: "" }
                // Details are sorted newest first by their tanggal string, so the first listed
                // sales number is the latest; distinct removes repeats from several detail lines
                // of one sale.
                val noTrxStr = details.map { it.noTrx }.distinct().joinToString(", ").ifBlank { "-" }
                // Customer names come from the matching sales heads and are de-duplicated; details
                // whose head is missing add nothing.
                val customer = details.mapNotNull { jualHeadByNoTrx[it.noTrx]?.namaCustomer }
                    .distinct().joinToString(", ").ifBlank { "-" }
                noTrxStr to customer
            }
        }

        // Eleven values in the same order as headers; Kode Barang and Nama Barang come first
        // because they become the group keys.
        listOf(
            // Grup (hoisted) dulu, lalu sisa kolom per-unit
            u.kodeBarang, barangMap[u.kodeBarang]?.nama ?: "",
            u.noDo ?: "-", u.lokasi ?: "-",
            u.barcode ?: u.nama ?: u.id, u.nama ?: "-",
            formatReportNumber(u.stok), formatReportNumber(u.stok * u.hpp),
            u.status, 
            noTrxLast,  // noTrx dari transaksi (beli/spk/jual)
            noteStr     // note: supplier (TERSEDIA), rekanan (WIP), customer (TERJUAL/HABIS)
        )
    }
    // Columns whose value is the same in every row are moved out of the table before grouping,
    // which changes the header list the summaries look up.
    val baseData = ListReportData(
        "LAPORAN STOCK UNIT",
        filterStr,
        headers,
        rows
    ).hoistConstantColumns()
    // Kelompokkan per "Kode Barang" + "Nama Barang".
    val grouped = baseData.toGroupedReport(listOf("Kode Barang", "Nama Barang"))
    val grandLabel = "TOTAL"

    // With no groups the totals are computed over the flat rows; buildAlignedSummary finds Stok
    // and Nilai HPP by header name, so a hoisted column gets no total.
    return if (grouped.groups.isEmpty()) {
        // Tanpa grup: ringkasan total langsung dari data dasar.
        baseData.copy(footers = buildAlignedSummary(baseData.headers, baseData.rows, grandLabel))
    } else {
        // Sub total per grup + total keseluruhan dari semua baris detail.
        val detailHeaders = grouped.groups.first().detailHeaders
        // Every group is summarised with the first group's detail headers, which relies on all
        // groups sharing one detail column layout.
        val newGroups = grouped.groups.map { g ->
            g.copy(subtotalRow = buildAlignedSummary(detailHeaders, g.detailRows, "Sub Total"))
        }
        // The grand total is computed again from all detail rows rather than by adding up the
        // subtotal rows.
        val allRows = grouped.groups.flatMap { it.detailRows }
        grouped.copy(
            footers = buildAlignedSummary(detailHeaders, allRows, grandLabel),
            groups  = newGroups
        )
    }
}

/**
 * Per-unit movement for a period: each unit gets purchase, sales and return quantities summed from
 * the period's details, plus masuk and keluar totals. There are no footers.
 */
fun generateMutasiStockPerUnit(
    dari: String,
    sampai: String,
    kodeBarang: String? = null,
    unitId: String? = null,
): ListReportData {
    val returJualDao = DatabaseHelper.database.returJualDao()
    val returBeliDao = DatabaseHelper.database.returBeliDao()
    val sumber = RepositoryHelper.sumberDataLaporan
    val sumberStok = RepositoryHelper.sumberDataStok

    // Ambil semua unit, lalu saring berdasarkan barang dan unit yang dipilih
    var units = runBlocking { sumberStok.unitSemua() }
    if (!kodeBarang.isNullOrBlank()) {
        units = units.filter { it.kodeBarang == kodeBarang }
    }
    if (!unitId.isNullOrBlank()) {
        units = units.filter { it.id == unitId }
    }

    val bMap = runBlocking { RepositoryHelper.sumberDataStok.vBarangSemua() }
        .filter { it.isDeleted == 0 }
        .associateBy { it.kode }
    // Only items that still have units produce rows; transactions of items with no unit record are
    // not shown.
    val unitsByBarang = units.groupBy { it.kodeBarang }

    // Ambil data transaksi dalam rentang tanggal, dikelompokkan per kode barang
    val beliByKode = runBlocking { sumber.beliDetailsRentang(dari, sampai) }.groupBy { it.kodeBarang }
    val jualByKode = runBlocking { sumber.jualDetailsRentang(dari, sampai) }.groupBy { it.kodeBarang }
    val returJualByKode = runBlocking { returJualDao.selectDetailsByTanggalRange(dari, sampai) }
        .groupBy { it.kodeBarang }
    val returBeliByKode = runBlocking { returBeliDao.selectDetailsByTanggalRange(dari, sampai) }
        .groupBy { it.kodeBarang }

    val rows = mutableListOf<List<String>>()
    for ((kodeBarangK, barisUnit) in unitsByBarang) {
        val barang = bMap[kodeBarangK]
        val beliDetails = beliByKode[kodeBarangK] ?: emptyList()
        val jualDetails = jualByKode[kodeBarangK] ?: emptyList()
        val returJualDetails = returJualByKode[kodeBarangK] ?: emptyList()
        val returBeliDetails = returBeliByKode[kodeBarangK] ?: emptyList()

        for (unit in barisUnit) {
            // Unit yang dibuat dalam periode dihitung sebagai pembelian
            val createdInPeriode = (unit.created ?: "").isNotBlank() &&
                unit.created!! >= dari && unit.created <= sampai
            // A unit created inside the period counts its current stok as the purchase, not the
            // quantity it was received with.
            val beliQty = if (createdInPeriode) unit.stok else 0.0

            // A detail belongs to the unit when either its unitId or its varianId equals the unit
            // id; a missing qty counts as 0.
            val jualQty = jualDetails
                .filter { it.unitId == unit.id || it.varianId == unit.id }
                .sumOf { it.qty ?: 0.0 }
            val returJualQty = returJualDetails
                .filter { it.unitId == unit.id || it.varianId == unit.id }
                .sumOf { it.qty ?: 0.0 }
            val returBeliQty = returBeliDetails
                .filter { it.unitId == unit.id || it.varianId == unit.id }
                .sumOf { it.qty ?: 0.0 }

            // Incoming is purchase plus customer returns, outgoing is sales plus purchase returns,
            // e.g. beli 10 and retur jual 2 give masuk 12, and jual 5 with retur beli 1 give
            // keluar 6.
            val masuk = beliQty + returJualQty
            val keluar = jualQty + returBeliQty

            // Eleven values matching the header list of the report built below.
            rows.add(
                listOf(
                    unit.kodeProduksi ?: "",
                    barang?.nama ?: "",
                    unit.barcode ?: "",
                    formatReportNumber(unit.stok),
                    unit.status,
                    formatReportNumber(beliQty),
                    formatReportNumber(jualQty),
                    formatReportNumber(returJualQty),
                    formatReportNumber(returBeliQty),
                    formatReportNumber(masuk),
                    formatReportNumber(keluar),
                )
            )
        }
    }

    val periode = "Periode: $dari s/d $sampai"
    val laporan = ListReportData(
        "MUTASI STOCK PER UNIT",
        periode,
        listOf(
            "Kode Produksi",
            "Nama",
            "Barcode",
            "Stok",
            "Status",
            "Beli",
            "Jual",
            "Retur Jual",
            "Retur Beli",
            "Masuk",
            "Keluar",
        ),
        rows,
    ).hoistConstantColumns()

    // Grouped under Kode Produksi and Nama, unless hoisting has already removed those columns.
    return laporan.toGroupedReport(listOf("Kode Produksi", "Nama"))
}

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

    // A blank unitId keeps every unit of the item; otherwise only the unit with that id.
    val units = runBlocking { sumberStok.unitBarang(kodeBarang) }.filter { unitId.isNullOrBlank() || it.id == unitId }
    if (units.isEmpty()) {
        // Without units the card is a single Info column with one message row, not grouped.
        return ListReportData("KARTU STOCK PER UNIT", "Barang: $kodeBarang", listOf("Info"), listOf(listOf("Tidak ada unit ditemukan")))
    }
    // The title falls back to the item code when the item record or its name is missing.
    val namaBarang = runBlocking { RepositoryHelper.sumberDataStok.barangByKode(kodeBarang) }?.nama ?: kodeBarang

    // Sales and both kinds of return details are limited to this item and period, so each unit's
    // card only has period movements.
    val jualDetails = runBlocking { sumber.jualDetailsBarang(kodeBarang, dari, sampai) }
    val returJualDetails = runBlocking { returJualDao.selectDetailsByBarangAndPeriode(kodeBarang, dari, sampai, null) }
    val returBeliDetails = runBlocking { returBeliDao.selectDetailsByBarangAndPeriode(kodeBarang, dari, sampai, null) }
    // Lookup object giving counterparty names by transaction number for purchases, sales and both
    // kinds of returns in the period.
    val lawan = runBlocking { petaLawanTransaksi(dari, sampai) }

    // The sign at the start of tipe decides direction: "+" adds to the running balance and "-"
    // subtracts; qty itself is stored positive.
    data class TrxItem(val tanggal: String, val noTrx: String, val tipe: String, val qty: Double, val lawan: String)

    // Build semua rows dulu:[kodeProduksi, barcode, tanggal, noTrx, tipe, lawan, qty, saldo]
    // (lawan di indeks 5 supaya konsisten; akan diulik setelah keputusan kolom)
    val LAWAN_IDX = 5
    val rows = mutableListOf<List<String>>()

    for (unit in units) {
        // The purchase counterparty comes from the lookup by the unit's purchase noTrx, then the
        // unit's non-blank supplier name, then its supplier code, then "".
        val lawanUnit = lawan.supplier(unit.noTrxBeli).ifBlank { unit.namaSupplier?.ifBlank { null } ?: unit.supplierKode ?: "" }

        val trxList = mutableListOf<TrxItem>()
        val created = unit.created
        // Creation inside the range counts as a purchase; the range test is a plain string
        // comparison.
        if (!created.isNullOrBlank() && created in dari..sampai) {
            // A synthetic reference "UNIT-" plus barcode or id is used because no purchase
            // transaction row is read here; qty is the unit's current stok.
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

        // A unit with no movement in the period still gets one row: date and noTrx "-", the status
        // in the Tipe column, an empty Lawan, qty "-" and current stok as Saldo.
        if (trxList.isEmpty()) {
            rows.add(listOf(kodeProduksi, barcode, "-", "-", unit.status, "", "-", formatReportNumber(unit.stok)))
            continue
        }

        // Sorted by the date string; sortBy is stable, so entries with equal dates keep the order
        // purchase, sales, customer return, purchase return.
        trxList.sortBy { it.tanggal }
        // The opening balance is worked back from current stock, e.g. stok 8, period in 10 and out
        // 3 give an opening of 8 - 10 + 3 = 1, and the running saldo then ends at 8.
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

    // Header list built to match the row layout: it includes Lawan only when at least one row has
    // a non-blank counterparty.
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
    // When no counterparty is present, index 5 is dropped from every row so rows line up with the
    // headers that omit Lawan.
    val rowsFinal = if (adaLawan) {
        rows
    } else {
        rows.map { r -> r.filterIndexed { i, _ -> i != LAWAN_IDX } }
    }

    val data = ListReportData(
        title = "KARTU STOCK PER UNIT — $namaBarang",
        subtitle = "Periode: $dari s/d $sampai",
        headers = headers,
        rows = rowsFinal
    )

    // Hoist kolom konstan ke header, lalu kelompokkan per Kode Produksi dan Barcode.
    return data
        .hoistConstantColumns()
        .toGroupedReport(listOf("Kode Produksi", "Barcode"))
}

// Sales-per-unit report for a date range: sold units per product, grouped by production code and name.
fun generatePenjualanUnit(dari: String, sampai: String): ListReportData {
    // Sold units for a period: one row per unit with total quantity, total value, number of detail
    // lines and the transaction numbers.
    val sumber = RepositoryHelper.sumberDataLaporan
    val sumberStok = RepositoryHelper.sumberDataStok
    val units = runBlocking { sumberStok.unitSemua() }
    val unitMap = units.associateBy { it.id }
    val bMap = runBlocking { RepositoryHelper.sumberDataStok.vBarangSemua() }.filter { it.isDeleted == 0 }.associateBy { it.kode }
    val unitsByBarang = units.groupBy { it.kodeBarang }

    val jualByKode = runBlocking { sumber.jualDetailsRentang(dari, sampai) }
        .groupBy { it.kodeBarang }

    val rows = buildList {
        for ((kodeBarang, barisUnit) in unitsByBarang) {
            val b = bMap[kodeBarang]
            val jualDetails = jualByKode[kodeBarang] ?: emptyList()
            val unitIds = barisUnit.map { it.id }.toSet()
            // Only details whose unitId is one of this item's units count; details linked through
            // varianId alone are not included in this report.
            val unitDetails = jualDetails.filter { it.unitId != null && it.unitId in unitIds }

            // Grouping by unitId gives one row per sold unit; units without sales in the period
            // produce no row.
            for ((unitIdK, details) in unitDetails.groupBy { it.unitId!! }) {
                val unit = unitMap[unitIdK] ?: continue
                val totalQty = details.sumOf { it.qty ?: 0.0 }
                // The value total is the sum of the detail subtotals, with a missing subTotal
                // counted as 0.
                val totalNilai = details.sumOf { it.subTotal ?: 0.0 }
                val noTrxs = details.map { it.noTrx }.distinct().joinToString(", ")
                // The trx count is the number of detail lines, not of distinct transactions,
                // written without a space, e.g. "3trx".
                add(listOf(
                    unit.kodeProduksi ?: "",
                    b?.nama ?: "",
                    unit.barcode ?: "",
                    formatReportNumber(totalQty), formatReportNumber(totalNilai),
                    "${details.size}trx", noTrxs
                ))
            }
        }
    }

    return ListReportData(
        "PENJUALAN UNIT", "Periode: $dari s/d $sampai",
        listOf("Kode Produksi", "Nama", "Barcode", "Total Qty", "Total Nilai", "Jml Trx", "No Trx"),
        rows
    ).hoistConstantColumns().toGroupedReport(listOf("Kode Produksi", "Nama"))
}

// ===== Stok per varian =====

fun generateStokPerVarian(): ListReportData {
    // One row per variant with its parent item's code and name, stock and HPP, grouped by parent.
    val sumberStok = RepositoryHelper.sumberDataStok
    val varian = runBlocking { sumberStok.varianSemua() }
    val barang = runBlocking { RepositoryHelper.sumberDataStok.vBarangSemua() }
        .filter { it.isDeleted == 0 }
    val barangMap = barang.associateBy { it.kode }
    val mapped = varian.map { v ->
        val parent = barangMap[v.kodeBarang]
        // Variant label is nilai1 alone or "nilai1 / nilai2", e.g. "M / Red"; a null nilai1
        // becomes empty, leaving " / Red".
        val nilaiLabel = buildString {
            append(v.nilai1 ?: "")
            if (v.nilai2 != null) append(" / ${v.nilai2}")
        }
        listOf(
            v.kodeBarang,
            parent?.nama ?: "",
            nilaiLabel,
            v.barcode ?: "",
            formatReportNumber(v.stok),
            formatReportNumber(v.hpp)
        )
    }
    // The subtitle is empty because the report has no period or filter.
    val hoisted = ListReportData(
        title = "LAPORAN STOK PER VARIAN",
        subtitle = "",
        headers = listOf("Kode Induk", "Nama Induk", "Varian", "Barcode", "Stok", "HPP"),
        rows = mapped
    ).hoistConstantColumns()
    return hoisted.toGroupedReport(listOf("Kode Induk", "Nama Induk"))
}

/**
 * Chooses a row style from WIP age only for units still waiting for a result, e.g. age 20 gives
 * "warn", 30 gives "danger" and 13 gives ""; an unknown age or an existing result always gives "".
 */
fun gayaBarisUmurWip(umurHari: Int?, belumAdaHasil: Boolean): String = when {
    umurHari == null || !belumAdaHasil -> ""
    umurHari >= UMUR_WIP_DANGER_HARI -> "danger"
    umurHari >= UMUR_WIP_WARN_HARI -> "warn"
    else -> ""
}

// Builds the WIP unit report: rolls currently at a contractor, with their age and contractor details.
fun generateUnitWip(): ListReportData {
    val sumberStok = RepositoryHelper.sumberDataStok
    // Only units whose status is exactly "WIP" are listed.
    val units = runBlocking { sumberStok.unitStatus("WIP") }
    val bMap = runBlocking { RepositoryHelper.sumberDataStok.vBarangSemua() }
        .filter { it.isDeleted == 0 }
        .associateBy { it.kode }
    // Looks up the latest SPK, send date, partner name and result flag for every listed unit at
    // once.
    val titipMap = petaTitipUnit(units.map { it.id }.toSet())
    // Today's date in the system time zone is the reference for the age column.
    val hariIni = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date

    // Units are ordered by send date, then production code and barcode; units without titip info
    // have a null send date and sort first.
    val urut = units.sortedWith(
        compareBy(
            { titipMap[it.id]?.tglKirim },
            { it.kodeProduksi },
            { it.barcode },
        ),
    )
    // Filled in step with rows: exactly one style per row, so rowStyles[i] matches rows[i].
    val rowStyles = mutableListOf<String>()
    val rows = urut.map { v ->
        val b = bMap[v.kodeBarang]
        val info = titipMap[v.id]
        // Nama rekanan: utamakan yang dicap di unit, lalu dari info titipnya
        val rekanan = v.rekananWip?.takeIf { it.isNotBlank() }
            ?: info?.rekanan?.takeIf { it.isNotBlank() } ?: "-"
        // The first 10 characters of the send date are taken so a date-time value parses as a
        // date.
        val tglKirim = info?.tglKirim?.take(10) ?: ""
        // Age is the number of days from send date to today; a blank or unparseable date gives
        // null, shown as "-" with no style.
        val umur = tglKirim.takeIf { it.isNotBlank() }?.let {
            runCatching { LocalDate.parse(it).daysUntil(hariIni) }.getOrNull()
        }
        // Units without titip info are treated as already having a result, so they never get a
        // warning style.
        rowStyles.add(gayaBarisUmurWip(umur, info?.belumAdaHasil ?: false))
        listOf(
            v.kodeProduksi ?: "",
            b?.nama ?: "",
            v.barcode ?: "",
            info?.noSpk?.takeIf { it.isNotBlank() } ?: "-",
            tglKirim.ifBlank { "-" },
            umur?.toString() ?: "-",
            rekanan,
            formatReportNumber(v.stok),
        )
    }
    // Passing rowStyles lets the warn and danger styles follow their rows into the grouped report.
    return ListReportData(
        title = "UNIT WIP (DI REKANAN)",
        subtitle = "Roll yang sedang di rekanan — umur dihitung dari Tgl Kirim nota titipnya. Baris kuning ≥ 14 hari dan merah ≥ 30 hari yang belum ada hasil penerimaan.",
        headers = listOf("Kode Produksi", "Nama Barang", "Barcode", "No. SPK", "Tgl Kirim", "Umur (hari)", "Rekanan", "Stok"),
        rows = rows,
        rowStyles = rowStyles,
    ).hoistConstantColumns().toGroupedReport(preferredGroupLabels = listOf("Kode Produksi", "Nama Barang"))
}

// Builds the HPP (cost of goods) report for finished products from completed production
// orders, their materials and results, variants, units, products and partners.
fun generateHppProdukJadi(dari: String, sampai: String): ListReportData {
    // One row per completed SPK: material cost summed, divided by result quantity, with the
    // finished products listed.
    val sumberProduksi = DatabaseHelper.sumberDataProduksi
    val stok = RepositoryHelper.sumberDataStok
    // Only orders with status exactly "COMPLETED" whose SPK date lies in the period produce rows.
    val spkList = runBlocking { sumberProduksi.spkSemua() }.filter {
        it.status == "COMPLETED" && (it.tanggal ?: "") >= batasDari(dari) && (it.tanggal ?: "") <= batasSampai(sampai)
    }
    val allVariants = runBlocking { stok.varianSemua() }
    // Variant and unit maps by id let each material row be priced from either source.
    val variantMap = allVariants.associateBy { it.id }
    val unitMap = runBlocking { stok.unitSemua() }.associateBy { it.id }
    val bMap = runBlocking { RepositoryHelper.sumberDataStok.vBarangSemua() }.filter { it.isDeleted == 0 }.associateBy { it.kode }
    val rekananMap = runBlocking { sumberProduksi.rekananSemua() }.associateBy { it.id }

    val allMaterials = runBlocking { sumberProduksi.bahanSemua() }
    val allResults = runBlocking { sumberProduksi.hasilSemua() }

    // Materials and results are grouped by SPK number, so an SPK without them gets zero totals and
    // an empty product list.
    val materialsBySpk = allMaterials.groupBy { it.noSpk }
    val resultsBySpk = allResults.groupBy { it.noSpk }

    val rows = spkList.map { spk ->
        val materials = materialsBySpk[spk.noSpk] ?: emptyList()
        val results = resultsBySpk[spk.noSpk] ?: emptyList()

        var totalHppMaterial = 0.0
        materials.forEach { m ->
            val varian = variantMap[m.varianId]
            val unit = unitMap[m.unitId]
            // A material priced through its variant uses the variant HPP; otherwise the unit's
            // HPP, or 0 when neither id matches.
            val hppBahan = if (varian != null) varian.hpp else (unit?.hpp ?: 0.0)
            // Material cost is quantity times HPP, e.g. 20 m at 5000 adds 100000.
            totalHppMaterial += (m.qty * hppBahan)
        }

        val totalQtyHasil = results.sumOf { it.qty }
        // e.g. 100000 material over 40 result pieces gives 2500 per piece; zero result quantity
        // gives 0 instead of dividing.
        val hppPerUnit = if (totalQtyHasil > 0) totalHppMaterial / totalQtyHasil else 0.0

        // Each result is shown as "name (qty)", falling back to the product code when the item is
        // unknown or deleted.
        val produkJadi = results.map { r ->
            val nama = bMap[r.kodeProduk]?.nama ?: r.kodeProduk
            "$nama (${r.qty})"
        }.joinToString(", ")

        // A missing partner id or record shows "-".
        val rekananNama = rekananMap[spk.rekananId]?.nama ?: "-"

        listOf(
            spk.kodeProduksi ?: "-", spk.noSpk, rekananNama,
            formatReportNumber(totalHppMaterial),
            formatReportNumber(totalQtyHasil),
            formatReportNumber(hppPerUnit),
            produkJadi
        )
    }

    val periode = "Periode: $dari s/d $sampai"
    val report = ListReportData(
        title = "HPP PRODUK JADI (TITIP PRODUKSI)",
        subtitle = periode,
        headers = listOf("Kode Produksi", "No SPK", "Rekanan", "Total HPP Material", "Qty Hasil", "HPP/Unit", "Produk Jadi"),
        rows = rows
    )

    // Grouped by Kode Produksi only; there are no summary rows.
    return report.hoistConstantColumns().toGroupedReport(listOf("Kode Produksi"))
}

// Purchase-of-units report builder. It filters the unit and purchase-head records
// by period, code and unit id, sorts the units, builds one row per unit with its
// purchase head details, then groups and totals the report.
fun generatePembelianUnit(dari: String, sampai: String, kodeBarang: String?, unitId: String?): ListReportData {
    val rep = RepositoryHelper.sumberDataLaporan
    val sumberStok = RepositoryHelper.sumberDataStok
    // Units count as purchased in the period when their created text falls between dari and sampai
    // by string comparison.
    var units = runBlocking { sumberStok.unitSemua() }.filter {
        !it.created.isNullOrBlank() && it.created >= dari && it.created <= sampai
    }
    if (!kodeBarang.isNullOrBlank()) units = units.filter { it.kodeBarang == kodeBarang }
    if (!unitId.isNullOrBlank()) units = units.filter { it.id == unitId }

    val headers = listOf("No. DO", "NoTrx Beli", "Tanggal", "Supplier", "Kode Produksi", "Barcode", "Nama Unit", "Qty", "HPP", "Nilai", "Status")
    // An empty period returns the header-only report with no footers.
    if (units.isEmpty()) return ListReportData("PEMBELIAN UNIT", "Periode: $dari s/d $sampai", headers, emptyList())

    // For each noDo the purchase head with the greatest tanggal string is kept, so duplicated noDo
    // values resolve to the newest head.
    val beliHeads = runBlocking { rep.beliSemuaHeads() }.filter { !it.noDo.isNullOrBlank() }.groupBy { it.noDo!! }
        .mapValues { (_, heads) -> heads.maxByOrNull { it.tanggal ?: "" } }

    // Order: noDo > kodeProduksi > nama unit
    val sortedUnits = units.sortedWith(
        compareBy(
            { it.noDo ?: "" },
            { it.kodeProduksi ?: "" },
            { it.nama ?: "" }
        )
    )

    // Rows follow the sort by noDo, production code and name, so units of one delivery note stay
    // together for grouping.
    val rows = sortedUnits.map { u ->
        val head = u.noDo?.let { beliHeads[it] }
        listOf(
            u.noDo?.takeIf { it.isNotBlank() } ?: "Tanpa No. DO",
            head?.noTrx ?: "-",
            (u.created ?: "").take(16),
            u.namaSupplier ?: head?.namaSupplier ?: u.supplierKode ?: "-",
            u.kodeProduksi ?: "-",
            u.barcode ?: "-",
            u.nama ?: "-",
            formatReportNumber(u.stok),
            formatReportNumber(u.hpp),
            formatReportNumber(u.stok * u.hpp),
            u.status
        )
    }

    val baseReport = ListReportData(
        title = "PEMBELIAN UNIT",
        subtitle = "Periode: $dari s/d $sampai",
        headers = headers,
        rows = rows
    )

    val hoisted = baseReport.hoistConstantColumns()
    // Grouped by delivery note, purchase number and supplier, in that preference.
    val grouped = hoisted.toGroupedReport(listOf("No. DO", "NoTrx Beli", "Supplier"))

    // Both modes use "roll" as the count label, so the summary cell before Qty reads e.g. "5
    // roll".
    return if (grouped.groups.isEmpty()) {
        // Flat mode
        hoisted.copy(footers = buildAlignedSummary(hoisted.headers, hoisted.rows, "TOTAL", "roll"))
    } else {
        // Grouped mode
        val detailHeaders = grouped.groups.first().detailHeaders
        val groupsWithFooter = grouped.groups.map { g ->
            g.copy(subtotalRow = buildAlignedSummary(detailHeaders, g.detailRows, "Sub Total", "roll"))
        }
        val grandRows = grouped.groups.flatMap { it.detailRows }
        grouped.copy(
            groups = groupsWithFooter,
            footers = buildAlignedSummary(detailHeaders, grandRows, "TOTAL", "roll")
        )
    }
}

// Aging report for units: it loads unit stock, sorts it by age,
// filters rows by a minimum age and adds summary rows, with or without groups.

fun generateAgingUnit(
    status: String? = null,
    kodeBarang: String? = null,
    minUmurHari: Int = 0,
): ListReportData {
    // Aging selalu dari unit tracking lewat loadUnits.
    val sumber = RepositoryHelper.sumberDataStok
    // Units come through loadUnits with no location, so the status filter and item code choose the
    // query.
    val units = runBlocking { loadUnits(sumber, kodeBarang, status) }

    val headers = listOf(
        "Kode Barang",
        "Nama Barang",
        "No. DO",
        "Lokasi",
        "Barcode",
        "Nama Unit",
        "Stok",
        "Nilai HPP",
        "Status",
        "Umur (hari)",
        "Tanggal Beli",
    )
    // An empty unit list returns the header-only report with no footers.
    if (units.isEmpty()) return ListReportData("AGING UNIT", "", headers, emptyList())

    val barangMap = runBlocking { RepositoryHelper.sumberDataStok.vBarangSemua() }
        .filter { it.isDeleted == 0 }.associateBy { it.kode }

    // One today value is shared by the sort and the age column.
    val hariIni = Clock.System.now()
        .toLocalDateTime(TimeZone.currentSystemDefault()).date

    // Age is computed once for sorting and again per row, so both passes must use the same
    // hariIni for the order to match the printed ages.
    val sorted = units.sortedWith(compareBy<BarangUnitEntity> { it.kodeBarang }
        .thenByDescending { umurHariUnit(hariIni, it.created) })
    // Age is -1 when created is missing or has no time part.
    val rows = sorted.mapNotNull { u ->
        val umur = umurHariUnit(hariIni, u.created)
        // A positive minimum keeps only ages strictly above it, e.g. with 30 an age of 30 is
        // dropped and 31 kept; units of unknown age are dropped too. With 0 every unit is kept.
        if (minUmurHari > 0 && (umur < 0 || umur <= minUmurHari)) {
            null
        } else {
            listOf(
                u.kodeBarang,
                barangMap[u.kodeBarang]?.nama ?: "",
                u.noDo ?: "-",
                u.lokasi ?: "-",
                u.barcode ?: u.nama ?: u.id,
                u.nama ?: "-",
                formatReportNumber(u.stok),
                formatReportNumber(u.stok * u.hpp),
                u.status,
                if (umur < 0) "-" else umur.toString(),
                (u.created ?: "").take(10),
            )
        }
    }

    // Hoisting can remove Kode Barang or Nama Barang when they are the same in every row, which
    // changes which group labels remain.
    val rpt = ListReportData("AGING UNIT", "", headers, rows).hoistConstantColumns()
    // Selalu grouped
    val grouped = rpt.toGroupedReport(listOf("Kode Barang", "Nama Barang"))
    // Totals use the same flat and grouped layout as the stock unit report.
    return if (grouped.groups.isEmpty()) {
        rpt.copy(footers = buildAlignedSummary(rpt.headers, rpt.rows, "TOTAL"))
    } else {
        val detailHdrs = grouped.groups.first().detailHeaders
        val groupsWithSummary = grouped.groups.map { g ->
            g.copy(subtotalRow = buildAlignedSummary(detailHdrs, g.detailRows, "Sub Total"))
        }
        grouped.copy(
            groups = groupsWithSummary,
            footers = buildAlignedSummary(detailHdrs, grouped.groups.flatMap { it.detailRows }, "TOTAL"),
        )
    }
}

// ═══════════════════════════════════════════════════════════
// STOK UNIT PER LOKASI
// ═══════════════════════════════════════════════════════════
fun generateStokUnitPerLokasi(
    lokasi: String? = null,
    kodeBarang: String? = null,
): ListReportData {
    // Stock summarised per location and item: unit counts per status, total meters and value.
    val sumberStok = RepositoryHelper.sumberDataStok
    // Status is null, so only the location and item code decide the query in loadUnits.
    val units =
        runBlocking { loadUnits(sumberStok, kodeBarang, null, lokasi) }
    val bMap = runBlocking { RepositoryHelper.sumberDataStok.vBarangSemua() }
        .filter { it.isDeleted == 0 }.associateBy { it.kode }
    // Maps jenis codes to names for the headings; deleted jenis fall back to their code.
    val namaJenis = runBlocking { RepositoryHelper.jenisRepository.getJenisList() }
        .filter { it.isDeleted == 0 }.associate { it.kode to it.nama }

    val headers = listOf(
        "Lokasi",
        "Kode Barang",
        "Nama",
        "Jml Unit",
        "Total Meter",
        "Tersedia",
        "WIP",
        "Terjual",
        "Habis",
        "Nilai"
    )
    val rows = mutableListOf<List<String>>()
    val rowStyles = mutableListOf<String>()

    // Units grouped by location, then by item code within each location.
    val perLokasi = units.groupBy { it.lokasi ?: "-" }
    // Units with a null location are collected under "-".
    perLokasi.forEach { (lk, list) ->
        val perBarang = list.groupBy { it.kodeBarang }.entries.toList()
        // The item groups of one location are laid out with jenis headings from the item's product
        // type and jenis; the width passed is one less than the headers because Lokasi is added in
        // front later.
        val susunan = denganJudulJenis(
            perBarang,
            { (kode, _) -> bMap[kode]?.tipeProduk },
            { (kode, _) -> bMap[kode]?.jenis ?: "" },
            headers.size - 1,
            { kode -> namaJenis[kode] ?: kode },
        ) { (kode, unitList) ->
            val totalM = unitList.sumOf {
                // Meters come from meterCloth, or the original length minus the cut length when it
                // is null.
                it.meterCloth ?: (it.panjangAwal - it.panjangPotong)
            }
            // PARTIAL units are counted under Tersedia; units with any other status are counted
            // only in Jml Unit.
            val tersedia = unitList.count { it.status == "TERSEDIA" || it.status == "PARTIAL" }
            val wip = unitList.count { it.status == "WIP" }
            val terjual = unitList.count { it.status == "TERJUAL" }
            val habis = unitList.count { it.status == "HABIS" }
            // Value is price per meter times the last cut for units that have one; units without a
            // last cut add 0.
            val nilai = unitList.sumOf { it.potonganTerakhir?.let { a -> it.hargaPerMeter * a } ?: 0.0 }
            // Nine values; Lokasi is added in front below to make the ten header columns.
            listOf(
                kode,
                bMap[kode]?.nama ?: "-",
                unitList.size.toString(),
                String.format("%.1f", totalM),
                tersedia.toString(), wip.toString(), terjual.toString(), habis.toString(),
                if (nilai > 0) nilai.toLong().toString() else ""
            )
        }
        // Each row, heading rows included, gets the location in front, and its style is copied
        // from the same index, so the two lists stay the same length.
        susunan.rows.forEachIndexed { i, baris ->
            rows.add(listOf(lk) + baris)
            rowStyles.add(susunan.rowStyles[i])
        }
    }

    return ListReportData(
        "STOK UNIT PER LOKASI",
        "",
        headers,
        rows,
        rowStyles = rowStyles,
    ).hoistConstantColumns().toGroupedReport(listOf("Lokasi"))
}

fun generateKartuRiwayatUnit(barcode: String): ListReportData {
    val sumber = RepositoryHelper.sumberDataLaporan
    val sumberStok = RepositoryHelper.sumberDataStok
    val sumberProduksi = DatabaseHelper.sumberDataProduksi
    val returJualDao = DatabaseHelper.database.returJualDao()
    val returBeliDao = DatabaseHelper.database.returBeliDao()

    // An unknown barcode returns a single Info row instead of an empty history.
    val unit = runBlocking { sumberStok.unitBarcode(barcode) }
        ?: return ListReportData(
            title    = "RIWAYAT UNIT",
            subtitle = "Barcode: $barcode",
            headers  = listOf("Info"),
            rows     = listOf(listOf("Unit dengan barcode $barcode tidak ditemukan"))
        )

    val barang      = runBlocking { RepositoryHelper.sumberDataStok.barangByKode(unit.kodeBarang) }
    // Units without a barcode are shown by id.
    val displayCode = unit.barcode ?: unit.id

    val subJudul = buildString {
        append("Barcode: $displayCode")
        append(" | Nama Unit: ${unit.nama ?: "-"}")
        append(" | Barang: ${barang?.nama ?: unit.kodeBarang}")
        append(" | Kode Produksi: ${unit.kodeProduksi ?: "-"}")
        append(" | No DO: ${unit.noDo ?: "-"}")
        append(" | Supplier: ${unit.namaSupplier ?: unit.supplierKode ?: "-"}")
        append(" | Status: ${unit.status}")
        append(" | Lokasi: ${unit.lokasi ?: "-"}")
    }

    // qty here is signed: incoming events are positive and outgoing events negative, so the
    // balance is a plain running sum.
    data class TrxEvent(
        val tanggal : String,
        val tipe    : String,
        val noRef   : String,
        val qty     : Double,
        val nilai   : Double
    )

    val events = mutableListOf<TrxEvent>()

    // ── 1. PEMBELIAN (DO MASUK) ──────────────────────────────────────────────────
    if (!unit.created.isNullOrBlank()) {
        /**
         * The purchase reference is the delivery note, or "UNIT" when the unit has none.
         */
        val noRef = if (unit.noDo != null) "DO: ${unit.noDo}" else "UNIT"
        /**
         * The purchase event starts with current stok and its value at HPP; the quantity is
         * corrected after sorting.
         */
        events.add(TrxEvent(unit.created, "+BELI", noRef, unit.stok, unit.stok * unit.hpp))
    }

    // ── 2. TITIP SPK ─────────────────────────────────────────────────────────────
    val spkMap     = runBlocking { sumberProduksi.spkSemua() }.associateBy { it.noSpk }
    val rekananMap = runBlocking { sumberProduksi.rekananSemua() }.associateBy { it.id }

    // Every material row that used this unit becomes a send-out to a partner.
    runBlocking { sumberProduksi.bahanSemua() }
        .filter { it.unitId == unit.id }
        .forEach { bahan ->
            val spk     = spkMap[bahan.noSpk]
            // The partner shows by name, or by its id when the name cannot be resolved.
            val rekanan = spk?.rekananId?.let { rekananMap[it]?.nama ?: it }
            // The sent quantity is qtyDikirim when positive, otherwise the planned qty; it is
            // stored negative.
            val qtyKirim = if (bahan.qtyDikirim > 0) bahan.qtyDikirim else bahan.qty
            // The date falls back to the SPK date and then "", and an empty date sorts before all
            // others.
            val tanggal  = bahan.tanggal ?: spk?.tanggal ?: ""
            events.add(TrxEvent(tanggal, "TITIP SPK", "${bahan.noSpk}${rekanan?.let { " ($it)" } ?: ""}", -qtyKirim, 0.0))
        }

    // ── 3. PENJUALAN ─────────────────────────────────────────────────────────────
    runBlocking { sumber.jualSemuaDetails() }
        .filter { (it.unitId == unit.id || it.varianId == unit.id) && it.isDeleted == 0 }
        .forEach { jDet ->
            events.add(TrxEvent(jDet.tanggal ?: "", "-JUAL", jDet.noTrx, -(jDet.qty ?: 0.0), jDet.subTotal ?: 0.0))
        }

    // ── 4. RETUR JUAL (customer retur -> stok naik saldo +) ───────────────────
    runBlocking { returJualDao.selectAllDetails() }
        .filter { (it.unitId == unit.id || it.varianId == unit.id) && it.isDeleted == 0 }
        .forEach { rDet ->
            events.add(TrxEvent(rDet.tanggal ?: "", "+RETUR JUAL", rDet.noTrx, rDet.qty ?: 0.0, 0.0))
        }

    // ── 5. RETUR BELI ────────────────────────────────────────────────────────────
    runBlocking { returBeliDao.selectAllDetails() }
        .filter { (it.unitId == unit.id || it.varianId == unit.id) && it.isDeleted == 0 }
        .forEach { rDet ->
            events.add(TrxEvent(rDet.tanggal ?: "", "-RETUR BELI", rDet.noTrx, -(rDet.qty ?: 0.0), 0.0))
        }

    // ── SORT DAN KALKULASI SALDO ─────────────────────────────────────────────────
    events.sortBy { it.tanggal }

    // Qty +BELI pertama dihitung ulang dari stok sekarang dikurangi mutasi lainnya
    val idxPertamaBeli = events.indexOfFirst { it.tipe.startsWith("+BELI") }
    // The first purchase is recomputed so the events add up to current stock, e.g. stok 6, a retur
    // jual of 2 and outgoing -5 and -1 give 6 - 2 - (-6) = 10; a result of 0 or less keeps the
    // original event.
    if (idxPertamaBeli >= 0) {
        // Sums the other incoming events, leaving out the purchase that is being recomputed.
        val totalTambahan = events.filterIndexed { idx, ev -> idx != idxPertamaBeli && ev.tipe.startsWith("+") }.sumOf { it.qty }
        // Outgoing events carry negative qty, so this sum is zero or negative.
        val totalKurangan = events.filter { !it.tipe.startsWith("+") }.sumOf { it.qty }
        val qtyBeliPertama = (unit.stok - totalTambahan - totalKurangan)
        if (qtyBeliPertama > 0.0) {
            val lama = events[idxPertamaBeli]
            events[idxPertamaBeli] = lama.copy(qty = qtyBeliPertama, nilai = qtyBeliPertama * unit.hpp)
        }
    }

    // Totals over all events, including the purchase after its correction.
    val totalTambah = events.filter { it.tipe.startsWith("+") }.sumOf { it.qty }
    val totalKurang = events.filter { !it.tipe.startsWith("+") }.sumOf { it.qty }
    // Working back from current stock, the opening balance is 0 whenever the purchase was
    // recomputed, e.g. 6 - 12 - (-6) = 0.
    val saldoAwal   = unit.stok - totalTambah - totalKurang

    var saldo = saldoAwal
    val baris = mutableListOf<List<String>>()

    // Adding each signed qty in date order makes the last Saldo equal the unit's current stok.
    events.forEach { ev ->
        saldo += ev.qty
        baris += listOf(
            ev.tanggal.take(16),
            ev.tipe,
            ev.noRef,
            formatReportNumber(ev.qty),
            formatReportNumber(ev.nilai),
            formatReportNumber(saldo)
        )
    }

    return ListReportData(
        title    = "RIWAYAT UNIT",
        subtitle = subJudul,
        headers  = listOf("Tanggal", "Tipe", "No Ref", "Qty (m)", "Nilai", "Saldo (m)"),
        rows     = baris
    )
}

// Builds a summary row aligned to the header: label in the first column, totals under
// the quantity and value columns, and the row count just before the quantity column.
// Numbers are read in Indonesian format ("." thousands, "," decimal).
private fun buildAlignedSummary(
    headerList: List<String>,
    dataRows: List<List<String>>,
    label: String,
    countLabel: String = "unit"
): List<String> {
    // Looks for a "Qty" column first and "Stok" second; when neither remains after hoisting, no
    // quantity total or count is written.
    val qtyIdx = headerList.indexOf("Qty").let { if (it >= 0) it else headerList.indexOf("Stok") }
    // Looks for "Nilai" first and "Nilai HPP" second.
    val nilaiIdx = headerList.indexOf("Nilai").let { if (it >= 0) it else headerList.indexOf("Nilai HPP") }
    // Output row as wide as the headers, empty except the label, totals and count.
    val out = MutableList(headerList.size) { "" }
    out[0] = label
    // Each cell is turned back into a number by removing "." and swapping "," for ".", e.g.
    // "1.234,5" gives 1234.5; cells that do not parse count as 0.
    if (qtyIdx >= 0) out[qtyIdx] = formatReportNumber(dataRows.sumOf { row -> row.getOrNull(qtyIdx)?.replace(".", "")?.replace(",", ".")?.toDoubleOrNull() ?: 0.0 })
    if (nilaiIdx >= 0) out[nilaiIdx] = formatReportNumber(dataRows.sumOf { row -> row.getOrNull(nilaiIdx)?.replace(".", "")?.replace(",", ".")?.toDoubleOrNull() ?: 0.0 })
    // The row count goes in the column just before the quantity, e.g. "12 unit"; when the quantity
    // is the second column, the count replaces the label.
    if (qtyIdx > 0) out[qtyIdx - 1] = "${dataRows.size} $countLabel"
    return out
}

// Age in days of a unit from its creation timestamp; -1 when missing or unparseable.
private fun umurHariUnit(today: LocalDate, created: String?): Int {
    // A missing or blank creation value gives -1, which callers show as "-".
    if (created.isNullOrBlank()) return -1
    return try {
        // Replacing the space with "T" lets a "date time" value parse as ISO; a value with only a
        // date and no time fails and gives -1.
        val date = LocalDateTime.parse(created.replace(" ", "T")).date
        (today.toEpochDays() - date.toEpochDays()).toInt()
    } catch (e: Exception) { -1 }
}

// Maps each unit id to its outsourced-unit info: the latest SPK that used the unit,
// its send date, the rekanan's name, and whether the SPK still has no result.
private fun petaTitipUnit(unitIds: Set<String>): Map<String, InfoTitipUnit> {
    // No ids means nothing to look up, so no source is read.
    if (unitIds.isEmpty()) return emptyMap()
    return try {
        val src = DatabaseHelper.sumberDataProduksi

        // Only material rows that reference one of the requested units are kept.
        val bahanRelevan = runBlocking { src.bahanSemua() }
            .filter { it.unitId != null && it.unitId in unitIds }   // hanya yang relevan

        // SPK records by number and partners by id, used to resolve each unit's latest SPK.
        val spkMap  = runBlocking { src.spkSemua() }.associateBy { it.noSpk }
        val rekaMap = runBlocking { src.rekananSemua() }.associateBy { it.id }

        // noSpk yang sudah ada hasilnya → tidak masih jalan
        val spkAdaHasil = runBlocking { src.hasilSemua() }
            .filter { it.qty > 0 }
            .map    { it.noSpk }
            .toSet()

        // 1 unit bisa punya lebih dari 1 SPK — ambil SPK terakhir
        bahanRelevan
            .groupBy { it.unitId!! }
            .mapValues { (_, bahans) ->
                val spk = bahans
                    .mapNotNull { spkMap[it.noSpk] }
                    .sortedByDescending { it.tglKirim ?: "" }
                    .firstOrNull()
                    ?: return@mapValues InfoTitipUnit("", "", "", false)

                // Reached only when some row's noSpk has a matching SPK; units whose rows all miss
                // spkMap get blank fields and belumAdaHasil false. Sorting compares tglKirim as
                // strings, null counting as "".
                InfoTitipUnit(
                    noSpk     = spk.noSpk,
                    tglKirim  = spk.tglKirim ?: "",
                    rekanan   = spk.rekananId?.let { rekaMap[it]?.nama } ?: "",
                    belumAdaHasil = spk.noSpk !in spkAdaHasil
                )
            }
    } catch (e: Exception) {
        // Any failure while reading the sources is printed and yields an empty map, so every WIP
        // row shows "-" for SPK and date and gets no style.
        println("[LaporanTextile] petaTitipUnit: ${e.message}")
        emptyMap()
    }
}
