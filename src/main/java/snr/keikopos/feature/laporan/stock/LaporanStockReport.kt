/*
 * Builds four stock reports as ListReportData: stock movement per item, the stock list or counting
 * sheet, stock value, and opname. Each builder calls suspend data-source methods through
 * runBlocking, so it blocks its calling thread until the data arrives. Filters and sums then run
 * in memory before rows are formatted with the caller's fmt. The private helpers at the bottom are
 * shared: aktifUntukLaporanStok picks the items that belong in a report, cocokPeriodeProduksi
 * matches production rows to the period and location, and barisStok lays out counting-sheet rows.
 */
package snr.keikopos.feature.laporan.stock

import kotlinx.coroutines.runBlocking
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.db.batasDari
import snr.keikopos.db.batasSampai
import snr.keikopos.db.dao.BarangDao
import snr.keikopos.feature.laporan.generator.ListReportData
import snr.keikopos.feature.laporan.generator.ReportGroup
import snr.keikopos.feature.laporan.html_builder.denganJudulJenis
import snr.keikopos.feature.laporan.html_builder.judulJenis
import snr.keikopos.feature.produksi.ProductionLabels
import snr.keikopos.models.v_BarangModel
import snr.keikopos.shared.laporan.SumberDataLaporan
import snr.keikopos.shared.laporan.SumberDataMutasiStok
import snr.keikopos.shared.laporan.SumberDataProduksi
import snr.keikopos.shared.laporan.SumberDataStok
import snr.keikopos.shared.pecah.ResepPecahStock

/** Laporan mutasi stock per barang (ringkas atau detail) untuk rentang tanggal. */
fun generateMutasiStock(selectedReport: String, dari: String, sampai: String, selectedBarang: String,
                        selectedLokasi: String, selectedMutasiFilter: String,
                        labels: ProductionLabels,
                        sumberStok: SumberDataStok,
                        sumber: SumberDataLaporan,
                        sumberMutasi: SumberDataMutasiStok,
                        fmt: (Double) -> String,
                        sumberProduksi: SumberDataProduksi,
                        jenisNama: Map<String, String> = emptyMap()): ListReportData {
    // A blank location becomes null, and null means all locations in both the sale/purchase
    // filters and the shared aggregate call.
    val lokFilter = selectedLokasi.ifBlank { null }

    // Variants are joined per item code. For example, nilai1 "M" with nilai2 "Red" gives "M /
    // Red", and two variants are separated by ", ". A null nilai1 contributes an empty string.
    val variantMap = runBlocking { sumberStok.varianSemua() }.groupBy { it.kodeBarang }.mapValues { (_, v) ->
        v.joinToString(", ") { vb -> "${vb.nilai1 ?: ""}${if (vb.nilai2 != null) " / ${vb.nilai2}" else ""}" }
    }

    // Rows with a null kodeBarang are grouped under "" and null qty counts as 0, so they never
    // match a real item code.
    val beliAgg = runBlocking { sumber.beliDetailsRentang(dari, sampai) }
        .filter { lokFilter == null || it.lokasi == lokFilter }.groupBy { it.kodeBarang ?: "" }.mapValues { (_, v) -> v.sumOf { it.qty ?: 0.0 } }
    val jualAgg = runBlocking { sumber.jualDetailsRentang(dari, sampai) }
        .filter { lokFilter == null || it.lokasi == lokFilter }.groupBy { it.kodeBarang ?: "" }.mapValues { (_, v) -> v.sumOf { it.qty ?: 0.0 } }
    // Agregat mutasi lainnya per barang dari port shared.
    val mutasiAgg = runBlocking { sumberMutasi.agregatPerBarang(dari, sampai, lokFilter) }
    val returJualAgg = mutasiAgg.returJual
    val returBeliAgg = mutasiAgg.returBeli
    val transferMasukAgg = mutasiAgg.transferMasuk
    val transferKeluarAgg = mutasiAgg.transferKeluar
    val opnameAgg = mutasiAgg.opname
    val pecahMasukAgg = mutasiAgg.pecahMasuk
    val pecahKeluarAgg = mutasiAgg.pecahKeluar
    // All production materials and results are loaded, then narrowed in memory to the period and
    // location. Materials are keyed by kodeBahan and count as outflow; results are keyed by
    // kodeProduk and count as inflow.
    val prodBahanAgg = runBlocking { sumberProduksi.bahanSemua() }
        .filter { cocokPeriodeProduksi(dari, sampai, lokFilter, it.tanggal, it.kodeLokasi) }
        .groupBy { it.kodeBahan }.mapValues { (_, v) -> v.sumOf { it.qty } }
    val prodHasilAgg = runBlocking { sumberProduksi.hasilSemua() }
        .filter { cocokPeriodeProduksi(dari, sampai, lokFilter, it.tanggal, it.kodeLokasi) }
        .groupBy { it.kodeProduk }.mapValues { (_, v) -> v.sumOf { it.qty } }

    // Only this exact report name selects the 17-column detail layout; any other value gives the
    // 8-column summary.
    val isDetail = selectedReport == "Mutasi Stok Detail"

    // Satu baris per barang aktif, dipasangkan dengan barangnya untuk pengelompokan.
    val barisMentah = runBlocking { sumberStok.vBarangSemua() }.filter { aktifUntukLaporanStok(it) }
        .filter {
            (selectedBarang.isEmpty() || it.kode == selectedBarang)
                && (selectedLokasi.isEmpty() || it.lokasi == selectedLokasi)
        }
        // Semua lokasi: stok per lokasi dijumlah jadi satu baris per barang, sama seperti mutasinya.
        .let { semua -> if (lokFilter != null) semua else semua.groupBy { it.kode }.map { (_, v) -> v.first().copy(stok = v.sumOf { it.stok ?: 0.0 }) } }
        .mapNotNull { item ->
            val kode = item.kode
            // When locations were merged above, stok is the sum across locations, matching the
            // aggregates that span all locations.
            val stok = item.stok ?: 0.0
            val beli = beliAgg[kode] ?: 0.0
            val jual = jualAgg[kode] ?: 0.0
            val returJual = returJualAgg[kode] ?: 0.0
            val returBeli = returBeliAgg[kode] ?: 0.0
            val transM = transferMasukAgg[kode] ?: 0.0
            val transK = transferKeluarAgg[kode] ?: 0.0
            val opnameQty = opnameAgg[kode] ?: 0.0
            val prodBahan = prodBahanAgg[kode] ?: 0.0
            val prodHasil = prodHasilAgg[kode] ?: 0.0
            val pecahM = pecahMasukAgg[kode] ?: 0.0
            val pecahK = pecahKeluarAgg[kode] ?: 0.0

            // Opname quantity is deliberately absent from masuk and keluar, so it never shifts the
            // computed opening balance.
            val masuk = beli + returJual + transM + prodHasil + pecahM
            val keluar = jual + returBeli + transK + prodBahan + pecahK
            // The opening balance is worked backwards from current stock. For example, stok 10,
            // masuk 4 and keluar 3 give awal = 10 - 4 + 3 = 9.
            val awal = stok - masuk + keluar

            // Opname counts as movement here even though it is not part of masuk or keluar.
            val adaMutasi = beli != 0.0 || jual != 0.0 || returJual != 0.0 || returBeli != 0.0 ||
                    transM != 0.0 || transK != 0.0 || opnameQty != 0.0 ||
                    prodBahan != 0.0 || prodHasil != 0.0 || pecahM != 0.0 || pecahK != 0.0
            // Only the value "ADA_MUTASI" drops items without movement; any other filter value
            // keeps every active item.
            if (selectedMutasiFilter == "ADA_MUTASI" && !adaMutasi) return@mapNotNull null

            val varianStr = variantMap[kode] ?: ""
            // Each row is paired with its item so grouping can read tipeProduk and jenis. The row
            // length must match the headers: 17 cells for detail, 8 for summary.
            item to if (isDetail) listOf(item.kode, item.nama ?: "", varianStr, item.satuan ?: "", fmt(awal), fmt(beli), fmt(jual), fmt(returJual), fmt(returBeli), fmt(opnameQty), fmt(transM), fmt(transK), fmt(prodBahan), fmt(prodHasil), fmt(pecahM), fmt(pecahK), fmt(stok))
            else listOf(item.kode, item.nama ?: "", varianStr, item.satuan ?: "", fmt(awal), fmt(masuk), fmt(keluar), fmt(stok))
        }

    // headers.size is passed to the grouping helper, and the columnWidths lists below hold 17 and
    // 8 entries. Adding a column means updating the row, the header and the widths together.
    val headers = if (isDetail) listOf("Kode", "Nama", "Varian", "Satuan", "Awal", "Pembelian", "Penjualan", "Retur Jual", "Retur Beli", "Opname", "Transfer Masuk", "Transfer Keluar", "Bahan ${labels.menuProduksi}", "Hasil ${labels.menuProduksi}", "Pecah Masuk", "Pecah Keluar", "Stock Akhir")
    else listOf("Kode", "Nama", "Varian", "Satuan", "Awal", "Masuk", "Keluar", "Stock Akhir")

    // Dikelompokkan per tipe produk, lalu di tiap tipe per jenis.
    val sub = denganJudulJenis(barisMentah, { it.first.tipeProduk }, { it.first.jenis }, headers.size, { judulJenis(it, jenisNama) }) { it.second }
    val periode = "Periode: $dari s/d $sampai"
    return if (isDetail) ListReportData("LAPORAN MUTASI STOCK DETAIL", periode, headers, sub.rows,
        rowStyles = sub.rowStyles, columnWidths = listOf("7%", "19%", "6%", "4%", "4%", "4%", "4%", "4%", "4%", "4%", "4%", "4%", "4%", "4%", "4%", "4%", "16%"))
    else ListReportData("LAPORAN MUTASI STOCK", periode, headers, sub.rows,
        rowStyles = sub.rowStyles,
        columnWidths = listOf("10%", "28%", "12%", "8%", "10%", "10%", "10%", "12%"))
}

// Barang ikut laporan stok bila belum dihapus dan statusnya tidak nonaktif (status kosong dianggap aktif).
private fun aktifUntukLaporanStok(item: v_BarangModel): Boolean =
    item.isDeleted == 0 && (item.status ?: 1) != 0

/**
 * The active/barang/jenis/lokasi filters run after the elvis, so they apply to supplied items as
 * well as to fetched ones. The fallback list comes from RepositoryHelper.sumberDataStok, while
 * variants and batches come from the sumberStok parameter.
 */
fun generateStockReport(selectedReport: String, dari: String, sampai: String, selectedBarang: String,
                        selectedJenis: String, barangDao: BarangDao,
                        sumberStok: SumberDataStok,
                        selectedLokasi: String = "",
                        sembunyikanStokSistem: Boolean = false,
                        jumlahLokasi: Int = 0,
                        fmt: (Double) -> String,
                        items: List<v_BarangModel>? = null): ListReportData {
    // items bisa dikirim dari luar dan dipakai apa adanya.
    // Kalau null, diambil dari sumber data lalu disaring barang aktif & filter.
    val resolvedItems: List<v_BarangModel> = items ?: runBlocking {
        // Urutkan dulu: daftar stok tidak boleh menuruti urutan acak baris dari database.
        ResepPecahStock.urutkanProduk(RepositoryHelper.sumberDataStok.vBarangSemua())
    }.filter { aktifUntukLaporanStok(it) }
        .filter {
            (selectedBarang.isEmpty() || it.kode == selectedBarang)
                && (selectedJenis.isEmpty() || it.jenis == selectedJenis)
                && (selectedLokasi.isEmpty() || it.lokasi == selectedLokasi)
        }
    val varianPerKode = runBlocking { sumberStok.varianSemua() }.groupBy { it.kodeBarang }
    // Batches with stok 0 or below are dropped, so they never appear as detail rows or trigger the
    // grouped layout.
    val batchPerKode = runBlocking { sumberStok.batchSemua() }.filter { it.stok > 0 }.groupBy { it.kodeBarang }

    val periode = "Periode: $dari s/d $sampai"

    // PERHITUNGAN STOK — daftar barang saja (Kode, Nama, Satuan), tanpa HPP/Harga/Detail.
    // Dipakai operator untuk menghitung stok fisik (boleh tanpa angka stok).
    if (selectedReport == "Perhitungan Stok") {
        // Items with stocked equal to 0 are left off the counting sheet; the normal stock report
        // below still includes them.
        val itemsStok = resolvedItems.filter { it.stocked != 0 }
        // Kolom lokasi cuma muncul kalau tampilan memang di semua lokasi DAN ada ≥2 lokasi.
        val tampilLokasi = selectedLokasi.isEmpty() && jumlahLokasi > 1
        // Header and row layouts must stay in step. The blind sheet has 4 or 5 columns and the
        // normal sheet 6 or 7, depending on tampilLokasi.
        return if (sembunyikanStokSistem) {
            // Buta: stok sistem disembunyikan; operator mengisi angka sendiri di kolom Stok Fisik.
            val headButa = buildList {
                add("Kode"); add("Nama"); add("Satuan")
                if (tampilLokasi) add("LOK")
                add("Stok Fisik")
            }
            // Each row gets a single empty cell for the operator to fill in.
            ListReportData("LEMBAR PERHITUNGAN STOK", periode, headButa, itemsStok.map { barisStok(tampilLokasi, it, listOf("")) },
                columnWidths = null)
        } else {
            // Biasa: stok sistem terisi, kolom Stok Fisik + Selisih untuk operator.
            val headIsi = buildList {
                add("Kode"); add("Nama"); add("Satuan")
                if (tampilLokasi) add("LOK")
                add("Stok"); add("Stok Fisik"); add("Selisih")
            }
            // The system stock is filled in, and the physical and difference cells stay empty for
            // handwriting.
            ListReportData("LEMBAR PERHITUNGAN STOK", periode, headIsi,
                itemsStok.map { barisStok(tampilLokasi, it, listOf(fmt(it.stok ?: 0.0), "", "")) },
                columnWidths = null)
        }
    }

    // LAPORAN STOK — mode detail: tiap barang (+varian/batch) tampil. Mode table biasa: 1 baris per barang.
    val tableHeaders = listOf("Kode", "Nama", "Satuan", "HPP", "Harga", "Stok")

    // This check is reached only for the stock report, because the counting sheet returned earlier
    // and just prints an empty table.
    if (resolvedItems.isEmpty()) {
        // The barang filter message takes precedence when both the barang and jenis filters are
        // set.
        val msg = when {
            selectedBarang.isNotEmpty() -> "Filter Barang: $selectedBarang."
            selectedJenis.isNotEmpty() -> "Filter Jenis: $selectedJenis (tidak ada barang aktif di jenis ini)."
            else -> "Belum ada barang aktif yang tercatat."
        }
        return ListReportData("LAPORAN STOK", periode, tableHeaders,
            infoBlocks = listOf("Tidak ada data untuk laporan ini. $msg"))
    }

    // If even one item has variants or positive batches, the whole report switches to the grouped
    // layout. Items without detail then appear as groups with no detail rows.
    val hasDetail = resolvedItems.any { (varianPerKode[it.kode] ?: emptyList()).isNotEmpty() || (batchPerKode[it.kode] ?: emptyList()).isNotEmpty() }

    // Grup berdasarkan Barang untuk data detail view
    val groups = resolvedItems.map { item ->
        val vars = varianPerKode[item.kode] ?: emptyList()
        // Batches without an expiry date sort before dated ones because null is replaced by an
        // empty string.
        val batches = (batchPerKode[item.kode] ?: emptyList()).sortedBy { it.tglExpired ?: "" }

        val headerData = listOf(
            "Kode: ${item.kode}",
            "Nama: ${item.nama ?: ""}",
            "Satuan: ${item.satuan ?: ""}",
            "HPP: ${fmt(item.hpp ?: 0.0)}",
            "Harga: ${fmt(item.harga ?: 0.0)}",
            "Stok: ${fmt(item.stok ?: 0.0)}"
        )
        
        // Each detail row has four cells in the order of detailHeaders. Variant rows leave Lokasi
        // blank, and batch rows leave Barcode blank.
        val detailValues = mutableListOf<List<String>>()
        vars.forEach { v ->
            detailValues.add(listOf("Varian: ${v.nilai1 ?: ""}${if (v.nilai2 != null) " / ${v.nilai2}" else ""}${if (v.nilai3 != null) " / ${v.nilai3}" else ""}", v.barcode ?: "", "", fmt(v.stok)))
        }
        batches.forEach { b ->
            detailValues.add(listOf("Batch: ${b.noBatch}${if (b.tglExpired != null) " (Exp: ${b.tglExpired})" else ""}", "", b.lokasi, fmt(b.stok)))
        }
        
        ReportGroup(
            headColumns = listOf("Kode", "Nama", "Satuan", "HPP", "Harga", "Stok"),
            headData = headerData,
            detailHeaders = listOf("Detail", "Barcode", "Lokasi", "Stok"),
            detailRows = detailValues
        )
    }

    return if (hasDetail) {
        ListReportData(
            title = "LAPORAN STOK",
            subtitle = periode,
            groups = groups
        )
    } else {
        // The flat layout is used only when no item has any variant or batch.
        val flatRows = resolvedItems.map { b ->
            listOf(b.kode, b.nama ?: "", b.satuan ?: "", fmt(b.hpp ?: 0.0), fmt(b.harga ?: 0.0), fmt(b.stok ?: 0.0))
        }
        ListReportData("LAPORAN STOK", periode, tableHeaders, flatRows, columnWidths = null)
    }
}

/**
 * The dari and sampai values only feed the subtitle; the figures come from each item's stok and
 * hpp fields.
 */
fun generateNilaiStockReport(dari: String, sampai: String, selectedBarang: String,
                              selectedJenis: String, barangDao: BarangDao, fmt: (Double) -> String): ListReportData {
    // Items whose stock is exactly 0 are excluded, but negative stock is kept and lowers the
    // totals.
    val items = runBlocking { RepositoryHelper.sumberDataStok.vBarangSemua() }.filter { aktifUntukLaporanStok(it) && (it.stok ?: 0.0) != 0.0 }
        .filter { (selectedBarang.isEmpty() || it.kode == selectedBarang) && (selectedJenis.isEmpty() || it.jenis == selectedJenis) }

    // Value is HPP times stock. For example, hpp 2500 and stok 4 give 10000.
    val flatRows = items.map { b -> val hpp = b.hpp ?: 0.0; val stok = b.stok ?: 0.0; listOf(b.kode, b.nama ?: "", b.satuan ?: "", fmt(stok), fmt(hpp), fmt(hpp * stok)) }
    val totalStok = items.sumOf { it.stok ?: 0.0 }
    val totalNilai = items.sumOf { (it.hpp ?: 0.0) * (it.stok ?: 0.0) }

    val periode = "Periode: $dari s/d $sampai"
    val headers = listOf("Kode", "Nama", "Satuan", "Stok", "HPP", "Nilai")

    // totals[3]=Stok (fmt), totals[5]=Nilai (fmt)
    val totals = listOf("TOTAL", "", " ", fmt(totalStok), "", fmt(totalNilai))

    // The footer list has six entries aligned to the six headers, with totals under Stok and
    // Nilai.
    return ListReportData(
        title = "LAPORAN NILAI STOCK",
        subtitle = periode,
        headers = headers,
        rows = flatRows,
        footers = totals,
        columnWidths = null
    )
}

fun generateOpnameReport(dari: String, sampai: String, selectedBarang: String, fmt: (Double) -> String,
                         sumberMutasi: SumberDataMutasiStok): ListReportData {
    // Rows are sorted by tanggal; a null tanggal sorts first under Kotlin's null-first ordering.
    val list = runBlocking { sumberMutasi.opnamePeriode(dari, sampai) }
        .filter { selectedBarang.isEmpty() || it.kodeBarang == selectedBarang }
        .sortedBy { it.tanggal }

    // Nilai = qty × HPP; komponen yang null dihitung nol.
    fun nl(qty: Double?, hpp: Double?) = (qty ?: 0.0) * (hpp ?: 0.0)

    // Each line value is computed from its own HPP before summing, so totals stay correct when HPP
    // differs between lines.
    val totalNilaiSebelum = list.sumOf { nl(it.sebelum, it.hpp) }
    val totalNilaiSekarang = list.sumOf { nl(it.sekarang, it.hpp) }
    val totalNilaiSelisih = list.sumOf { nl(it.selisih, it.hpp) }

    val periode = "Periode: $dari s/d $sampai"
    // The eleven headers must stay aligned with the eleven cells in each row and in the footer.
    val headers = listOf("Tanggal", "No.Trx", "Barang", "Nama Barang", "Qty Buku", "Qty Fisik", "Selisih", "HPP", "Nilai Buku", "Nilai Fisik", "Nilai Selisih")

    val flatRows = list.map {
        listOf(
            it.tanggal ?: "", it.noTrx, it.kodeBarang ?: "", it.namaBarang ?: "",
            fmt(it.sebelum ?: 0.0), fmt(it.sekarang ?: 0.0), fmt(it.selisih ?: 0.0),
            fmt(it.hpp ?: 0.0), fmt(nl(it.sebelum, it.hpp)), fmt(nl(it.sekarang, it.hpp)), fmt(nl(it.selisih, it.hpp))
        )
    }

    // The quantity totals add raw quantities across different items. The value totals come from
    // the per-line products summed above.
    val totals = listOf(
        "TOTAL", "", "", "",
        fmt(list.sumOf { it.sebelum ?: 0.0 }), fmt(list.sumOf { it.sekarang ?: 0.0 }), fmt(list.sumOf { it.selisih ?: 0.0 }),
        "", fmt(totalNilaiSebelum), fmt(totalNilaiSekarang), fmt(totalNilaiSelisih)
    )

    return ListReportData(
        title = "LAPORAN OPNAME",
        subtitle = periode,
        headers = headers,
        rows = flatRows,
        footers = totals,
        columnWidths = null
    )
}

// Filter produksi: tanggal dalam rentang dan lokasi cocok (lokasi null = semua lokasi).
private fun cocokPeriodeProduksi(dari: String, sampai: String, lokasi: String?, tanggal: String?, lokasiProduksi: String?): Boolean =
    tanggal != null && tanggal >= batasDari(dari) && tanggal <= batasSampai(sampai) && (lokasi == null || lokasiProduksi == lokasi)

// Baris lembar perhitungan stok = kolom identitas (+ lokasi bila perlu) + kolom isian stok sesuai mode cetak.
private fun barisStok(pakaiLok: Boolean, item: v_BarangModel, isiStok: List<String>): List<String> =
    buildList {
        // This column order must match headButa and headIsi: Kode, Nama, Satuan, then LOK only
        // when the location column is shown.
        add(item.kode); add(item.nama ?: ""); add(item.satuan ?: "")
        if (pakaiLok) add(item.lokasi ?: "")
        addAll(isiStok)
    }
