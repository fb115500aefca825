package snr.keikopos.feature.laporan.helper

import kotlinx.coroutines.runBlocking
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.feature.laporan.generator.ListReportData
import snr.keikopos.feature.laporan.generator.formatReportNumber
import snr.keikopos.feature.laporan.generator.hoistConstantColumns
import snr.keikopos.feature.laporan.generator.toGroupedReport

/**
 * Laporan stok unit, dikelompokkan per kode barang + nama barang.
 * Kolom NoTrx / Note diisi dari transaksi sesuai status unit
 * (beli untuk TERSEDIA, SPK untuk WIP, jual untuk TERJUAL / HABIS).
 */
fun generateStokUnitPerKodeProduksi(
    kodeBarang: String? = null,
    status: String? = null
): ListReportData {
    val sumber        = RepositoryHelper.sumberDataLaporan
    val sumberStok    = RepositoryHelper.sumberDataStok
    val sumberProduksi = DatabaseHelper.sumberDataProduksi
    val units = runBlocking { loadUnits(sumberStok, kodeBarang, status) }
    val headers = listOf(
        "Kode Barang", "Nama Barang",
        "No. DO", "Lokasi", "Barcode", "Nama Unit",
        "Stok", "Nilai HPP", "Status", "NoTrx", "Note"
    )
    val barangMap = runBlocking {
        RepositoryHelper.sumberDataStok.vBarangSemua()
    }.filter { it.isDeleted == 0 }.associateBy { it.kode }

    val filterStr = "Status: ${labelFilterStatus(status)}"
    // With no units the report returns early with no summary and no grouping, and the purchase,
    // sale and production data are never loaded.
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
    //   TERJUAL/HABIS → noTrx dari JualDetail terbaru, note = namaCustomer
    val beliSemua = runBlocking { sumber.beliSemuaHeads() }
    // Pilih BeliHead terbaru per noDo saat ada duplikasi noDo.
    val beliByNoDo = beliSemua
        .filter { !it.noDo.isNullOrBlank() }
        .groupBy { it.noDo!! }
        .mapValues { (_, heads) -> heads.maxByOrNull { it.tanggal ?: "" } }
    val jualSemua = runBlocking { sumber.jualSemuaHeads() }
    val jualHeadByNoTrx = jualSemua.associateBy { it.noTrx }
    // Ambil semua JualDetail yang relevan dengan unit TERJUAL/HABIS di set ini
    val unitIdsTerjual = units.filter { it.status == "TERJUAL" || it.status == "HABIS" }.map { it.id }.toSet()
    // Reading every JualDetail is skipped when no unit is TERJUAL or HABIS; rows without a unitId
    // are dropped before grouping so the non-null assertion holds.
    val jualForUnit = if (unitIdsTerjual.isEmpty()) emptyMap()
    else runBlocking { sumber.jualSemuaDetails() }
        .filter { it.unitId != null && it.unitId in unitIdsTerjual }
        .groupBy { it.unitId!! }
    // Unit WIP di set ini → ambil material produksinya untuk render noTrx (noSpk)
    // + note (rekanan).
    val unitIdsWip = units.filter { it.status == "WIP" }.map { it.id }.toSet()
    val materialForUnit = runBlocking {
        sumberProduksi.bahanSemua()
    }.filter { it.unitId != null && it.unitId in unitIdsWip }.groupBy { it.unitId!! }
    // SPK + rekanan untuk menurunkan nama rekanan dari noSpk material.
    val spkMap     = runBlocking { sumberProduksi.spkSemua() }.associateBy { it.noSpk }
    val rekananMap = runBlocking { sumberProduksi.rekananSemua() }.associateBy { it.id }

    // Sorting by kodeBarang first keeps units with the same item together before grouping; a null
    // kodeProduksi or suratJalan sorts as empty, so first.
    val rows = units.sortedWith(
        compareBy({ it.kodeBarang }, { it.kodeProduksi ?: "" }, { it.suratJalan ?: "" }, { it.nama })
    ).map { u ->
        val beli = u.noDo?.let { beliByNoDo[it] }
        val (noTrxLast, noteStr) = when (u.status) {
            "TERSEDIA" -> {
                val sj       = beli?.noTrx ?: "-"
                // The unit's own supplier name wins over the purchase header, then the supplier
                // code, so a unit with no noDo match still shows something.
                val supplier = u.namaSupplier ?: beli?.namaSupplier ?: u.supplierKode ?: "-"
                sj to supplier
            }
            "WIP" -> {
                // noTrx = kumpulan noSpk material. Note = rekanan dari SPK material,
                // fallback snapshot u.rekananWip.
                val mats     = materialForUnit[u.id].orEmpty()
                val spkList  = mats.map { it.noSpk }.distinct().joinToString(", ").ifBlank { "-" }
                val rekanans = mats.mapNotNull { spkMap[it.noSpk]?.rekananId }
                    .mapNotNull { rekananMap[it]?.nama }
                    .distinct()
                // Rekanan names found through the SPK take priority; the unit's own rekananWip is
                // used only when no material resolves to a named rekanan, and a blank one falls
                // back to "-".
                val note = rekanans.joinToString(", ").ifBlank { u.rekananWip?.takeIf { it.isNotBlank() } ?: "-" }
                spkList to note
            }
            else -> {
                // TERJUAL / HABIS — ambil JualDetail terbaru untuk unit ini
                val details  = jualForUnit[u.id].orEmpty().sortedByDescending { it.tanggal ?: "" }
                // Details are sorted newest first by tanggal, so the newest sale's noTrx comes
                // first in the joined list; missing tanggal sorts as empty and lands last.
                val noTrxStr = details.map { it.noTrx }.distinct().joinToString(", ").ifBlank { "-" }
                val customer = details.mapNotNull { jualHeadByNoTrx[it.noTrx]?.namaCustomer }
                    .distinct().joinToString(", ").ifBlank { "-" }
                noTrxStr to customer
            }
        }

        // The value order must match headers exactly; hoistConstantColumns and grouping look
        // columns up by header name.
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
    val baseData = hoistConstantColumns(
        ListReportData(
            "LAPORAN STOCK UNIT",
            filterStr,
            headers,
            rows
        )
    )
    // Kelompokkan per "Kode Barang" + "Nama Barang".
    val grouped = toGroupedReport(baseData, listOf("Kode Barang", "Nama Barang"))
    val grandLabel = "TOTAL"

    // With no groups the grand total comes straight from the flat rows; otherwise it is rebuilt
    // from all groups' detail rows, using the first group's detail headers for every group.
    return if (grouped.groups.isEmpty()) {
        // Tanpa grup: ringkasan total langsung dari data dasar.
        baseData.copy(summary = buildAlignedSummary(baseData.headers, baseData.rows, grandLabel))
    } else {
        // Sub total per grup + total keseluruhan dari semua baris detail.
        val detailHeaders = grouped.groups.first().detailHeaders
        val newGroups = grouped.groups.map { g ->
            g.copy(summary = buildAlignedSummary(detailHeaders, g.detailRows, "Sub Total"))
        }
        val allRows = grouped.groups.flatMap { it.detailRows }
        grouped.copy(
            summary = buildAlignedSummary(detailHeaders, allRows, grandLabel),
            groups  = newGroups
        )
    }
}
