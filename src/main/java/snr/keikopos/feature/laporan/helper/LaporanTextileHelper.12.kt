package snr.keikopos.feature.laporan.helper

import kotlinx.coroutines.runBlocking
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.feature.laporan.generator.ListReportData
import snr.keikopos.feature.laporan.generator.formatReportNumber

fun generateKartuRiwayatUnit(barcode: String): ListReportData {
    val sumber = RepositoryHelper.sumberDataLaporan
    val sumberStok = RepositoryHelper.sumberDataStok
    val sumberProduksi = DatabaseHelper.sumberDataProduksi
    val returJualDao = DatabaseHelper.database.returJualDao()
    val returBeliDao = DatabaseHelper.database.returBeliDao()

    // An unknown barcode yields a one-row info report instead of an error.
    val unit = runBlocking { sumberStok.unitBarcode(barcode) }
        ?: return ListReportData(
            judul   = "RIWAYAT UNIT",
            subJudul = "Barcode: $barcode",
            kolom   = listOf("Info"),
            baris   = listOf(listOf("Unit dengan barcode $barcode tidak ditemukan"))
        )

    val barang      = runBlocking { RepositoryHelper.sumberDataStok.barangByKode(unit.kodeBarang) }
    // Falls back to the unit id when the unit has no barcode.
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
         * Without a DO number the reference reads "UNIT".
         */
        val noRef = if (unit.noDo != null) "DO: ${unit.noDo}" else "UNIT"
        events.add(TrxEvent(unit.created, "+BELI", noRef, unit.stok, unit.stok * unit.hpp))
    }

    // ── 2. TITIP SPK ─────────────────────────────────────────────────────────────
    val spkMap     = runBlocking { sumberProduksi.spkSemua() }.associateBy { it.noSpk }
    val rekananMap = runBlocking { sumberProduksi.rekananSemua() }.associateBy { it.id }

    runBlocking { sumberProduksi.bahanSemua() }
        .filter { it.unitId == unit.id }
        .forEach { bahan ->
            val spk     = spkMap[bahan.noSpk]
            // Shows the partner name when found, falls back to the raw rekananId, and is null when
            // the SPK has none.
            val rekanan = spk?.rekananId?.let { rekananMap[it]?.nama ?: it }
            // qtyDikirim counts only when positive, otherwise the planned qty is used as the
            // amount sent out.
            val qtyKirim = if (bahan.qtyDikirim > 0) bahan.qtyDikirim else bahan.qty
            // An empty date sorts before any real date, so such events land at the top of the
            // history.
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
    if (idxPertamaBeli >= 0) {
        // Reductions carry negative qty, so subtracting their sum adds them back.
        val totalTambahan = events.filterIndexed { idx, ev -> idx != idxPertamaBeli && ev.tipe.startsWith("+") }.sumOf { it.qty }
        val totalKurangan = events.filter { !it.tipe.startsWith("+") }.sumOf { it.qty }
        // Example: stok 8, other additions +2, reductions -5 gives 8 - 2 - (-5) = 11 as the first
        // purchase qty, so the running saldo ends at the current stok.
        val saldoAwalInt  = (unit.stok - totalTambahan - totalKurangan)
        // When the result is zero or negative, the recorded purchase qty and value are left as
        // they were.
        if (saldoAwalInt > 0.0) {
            val lama = events[idxPertamaBeli]
            events[idxPertamaBeli] = lama.copy(qty = saldoAwalInt, nilai = saldoAwalInt * unit.hpp)
        }
    }

    val totalTambah = events.filter { it.tipe.startsWith("+") }.sumOf { it.qty }
    val totalKurang = events.filter { it.tipe.startsWith("-") }.sumOf { it.qty }
    // Computed after the first purchase may have been rewritten. In that case saldoAwal comes out
    // as 0.0, and the running saldo starts from zero.
    val saldoAwal   = unit.stok - totalTambah - totalKurang

    var saldo = saldoAwal
    val baris = mutableListOf<List<String>>()

    // Rows follow the date-sorted order. Events sharing a date keep their insertion order
    // (purchase, SPK, sale, customer return, supplier return) because sortBy is stable.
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
        judul   = "RIWAYAT UNIT",
        subJudul = subJudul,
        kolom   = listOf("Tanggal", "Tipe", "No Ref", "Qty (m)", "Nilai", "Saldo (m)"),
        baris   = baris
    )
}
