/*
 * Defines the report menu entries of the "Stok" group. Each `MenuLaporan` pairs a filter form
 * configuration with loaders that turn an `IsianFilter` into table data (`muat`) or into HTML,
 * XLSX or PDF output. Private helpers fetch the shared pieces—company header, product-type names,
 * location count, active items, stock card rows—and each one wraps its repository call in
 * `runBlocking`, so every loader blocks its caller. Entries with both a table and an HTML loader
 * compute their data separately on each call. Kartu Stok, for example, runs `muatKartuStok` in
 * both loaders.
 */
package snr.keikopos.feature.laporan.stock

import java.io.File
import kotlinx.coroutines.runBlocking
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.db.batasSampai
import snr.keikopos.db.entities.PerusahaanEntity
import snr.keikopos.feature.laporan.FilterConfig
import snr.keikopos.feature.laporan.IsianFilter
import snr.keikopos.feature.laporan.MenuLaporan
import snr.keikopos.feature.laporan.generator.LaporanProdukGenerator
import snr.keikopos.feature.laporan.generator.LaporanProdukReport
import snr.keikopos.feature.laporan.generator.ListReportData
import snr.keikopos.feature.laporan.generator.formatReportNumber
import snr.keikopos.feature.laporan.html_builder.StockCardRow
import snr.keikopos.feature.laporan.html_builder.buildKartuStockHtml
import snr.keikopos.feature.laporan.html_builder.buildLembarPerhitunganStokHtml
import snr.keikopos.feature.laporan.html_builder.buildMutasiStockDetailHtml
import snr.keikopos.feature.laporan.html_builder.buildStockHtml
import snr.keikopos.feature.laporan.html_builder.susunKartuStockTabel
import snr.keikopos.feature.produksi.ProductionLabels
import snr.keikopos.models.v_BarangModel

/**
 * One labels instance shared by the mutation generator and the detailed mutation HTML.
 */
private val labelProduksi = ProductionLabels()
/**
 * Filter form shared by both mutation entries. It adds the mutation filter field to period,
 * location and item.
 */
private val filterMutasi = FilterConfig(showPeriode = true, showLokasi = true, showBarang = true, showMutasiFilter = true)
/**
 * Choices offered for the `mutasiFilter` field of both mutation entries.
 */
private val opsiMutasi = mapOf("mutasiFilter" to listOf("SEMUA", "ADA_MUTASI"))
/**
 * Base stock filter. "Perhitungan Stok" copies it and adds the switch that hides system stock.
 */
private val filterStok = FilterConfig(showPeriode = true, showJenis = true, showLokasi = true, showBarang = true)

/** Entri menu laporan stok (grup "Stok"). */
val menuStok: List<MenuLaporan> = listOf(
    MenuLaporan("Stok", "Mutasi Stok", filterMutasi, opsiMutasi, muat = { f -> mutasiStok("Mutasi Stok", f) }),
    MenuLaporan("Stok", "Mutasi Stok Detail", filterMutasi, opsiMutasi,
        muat = { f -> mutasiStok("Mutasi Stok Detail", f) },
        html = { f ->
            val d = mutasiStok("Mutasi Stok Detail", f)
            val p = perusahaan()
            buildMutasiStockDetailHtml(d.title, d.subtitle, d.rows, d.columnWidths.orEmpty(), p?.naPer ?: "", p?.alamat ?: "",
                p?.tlp ?: "", produksiLabel = labelProduksi.menuProduksi, rowStyles = d.rowStyles)
        }),
    MenuLaporan("Stok", "Laporan Stok", filterStok,
        muat = { f -> stokReport("Laporan Stok", f) },
        html = { f ->
            val p = perusahaan()
            buildStockHtml("LAPORAN STOK", "Periode: ${f.dari} s/d ${f.sampai}", itemStok(f), jenisNamaMap = namaJenis(),
                companyName = p?.naPer ?: "", companyAddress = p?.alamat ?: "", companyPhone = p?.tlp ?: "")
        }),
    MenuLaporan("Stok", "Perhitungan Stok", filterStok.copy(showHideStokSistem = true),
        muat = { f -> stokReport("Perhitungan Stok", f) },
        html = { f ->
            val p = perusahaan()
            val periode = "Periode: ${f.dari} s/d ${f.sampai}"
            val lok = f.lokasi.isEmpty() && jumlahLokasi() > 1
            // Stok sistem disembunyikan: lembar hitung kosong; selain itu lembar dengan kolom Stok.
            if (f.hideStokSistem) buildLembarPerhitunganStokHtml(periode, itemStok(f), companyName = p?.naPer ?: "",
                companyAddress = p?.alamat ?: "", companyPhone = p?.tlp ?: "", jenisNamaMap = namaJenis(), tampilkanLokasi = lok)
            else buildStockHtml("LEMBAR PERHITUNGAN STOK", periode, itemStok(f), jenisNamaMap = namaJenis(), perhitungan = true,
                companyName = p?.naPer ?: "", companyAddress = p?.alamat ?: "", companyPhone = p?.tlp ?: "", tampilkanLokasi = lok)
        }),
    MenuLaporan("Stok", "Nilai Stok", FilterConfig(showPeriode = true, showJenis = true, showBarang = true),
        muat = { f -> generateNilaiStockReport(f.dari, f.sampai, f.barang, f.jenis, DatabaseHelper.database.barangDao(), ::formatReportNumber) }),
    MenuLaporan("Stok", "Opname", FilterConfig(showPeriode = true, showBarang = true),
        muat = { f -> generateOpnameReport(f.dari, f.sampai, f.barang, ::formatReportNumber, RepositoryHelper.sumberDataMutasiStok) }),
    MenuLaporan("Stok", "Stok per Supplier", FilterConfig(showPeriode = true, showSupplier = true),
        muat = { f -> generateStokPerSupplier(f.dari, f.sampai, f.supplier, ::formatReportNumber) }),
    MenuLaporan("Stok", "Barang Tidak Bergerak", FilterConfig(showJenis = true, showMinAge = true),
        muat = { f -> generateBarangTidakBergerak(f.minAge.toIntOrNull() ?: 0, f.jenis, ::formatReportNumber) }),
    MenuLaporan("Stok", "Kartu Stok", FilterConfig(showPeriode = true, showLokasi = true, showBarang = true),
        muat = { f ->
            val (awal, rows) = muatKartuStok(f)
            val t = susunKartuStockTabel(rows, awal)
            ListReportData("KARTU STOK", "${f.barang} · Periode: ${f.dari} s/d ${f.sampai} · Stok Awal: ${formatReportNumber(awal)}",
                t.kolom.map { it.label }, t.baris, t.totalRow)
        },
        html = { f ->
            val (awal, rows) = muatKartuStok(f)
            val p = perusahaan()
            val nama = runBlocking { RepositoryHelper.sumberDataStok.barangByKode(f.barang) }?.nama ?: ""
            buildKartuStockHtml("KARTU STOK", "Periode: ${f.dari} s/d ${f.sampai}", f.barang, nama, awal, rows,
                p?.naPer ?: "", p?.alamat ?: "", p?.tlp ?: "")
        }),
    MenuLaporan("Stok", "Daftar Produk",
        html = { _ ->
            val file = File.createTempFile("daftar-produk", ".html")
            try {
                // The generator writes to a file path, so the page is written to a temporary file
                // and read back as a string.
                LaporanProdukGenerator().generateHtml(daftarProduk(), file.path)
                file.readText()
            } finally {
                // Runs whether generation succeeded or threw, so the temporary file is removed
                // either way.
                file.delete()
            }
        },
        xlsx = { _, path -> LaporanProdukGenerator().generateXlsx(daftarProduk(), path) },
        pdf = { _, path -> LaporanProdukGenerator().generatePdf(daftarProduk(), path) }),
)

/**
 * Both mutation entries share this call and differ only by `mode`. Product-type names are reloaded
 * on every call.
 */
private fun mutasiStok(mode: String, f: IsianFilter): ListReportData = generateMutasiStock(
    mode, f.dari, f.sampai, f.barang, f.lokasi, f.mutasiFilter, labelProduksi, RepositoryHelper.sumberDataStok,
    RepositoryHelper.sumberDataLaporan, RepositoryHelper.sumberDataMutasiStok, ::formatReportNumber,
    RepositoryHelper.sumberDataProduksi, namaJenis(),
)

/**
 * The location count is queried again on every call and passed to the generator with the
 * hide-system-stock flag.
 */
private fun stokReport(mode: String, f: IsianFilter): ListReportData = generateStockReport(
    mode, f.dari, f.sampai, f.barang, f.jenis, DatabaseHelper.database.barangDao(), RepositoryHelper.sumberDataStok,
    f.lokasi, f.hideStokSistem, jumlahLokasi(), ::formatReportNumber,
)

/** Barang aktif untuk lembar cetak stok, dengan saringan barang, jenis dan lokasi. */
private fun itemStok(f: IsianFilter): List<v_BarangModel> = runBlocking { RepositoryHelper.sumberDataStok.vBarangSemua() }
    .filter { it.isDeleted == 0 && (it.status ?: 1) != 0 }
    .filter {
        (f.barang.isEmpty() || it.kode == f.barang) && (f.jenis.isEmpty() || it.jenis == f.jenis) &&
            (f.lokasi.isEmpty() || it.lokasi == f.lokasi)
    }

/**
 * Counts distinct non-null locations among non-deleted stock rows. The counting-sheet HTML shows a
 * location column only when no location is filtered and this is above 1.
 */
private fun jumlahLokasi(): Int =
    runBlocking { RepositoryHelper.sumberDataStok.stockSemua() }.filter { it.isDeleted == 0 }.mapNotNull { it.lokasi }.distinct().size

/**
 * Product-type kode to name. For a duplicate kode, `associate` keeps the last name.
 */
private fun namaJenis(): Map<String, String> =
    runBlocking { DatabaseHelper.database.jenisProdukDao().getAll() }.associate { it.kode to it.nama }

/**
 * May return null. Every caller falls back to empty strings for name, address and phone.
 */
private fun perusahaan(): PerusahaanEntity? = runBlocking { DatabaseHelper.database.perusahaanDao().getPerusahaan() }

/**
 * Kartu stok satu barang: stok awal periode dan gerak barang dalam periode dengan saldo berjalan.
 * Stok awal dihitung mundur dari stok sekarang dengan semua gerak sejak awal periode.
 */
private fun muatKartuStok(f: IsianFilter): Pair<Double, List<StockCardRow>> = runBlocking {
    // A blank item code throws `IllegalArgumentException` with this message before any query runs.
    require(f.barang.isNotBlank()) { "Isi kode barang" }
    // A blank location means all locations, both for current stock and for movements.
    val lok = f.lokasi.ifBlank { null }
    // Current stock of the item, summed over every matching row with null stock as 0.
    val stokKini = RepositoryHelper.sumberDataStok.vBarangSemua()
        .filter { it.kode == f.barang && (lok == null || it.lokasi == lok) }.sumOf { it.stok ?: 0.0 }
    // Only the start of the period is passed, so movements after `sampai` are included here too.
    val gerak = RepositoryHelper.sumberDataMutasiStok.gerakBarang(f.barang, f.dari, lok)
    // Works backwards: opening stock is current stock minus every net movement since the start.
    // Example: stock now 50 with net +20 since `dari` gives an opening stock of 30.
    val awal = stokKini - gerak.sumOf { it.masuk - it.keluar }
    // Running balance starting at the opening stock. The `map` below updates it in the order the
    // movements were returned.
    var saldo = awal
    // Movements after `batasSampai(sampai)` are dropped from the rows but still counted in the
    // opening stock. Example: opening 30, then +10 and −5 inside the period give balances 40 and
    // 35.
    awal to gerak.filter { it.tanggal <= batasSampai(f.sampai) }.map { g ->
        saldo += g.masuk - g.keluar
        StockCardRow(g.tanggal, g.noTrx, g.tipe, g.masuk, g.keluar, saldo, lawan = g.lawan ?: "")
    }
}

/** Daftar produk: satu baris per barang (stok semua lokasi dijumlah) dengan harga bertingkat dan data farmasinya. */
private fun daftarProduk(): List<LaporanProdukReport> = runBlocking {
    // Builds the product list from three reads of the same stock source.
    val sumber = RepositoryHelper.sumberDataStok
    // All tier prices for each item code. Items without any get an empty list below.
    val harga = sumber.multiPriceSemua().groupBy { it.kodeBarang }
    // One pharmacy record per item code. For duplicates, `associateBy` keeps the last one.
    val farmasi = sumber.farmasiSemua().associateBy { it.kodeBarang }
    // Skips deleted items and merges rows sharing a code into one. It copies the first row with no
    // location and with stock summed over the group.
    sumber.vBarangSemua().filter { it.isDeleted == 0 }.groupBy { it.kode }.map { (kode, v) ->
        LaporanProdukReport(v.first().copy(lokasi = null, stok = v.sumOf { it.stok ?: 0.0 }), harga[kode].orEmpty(), farmasi = farmasi[kode])
    }
}
